/*
 * Runs a multi-part boss from one class. An invisible controller object of type 25 goes through an
 * intro, a fight and a break-up, while five part objects (types 20 to 24) place themselves
 * relative to it every frame. All coordination goes through static fields such as originX/originY,
 * pattern, walkFrame and moveDir, so a second controller would overwrite the first one's state.
 * initState on the controller resets those statics and spawns the parts; updateState then writes
 * them in the controller and reads them in each part. When part 0's health runs out, the
 * controller sets every part's timer so the parts fall away, and it removes itself once every part
 * slot is empty.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BossSprite4 extends SpriteObject {
   /**
    * Controller position with 8 fraction bits, as the code shifts posX right by 8 to get whole
    * units. Parts add their own offsets to it.
    */
   private static int originX;
   private static int originY;
   /**
    * Entry index 0..15 into patternTable. The controller moves it one step per frame toward the
    * current target, and a part compares it with lastPattern so its sequence is reset only on a
    * frame where it changed.
    */
   private static int pattern;
   private static int lastPattern;
   /**
    * Picks the group of three sequences for part type 20: 0 normally, 1 while firing, 2 after part
    * 0 was hit. The arm index 0..2 from the table is added inside the group.
    */
   private static int phaseStep;
   /**
    * Sign of the controller's horizontal speed (-1, 0 or 1), which part type 23 shows as sequence
    * 1, 0 or 2.
    */
   private static int moveDir;
   private static int lastMoveDir;
   /**
    * Current frame of the part in slot 2, used as the index into the six bobOffsets so the upper
    * parts move up and down with its steps.
    */
   private static int walkFrame;
   private static int lastWalkFrame;
   private static int remaining;
   /**
    * Object slots of the five parts, in the order of partTypes {20, 22, 23, 24, 21}; slot 0
    * carries the boss's health.
    */
   private static int[] partIds;
   /**
    * Index into the seven patternSteps targets; wraps back to 0 after the last one.
    */
   private static int stepIndex;
   private static int waitTimer;
   /**
    * Attack state: 0 while moving toward the target pattern, 1 to 3 for wait, fire and finish, 4
    * and 5 for the hit reaction.
    */
   private static int phase;
   private static int[] counters;
   /**
    * Sixteen entries, one per pattern value. Row 0 holds the offset and sequence for type 21, row
    * 1 the offset and arm index for type 20, row 2 the offset for type 22.
    */
   private static int[][][] patternTable;

   public BossSprite4(int x, int y, Image image) {
      super(x, y, image);
   }

   public BossSprite4(int x, int y, Image[] images, int count) {
      super(x, y, images, 4);
   }

   /**
    * Only the controller (type 25) does anything here; it resets every shared static before
    * spawning, because they keep their values between boss fights.
    */
   public final void initState() {
      int[] partTypes = new int[]{20, 22, 23, 24, 21};
      if(type == 25) {
         // -19 is ~18, so bits 2 and 16 are cleared before bit 32 is set.
         flags &= -19;
         flags |= 32;
         stateFlags |= 2;
         timer = 0;
         originX = posX;
         originY = posY;
         pattern = 0;
         lastPattern = 0;
         moveDir = 0;
         lastMoveDir = 0;
         phaseStep = 0;
         walkFrame = 0;
         lastWalkFrame = 0;
         stepIndex = 0;
         waitTimer = 0;
         phase = 0;
         counters[0] = 0;
         counters[1] = 0;
         counters[2] = 0;

         // Spawn the body parts that follow the controller
         for(int i = 0; i < 5; ++i) {
            // Type 24 is spawned with 5 as the first argument, the others with 2. All start at the
            // controller's position in whole units and get their slot index as the last argument.
            if(partTypes[i] == 24) {
               partIds[i] = spawnObject(5, partTypes[i], originX >> 8, originY >> 8, 8, i);
            } else {
               partIds[i] = spawnObject(2, partTypes[i], originX >> 8, originY >> 8, 8, i);
            }

            // Gives each part its own priority, highest for slot 0. Timer 0 makes the part take
            // the following branch of updateState.
            objects[partIds[i]].priority = 8388608 - i;
            objects[partIds[i]].timer = 0;
            objects[partIds[i]].flags &= -3;
         }

         // Part 0's health grows by 10 per GameSave.level; the controller reads it back to detect
         // defeat.
         objects[partIds[0]].health += 10 * GameSave.level;
      }

   }

   /**
    * Returns false when the object should be removed. The controller and any part with timer 0
    * take the first branch, placing parts from the shared statics. A part whose timer the
    * controller set on defeat runs its break-up steps instead.
    */
   public final boolean updateState() {
      int[] bobOffsets = new int[]{0, -3, 0, 2, -3, 2};
      layer = 2;
      if(type == 25 || timer == 0) {
         switch(type) {
         case 20:
            posX = originX + toFixed(patternTable[pattern][1][0]);
            posY = originY + toFixed(patternTable[pattern][1][1]) + toFixed(bobOffsets[walkFrame]);
            if(pattern != lastPattern) {
               // Sequence is phaseStep * 3 plus the arm index. For example, phaseStep 1 with arm 2
               // gives sequence 5.
               renderer.setSequence(phaseStep * 3 + patternTable[pattern][1][2]);
            }
            break;
         case 21:
            stateFlags |= 2;
            posX = originX + (patternTable[pattern][0][0] << 8);
            posY = originY + (patternTable[pattern][0][1] << 8) + toFixed(bobOffsets[walkFrame]);
            if(pattern != lastPattern) {
               renderer.setSequence(patternTable[pattern][0][2]);
            }
            break;
         case 22:
            posX = originX + toFixed(patternTable[pattern][2][0]);
            posY = originY + toFixed(patternTable[pattern][2][1]) + toFixed(bobOffsets[walkFrame]);
            if(pattern != lastPattern) {
               // Entry 15 is the only one whose row 2 is nonzero, and it is the only pattern that
               // shows sequence 1 for this part.
               if(pattern == 15) {
                  renderer.setSequence(1);
               } else {
                  renderer.setSequence(0);
               }
            }
            break;
         case 23:
            posX = originX;
            posY = originY + toFixed(34);
            if(moveDir != lastMoveDir) {
               if(moveDir == -1) {
                  renderer.setSequence(1);
               } else if(moveDir == 1) {
                  renderer.setSequence(2);
               } else {
                  renderer.setSequence(0);
               }
            }
            break;
         case 24:
            posX = originX + toFixed(50);
            posY = originY + toFixed(34);
            break;
         case 25:
            // Invisible controller that drives the whole boss
            posX = originX;
            posY = originY;
            boolean fighting = true;
            // Saved before this frame's changes, so a part comparing them sees a difference only
            // on the frame where the controller changed pattern or direction.
            lastMoveDir = moveDir;
            lastPattern = pattern;
            switch(timer) {
            case 0:
               // Starts at 3900, 200 in whole units, then falls through to case 1 in the same
               // frame.
               posX = 3900 << 8;
               posY = 200 << 8;
               timer = 1;
            case 1:
               // Wait for the player to come close, then drop in
               if(Math.abs(GameWorld.player.posX - posX) < 100 << 8) {
                  velY = 10 << 8;
                  pattern = 10;
                  flags |= 16;
                  timer = 2;
                  GameWorld.playMusic(GameWorld.MUSIC_BOSS);
                  GameWorld.flashScreen();
               }
               break;
            case 2:
               // Adds 256 each frame as gravity until y reaches 340, where it is clamped and the
               // intro pause begins.
               velY += 256;
               advance();
               if(posY >= 340 << 8) {
                  posY = 340 << 8;
                  GameWorld.bossIntro = true;
                  GameWorld.vibrateLong();
                  // Holds the intro for 21 frames: counter counts 20 down to 0, and the state
                  // moves on when it is negative.
                  counter = 20;
                  timer = 3;
               }
               break;
            case 3:
               if(counter < 0) {
                  GameWorld.bossIntro = false;
                  timer = 4;
               } else {
                  --counter;
               }
               break;
            case 4:
               velX = 0;
               velY = 0;
               // First idle time of 15 to 30 frames, from the low four bits of random(1).
               counter = (GameWorld.random(1) & 15) + 15;
               timer = 5;
            case 5:
               fighting = true;
               // Target patterns visited in order; after 15 the index wraps and the arm swings
               // back down to 0.
               int[] patternSteps = new int[]{0, 2, 3, 4, 9, 12, 15};
               // Bit 1 of part 0's stateFlags starts the hit reaction and the health check, and it
               // takes precedence over stepping the pattern.
               if((objects[partIds[0]].stateFlags & 1) != 0) {
                  phase = 4;
                  remaining = objects[partIds[0]].health;
                  if(remaining <= 0) {
                     // Defeated: let every part fall apart with its own delay
                     fighting = false;
                     timer = 6;
                     // Per-slot delays that each part counts down in its timer 1 step before it
                     // starts falling, so the parts come apart at different times.
                     int[] delays = new int[]{0, 8, 24, 16, 3};

                     for(int i = 0; i < partIds.length; ++i) {
                        if(objects[partIds[i]] != null) {
                           objects[partIds[i]].counter = delays[i];
                           objects[partIds[i]].timer = 1;
                           objects[partIds[i]].stateFlags |= 2;
                        }
                     }
                  }
               } else if(pattern != patternSteps[stepIndex]) {
                  phase = 0;
                  if(pattern < patternSteps[stepIndex]) {
                     if(++pattern >= patternSteps[stepIndex]) {
                        pattern = patternSteps[stepIndex];
                        phase = 1;
                     }
                  } else if(--pattern <= patternSteps[stepIndex]) {
                     pattern = patternSteps[stepIndex];
                     phase = 1;
                  }
               }

               if(fighting) {
                  switch(phase) {
                  case 1:
                     // Waits 5 or 15 frames, chosen by the low bit of random(1).
                     waitTimer = (GameWorld.random(1) & 1) == 0?5:15;
                     ++phase;
                  case 2:
                     if(waitTimer > 0) {
                        --waitTimer;
                     } else {
                        phaseStep = 1;
                        // Fires with phaseStep 1. The arm index (0..2) picks a spawnOffsets row of
                        // {dx, dy, last argument} relative to part 0 in whole units; arm 2 spawns
                        // 10 to the left and 7 below, passing 8.
                        objects[partIds[0]].renderer.setSequence(phaseStep * 3 + patternTable[pattern][1][2]);
                        int[][] spawnOffsets = new int[][]{{8, 12, 6}, {8, 12, 7}, {-10, 7, 8}};
                        Monster.spawnDirected(101, this, (objects[partIds[0]].posX >> 8) + spawnOffsets[patternTable[pattern][1][2]][0], (objects[partIds[0]].posY >> 8) + spawnOffsets[patternTable[pattern][1][2]][1], 8, 8, spawnOffsets[patternTable[pattern][1][2]][2]);
                        ++phase;
                     }
                     break;
                  case 3:
                     // Waits for the firing animation to end, then advances to the next target
                     // pattern.
                     if(objects[partIds[0]].renderer.isLastFrame()) {
                        phaseStep = 0;
                        phase = 0;
                        stepIndex = (stepIndex + 1) % patternSteps.length;
                     }

                     --waitTimer;
                     break;
                  case 4:
                     // Hit reaction with phaseStep 2; falls through so the last-frame check starts
                     // at once.
                     phaseStep = 2;
                     objects[partIds[0]].renderer.setSequence(phaseStep * 3 + patternTable[pattern][1][2]);
                     ++phase;
                  case 5:
                     if(objects[partIds[0]].renderer.isLastFrame()) {
                        phaseStep = 0;
                        phase = 0;
                        stepIndex = (stepIndex + 1) % patternSteps.length;
                     }
                  }
               }

               if(fighting) {
                  // When the move countdown goes negative, chooseDirection picks a new speed.
                  // Otherwise the boss moves and turns at x 3690 and 3970, refreshing the
                  // countdown to 15..46.
                  if(counter < 0) {
                     chooseDirection();
                  } else {
                     --counter;
                     advance();
                     // Turn around at the arena edges
                     if(posX < 3690 << 8) {
                        moveDir = 1;
                        velX = 3 << 8;
                        counter = (GameWorld.random(1) & 31) + 15;
                     } else if(posX >= 3970 << 8) {
                        moveDir = -1;
                        velX = -(3 << 8);
                        counter = (GameWorld.random(1) & 31) + 15;
                     }
                  }
               }
               break;
            case 6:
               // Finish once every part has been removed
               int removedParts = 0;

               // A part's slot is counted once it holds null; five such slots mean the break-up
               // has finished.
               for(int i = 0; i < 5; ++i) {
                  if(objects[partIds[i]] == null) {
                     ++removedParts;
                  }
               }

               if(removedParts == 5) {
                  // Sets GameSave.status to 2, spawns type 140 at the boss position, and removes
                  // the controller.
                  GameSave.status = 2;
                  EnemySprite.spawn(6, 140, posX >> 8, posY >> 8, 8, 0, 576 << 14);
                  return false;
               }
            }

            // Copying the position into the shared origin is what makes every part follow the
            // controller.
            originX = posX;
            originY = posY;
            // walkFrame comes from slot 2 (type 23) and keeps its last value once that part is
            // gone.
            if(objects[partIds[2]] != null) {
               walkFrame = objects[partIds[2]].renderer.currentFrame();
            }

            // Vibrates once each time the walk frame enters 3 or 5.
            if((walkFrame == 3 || walkFrame == 5) && walkFrame != lastWalkFrame) {
               GameWorld.vibrateLong();
            }

            lastWalkFrame = walkFrame;
         }
      } else {
         if(type == 23 || type == 24) {
            renderer.setDelay('\uffff');
         }

         switch(timer) {
         case 1:
            // With extraFlags 0 the part is removed at once. Otherwise it waits out its delay,
            // then gets 10 frames with downward speed 2560.
            if(extraFlags == 0) {
               return false;
            }

            if(counter <= 0) {
               counter = 10;
               velY = 2560;
               timer = 2;
            }
            break;
         case 2:
            // Spawns sparks every frame while counter runs from 10 down to 0, vibrating on every
            // fourth value.
            spawnRandomSpark(127, counter);
            if(counter <= 0) {
               timer = 3;
            }

            if((counter & 3) == 0) {
               GameWorld.vibrateLong();
            }
            break;
         case 3:
            if((counter & 3) == 0) {
               GameWorld.vibrateLong();
            }

            // Falls until y passes 380 whole units, then is removed.
            advance();
            if(posY > 380 << 8) {
               return false;
            }
         }

         // counter drops every frame in each break-up step.
         --counter;
      }

      return true;
   }

   public final void paint(Graphics graphics) {
      // The controller is never drawn. During break-up step 2 a part is drawn only on odd counter
      // values, so it blinks.
      if(type != 25 && (timer != 2 || (counter & 1) != 0)) {
         paintAt(graphics, posX, posY, facing);
      }

   }

   /**
    * Sets the next move time to 15..46 frames and picks a speed from row GameSave.level, which
    * must be 0 or 1. The low three bits of random(1) choose one of eight entries: level 0 has five
    * stops, one left and two right, and level 1 has four stops, two left and two right.
    */
   private void chooseDirection() {
      int[][] speedChoices = new int[][]{{0, 0, 0, 0, 0, -3, 3, 3}, {0, 0, 0, 0, -3, -3, 3, 3}};
      counter = (GameWorld.random(1) & 31) + 15;
      velX = speedChoices[GameSave.level][GameWorld.random(1) & 7] << 8;
      if(velX == 0) {
         moveDir = 0;
      } else if(velX < 0) {
         moveDir = -1;
      } else if(velX > 0) {
         moveDir = 1;
      }

   }

   static {
      partIds = new int[5];
      counters = new int[]{0, 0, 0};
      int[] indexes = new int[]{0, 2, 3, 4, 9, 12};
      // Entry 15 differs from the rest: it is the only one with a nonzero row 2 and a changed
      // type-21 offset.
      patternTable = new int[][][]{{{-43, -2, 0}, {-95, -38, 0}, {0, 0, 0}}, {{-43, -2, 1}, {-80, -32, 0}, {0, 0, 0}}, {{-43, -2, 2}, {-80, -26, 0}, {0, 0, 0}}, {{-43, 2, 3}, {-72, -26, 0}, {0, 0, 0}}, {{-43, 2, 4}, {-62, -22, 1}, {0, 0, 0}}, {{-43, 2, 5}, {-60, -18, 1}, {0, 0, 0}}, {{-43, 2, 6}, {-58, -12, 1}, {0, 0, 0}}, {{-43, 2, 7}, {-58, -8, 1}, {0, 0, 0}}, {{-43, 2, 8}, {-64, 0, 1}, {0, 0, 0}}, {{-43, 2, 9}, {-62, 2, 1}, {0, 0, 0}}, {{-43, 2, 10}, {-60, 10, 1}, {0, 0, 0}}, {{-43, 2, 11}, {-60, 12, 1}, {0, 0, 0}}, {{-43, 2, 12}, {-58, 24, 2}, {0, 0, 0}}, {{-43, 2, 13}, {-54, 28, 2}, {0, 0, 0}}, {{-43, 2, 14}, {-52, 30, 2}, {0, 0, 0}}, {{-54, 6, 15}, {-56, 40, 2}, {-10, -1, 1}}};
   }
}
