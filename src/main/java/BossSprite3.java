/*
 * Runs a boss through a state machine keyed on timer, advanced once per updateState call, with
 * positions held shifted left by 8 bits. initState parks it for a wait. State 0 then places it
 * near the camera, and state 1 hovers, rolling every 12 ticks for a shot (2), an arc (3) or a drop
 * (6). The arc leads to a straight dive (4) or a zigzag descent (5), which may end in a rise (7,
 * 8) back to hovering. Returning false ends the sprite.
 */
import javax.microedition.lcdui.Image;

public final class BossSprite3 extends SpriteObject {
	private int waitTicks = 2;
	private int countDown = 12;
	private int shotDone = 0;
	private int substate;
	private int angle = 160;
	private int firstStopY;
	private int secondStopY;
	private int turnFrame;
	private int direction;

	public BossSprite3(int x, int y, Image image) {
		super(x, y, image);
		flags &= -0x101;
	}

	public final void initState() {
		flags &= -3;
		flags &= -17;
		stateFlags &= -2;
		angle = 160;
		velX = 0;
		velY = 0;
		timer = 0;
		substate = 0;
		renderer.setSequence(0);
		waitTicks = GameSave.level == 0 ? 80 : 40;
		posX = 0;
		posY = 0;
		health = LayoutSpecTable.specs[type][0];
		counter = 8;
		spawnEffect(posX, posY - (20 << 8), 0);
	}

