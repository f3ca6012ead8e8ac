/*
 * Boss built from linked sprites. initState creates a type-62 controller, a type-65 marker and a
 * type-63 head, and up to fifteen type-64 segments follow once the player reaches a trigger point.
 * updateState switches on type. The controller runs updateBehavior, a timer state machine that
 * walks, stands or starts a segment attack. The other types place themselves each frame from a
 * linked neighbour. The controller's extraFlags carries side from bit 8 up and the pattern index
 * in the low bits, and segments read both through their cached leader.
 */
import javax.microedition.lcdui.Image;

public final class ChainWorm extends SpriteObject {

	/**
	 * active is true while the segment attack runs; phase and phaseTimer step through it.
	 * patternIndex and stepIndex select pattern entries. segmentIndex is the segment being
	 * revealed, and segmentCount is how many slots were really spawned.
	 */
	private boolean active = false;
	private int phaseTimer, phase = 0, patternIndex, stepIndex, stepToggle, segmentIndex = 1, cooldown, side = 1, segmentCount = 0;
	private boolean reached;
	private int spawnIndex, delay, triggerX, triggerY;
	private int direction, speed, idleTimer, patrolTargetX, savedY, phaseDuration;
	private Sprite leader;


	/**
	 * Acts only once counter exceeds idleTimer, then picks the next controller state and resets
	 * counter. It returns true only when a choice was made. rand selects a transitions row: 0
	 * stands (state 4), 1 moves with increasing x (state 3), 2 moves with decreasing x (state 2).
	 */
	private boolean chooseNextState() {
		boolean result = false;
		if (counter > idleTimer) {
			result = true;
			int rand = 0;
			if (facing == 8) {
				// With facing 8 and the player at most 100 pixels to the left, or anywhere right,
				// only rows 0 and 1 are drawn. Past the right edge of a 240-pixel view, row 2 is
				// forced.
				if (GameWorld.player.posX + (100 << 8) > posX) rand = GameWorld.random(1) & 1;
				else rand = GameWorld.random(1) % 3;
				if (posX > (GameWorld.camera.cameraX + 240 << 8)) rand = 2;
			} else {
				if (GameWorld.player.posX - (100 << 8) < posX) {
					rand = GameWorld.random(1) & 1;
					// Maps 1 to 2, so only rows 0 and 2 remain.
					if (rand == 1) rand = 2;
				} else rand = GameWorld.random(1) % 3;
				if (posX < GameWorld.camera.cameraX << 8) rand = 1;
			}
			// When random(1) % 10 is 0 or 1 and the state is not 7, attack state 5 is chosen.
			// side, copied to the head, becomes 1 only when a second draw gives 0.
			if (timer != 7 && (GameWorld.random(1) % 10) <= 1) {
				timer = 5;
				side = 0;
				if ((GameWorld.random(1) % 10) <= 0) side = 1;
				SpriteObject.objects[segmentIds[0]].extraFlags = side;
			} else {
				timer = transitions[rand][0];
				linkPrev.renderer.setSequence(transitions[rand][1]);
				// (random & 15) + 5 waits 5 to 20 frames before the next choice.
				idleTimer = (GameWorld.random(1) & (15)) + 5;
			}
			counter = 0;
		}
		return result;
	}


