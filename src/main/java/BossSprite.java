/*
 * Runs a scripted boss encounter built from five object kinds selected by type: a controller (49),
 * five stationary tornadoes (50), two nine-link chains (51), three respawning type-52 objects and
 * a moving row (53). The controller with extraFlags 0 spawns all the others in initState. It waits
 * for the player to pass x 2650 and runs a 21-frame intro with GameWorld.bossIntro set. It then
 * waits until the static defeatedTornadoMask reports all five tornadoes down. Tornadoes, chains
 * and type-52 objects idle until the player carries stateFlags bit 512 and the intro has ended,
 * and they read the mask to stop. Positions are fixed point with eight fraction bits, while
 * pathTable and every spawn call use whole pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BossSprite extends SpriteObject {

  /**
   * Index into pathTable of the route the chain head is following; it is only meaningful between
   * picking a route in state 1 and finishing it in state 6.
   */
  private int pathIndex;
  /**
   * 0 walks the route from its first waypoint to its last, 1 walks it backwards; chosen at random
   * for each run.
   */
  private int pathDir;
  // One bit per defeated tornado; bit 0x20 is set once all five are down.
  private static int defeatedTornadoMask;
  /**
   * Ten waypoint routes in pixel coordinates for the chain head; each starts and ends at one of
   * four shared end points such as 2719,1435. Entries 0 to 3 start at four distinct points, which
   * the controller reuses as burst sites in its finale.
   */
  private static int[][][] pathTable = {
    {
      {2719, 1435}, {2707, 1434}, {2696, 1425}, {2683, 1413},
      {2671, 1383}, {2670, 1362}, {2682, 1351}, {2696, 1349},
      {2708, 1354}, {2731, 1370}, {2738, 1385}, {2740, 1404},
      {2736, 1419}, {2730, 1427}, {2719, 1435}
    },
    {
      {2790, 1421}, {2790, 1410}, {2775, 1403}, {2766, 1390},
      {2755, 1371}, {2759, 1351}, {2774, 1337}, {2789, 1342},
      {2804, 1348}, {2816, 1364}, {2824, 1378}, {2824, 1390},
      {2817, 1409}, {2804, 1415}, {2790, 1421}
    },
    {
      {2886, 1421}, {2871, 1415}, {2857, 1408}, {2846, 1388},
      {2846, 1366}, {2855, 1351}, {2867, 1340}, {2881, 1349},
      {2894, 1344}, {2908, 1338}, {2919, 1347}, {2922, 1374},
      {2919, 1389}, {2908, 1402}, {2896, 1412}, {2886, 1421}
    },
    {
      {2961, 1433}, {2953, 1422}, {2947, 1407}, {2959, 1392},
      {2943, 1374}, {2943, 1355}, {2961, 1345}, {2983, 1345},
      {3000, 1355}, {3014, 1369}, {3018, 1384}, {3006, 1395},
      {3019, 1413}, {3007, 1432}, {2989, 1435}, {2975, 1433},
      {2961, 1433}
    },
    {
      {2719, 1435}, {2707, 1425}, {2712, 1409}, {2724, 1395},
      {2710, 1374}, {2720, 1349}, {2724, 1336}, {2764, 1332},
      {2786, 1336}, {2802, 1355}, {2802, 1377}, {2813, 1399},
      {2804, 1416}, {2790, 1421}
    },
    {
      {2719, 1435}, {2697, 1412}, {2685, 1386}, {2698, 1360},
      {2726, 1344}, {2756, 1340}, {2790, 1349}, {2821, 1337},
      {2844, 1345}, {2867, 1366}, {2860, 1391}, {2869, 1412},
      {2886, 1421}
    },
    {
      {2719, 1435}, {2695, 1419}, {2683, 1385}, {2701, 1354},
      {2725, 1345}, {2750, 1353}, {2775, 1345}, {2800, 1354},
      {2826, 1339}, {2882, 1339}, {2907, 1351}, {2936, 1345},
      {2965, 1356}, {2997, 1377}, {3008, 1410}, {2998, 1433},
      {2961, 1433}
    },
    {
      {2790, 1421}, {2770, 1417}, {2757, 1397}, {2760, 1370},
      {2775, 1346}, {2804, 1335}, {2832, 1345}, {2858, 1343},
      {2887, 1342}, {2910, 1355}, {2919, 1384}, {2917, 1409},
      {2900, 1416}, {2886, 1421}
    },
    {
      {2790, 1421}, {2794, 1402}, {2778, 1385}, {2787, 1368},
      {2776, 1350}, {2791, 1336}, {2815, 1336}, {2851, 1342},
      {2905, 1346}, {2936, 1342}, {2953, 1352}, {2989, 1352},
      {3012, 1367}, {3021, 1392}, {3015, 1421}, {2993, 1432},
      {2961, 1433}
    },
    {
      {2886, 1421}, {2903, 1414}, {2917, 1396}, {2911, 1378},
      {2924, 1354}, {2948, 1341}, {2977, 1349}, {2990, 1366},
      {2981, 1384}, {2988, 1405}, {2971, 1412}, {2961, 1433}
    }
  };


  public BossSprite(final int x, final int y, final Image spriteSheet) {
    super(x, y, spriteSheet);
  }

  @Override
  public final void initState() {
    // Bit 0x100 of flags is cleared for every type, including types that match no case below.
    flags &= -257;

    switch (type) {
      case 49:
        stateFlags &= -33;
        flags &= -3;
        stateFlags |= 2;
        timer = 0;

        // Only the controller with extraFlags 0 spawns the encounter; any other type-49 instance
        // only runs the cinematic timers.
        if (extraFlags == 0) {
          // priority is assigned before each group of spawns and changed between groups, and each
          // spawned object's own priority is then set through its returned slot.
          priority = 8388608;

          // The nine values use only 0, 1 and 2, matching the three entries of anims in case 51,
          // where extraFlags 0 is also the only value that runs the route logic in
          // updateTornadoPath.
          int[] chainPattern = {
            0, 1, 1, 1, 1, 1, 1, 1, 2
          };
          resetChain();
          spawnChain(51, 9, chainPattern);
          resetChain();
          spawnChain(51, 9, chainPattern);

          priority = 1048576;
          for (int i = 0; i < 3; i++) {
            int slot =
                spawnObject(2, 52, posX >> 8, posY >> 8, 8, 0);
            objects[slot].priority = 5242880;
          }

          // The mask is static, so it is reset here before the tornadoes are spawned; otherwise
          // defeats from an earlier encounter would carry over.
          defeatedTornadoMask = 0;
          for (int i = 0; i < 5; i++) {
            // The last argument i runs 0 to 4, one per entry of tornadoPositions and one per low
            // bit of the mask.
            int slot =
                spawnObject(2, 50, posX >> 8, posY >> 8, 8, i);
            objects[slot].priority = 3145728;
          }
        }
        break;

      case 50:
        // Fixed pixel spots for the five tornadoes, indexed by extraFlags, which must therefore be
        // 0 to 4.
        int[][] tornadoPositions = {
          {2707, 1465}, {2763, 1460}, {2820, 1455}, {2896, 1460}, {2967, 1465}
        };

        timer = 0;
        // A start delay of 0 to 31 frames puts the five tornadoes out of step with each other.
        counter = GameWorld.random(1) & 31;
        posX = tornadoPositions[extraFlags][0] << 8;
        posY = tornadoPositions[extraFlags][1] << 8;

        stateFlags |= 2;
        // Only non-zero levels set health to 3; on level 0 health keeps whatever value it already
        // had.
        if (GameSave.level != 0) {
          health = 3;
        }
        break;

      case 51:
        int[] anims = {
          0, 3, 4
        };
        // extraFlags must be 0, 1 or 2; these select sequences 0, 3 and 4.
        renderer.setSequence(anims[extraFlags]);

        flags &= -3;
        flags &= -17;
        stateFlags |= 2;
        timer = 0;
        break;

      case 52:
        flags &= -17;
        stateFlags |= 2;
        timer = 0;
        break;

      case 53:
        // frameIndices serves as a one-element store for the player's x at spawn time. updateWait
        // reads it and clears it once the row stops.
        frameIndices = new int[1];
        frameIndices[0] = GameWorld.player.posX;

        flags &= -3;
        // Moves left 20 pixels per frame in fixed point.
        velX = -(20 << 8);
        velY = 0;
        timer = 0;
        break;
    }
  }

  @Override
  public final boolean updateState() {
    // An unknown type matches no case and just returns true.
    switch (type) {
      case 49:
        return updateCinematic();

      case 50:
        return updateTornado();

      case 51:
        return updateTornadoPath();

      case 52:
        return updateAttack();

      case 53:
        return updateWait();
    }

    return true;
  }

  /**
   * With extraFlags 0 this controller leads the intro and finale; other type-49 instances only
   * wait and spawn bursts.
   */
  private boolean updateCinematic() {
    if (extraFlags == 0) {
      renderer.setSequence(0);
    } else {
      renderer.setSequence(1);
    }

    switch (timer) {
      case 0:
        // The lead controller sets counter 20 and counts it down to -1, so the intro lasts 21
        // frames after the trigger. Other controllers go straight to waiting on the mask.
        if (GameWorld.player.posX > toFixed(2650)) {
          if (extraFlags == 0) {
            GameWorld.bossIntro = true;
            counter = 20;
            timer = 1;

            // Bit 512 on the player is what tornadoes, chains and type-52 objects wait for before
            // acting.
            GameWorld.player.stateFlags |= 512;
          } else {
            timer = 2;
          }
        }
        break;

      case 1:
        if (extraFlags == 0) {
          --counter;
          if (counter < 0) {
            GameWorld.bossIntro = false;
            timer = 2;

            GameWorld.playMusic(GameWorld.MUSIC_BOSS);
            GameWorld.flashScreen();
          }
        }
        break;

      case 2:
        if ((defeatedTornadoMask & 0x20) != 0) {
          timer = 3;
        }
        break;

      case 3:
        // The finale counts down from 60 to 0, 61 frames with a burst spawned on every one of
        // them.
        counter = 60;
        timer = 4;
        // fall through
      case 4:
        // Even counters place the burst right of centre and odd ones left of it. The offset stays
        // within half the width from LayoutSpecTable.specs[type], and the burst sits about 20 px
        // above centre plus up to half the height.
        if ((counter & 1) == 0) {
          EnemySprite.spawn(9, 123, toInt(posX)
              + GameWorld.random(1)
              % (LayoutSpecTable.specs[type][1] / 2),
              toInt(posY) - 20 + GameWorld.random(1)
              % (LayoutSpecTable.specs[type][2] / 2),
              8, 0, 9437184);
        } else {
          EnemySprite.spawn(9, 123,
              toInt(posX) - GameWorld.random(1)
              % (LayoutSpecTable.specs[type][1] / 2),
              toInt(posY) - 20 + GameWorld.random(1)
              % (LayoutSpecTable.specs[type][2] / 2),
              8, 0, 9437184);
        }

        // Counting down from 60, the values 48, 32, 16 and 0 fire bursts at the starts of routes 0
        // and 1, while 55, 39, 23 and 7 fire them at routes 2 and 3.
        if ((counter & 15) == 0) {
          for (int i = 0; i < 2; i++) {
            EnemySprite.spawn(9, 123, pathTable[i][0][0], pathTable[i][0][1],
                8, 0, 9437184);
          }
        }

        if ((counter & 15) == 7) {
          for (int i = 2; i < 4; i++) {
            EnemySprite.spawn(9, 123, pathTable[i][0][0], pathTable[i][0][1],
                8, 0, 9437184);
          }
        }

        if (extraFlags == 0) {
          if (counter == 50) {
            // At counter 50, ten frames into the finale, the lead controller spawns the type-53
            // row at pixel 3446,1500.
            spawnObject(5, 53, 3446, 1500, 8, 0);
          } else if (counter == 0) {
            GameWorld.player.flags &= -3;
            if (GameWorld.partner != null) {
              GameWorld.partner.flags &= -3;
            }

            GameSave.status = 2;

            int victoryId;
            // The loop keeps trying until spawn returns a slot other than -1, freeing at most one
            // role-9 sprite per failed attempt.
            while (true) {
              victoryId = EnemySprite.spawn(6, 140, 2880, 1445, 8, 0, 9437184);
              if (victoryId != -1) {
                break;
              }
              // A full pool: one burst makes room for the drop.
              for (int i = 0; i < EnemySprite.sprites.length; i++) {
                if (EnemySprite.sprites[i] != null && EnemySprite.sprites[i].role == 9) {
                  EnemySprite.sprites[i].releaseResources();
                  EnemySprite.sprites[i] = null;
                  break;
                }
              }
            }
          }
        }

        // State 5 is set on the frame the counter reaches 0, and every later call returns false.
        if (counter == 0) {
          timer = 5;
        }

        // The decrement comes after the checks, so each counter value, including 0, is seen
        // exactly once.
        counter--;
        break;

      case 5:
        return false;
    }

    return true;
  }

  private boolean updateTornado() {
    // The tornado stays idle until the player has stateFlags bit 512 and the intro is over.
    if ((GameWorld.player.stateFlags & 512) == 0) {
      return true;
    }

    if (GameWorld.bossIntro) {
      return true;
    }

    // A tornado with stateFlags bit 1 and no health left records its bit, adds 100 points and
    // returns false. The fifth defeat, which leaves the low bits at 31, also sets bit 32, making
    // the mask 63.
    if ((stateFlags & 1) != 0 && health <= 0) {
      defeatedTornadoMask |= (1 << extraFlags);

      if ((defeatedTornadoMask & 31) == 31) {
        defeatedTornadoMask |= 32;
      }

      GameSave.addScore(100);
      return false;
    }

    switch (timer) {
      case 0:
        // The random start delay ends in state 3 rather than 1, so every tornado begins by
        // clearing stateFlags bit 2 and playing sequence 1.
        if (counter < 0) {
          timer = 3;
        } else {
          --counter;
        }
        break;

      case 1:
        stateFlags |= 2;
        renderer.setSequence(0);

        // States 1–2 and 3–4 alternate: each half sets its sequence and stateFlags bit 2, then
        // counts down to -1. A counter of 18 therefore lasts 20 calls.
        counter = 18 + (GameWorld.random(1) & 15);
        timer++;
        // fall through
      case 2:
        if (counter < 0) {
          timer++;
        } else {
          --counter;
        }
        break;

      case 3:
        stateFlags &= -3;
        renderer.setSequence(1);

        counter = 18 + (GameWorld.random(1) & 15);
        timer++;
        // fall through
      case 4:
        if (counter < 0) {
          timer = 1;
        } else {
          --counter;
        }
        break;
    }

    return true;
  }

  private boolean updateAttack() {
    if ((GameWorld.player.stateFlags & 512) == 0) {
      return true;
    }

    if (GameWorld.bossIntro) {
      return true;
    }

    // A hit on stateFlags bit 1 with no health left adds the score and jumps to state 7, which
    // respawns the object in place.
    if ((stateFlags & 1) != 0 && health <= 0) {
      timer = 7;
      stateFlags |= 2;
      GameSave.addScore(100);
    }

    // Once every tornado is down, these objects return false before any state runs, including one
    // just hit, so they stop respawning.
    if ((defeatedTornadoMask & 32) != 0) {
      return false;
    }

    switch (timer) {
      case 0:
        flags &= -17;
        flags &= -3;
        posX = (2680 << 8) + ((GameWorld.random(1) % 220) << 8);
        posY = (1455 << 8) + ((GameWorld.random(1) % 15) << 8);
        // Level 0 starts the wait from a base of 10 frames and other levels from 5, so later
        // levels surface sooner.
        counter = (GameSave.level == 0) ? (10 + GameWorld.random(1) % 6) : (5 + GameWorld.random(1) % 6);
        renderer.setSequence(0);
        timer = 1;
        // fall through
      case 1:
        if (counter < 0) {
          flags |= 16;
          timer = 2;
        } else {
          --counter;
        }
        break;

      case 2:
        if (renderer.isLastFrame()) {
          stateFlags &= -3;
          renderer.setSequence(1);
          // The object rises 1 px per step for four calls while counter goes from 3 to -1, then
          // switches to sequence 2.
          velY = -(1 << 8);
          counter = 3;
          timer = 3;

          spawnEffect(posX, posY + (16 << 8), 1);
        }
        break;

      case 3:
        if (counter < 0) {
          renderer.setSequence(2);
          timer = 4;
        } else {
          advance();
          --counter;
        }
        break;

      case 4:
        layer = 2;

        // It probes 40 px below its position. On contact it faces the player, using facing 8 when
        // the player is to the left, and launches the linked object upward at 8 px per frame.
        int checkX = posX >> 8;
        int checkY = (posY >> 8) + 40;
        if (hitsWall(checkX, checkY)) {
          flags |= 2;
          renderer.setSequence(3);
          facing = (GameWorld.player.posX < posX) ? 8 : 0;
          timer = 5;

          if (linkNext != null) {
            linkNext.velY = -(8 << 8);
          }
        } else {
          advance();
        }
        break;

      case 5:
        if (renderer.isLastFrame()) {
          renderer.setSequence(4);
          timer = 6;
        } else {
          // It moves along the ground while sequence 3 plays, then runs at 3 px per frame in its
          // facing direction until it drops below y 1510 px.
          stepAlongGround();
        }
        break;

      case 6:
        velX = (facing == 8) ? -(3 << 8) : (3 << 8);
        advance();
        stepAlongGround();

        if (posY > (1510 << 8)) {
          timer = 7;
          stateFlags |= 2;
        }
        break;

      case 7:
        // The object spawns a fresh type-52 at its own pixel position with the same priority used
        // in initState. This keeps the number of type-52 objects unchanged until the mask
        // completes.
        deactivate();
        int slot =
            spawnObject(2, 52, posX >> 8, posY >> 8, 8, 0);
        objects[slot].priority = 5242880;
        return false;
    }

    return true;
  }

  private boolean updateTornadoPath() {
    if ((GameWorld.player.stateFlags & 512) == 0) {
      return true;
    }

    if (GameWorld.bossIntro) {
      return true;
    }

    // Only the link with extraFlags 0 runs the route. The other links only return false once their
    // stateFlags bit 256 is set.
    if (extraFlags == 0) {
      switch (timer) {
        case 0:
          stateFlags |= 2;
          // Each setChainFlags call in this method accompanies the matching change to the head's
          // own stateFlags or flags, keeping every link in step.
          setChainFlags(1, 1, 2);
          // The rest between runs lasts 30 to 45 frames on level 0 and 15 to 30 on other levels.
          counter =
              (GameSave.level == 0) ? (30 + (GameWorld.random(1) & 15)) : (15 + (GameWorld.random(1) & 15));
          timer = 1;
          // fall through
        case 1:
          --counter;
          if (counter < 0) {
            // With all tornadoes down, the chain sets bit 256 instead of starting a new run, which
            // makes this call return false below.
            if ((defeatedTornadoMask & 32) != 0) {
              stateFlags |= 256;
              setChainFlags(1, 1, 256);
            } else {
              // A random route and direction are picked, the head is placed on the starting end,
              // and a role-134 effect marks that spot before the run begins.
              pathIndex =
                  GameWorld.random(1) % pathTable.length;
              pathDir = GameWorld.random(1) & 1;
              if (pathDir == 0) {
                posX = toFixed(pathTable[pathIndex][0][0]);
                posY = toFixed(pathTable[pathIndex][0][1]);
              } else {
                posX =
                    toFixed(pathTable[pathIndex][pathTable[pathIndex].length - 1][0]);
                posY =
                    toFixed(pathTable[pathIndex][pathTable[pathIndex].length - 1][1]);
              }
              counter = 10;
              EnemySprite.spawn(9, 134, toInt(posX), toInt(posY),
                  8, 0, 2097152);
              timer = 2;
            }
          }
          break;

        case 2:
          if (counter < 0) {
            initTrail(16, posX, posY, facing);
            advanceTrail(2);

            if ((defeatedTornadoMask & 32) == 0) {
              stateFlags &= -3;
              setChainFlags(1, 0, 2);
            }

            flags |= 16;
            setChainFlags(0, 1, 16);
            renderer.setSequence(0);
            timer = 3;
          } else {
            --counter;
          }
          break;

        case 3:
          // If the last tornado falls mid-run, stateFlags bit 2 is restored once on the head and
          // chain, but the run still finishes.
          if ((defeatedTornadoMask & 32) != 0) {
            if ((stateFlags & 2) == 0) {
              stateFlags |= 2;
              setChainFlags(1, 1, 2);
            }
          }
          if (renderer.isLastFrame()) {
            timer = 4;
            // The first target is the waypoint after the starting end: index 1 going forward,
            // length - 2 going backward.
            counter = (pathDir == 0) ? 1 : pathTable[pathIndex].length - 2;

            GameWorld.vibrateLong();
          }
          break;

        case 4:
          int[] waypoint = pathTable[pathIndex][counter];

          // The head is aimed at each waypoint once, from state 4, and then moves in state 5 until
          // reachedTarget reports arrival.
          setVelocity(toFixed(waypoint[0]), toFixed(waypoint[1]), 7);
          timer = 5;
          // fall through
        case 5:
          if ((defeatedTornadoMask & 32) != 0) {
            if ((stateFlags & 2) == 0) {
              stateFlags |= 2;
              setChainFlags(1, 1, 2);
            }
          }

          updateFacing();
          pushTrail(posX, posY, facing);
          advanceTrail(2);
          advance();

          int[] pathTarget = pathTable[pathIndex][counter];
          // On arrival the index steps toward the far end. Forward on route 0, which has 15
          // points, counter 12 spawns a warning effect at the far end, and arriving at index 14
          // makes counter 15, which stops the head. Backward, counter 2 warns at index 0 and -1
          // stops.
          if (reachedTarget(pathTarget[0], pathTarget[1])) {
            if (pathDir == 0) {
              counter++;
              if (counter >= pathTable[pathIndex].length) {
                velX = 0;
                velY = 0;
                timer = 6;
                GameWorld.vibrateLong();
                break;
              }

              if (counter == pathTable[pathIndex].length - 3
                  && (defeatedTornadoMask & 32) == 0) {
                EnemySprite.spawn(9, 134,
                    pathTable[pathIndex][pathTable[pathIndex].length - 1][0],
                    pathTable[pathIndex][pathTable[pathIndex].length - 1][1],
                    8, 0, 2097152);
              }
            } else {
              counter--;
              if (counter < 0) {
                velX = 0;
                velY = 0;
                timer = 6;
                GameWorld.vibrateLong();
                break;
              }

              if (counter == 2 && (defeatedTornadoMask & 32) == 0) {
                EnemySprite.spawn(9, 134, pathTable[pathIndex][0][0],
                    pathTable[pathIndex][0][1], 8, 0, 2097152);
              }
            }

            velX = 0;
            velY = 0;
            timer = 4;
          }
          break;

        case 6:
          if ((defeatedTornadoMask & 32) != 0) {
            if ((stateFlags & 2) == 0) {
              stateFlags |= 2;
              setChainFlags(1, 1, 2);
            }
          }

          // The head stays put while the trail keeps receiving its position so the links catch up.
          // isPathClear hides them as they arrive, and the trail is dropped before the next rest.
          pushTrail(posX, posY, facing);
          advanceTrail(2);

          if (isPathClear()) {
            timer = 0;
            trail = null;
          }
          break;
      }

      // This is checked after the switch, so the very call that sets bit 256 already returns
      // false.
      if ((stateFlags & 256) != 0) {
        return false;
      }
    } else if ((stateFlags & 256) != 0) {
      return false;
    }

    return true;
  }

  // Picks facing and animation from the direction of the current velocity.
  private void updateFacing() {
    int[] facings = {0, 254, 4, 4, 8, 8, 12, 0};
    // The angle from a point five velocity steps ahead to the current position, plus 15, is masked
    // to 0..255 and shifted into eight sectors. For example, 64 gives 79 >> 5 = sector 2, which
    // means facing 4 and sequence 2, while 40 gives sector 1 and sequence 1.
    int sector = (directionAngle(posX + velX * 5, posY + velY * 5, posX, posY) + 15 & 0xff) >> 5;
    facing = facings[sector];
    renderer.setSequence((sector & 1) == 0 ? 2 : 1);
  }

  // Hides every chain link that has caught up with the head; true once all are hidden.
  private boolean isPathClear() {
    Sprite link = this;
    while (true) {
      if (link.linkNext == null) {
        if (link.posX == posX && link.posY == posY) {
          link.flags &= ~0x10;
        }
      } else if (link.posX == posX && link.posY == posY
          && link.linkNext.posX == posX && link.linkNext.posY == posY) {
        link.flags &= ~0x10;
      }
      // The walk stops at the first link still showing bit 0x10, so later links are not checked on
      // this call.
      if ((link.flags & 0x10) != 0) {
        return false;
      }
      if (link.linkNext == null) {
        return true;
      }
      link = link.linkNext;
    }
  }

  private boolean updateWait() {
    switch (timer) {
      case 0:
        // The row moves until it is within 259 px right of the player's recorded x. Starting at
        // 3446 px with the player at 3000, ten steps of 20 px reach 3246 and it stops.
        if (posX - (259 << 8) <= frameIndices[0]) {
          timer++;
        } else {
          advance();
        }
        break;

      case 1:
        // The row is now stopped for good: velocity stays zero and the stored x is released on
        // every call.
        velX = 0;
        velY = 0;
        frameIndices = null;
        break;
    }

    return true;
  }

  @Override
  public final void paint(final Graphics graphics) {
    // Once all tornadoes are down, the controller blinks by skipping odd frames.
    if (type == 49 && (defeatedTornadoMask & 32) != 0) {
      if ((GameWorld.frameCount & 1) != 0) {
        return;
      }
    } else if (type == 53) {
      // The row is drawn as nine copies: the object itself plus four on each side, spaced 72 px
      // apart.
      paintAt(graphics, posX, posY, facing);
      for (int i = 1; i < 5; i++) {
        paintAt(graphics, posX + (72 << 8) * i, posY, facing);
      }
      for (int i = 1; i < 5; i++) {
        paintAt(graphics, posX - (72 << 8) * i, posY, facing);
      }
      return;
    }
    paintAt(graphics, posX, posY, facing);
  }
}