	public final boolean updateState() {
		// The boss is dropped once play moves past it: in modes below 4 when camera x passes 400,
		// otherwise when the player passes pixel x 2430.
		if (GameSave.mode < 4) {
			if (GameWorld.camera.cameraX > 400)
				return false;
		} else if (GameWorld.player.posX >> 8 > 2430)
			return false;
		// A fatal hit scores 100 and enters state 9, returning before advance() so nothing moves
		// this tick; state 9 then reinitialises it.
		if ((stateFlags & 1) != 0 && health <= 0
				&& target.role == 3) {
			GameSave.addScore(100);
			target = null;
			stateFlags &= -2;
			stateFlags |= 2;
			flags &= -17;
			deactivate();
			timer = 9;
			velX = 0;
			velY = 0;
			substate = 0;
			return true;
		} else
			switch (timer) {
			case 0:
				if (--waitTicks == 0) {
					posX = (GameWorld.camera.cameraX + 210
							- GameWorld.random(1) % 4 * 10) << 8;
					posY = (GameWorld.camera.cameraY - GameWorld.random(1) % 10) << 8;
					velY = -(8 << 8);
					waitTicks = 2;
					stateFlags &= -3;
					flags |= 0x10;
					stateFlags &= -3;
					if (shotDone == 1) {
						shotDone = 0;
						renderer.setSequence(0);
					}
					velX = 0;
					velY = 0;
					facing = 8;
					substate = 0;
					timer++;
				}
				break;

			case 1:
				if (--counter == 0) {
					posY -= 8 << 8;
					counter = 8;
				}
				if (shotDone == 1) {
					shotDone = 0;
					renderer.setSequence(0);
				}
				// A roll of random(1) % 20 picks the next move: 0 or 1 arcs, 2 drops, 3 or 4 shoot
				// only on level 1, and anything else keeps hovering.
				if (--countDown == 0) {
					int roll = GameWorld.random(1) % 20;
					if (roll == 0 || roll == 1)
						timer = 3;
					else if (roll == 2)
						timer = 6;
					else if ((roll == 3 || roll == 4)
							&& GameSave.level == 1)
						timer = 2;
					else
						timer = 1;
					countDown = 12;
				} else if (--waitTicks == 0) {
					direction = GameWorld.random(1) % 4;
					if (direction == 0)
						posX -= 3 << 8;
					else if (direction == 1)
						posY -= 3 << 8;
					else if (direction == 2)
						posX += 3 << 8;
					else
						posY -= 5 << 8;
					waitTicks = 2;
				} else if (direction == 0)
					posX += 3 << 8;
				else if (direction == 1)
					posY += 3 << 8;
				else if (direction == 2)
					posX -= 3 << 8;
				else
					posY += 5 << 8;
				break;

			case 2:
				posY -= 1 << 8;
				renderer.setSequence(1);
				Monster.spawnDirected(107, this,
						posX >> 8, (posY >> 8) + 12, 4, 10, 4);
				shotDone = 1;
				timer = 1;
				break;

			case 3:
				if (angle < 360) {
					angle += 20;
					posX += cos(angle) * 7;
					posY += sin(angle) * 7;
				} else {
					timer++;
					velY = 3 << 8;
					angle = 160;
					// Splits the distance down to 168 px below the camera top into quarters for
					// the zigzag turn points: camera y 0 and boss y 48 give a step of 30, so the
					// turns come at y 78 and 108.
					int step = (GameWorld.camera.cameraY + 168 - (posY >> 8)) / 4;
					firstStopY = (posY >> 8) + step;
					secondStopY = (posY >> 8) + (step << 1);
					renderer.setSequence(2);
					int choice = GameWorld.random(1) & 1;
					GameWorld.vibrateLong();
					if (choice == 0)
						timer = 4;
					else {
						timer = 5;
						velX = -(6 << 8);
					}
				}
				break;

			case 4:
				renderer.setSequence(2);
				renderer.setDelay(0);
				velY = 5 << 8;
				if (posY > (GameWorld.camera.cameraY << 8) + (168 << 8)) {
					initState();
					if (GameWorld.camera.cameraY < 450 && GameSave.mode == 2)
						return false;
				}
				break;

			case 5:
				// The zigzag leaves the velY set when the arc ended unchanged and only steers
				// sideways: left to the first turn point, a turn, right to the second, another
				// turn, then left until near the bottom.
				switch (substate) {
				case 0:
					if (Math.abs((posY >> 8) - firstStopY) < 10) {
						substate++;
						renderer.setSequence(3);
					} else {
						velX = -(6 << 8);
						renderer.setSequence(2);
						renderer.setDelay(1);
					}
					break;

				case 1:
					// During a turn, frame 2 stops sideways motion, earlier frames drift left and
					// later frames set the new facing and drift right at 3 instead of 6; the last
					// frame launches the next run.
					turnFrame = renderer.currentFrameIndex();
					if (turnFrame == 2) {
						velX = 0;
						break;
					}
					if (turnFrame > 1) {
						facing = 0;
						velX = toFixed(3);
					} else
						velX = -toFixed(3);
					if (renderer.isLastFrame()) {
						substate++;
						renderer.setSequence(2);
						velX = toFixed(6);
						renderer.setDelay(1);
					}
					break;

				case 2:
					if (Math.abs(toInt(posY) - secondStopY) < 10) {
						substate++;
						renderer.setSequence(3);
					} else {
						velX = toFixed(6);
						renderer.setDelay(1);
					}
					break;

				case 3:
					turnFrame = renderer.currentFrameIndex();
					if (turnFrame == 2) {
						velX = 0;
						break;
					}
					if (turnFrame > 1) {
						facing = 8;
						velX = toFixed(3);
					} else
						velX = -toFixed(3);
					if (renderer.isLastFrame()) {
						substate++;
						renderer.setSequence(2);
						velX = -toFixed(6);
						renderer.setDelay(1);
					}
					break;

				case 4:
					renderer.setDelay(1);
					if (Math.abs(toInt(posY) - (GameWorld.camera.cameraY + 168)) < 10) {
						int choice = GameWorld.random(1) & 1;
						if (choice == 0)
							substate = 5;
						else if (choice == 1) {
							timer = 7;
							renderer.setSequence(4);
							velY = 0;
						}
					}
					break;

				case 5:
					renderer.setSequence(2);
					renderer.setDelay(1);
					if (posY > toFixed(GameWorld.camera.cameraY)
							+ toFixed(178)) {
						if (GameSave.mode == 2 && GameWorld.camera.cameraY < 450)
							return false;
						timer = 0;
						renderer.setSequence(0);
						initState();
					}
					break;
				}
				break;

			case 6:
				renderer.setSequence(0);
				velY = toFixed(5);
				if (posY > toFixed(GameWorld.camera.cameraY)
						+ toFixed(178)) {
					if (GameSave.mode == 2 && GameWorld.camera.cameraY < 400)
						return false;
					timer = 0;
					renderer.setSequence(0);
					initState();
				}
				break;

			case 7:
				switch (renderer.currentFrameIndex()) {
				case 1:
				case 2:
					velY = 0;
					break;

				case 3:
				case 4:
					velY = -toFixed(3);
					facing = 255;
					break;

				case 5:
					velY = -toFixed(7);
					velX = 0;
					timer = 8;
					break;
				}
				break;

			case 8:
				renderer.setSequence(4);
				renderer.setDelay(5);
				velY = -toFixed(7);
				// The climb ends 30 px below the camera top and hovering resumes without
				// initState, so waitTicks and countDown carry over.
				if (posY <= toFixed(GameWorld.camera.cameraY + 30)) {
					timer = 1;
					angle = 160;
					renderer.setSequence(0);
					velX = 0;
					velY = 0;
					facing = 8;
					substate = 0;
				}
				break;

			case 9:
				// initState sets timer back to 0, so unless camera y is under 450, which removes
				// it, the boss waits again and reappears.
				initState();
				if (GameWorld.camera.cameraY < 450)
					return false;
				break;
			}
		advance();
		return true;
	}
}