	public final void initState() {

		if (type == 64)
			timer = 0;

		if (type == 62) {
			// extraFlags packs bits 30-31 as direction and spawn index, bits 24-29 as delay in
			// frames, 12-23 as triggerX and 0-11 as triggerY, both in pixels.
			direction = extraFlags >> 30 & 0x3;
			spawnIndex = extraFlags >> 30 & 0x3;
			delay = extraFlags >> 24 & 0x3f;
			triggerX = extraFlags >> 12 & 0xfff;
			triggerY = extraFlags & 0xfff;
			reached = false;

			timer = 0;
			speed = 4;
			idleTimer = 15;

			health = -1;
			stateFlags |= 2;
			stateFlags &= ~1;
			flags |= 6;
			flags &= ~0x10;
			counter = 0;
			target = null;
			state = -1;

			// spawnIndex now holds the spawned object's slot; state 0 of updateBehavior starts it
			// by setting its timer to 1.
			spawnIndex = spawnObject(11, 200, 0, 0, 8, spawnIndex);
			SpriteObject.objects[spawnIndex].flags &= ~0x100;
			SpriteObject.objects[spawnIndex].flags |= 1;

			// Marker linked to the controller and drawn one priority above it; state 1 clears its
			// stateFlags bit 2 and state 6 sets it again.
			markerIndex = spawnObject(2, 65, posX >> 8, posY >> 8, 8, 0);
			SpriteObject.objects[markerIndex].stateFlags |= 2;
			SpriteObject.objects[markerIndex].flags |= 6;
			SpriteObject.objects[markerIndex].flags &= ~0x10;
			SpriteObject.objects[markerIndex].facing = facing;
			SpriteObject.objects[markerIndex].counter = 0;
			SpriteObject.objects[markerIndex].extraFlags = 0;
			SpriteObject.objects[markerIndex].target = null;
			SpriteObject.objects[markerIndex].stateFlags &= ~1;
			SpriteObject.objects[markerIndex].linkTo(this);
			SpriteObject.objects[markerIndex].priority = priority + 1;
			SpriteObject.objects[markerIndex].offsetY = 28;
			linkPrev.renderer.setSequence(0);

			segmentIds[0] = spawnObject(2, 63, posX >> 8, posY >> 8, 8, 0);

			SpriteObject.objects[segmentIds[0]].flags &= ~2;
			SpriteObject.objects[segmentIds[0]].timer = 0;
			SpriteObject.objects[segmentIds[0]].facing = facing;
			SpriteObject.objects[segmentIds[0]].flags &= ~0x10;
			SpriteObject.objects[segmentIds[0]].stateFlags |= 2;
			SpriteObject.objects[segmentIds[0]].renderer.setSequence(0);
			SpriteObject.objects[segmentIds[0]].priority = priority + 2;

			// The head's health decides the kill check in case 63, so level 1 needs 8 hits' worth.
			if (GameSave.level == 1)
				SpriteObject.objects[segmentIds[0]].health = 8;
			linkTo(SpriteObject.objects[segmentIds[0]]);
		}
	}

	
	public final boolean updateState() {
		int i;

		switch (type) {
			
			// controller
			case 62:
				return updateBehavior();
			
			// head segment carried by its link
				case 63: {
					// Player interaction only once linkPrev.linkPrev's extraFlags is non-zero and
					// linkPrev is not in dying state 6.
					if (linkPrev.linkPrev.extraFlags != 0 &&
							(linkPrev.timer != 6))
						interactWithPlayer();

					// Offset 5 pixels horizontally, mirrored by facing, and 18 pixels less in y
					// than linkPrev.
					if (facing == 8)
						posX = linkPrev.posX - (5 << 8);
					else
						posX = linkPrev.posX + (5 << 8);
					posY = linkPrev.posY - (18 << 8);

					advance();

					if ((stateFlags & 1) != 0) {
						linkPrev.linkPrev.renderer.setSequence(2);
						linkPrev.timer = 7;

						// A fatal hit by a role-3 target adds 1000 points, plays sequence 3 and
						// puts linkPrev into state 6. Linked parts marked with timer 6 then return
						// false from their own updateState.
						if (target.role == 3 &&
								health <= 0) {
							GameSave.addScore(1000);
							target = null;
							stateFlags &= ~1;
							linkPrev.linkPrev.renderer.setSequence(3);
							linkPrev.timer = 6;
							linkPrev.stateFlags |= 2;
							linkPrev.counter = 0;
							// Each pass marks the current linkNext and moves the head's own
							// linkNext field on, so up to 15 links are marked.
							for (i = 1; i < segmentIds.length && linkNext != null; ++i) {
								linkNext.timer = 6;
								linkNext = linkNext.linkNext;
							}
							return false;
						}
					}
					break;
				}

			// chain segment
				case 64: {
					// Runs once after spawning, where timer was set to 1. It steps back extraFlags
					// + 1 links to find the controller, caches it as leader and sets timer to -1.
					if (timer == 1) {
						// walk back along the links to find the controller
						Sprite node = linkPrev;
						for (i = 1; i <= extraFlags; i++) {
							node = node.linkPrev;
						}
						leader = node;
						timer = -1;
					}
					if ((stateFlags & 1) != 0) {
						// A hit by a type-93 object costs that object one health and clears this
						// segment's 0x10 flag.
						if (target != null && target.type == 93) {
							flags &= ~0x10;
							stateFlags |= 2;
							target.health--;
						}
						stateFlags &= ~1;
					}

				if (timer == 6)
					return false;
			// Repositioned only during the leader's attack and after the leader lookup. side comes
			// from bits 8 and up of the leader's extraFlags.
			if (  ((ChainWorm) leader).active && timer == -1  ) {
                side = leader.extraFlags >> 8;
				// The first segment hangs 23 pixels below linkPrev on side 0 and 5 pixels below on
				// side 1, shifted by the leader's velX.
				if (extraFlags == 1) {
					if (side == 0) {
						if (facing == 8) {
							posX = linkPrev.posX - (5 << 8) + leader.velX;
						} else {
							posX = linkPrev.posX + (5 << 8) + leader.velX;
						}
						posY = linkPrev.posY + (23 << 8);
					} else {
						if (facing == 8) {
							posX = linkPrev.posX - (5 << 8) + leader.velX;
						} else {
							posX = linkPrev.posX + (5 << 8) + leader.velX;
						}
						posY = linkPrev.posY + (5 << 8);
					}
				} else {
					// Example: extraFlags 4 with pattern 0 gives patternTable[0][2] = 1, so
					// offsetTable[side][1] puts it 8 pixels back and 0 or 2 pixels down.
					segmentIndex = extraFlags - 2;
					if (segmentIndex < patternTable[leader.extraFlags & 0xf].length) {
						if (facing == 8) {
							posX = linkPrev.posX - (offsetTable[side][patternTable[leader.extraFlags & 0xf][segmentIndex]][0] << 8);
							posY = linkPrev.posY + (offsetTable[side][patternTable[leader.extraFlags & 0xf][segmentIndex]][1] << 8);
						} else {
							posX = linkPrev.posX + (offsetTable[side][patternTable[leader.extraFlags & 0xf][segmentIndex]][0] << 8);
							posY = linkPrev.posY + (offsetTable[side][patternTable[leader.extraFlags & 0xf][segmentIndex]][1] << 8);
						}
					}
				}
				advance();
			}
		} break;
		
			// marker following its next link
				case 65: {
					posX = linkNext.posX;
					posY = linkNext.posY;
					if (timer == 6) {
						return false;
					}
					break;
				}
			}
		return true;
	}

