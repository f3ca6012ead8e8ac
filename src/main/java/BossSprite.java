import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BossSprite extends SpriteObject {

  private int pathIndex;
  private int pathDir;
  // One bit per defeated tornado; bit 0x20 is set once all five are down.
  private static int tornadoSpawnMask;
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
    BossSprite boss;

    flags &= -257;

    switch (type) {
      case 49:
        boss = this;

        boss.stateFlags &= -33;
        boss.flags &= -3;
        boss.stateFlags |= 2;
        boss.timer = 0;

        if (boss.extraFlags == 0) {
          boss.priority = 8388608;

          int[] pat = {
            0, 1, 1, 1, 1, 1, 1, 1, 2
          };
          resetChain();
          boss.spawnChain(51, 9, pat);
          resetChain();
          boss.spawnChain(51, 9, pat);

          boss.priority = 1048576;
          for (int i = 0; i < 3; i++) {
            int effId =
                spawnObject(2, 52, boss.posX >> 8, boss.posY >> 8, 8, 0);
            ((SpriteObject) objects[effId]).priority = 5242880;
          }

          tornadoSpawnMask = 0;
          for (int i = 0; i < 5; i++) {
            int effId =
                spawnObject(2, 50, boss.posX >> 8, boss.posY >> 8, 8, i);
            ((SpriteObject) objects[effId]).priority = 3145728;
          }
        }
        break;

      case 50:
        boss = this;

        int[][] tornadoPositions = {
          {2707, 1465}, {2763, 1460}, {2820, 1455}, {2896, 1460}, {2967, 1465}
        };

        boss.timer = 0;
        boss.counter = GameWorld.random(1) & 31;
        boss.posX = tornadoPositions[boss.extraFlags][0] << 8;
        boss.posY = tornadoPositions[boss.extraFlags][1] << 8;

        boss.stateFlags |= 2;
        if (GameSave.level != 0) {
          boss.health = 3;
        }
        break;

      case 51:
        boss = this;

        int[] anims = {
          0, 3, 4
        };
        boss.renderer.setSequence(anims[boss.extraFlags]);

        boss.flags &= -3;
        boss.flags &= -17;
        boss.stateFlags |= 2;
        boss.timer = 0;
        break;

      case 52:
        boss = this;
        flags &= -17;
        boss.stateFlags |= 2;
        boss.timer = 0;
        break;

      case 53:
        boss = this;

        boss.frameIndices = new int[1];
        boss.frameIndices[0] = GameWorld.player.posX;

        boss.flags &= -3;
        boss.velX = -(20 << 8);
        boss.velY = 0;
        boss.timer = 0;
        break;
    }
  }

  @Override
  public final boolean updateState() {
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

  private boolean updateCinematic() {
    BossSprite boss = this;

    if (extraFlags == 0) {
      boss.renderer.setSequence(0);
    } else {
      boss.renderer.setSequence(1);
    }

    switch (boss.timer) {
      case 0:
        if (GameWorld.player.posX > toFixed(2650)) {
          if (boss.extraFlags == 0) {
            GameWorld.bossIntro = true;
            boss.counter = 20;
            boss.timer = 1;

            GameWorld.player.stateFlags |= 512;
          } else {
            boss.timer = 2;
          }
        }
        break;

      case 1:
        if (boss.extraFlags == 0) {
          --boss.counter;
          if (boss.counter < 0) {
            GameWorld.bossIntro = false;
            boss.timer = 2;

            GameWorld.playMusic(GameWorld.MUSIC_BOSS);
            GameWorld.flashScreen();
          }
        }
        break;

      case 2:
        if ((tornadoSpawnMask & 0x20) != 0) {
          boss.timer = 3;
        }
        break;

      case 3:
        boss.counter = 60;
        boss.timer = 4;
        // fall through
      case 4:
        if ((boss.counter & 1) == 0) {
          EnemySprite.spawn(9, 123, toInt(boss.posX)
              + GameWorld.random(1)
              % (LayoutSpecTable.specs[boss.type][1] / 2),
              toInt(boss.posY) - 20 + GameWorld.random(1)
              % (LayoutSpecTable.specs[boss.type][2] / 2),
              8, 0, 9437184);
        } else {
          EnemySprite.spawn(9, 123,
              toInt(boss.posX) - GameWorld.random(1)
              % (LayoutSpecTable.specs[boss.type][1] / 2),
              toInt(boss.posY) - 20 + GameWorld.random(1)
              % (LayoutSpecTable.specs[boss.type][2] / 2),
              8, 0, 9437184);
        }

        if ((boss.counter & 15) == 0) {
          for (int i = 0; i < 2; i++) {
            EnemySprite.spawn(9, 123, pathTable[i][0][0], pathTable[i][0][1],
                8, 0, 9437184);
          }
        }

        if ((boss.counter & 15) == 7) {
          for (int i = 2; i < 4; i++) {
            EnemySprite.spawn(9, 123, pathTable[i][0][0], pathTable[i][0][1],
                8, 0, 9437184);
          }
        }

        if (boss.extraFlags == 0) {
          if (boss.counter == 50) {
            spawnObject(5, 53, 3446, 1500, 8, 0);
          } else if (boss.counter == 0) {
            GameWorld.player.flags &= -3;
            if (GameWorld.partner != null) {
              GameWorld.partner.flags &= -3;
            }

            GameSave.status = 2;

            int victoryId;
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

        if (boss.counter == 0) {
          boss.timer = 5;
        }

        boss.counter--;
        break;

      case 5:
        return false;
    }

    return true;
  }

  private boolean updateTornado() {
    BossSprite boss = this;

    if ((GameWorld.player.stateFlags & 512) == 0) {
      return true;
    }

    if (GameWorld.bossIntro) {
      return true;
    }

    if ((boss.stateFlags & 1) != 0 && boss.health <= 0) {
      tornadoSpawnMask |= (1 << boss.extraFlags);

      if ((tornadoSpawnMask & 31) == 31) {
        tornadoSpawnMask |= 32;
      }

      GameSave.addScore(100);
      return false;
    }

    switch (boss.timer) {
      case 0:
        if (boss.counter < 0) {
          boss.timer = 3;
        } else {
          --boss.counter;
        }
        break;

      case 1:
        boss.stateFlags |= 2;
        boss.renderer.setSequence(0);

        boss.counter = 18 + (GameWorld.random(1) & 15);
        boss.timer++;
        // fall through
      case 2:
        if (boss.counter < 0) {
          boss.timer++;
        } else {
          --boss.counter;
        }
        break;

      case 3:
        boss.stateFlags &= -3;
        boss.renderer.setSequence(1);

        boss.counter = 18 + (GameWorld.random(1) & 15);
        boss.timer++;
        // fall through
      case 4:
        if (boss.counter < 0) {
          boss.timer = 1;
        } else {
          --boss.counter;
        }
        break;
    }

    return true;
  }

  private boolean updateAttack() {
    BossSprite boss = this;

    if ((GameWorld.player.stateFlags & 512) == 0) {
      return true;
    }

    if (GameWorld.bossIntro) {
      return true;
    }

    if ((boss.stateFlags & 1) != 0 && boss.health <= 0) {
      boss.timer = 7;
      boss.stateFlags |= 2;
      GameSave.addScore(100);
    }

    if ((tornadoSpawnMask & 32) != 0) {
      return false;
    }

    switch (boss.timer) {
      case 0:
        boss.flags &= -17;
        boss.flags &= -3;
        boss.posX = (2680 << 8) + ((GameWorld.random(1) % 220) << 8);
        boss.posY = (1455 << 8) + ((GameWorld.random(1) % 15) << 8);
        boss.counter = (GameSave.level == 0) ? (10 + GameWorld.random(1) % 6) : (5 + GameWorld.random(1) % 6);
        boss.renderer.setSequence(0);
        boss.timer = 1;
        // fall through
      case 1:
        if (boss.counter < 0) {
          boss.flags |= 16;
          boss.timer = 2;
        } else {
          --boss.counter;
        }
        break;

      case 2:
        if (boss.renderer.isLastFrame()) {
          boss.stateFlags &= -3;
          boss.renderer.setSequence(1);
          boss.velY = -(1 << 8);
          boss.counter = 3;
          boss.timer = 3;

          boss.spawnEffect(boss.posX, boss.posY + (16 << 8), 1);
        }
        break;

      case 3:
        if (boss.counter < 0) {
          boss.renderer.setSequence(2);
          boss.timer = 4;
        } else {
          boss.advance();
          --boss.counter;
        }
        break;

      case 4:
        boss.layer = 2;

        int checkX = boss.posX >> 8;
        int checkY = (boss.posY >> 8) + 40;
        if (boss.hitsWall(checkX, checkY)) {
          boss.flags |= 2;
          boss.renderer.setSequence(3);
          boss.facing = (GameWorld.player.posX < boss.posX) ? 8 : 0;
          boss.timer = 5;

          if (boss.linkNext != null) {
            boss.linkNext.velY = -(8 << 8);
          }
        } else {
          boss.advance();
        }
        break;

      case 5:
        if (boss.renderer.isLastFrame()) {
          boss.renderer.setSequence(4);
          boss.timer = 6;
        } else {
          boss.stepAlongGround();
        }
        break;

      case 6:
        boss.velX = (boss.facing == 8) ? -(3 << 8) : (3 << 8);
        boss.advance();
        boss.stepAlongGround();

        if (boss.posY > (1510 << 8)) {
          boss.timer = 7;
          boss.stateFlags |= 2;
        }
        break;

      case 7:
        boss.deactivate();
        int effId =
            spawnObject(2, 52, boss.posX >> 8, boss.posY >> 8, 8, 0);
        ((SpriteObject) objects[effId]).priority = 5242880;
        return false;
    }

    return true;
  }

  private boolean updateTornadoPath() {
    BossSprite boss = this;

    if ((GameWorld.player.stateFlags & 512) == 0) {
      return true;
    }

    if (GameWorld.bossIntro) {
      return true;
    }

    if (boss.extraFlags == 0) {
      BossSprite tornado = boss;

      switch (tornado.timer) {
        case 0:
          tornado.stateFlags |= 2;
          tornado.setChainFlags(1, 1, 2);
          tornado.counter =
              (GameSave.level == 0) ? (30 + (GameWorld.random(1) & 15)) : (15 + (GameWorld.random(1) & 15));
          tornado.timer = 1;
          // fall through
        case 1:
          --tornado.counter;
          if (tornado.counter < 0) {
            if ((tornadoSpawnMask & 32) != 0) {
              tornado.stateFlags |= 256;
              tornado.setChainFlags(1, 1, 256);
            } else {
              tornado.pathIndex =
                  GameWorld.random(1) % pathTable.length;
              tornado.pathDir = GameWorld.random(1) & 1;
              if (tornado.pathDir == 0) {
                tornado.posX = toFixed(pathTable[tornado.pathIndex][0][0]);
                tornado.posY = toFixed(pathTable[tornado.pathIndex][0][1]);
              } else {
                tornado.posX =
                    toFixed(pathTable[tornado.pathIndex][pathTable[tornado.pathIndex].length - 1][0]);
                tornado.posY =
                    toFixed(pathTable[tornado.pathIndex][pathTable[tornado.pathIndex].length - 1][1]);
              }
              tornado.counter = 10;
              EnemySprite.spawn(9, 134, toInt(tornado.posX), toInt(tornado.posY),
                  8, 0, 2097152);
              tornado.timer = 2;
            }
          }
          break;

        case 2:
          if (tornado.counter < 0) {
            tornado.initTrail(16, tornado.posX, tornado.posY, tornado.facing);
            tornado.advanceTrail(2);

            if ((tornadoSpawnMask & 32) == 0) {
              tornado.stateFlags &= -3;
              tornado.setChainFlags(1, 0, 2);
            }

            tornado.flags |= 16;
            tornado.setChainFlags(0, 1, 16);
            tornado.renderer.setSequence(0);
            tornado.timer = 3;
          } else {
            --tornado.counter;
          }
          break;

        case 3:
          if ((tornadoSpawnMask & 32) != 0) {
            if ((tornado.stateFlags & 2) == 0) {
              tornado.stateFlags |= 2;
              tornado.setChainFlags(1, 1, 2);
            }
          }
          if (tornado.renderer.isLastFrame()) {
            tornado.timer = 4;
            tornado.counter = (tornado.pathDir == 0) ? 1 : pathTable[tornado.pathIndex].length - 2;

            GameWorld.vibrateLong();
          }
          break;

        case 4:
          int[] target = pathTable[tornado.pathIndex][tornado.counter];

          tornado.setVelocity(toFixed(target[0]), toFixed(target[1]), 7);
          tornado.timer = 5;
          // fall through
        case 5:
          if ((tornadoSpawnMask & 32) != 0) {
            if ((tornado.stateFlags & 2) == 0) {
              tornado.stateFlags |= 2;
              tornado.setChainFlags(1, 1, 2);
            }
          }

          tornado.updateFacing();
          tornado.pushTrail(tornado.posX, tornado.posY, tornado.facing);
          tornado.advanceTrail(2);
          tornado.advance();

          int[] pathTarget = pathTable[tornado.pathIndex][tornado.counter];
          if (tornado.reachedTarget(pathTarget[0], pathTarget[1])) {
            if (tornado.pathDir == 0) {
              tornado.counter++;
              if (tornado.counter >= pathTable[tornado.pathIndex].length) {
                tornado.velX = 0;
                tornado.velY = 0;
                tornado.timer = 6;
                GameWorld.vibrateLong();
                break;
              }

              if (tornado.counter == pathTable[tornado.pathIndex].length - 3
                  && (tornadoSpawnMask & 32) == 0) {
                EnemySprite.spawn(9, 134,
                    pathTable[tornado.pathIndex][pathTable[tornado.pathIndex].length - 1][0],
                    pathTable[tornado.pathIndex][pathTable[tornado.pathIndex].length - 1][1],
                    8, 0, 2097152);
              }
            } else {
              tornado.counter--;
              if (tornado.counter < 0) {
                tornado.velX = 0;
                tornado.velY = 0;
                tornado.timer = 6;
                GameWorld.vibrateLong();
                break;
              }

              if (tornado.counter == 2 && (tornadoSpawnMask & 32) == 0) {
                EnemySprite.spawn(9, 134, pathTable[tornado.pathIndex][0][0],
                    pathTable[tornado.pathIndex][0][1], 8, 0, 2097152);
              }
            }

            tornado.velX = 0;
            tornado.velY = 0;
            tornado.timer = 4;
          }
          break;

        case 6:
          if ((tornadoSpawnMask & 32) != 0) {
            if ((tornado.stateFlags & 2) == 0) {
              tornado.stateFlags |= 2;
              tornado.setChainFlags(1, 1, 2);
            }
          }

          tornado.pushTrail(tornado.posX, tornado.posY, tornado.facing);
          tornado.advanceTrail(2);

          if (tornado.isPathClear()) {
            tornado.timer = 0;
            tornado.trail = null;
          }
          break;
      }

      if ((tornado.stateFlags & 256) != 0) {
        return false;
      }
    } else if ((boss.stateFlags & 256) != 0) {
      return false;
    }

    return true;
  }

  // Picks facing and animation from the direction of the current velocity.
  private void updateFacing() {
    int[] facings = {0, 254, 4, 4, 8, 8, 12, 0};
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
    BossSprite spawner = this;

    switch (spawner.timer) {
      case 0:
        if (spawner.posX - (259 << 8) <= spawner.frameIndices[0]) {
          spawner.timer++;
        } else {
          spawner.advance();
        }
        break;

      case 1:
        spawner.velX = 0;
        spawner.velY = 0;
        spawner.frameIndices = null;
        break;
    }

    return true;
  }

  @Override
  public final void paint(final Graphics graphics) {
    if (type == 49 && (tornadoSpawnMask & 32) != 0) {
      if ((GameWorld.frameCount & 1) != 0) {
        return;
      }
    } else if (type == 53) {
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
