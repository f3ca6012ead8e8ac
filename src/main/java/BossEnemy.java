/*
 * Runs two enemy kinds, chosen by type, as frame-by-frame state machines keyed on timer. Type 15
 * enemies are either scheduled arrivals (extraFlags 0 or 1) or objects spawned by a type 26 enemy
 * (extraFlags 2). Type 26 enemies form a group: a head in state 0 spawns parts in states 2 to 5,
 * each carrying the shared slot in the high nibble of extraFlags. initState sets up each state;
 * updateState runs once per frame and ends with advance(); paint draws a column of copies in state
 * 4. The static arrays are shared by every instance: appearDelays staggers the two scheduled type
 * 15 enemies, and the wave arrays coordinate one type 26 group per slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BossEnemy extends SpriteObject {
	/**
	 * Pixel x positions where a type 26 head can appear from below in state 9; it picks only among
	 * those the camera's right edge has reached.
	 */
	private static int bossXPositions[] = {
		4052, 4172, 4312
	};
	/**
	 * Rows chosen by frameIndices[2]: [0] is the spawn height below cameraY, and [1] is how many
	 * frames pass between each decrement of the vertical speed in state 0.
	 */
	private static int bossPatterns[][] = {
		{
			30, 6
		}, {
			90, 4
		}, {
			130, 2
		}
	};
	private int aimAngle;
	/**
	 * Respawn countdowns in frames, one per scheduled type 15 enemy (extraFlags 0 or 1), counted
	 * down in state 3.
	 */
	private static int appearDelays[] = {
		0, 0
	};
	private int shotCount = 0;
	private int currentSlot = 0;
	private int vertSign = 0;
	/**
	 * Alternates 0, 1, 0 as each head starts, so two type 26 groups can run at once without
	 * sharing wave state.
	 */
	private static int nextSlot = 0;
	/**
	 * Per slot: the number of 10 px steps the group makes (wavesTarget), steps taken (wavesDone),
	 * the extra drawn segment (waveColSpan) and whether the head was killed (waveDone).
	 */
	private static int wavesTarget[] = {
		0, 0
	};
	private static int wavesDone[] = {
		0, 0
	};
	private static int waveColSpan[] = {
		1, 1
	};
	private static boolean waveDone[] = {
		false, false
	};

	public BossEnemy(int spriteType, int slot, Image image) {
		super(spriteType, slot, image);
		flags &= -3;
	}

	public final void initState() {
		switch (type) {
		case 15:
			// frameIndices is reused as four ints: [0] and [1] are speeds in pixels per frame, [2]
			// is a pattern row or decrement period, and [3] is an x threshold in 8-bit fixed
			// point.
			frameIndices = new int[4];
			switch (extraFlags) {
			case 2:
				spawnEffect(posX, posY + (10 << 8), 1);
				if (GameWorld.player.posX < posX) {
					frameIndices[0] = -8;
					facing = 8;
					frameIndices[3] = (GameWorld.camera.cameraX + 130) << 8;
				} else {
					frameIndices[0] = 8;
					facing = 0;
					frameIndices[3] = (GameWorld.camera.cameraX + 110) << 8;
				}
				// When the player is within 0x1400 (20 px) horizontally and below the enemy, it
				// drops in state 5 instead of aiming.
				if (GameWorld.player.posX > posX - 0x1400
						&& GameWorld.player.posX < posX + 0x1400
						&& GameWorld.player.posY > posY) {
					timer = 5;
					return;
				}
				aimAngle = directionAngle(posX, posY, GameWorld.player.posX,
						GameWorld.player.posY);
				frameIndices[1] = 0;
				frameIndices[2] = 10;
				timer = 2;
				return;

			default:
				flags &= -17;
				// Keeps the two scheduled enemies apart by 10 frames, or 25 on level 0. For
				// example, on level 1 with appearDelays[1] = 15, slot 0 gets 5 and slot 1 gets 15
				// again.
				if (appearDelays[1] != 0) {
					appearDelays[0] = GameSave.level != 0 ? appearDelays[1] - 10
							: appearDelays[1] - 25;
					appearDelays[1] = GameSave.level != 0 ? appearDelays[0] + 10
							: appearDelays[0] + 25 + 5;
				} else {
					// The first setup of a slot gets 5 or 15 frames, or 5 or 30 on level 0.
					appearDelays[extraFlags] = GameSave.level != 0 ? (extraFlags * 10) + 5
							: (extraFlags * 25) + 5;
				}
				timer = 3;
				break;
			}
			break;

		case 26:
			flags |= 0x10;
			// The low nibble of extraFlags picks the starting state; the high nibble carries the
			// slot, which is read back in states 2 to 5.
			timer = extraFlags & 0xf;
			// vertSign is +1 for facing 8 and -1 otherwise; every 10 px step, offset and painted
			// copy follows it.
			vertSign = facing != 8 ? -1 : 1;
			switch (timer) {
			case 0:
				// A new wave is 4 to 10 steps long for a non-negative random value.
				wavesTarget[nextSlot] = 4 + (GameWorld.random(1) % 7);
				wavesDone[nextSlot] = 0;
				waveDone[nextSlot] = false;
				waveColSpan[nextSlot] = 1;
				currentSlot = nextSlot;
				nextSlot = ++nextSlot % 2;
				renderer.setSequence(0);
				flags &= -17;
				flags |= 0x20;
				// State 9 keeps the head off screen until updateState places it.
				timer = 9;
				return;

			case 1:
            default:
                break;

            case 5:
            case 2:
            case 3:
            case 4:
				shotCount = 0;
				currentSlot = (extraFlags & 0xf0) >> 4;
				renderer.setSequence(timer);
				break;

			case 6:
				renderer.setSequence(6);
				break;
			}
			break;
		}
	}

	public final boolean updateState() {
		switch (type) {
		case 15:
			return updateMoving();
		case 26: {
			// facings[vertSign + 1] keeps the current facing, facings[vertSign + 2] turns it around
			int facings[] = { 255, 8, 8, 255 };
			// On a killed head, waveDone makes the parts of its slot stop in states 2 and 4.
			if ((stateFlags & 1) != 0 && health == 0) {
				GameWorld.onHit();
				GameSave.addScore(100);
				waveDone[currentSlot] = true;
				renderer.setSequence(7);
				stateFlags |= 2;
				timer = 7;
			}
			switch (timer) {
			case 0:
				if (renderer.isLastFrame()) {
					renderer.setSequence(1);
					timer = 1;
				}
				break;

			case 1:
				counter++;
				// On the first frame the head spawns the state 4 and state 3 parts; at the end of
				// the sequence it spawns the state 2 part and finishes with false.
				if (counter == 1) {
					spawnObject(2, 26, posX >> 8, (posY >> 8) + (14 * vertSign), facings[vertSign + 1],
							4 | (currentSlot << 4));
					spawnObject(2, 26, posX >> 8, (posY >> 8) + (16 * vertSign), facings[vertSign + 1],
							3 | (currentSlot << 4));
				}
				if (renderer.isLastFrame()) {
					spawnObject(2, 26, posX >> 8, (posY >> 8) + (6 * vertSign), facings[vertSign + 1],
							2 | (currentSlot << 4));
					return false;
				}
				break;

			case 2:
				// Moves 10 px per frame and counts a step until the slot's target is met or the
				// head died.
				stateFlags |= 2;
				if (wavesDone[currentSlot] == wavesTarget[currentSlot]
						|| waveDone[currentSlot]) {
					wavesDone[currentSlot] = wavesTarget[currentSlot];
					velY = 0;
					return false;
				} else {
					wavesDone[currentSlot]++;
					velY = (10 << 8) * vertSign;
					break;
				}

			case 3:
				// After wavesTarget steps this part stops, hides the extra segment and spawns a
				// state 5 part with facing turned around.
				if (shotCount == wavesTarget[currentSlot]) {
					velY = 0;
					waveColSpan[currentSlot] = 0;
					spawnObject(2, 26, posX >> 8, posY >> 8, facings[vertSign + 2],
							5 | (currentSlot << 4));
					return false;
				}
				velY = (10 << 8) * vertSign;
				shotCount++;
				break;

			// While it is still growing, hitboxY gains 10 per step; once wavesDone counts, it
			// loses 10 per step, so the offset moves 8 per frame while both happen.
			case 4:
				if (shotCount == wavesTarget[currentSlot])
					shotCount = wavesTarget[currentSlot];
				else {
					hitboxY += 10;
					offsetY += 4 * vertSign;
					shotCount++;
				}
				if (wavesDone[currentSlot] > 0) {
					hitboxY -= 10;
					offsetY += 4 * vertSign;
				}
				if (wavesDone[currentSlot] == wavesTarget[currentSlot]
						|| waveDone[currentSlot])
					return false;
				break;

			case 5:
				health = 1;
				hitboxX = 20;
				hitboxY = 20;
				// Shows sequence 6 once at most one step of the wave remains.
				if (wavesTarget[currentSlot] - wavesDone[currentSlot] <= 1) {
					renderer.setSequence(6);
					timer = 6;
				}
				break;

			case 6:
				if (renderer.isLastFrame()) {
					// Releases a type 15 enemy with extraFlags 2, which takes the aiming branch of
					// initState.
					spawnObject(2, 15, posX >> 8, posY >> 8, 8, 2);
					counter = GameWorld.random(1) & 0xf;
					stateFlags |= 2;
					flags &= -17;
					timer = 8;
				}
				break;

			case 7:
				if (renderer.isLastFrame()) {
					counter = GameWorld.random(1) & 0xf;
					stateFlags |= 2;
					flags &= -17;
					timer = 8;
				}
				break;

			case 8:
				if ((stateFlags & 0x10) != 0)
					return false;
				// Waits a random 0 to 15 frames while the player is between x 3692 and 4450 px,
				// then restarts as a new head by running initState with extraFlags 0.
				if (GameWorld.player.posX > 3692 << 8 && GameWorld.player.posX < 4450 << 8
						&& --counter <= 0) {
					facing = facings[vertSign + 2];
					health = -1;
					extraFlags = 0;
					initState();
				}
				break;

			case 9:
				if ((stateFlags & 0x10) != 0)
					return false;
				// Rises from y 168 at a reachable boss position; otherwise, once the player passes
				// x 3692, it descends from y 30 at a random x around the camera.
				if (GameWorld.camera.cameraX + 250 > bossXPositions[0]
						&& (nextSlot == 1 || nextSlot == 3)) {
					facing = 255;
					vertSign = -1;
					flags |= 0x10;
					flags &= -33;
					stateFlags &= -3;
					// count the positions already within reach
					int reachable;
					// Counts the positions reached. For example, cameraX + 250 = 4200 reaches 4052
					// and 4172, so reachable is 2 and pick is 0 or 1. The outer test guarantees at
					// least 1.
					for (reachable = 0; reachable < 3 && GameWorld.camera.cameraX + 250 >= bossXPositions[reachable]; reachable++) {
					}
					int pick = GameWorld.random(1) % reachable;
					posX = bossXPositions[pick] << 8;
					posY = 168 << 8;
					timer = 0;
				} else if (GameWorld.player.posX > 3692 << 8) {
					facing = 8;
					vertSign = 1;
					flags |= 0x10;
					flags &= -33;
					stateFlags &= -3;
					posY = 30 << 8;
					posX = (GameWorld.camera.cameraX - 10 + (GameWorld.random(1) & 0xff)) << 8;
					timer = 0;
				}
				break;

			default:
				break;
			}
			advance();
			break;
		}
		}
		return true;
	}

	/**
	 * State machine for type 15. Shifts such as cameraX + 115 << 8 apply to the whole sum, because
	 * + binds tighter than <<.
	 */
	private boolean updateMoving() {
		if ((stateFlags & 1) != 0 && health == 0) {
			clearTarget();
			velY = velX = 0;
			GameSave.addScore(100);
			stateFlags |= 2;
			timer = 1;
			GameWorld.onHit();
			renderer.setSequence(1);
		}
		switch (timer) {
		case 0:
			counter++;
			// Starts at -8 px per frame. Once it is left of frameIndices[3], the speed drops by 1
			// every 2 frames, and the vertical speed drops every bossPatterns[row][1] frames.
			velX = frameIndices[0] << 8;
			velY = frameIndices[1] << 8;
			if (posX < frameIndices[3] && counter % 2 == 0)
				frameIndices[0]--;
			if (counter % bossPatterns[frameIndices[2]][1] == 0)
				frameIndices[1]--;
			if (GameWorld.camera.cameraX << 8 > posX) {
				deactivate();
				if ((stateFlags & 0x10) != 0)
					return false;
				// On leaving the screen it reschedules itself 10 frames (25 on level 0) after the
				// other slot's delay.
				if (extraFlags == 0)
					appearDelays[0] = GameSave.level != 0 ? appearDelays[1] + 10
							: appearDelays[1] + 25;
				else
					appearDelays[1] = GameSave.level != 0 ? appearDelays[0] + 10
							: appearDelays[0] + 25;
				flags &= -17;
				timer = 3;
			}
			break;

		case 1:
			if (renderer.isLastFrame()) {
				deactivate();
				// Enemies spawned by type 26 end after the explosion; scheduled ones reschedule
				// and get health 1 back.
				if (extraFlags == 2)
					return false;
				if (extraFlags == 0)
					appearDelays[0] = GameSave.level != 0 ? appearDelays[1] + 10
							: appearDelays[1] + 25;
				else
					appearDelays[1] = GameSave.level != 0 ? appearDelays[0] + 10
							: appearDelays[0] + 25;
				flags &= -17;
				timer = 3;
				health = 1;
			}
			break;

		case 2:
			counter++;
			// Until it crosses frameIndices[3] it uses the speeds in frameIndices; after that it
			// moves along aimAngle at cos and sin scaled by 8.
			if (facing == 8) {
				if (posX < frameIndices[3]) {
					velX = frameIndices[0] << 8;
					if (counter % 8 == 0)
						velY -= 256;
					if (counter % frameIndices[2] == 0)
						frameIndices[1]--;
				} else {
					velX = -cos(aimAngle) << 3;
					velY = -sin(aimAngle) << 3;
				}
			} else if (posX > frameIndices[3]) {
				velX = frameIndices[0] << 8;
				velY = frameIndices[1] << 8;
				if (counter % 4 == 0)
					frameIndices[0]++;
				if (counter % frameIndices[2] == 0)
					frameIndices[1]--;
			} else {
				velX = -cos(aimAngle) << 3;
				velY = -sin(aimAngle) << 3;
			}
			// Removed once it is more than 10 px outside the camera area (250 px wide, 180 px
			// high).
			if (GameWorld.camera.cameraX - 10 << 8 > posX
					|| GameWorld.camera.cameraX + 250 << 8 < posX
					|| GameWorld.camera.cameraY - 10 << 8 > posY
					|| GameWorld.camera.cameraY + 180 << 8 < posY) {
				deactivate();
				return false;
			}
			break;

		case 3:
			if ((stateFlags & 0x10) != 0)
				return false;
			// The countdown only runs after the player passes x 0xc58.
			if (GameWorld.player.posX > 0xc58 << 8) {
				appearDelays[extraFlags]--;
				if (appearDelays[extraFlags] <= 0) {
					renderer.setSequence(0);
					stateFlags &= -3;
					flags |= 0x10;
					frameIndices[0] = -8;
					frameIndices[1] = 2 + GameWorld.random(1) % 3;
					frameIndices[2] = GameSave.level * GameWorld.random(1) % 3;
					frameIndices[3] = GameWorld.camera.cameraX + 115 << 8;
					posX = GameWorld.camera.cameraX + 250 << 8;
					// The y position is the pattern height plus a random offset of -7 to +8 px.
					posY = GameWorld.camera.cameraY
							+ bossPatterns[frameIndices[2]][0]
							+ (GameWorld.random(1) & 0xf) - 7 << 8;
					spawnEffect(posX, posY + (10 << 8), 1);
					appearDelays[extraFlags] = 0;
					counter = 0;
					timer = 0;
				}
			}
			break;

		case 5:
			// Falls 8 px per frame and drifts 3 px per frame, leftward for facing 8; it is removed
			// 200 px below cameraY.
			velY = 8 << 8;
			if (facing == 8)
				velX = -(3 << 8);
			else
				velX = 3 << 8;
			if (posY > GameWorld.camera.cameraY + 200 << 8) {
				deactivate();
				return false;
			}
			break;
		}
		advance();
		return true;
	}

	public final void paint(Graphics g) {
		if (timer == 4) {
			// Draws one copy per step from wavesDone up to shotCount + waveColSpan - 1, each 10 px
			// apart. For example, 2, 5 and 1 give copies at 20 to 50 px.
			for (int i = wavesDone[currentSlot]; i < shotCount
					+ waveColSpan[currentSlot]; i++)
				paintAt(g, posX, posY + ((i * 10) << 8) * vertSign, facing);

		} else {
			paintAt(g, posX, posY, facing);
		}
	}

}