	/**
	 * Per frame, the controller checks the trigger and counts down the delay. It then runs the
	 * attack phases while active, then the timer state machine. It returns false only in state 6
	 * once the death animation ends.
	 */
	private boolean updateBehavior() {
		int i;

		// Trigger fires when the player's pixel x is at least triggerX and pixel y at most
		// triggerY. It stays set.
		if (GameWorld.player.posX >> 8 >= triggerX &&
				GameWorld.player.posY >> 8 <= triggerY)
			reached = true;

		if (reached && delay != 0) --delay;

		// State 7 pins counter to 0 and idleTimer to 0. Once the line below adds 1, counter 1 >
		// idleTimer 0, so chooseNextState acts as soon as the animation ends.
		if (timer == 7) {
			idleTimer = 0;
			counter = 0;
		}

		if (reached &&
				delay == 0) ++counter;

		if (active && timer != 6) {
			phaseTimer ++;
			switch (phase) {
			case 0:
				// Chains of five or fewer slots cancel the attack. Otherwise segment 1 is shown, a
				// pattern picked and side and pattern packed into extraFlags for the segments.
				if (segmentCount <= 5) {
					active = false;
				} else {
					segmentIndex = 1;
					SpriteObject.objects[segmentIds[segmentIndex]].flags |= 0x10;
					SpriteObject.objects[segmentIds[segmentIndex]].facing = facing;
					SpriteObject.objects[segmentIds[segmentIndex]].renderer.setSequence(0);
					phase ++;
					phaseTimer = 0;
					patternIndex = (GameWorld.random(1) % 3);
					extraFlags = (side << 8) | patternIndex;
					stepIndex = 0;
					stepToggle = 0;
				}
				break;
			case 1:
				if (phaseTimer > 10) {
					// stepToggle is set to 1 and decremented in the same frame, so after 10 frames
					// one step is taken per frame. Steps past segmentCount reveal nothing but
					// still advance stepIndex.
					if (stepToggle == 0) {
						segmentIndex ++ ;
						if (segmentIndex < segmentCount) {
							i = patternTable[patternIndex][stepIndex];
							SpriteObject.objects[segmentIds[segmentIndex]].flags |= 0x10;
							SpriteObject.objects[segmentIds[segmentIndex]].facing = facing;
							SpriteObject.objects[segmentIds[segmentIndex]].renderer.setSequence(i);
							SpriteObject.objects[segmentIds[segmentIndex]].stateFlags &= ~2;
							if (facing == 8) {
								SpriteObject.objects[segmentIds[segmentIndex]].posX = SpriteObject.objects[segmentIds[segmentIndex]].linkPrev.posX - (offsetTable[side][i][0] << 8);
								SpriteObject.objects[segmentIds[segmentIndex]].posY = SpriteObject.objects[segmentIds[segmentIndex]].linkPrev.posY;
							} else {
								SpriteObject.objects[segmentIds[segmentIndex]].posX = SpriteObject.objects[segmentIds[segmentIndex]].linkPrev.posX + (offsetTable[side][i][0] << 8);
								SpriteObject.objects[segmentIds[segmentIndex]].posY = SpriteObject.objects[segmentIds[segmentIndex]].linkPrev.posY;
							}
						}
						stepToggle = 1;
						stepIndex++;
						GameWorld.vibrateLong();
					}
					stepToggle --;
					// The phase ends after 7, 11 or 14 steps, depending on the pattern, then holds
					// 15 to 30 frames.
					if (stepIndex >= patternTable[patternIndex].length) {
						phase ++;
						phaseTimer = 0;
						phaseDuration = (GameWorld.random(1) & (15)) + 15;
						cooldown = 0;
					}
				}
				break;
			case 2:
				// With a 3-in-10 draw and no cooldown, segment 1 jumps 3 pixels lower in y, then
				// waits 15 frames before it can again.
				if (cooldown != 0) --cooldown;
				if (cooldown == 0 &&
						((GameWorld.random(1) % 10) < 3)) {
					SpriteObject.objects[segmentIds[1]].posY -= (3 << 8);
					cooldown = 15;
				}
				if (phaseTimer > phaseDuration) {
					phase ++;
					phaseTimer = 0;
				}
				break;
			case 3:
				// Hides every spawned segment and returns to phase 0, ready for the next state 5.
				for (i = 1; i < segmentCount; ++i) {
					System.out.println(i);
					SpriteObject.objects[segmentIds[i]].flags &= ~0x10;
					SpriteObject.objects[segmentIds[i]].stateFlags |= 2;
				}
				active = false;
				phase = 0;
				break;
			default:
				break;
			}
		}

		switch (timer) {
		case 0:
			if (reached &&
					delay == 0) {
				// spawn chain segments
				i = linkPrev.priority + 3 + segmentIds.length;
				int j;
				for (j = 1; j < segmentIds.length; ++j) {
					segmentIds[j] = spawnObject(2, 64, posX >> 8, posY >> 8, 8, j);
					// A failed spawn stops the loop, and segmentCount = j counts the head plus the
					// segments made. A full chain gives 16.
					if (segmentIds[j] == -1) break;
					SpriteObject.objects[segmentIds[j]].timer = (1);
					SpriteObject.objects[segmentIds[j]].flags &= ~0x12;
					SpriteObject.objects[segmentIds[j]].stateFlags |= 3;
					SpriteObject.objects[segmentIds[j]].priority = i--;
				}
				segmentCount = j;
				// link the segments
				for (i = 0; i < (segmentCount - 1); ++i) {
					SpriteObject.objects[segmentIds[i]].linkTo(SpriteObject.objects[segmentIds[i + 1]]);
				}
				if (SpriteObject.objects[spawnIndex] != null &&
						SpriteObject.objects[spawnIndex].timer == 0) SpriteObject.objects[spawnIndex].timer = 1;
				counter = 0;
				// Starting patrolTargetX one off posX makes the first state 2 or 3 frame take the
				// moving branch.
				patrolTargetX = posX + 1;
				timer = 1;
			}
			break;
		case 1:
			// The marker blinks by toggling flag 0x10 on counter's parity, from the third counted
			// frame.
			if (counter >= 3) {

				SpriteObject.objects[markerIndex].extraFlags = 1;
				if ((counter & 1) == 0) SpriteObject.objects[markerIndex].flags |= 0x10;
				else SpriteObject.objects[markerIndex].flags &= ~0x10;
				SpriteObject.objects[markerIndex].stateFlags &= ~2;

				advance();

				if (chooseNextState()) {
					SpriteObject.objects[segmentIds[0]].stateFlags &= ~2;
					stateFlags &= ~2;
				}
			}
			break;
		case 2:
			// A posY increase is undone back to savedY and x is pushed the other way.
			if (posY > prevY) {
				idleTimer = 0;
				posY = savedY;
				velY = 0;
				velX = speed << 8;
				advance();
			} else {
				savedY = posY;
				// Below these x limits (872 or 1426 pixels, by direction), posX is held at
				// patrolTargetX, so the equality branch stops it.
				if (direction == 0 &&
						posX < (872 << 8)) posX = patrolTargetX;
				if (direction == 1 &&
						posX < (1426 << 8)) posX = patrolTargetX;
				if (direction == 2 &&
						posX < (1426 << 8)) posX = patrolTargetX;
				// No movement since last frame: stop, set idleTimer 0 to force a new choice, and
				// shift patrolTargetX.
				if (patrolTargetX == posX) {
					idleTimer = 0;
					++patrolTargetX;
					velX = 0;
				} else {
					patrolTargetX = posX;
					// A player ahead within 100 pixels also forces an early choice. The speed of 4
					// pixels per frame is stored as 4 << 8.
					if (((facing == 8) & (GameWorld.player.posX + (100 << 8) >  posX)))
						idleTimer = 0;
					velX = -(speed << 8);
					advance();
				}
			}
			chooseNextState();
			break;
		case 3:
			if (posY > prevY) {
				idleTimer = 0;
				posY = savedY;
				velY = 0;
				velX = -(speed << 8);
				advance();
			} else {
				savedY = posY;
				if (patrolTargetX == posX) {
					idleTimer = 0;
					--patrolTargetX;
					velX = 0;
				} else {
					patrolTargetX = posX;
					if (((facing == 0) & (GameWorld.player.posX - (100 << 8) < posX))) idleTimer = 0;
					velX = speed << 8;
					advance();
				}
			}
			chooseNextState();
			break;
		case 4:
			velX = 0;
			velY = 0;
			chooseNextState();
			break;
		case 5:
			velX = 0;
			velY = 0;		
			// Starts the attack; extraFlags is cleared so segments read pattern 0 and side 0 until
			// phase 0 repacks it. State 8 waits for sequence 1 to finish.
			if (!active) {
				segmentIndex = 1;
				active = true;
				extraFlags = 0;
				linkPrev.renderer.setSequence(1);
				timer = 8;
			} else
				chooseNextState();
			break;
		case 6:
			// Dying: the marker blinks and sparks spawn until the controller's last frame. It then
			// marks linkPrev with state 6 and returns false.
			if ((counter & 1) == 0) SpriteObject.objects[markerIndex].flags |= 0x10;
			else SpriteObject.objects[markerIndex].flags &= ~0x10;
			SpriteObject.objects[markerIndex].stateFlags |= 2;
			spawnRandomSpark(127, counter);
			if (linkPrev.renderer.isLastFrame()) {
				linkPrev.timer = 6;
				return false;
			}
			break;
		case 7:
			if (linkPrev.renderer.isLastFrame())
				chooseNextState();
			break;
		case 8:
			velX = 0;
			velY = 0;
		if (linkPrev.renderer.isLastFrame())
			chooseNextState();
				break;
		default:
			break;
		}
		return true;
	}

	public final void releaseResources(){
	}

	/**
	 * Rows are {timer state, animation sequence} for rand 0, 1 and 2.
	 */
	private int[][] transitions = {
			{4,0}, {3,0}, {2,0} };	

	private int[] segmentIds = new int[16];

	    private int markerIndex;
	    public ChainWorm(int spriteType, int slot, Image image) {
		super(spriteType, slot, image);
	}

	/**
	 * Each row lists the sequence and offset index per revealed segment, one row per pattern.
	 */
	private int[][] patternTable = {
			{0,1,1,2,2,2,2},
			{0,0,1,1,1,1,2,2,2,2,2},
			{0,0,0,1,1,1,1,1,2,2,2,2,2,2} };

	/**
	 * Indexed [side][entry] giving {x, y} offsets in pixels; side 1 adds a downward slope.
	 */
	private int[][][] offsetTable = {
			{ {5,0}, {8,0}, {12,0}}, {{5,1},{8,2},{12,3}}
	};
}
