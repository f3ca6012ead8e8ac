import javax.microedition.lcdui.Image;

public final class SerpentBoss extends SpriteObject {
    private SerpentBoss bodyPart;
    private int anchorX;
    private int anchorY;
    private int phaseTimer;
    private static int[][] partOffsets = {
            {-38, 8}, {-3, 0}, {-10, -50}, {40, -35},
            {38, 8}, {3, 0}, {10, -50}, {-40, -35}};
   
    private static int[] burstDx = {10, 10, 25, 20, 35, 20, 5, 10, 50, 40, 30};
    private static int[] burstDy = {50, 70, 80, 80, 50, 50, 70, 60, 80, 70, 60};
    private int hopCount;
    private int moveMode;
    private int rangeX;
    private int rangeY;
    private int landX;
    private int landY;
    private int landDir;
    private int hopTarget;
    private int baseY;
    private int pathX;
    private int pathY;
    private int[][] positionOffsets = {
            {30, -50}, {20, -70}, {10, -90}, {0, -110},
            {-10, -130}, {-20, -150}, {-30, -170}, {-40, -190},
            {-50, -210}, {-60, -220}, {-60, -220}, {-60, -220},
            {-60, -220}, {-60, -220}, {-60, -220}, {-60, -220}};
    private int[][] strikeOffsets = {
            {12, 0}, {20, 0}, {14, 15}, {22, 17},
            {22, 17}, {2, 3}, {2, 13}, {2, 13},
            {32, 3}, {30, 18}, {30, 18}, {30, 18},
            {30, 18}, {30, 18}, {30, 18}, {30, 18}};
    private int[] strikeDurations = {1, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30};
    private int strikeTimer;
    private int strikeStep;
    private int waitCount = 2;

    public SerpentBoss(int x0, int y0, Image img) {
        super(x0, y0, img);
        flags &= ~0x112;
    }

    public final void initState() {
        if (type == 77) {
            if (GameSave.level == 1) {
                health = 14;
            }
            flags &= ~0x10;
            frameIndices = new int[20];
            priority++;
            frameIndices[0] = spawnObject(2, 0x53, (posX >> 8) + 40, (posY >> 8) + -35, facing, 0);
            frameIndices[1] = spawnObject(2, 0x52, (posX >> 8) + -10, (posY >> 8) + -50, facing, 0);
            frameIndices[2] = spawnObject(2, 0x50, (posX >> 8) + -3, posY >> 8, facing, 0);
            frameIndices[3] = spawnObject(2, 0x4f, (posX >> 8) + -38, (posY >> 8) + 8, facing, 0);
            bodyPart = (SerpentBoss) objects[spawnObject(2, 0x4e, posX >> 8, posY >> 8, facing, 0)];
            bodyPart.renderer.setSequence(0);
            bodyPart.flags &= ~0x10;
            linkTo(bodyPart);
            flags &= ~2;
            // the view is held on the arena: left 2166..2496, top 0 (strikes sweep at view top + 148, the floor)
            Sprite.setScrollBounds(554496, 638976, 0, 0);
            baseY = health;
            int idx = 4;
            for (int k = 0; k < 16; k++) {
                frameIndices[idx] = spawnObject(2, 0x51, (posX >> 8) + -100, (posY >> 8) + -100, facing, k);
                objects[frameIndices[idx]].flags &= ~0x112;
                idx++;
            }
            for (int k = 0; k < frameIndices.length; k++) {
                linkTo((SerpentBoss) objects[frameIndices[k]]);
                flags &= ~2;
                flags &= ~0x112;
            }
        }
    }

    public final boolean updateState() {
        switch (type) {
            case 0x4d: {
                SerpentBoss boss = this;
                if ((stateFlags & 1) != 0) {
                    if (boss.timer == 0 || boss.timer == 1 || boss.timer == 2 || boss.timer == 6) {
                        boss.health = boss.baseY;
                    }
                    if (((Sprite) boss.target).role == 3 && boss.health <= 0) {
                        boss.target = null;
                        boss.stateFlags &= ~1;
                        boss.stateFlags |= 2;
                        boss.timer = 7;
                        boss.counter = 12;
                    }
                }
                switch (boss.timer) {
                    case 0: {
                        boss.stateFlags |= 2;
                        int dist = boss.posX - GameWorld.player.posX;
                        int limit = 140;
                        if (dist <= limit << 8) {
                            boss.timer++;
                            boss.phaseTimer = 12;
                            boss.counter = 2;
                            GameWorld.playMusic(GameWorld.MUSIC_BOSS);
                            GameWorld.flashScreen();
                        }
                    }
                    break;

                    case 2:
                        if (--boss.counter == 0) {
                            boss.flags &= ~0x10;
                            boss.counter = 2;
                        } else {
                            boss.flags |= 0x10;
                        }
                        if (--boss.phaseTimer == 0) {
                            boss.timer++;
                            boss.phaseTimer = 12;
                        }
                        break;

                    case 3:
                        boss.phaseTimer = 12;
                        boss.flags |= 0x10;
                        boss.counter = 2;
                        boss.anchorX = boss.bodyPart.posX;
                        boss.anchorY = boss.bodyPart.posY;
                        boss.hopCount = GameWorld.random(1) % 11 + 12;
                        boss.hopCount = GameSave.level == 0 ? boss.hopCount << 1 : boss.hopCount;
                        boss.moveMode = GameWorld.random(1) % 5;
                        boss.hopTarget = GameWorld.random(1) % 6 + 5;
                        boss.hopTarget = GameSave.level == 0 ? boss.hopTarget << 1 : boss.hopTarget;
                        boss.rangeX = (GameWorld.random(1) % 4 + 3) * 10;
                        boss.rangeY = (GameWorld.random(1) % 4 + 3) * 10;
                        if (boss.moveMode == 0 || boss.moveMode == 2) {
                            boss.velX = 0;
                            boss.velY = -(6 << 8);
                        } else if (boss.moveMode == 1 || boss.moveMode == 3) {
                            if (boss.facing == 0) {
                                boss.velX = 6 << 8;
                            } else {
                                boss.velX = -(6 << 8);
                            }
                            boss.velY = 0;
                        } else {
                            if (boss.facing == 0) {
                                boss.velX = 6 << 8;
                            } else {
                                boss.velX = -(6 << 8);
                            }
                            boss.velY = 6 << 8;
                        }

                        boss.stateFlags &= ~2;
                        boss.timer++;
                        break;

                    case 4: {
                        if (GameWorld.player.posX < boss.bodyPart.posX) {
                            boss.facing = 8;
                        } else {
                            boss.facing = 0;
                        }
                        int px;
                        int ax;
                        if ((px = boss.posX) >> 8 < ((ax = boss.anchorX) >> 8) - boss.rangeX) {
                            boss.velX = 6 << 8;
                        } else {
                            int px1;
                            int ax1;
                            if ((px1 = boss.posX) >> 8 > (ax1 = boss.anchorX) >> 8) {
                                boss.velX = -(6 << 8);
                            }
                        }
                        int py;
                        int ay;
                        if ((py = boss.posY) >> 8 > ((ay = boss.anchorY) >> 8) + boss.rangeY) {
                            boss.velY = -(6 << 8);
                        } else {
                            int py1;
                            int ay1;
                            if ((py1 = boss.posY) >> 8 < (ay1 = boss.anchorY) >> 8) {
                                boss.velY = 6 << 8;
                            }
                        }
                        if (boss.moveMode == 2) {
                            if (boss.hopCount == boss.hopTarget) {
                                boss.velY = 0;
                                if (boss.facing == 8) {
                                    boss.velX = -(6 << 8);
                                } else {
                                    boss.velX = 6 << 8;
                                }
                            }
                        } else if (boss.moveMode == 3) {
                            if (boss.hopCount == boss.hopTarget) {
                                boss.velX = 0;
                                boss.velY = toFixed(6);
                            }
                        }
                        if (--boss.hopCount == 0) {
                            boss.timer++;
                            boss.velX = 0;
                            boss.velY = 0;
                            boss.counter = 2;
                            int i2 = GameWorld.random(1) % 11;
                            int i3 = GameWorld.random(1) % 11;
                            if (toInt(boss.posX) > GameWorld.camera.cameraX + 120) {
                                boss.landX = GameWorld.camera.cameraX + burstDx[i2];
                                boss.landY = GameWorld.camera.cameraY + burstDy[i3];
                                boss.landDir = 0;
                            } else {
                                boss.landX = GameWorld.camera.cameraX + 240 - burstDx[i2];
                                boss.landY = GameWorld.camera.cameraY + burstDy[i3];
                                boss.landDir = 8;
                            }
                        }
                    }
                    break;

                    case 5:
                        if (--boss.counter == 0) {
                            boss.flags &= ~0x10;
                            boss.counter = 2;
                        } else {
                            boss.flags |= 0x10;
                        }
                        if (--boss.phaseTimer == 0) {
                            boss.stateFlags |= 2;
                            boss.phaseTimer = 12;
                            boss.timer = 6;
                            boss.baseY = boss.health;
                            boss.flags &= ~0x10;
                            boss.facing = boss.landDir;
                            boss.posX = toFixed(boss.landX);
                            boss.posY = toFixed(boss.landY);
                            boss.counter = 2;
                        }
                        break;

                    case 6:
                        if (GameWorld.player.target == boss) {
                            GameWorld.player.stateFlags &= ~1;
                        }
                        break;

                    case 7:
                        boss.velX = 0;
                        boss.velY = 0;
                        boss.flags = 16;
                        boss.spawnRandomSpark(127, boss.counter);
                        if ((boss.counter & 3) == 0) {
                            GameWorld.triggerEvent();
                        }
                        if (--boss.counter < 0) {
                            boss.timer++;
                        }
                        break;

                    case 8: {
                        boss.flags &= ~0x10;
                        GameSave.status = 2;
                        int sx = toInt(boss.posX);
                        int sy = toInt(boss.posY);
                        EnemySprite.spawn(6, 140, sx, sy, 8, 0, 9437184);
                        boss.unlink();
                        return false;
                    }
                }
                boss.advance();
                return true;
            }

            case 0x4e: {
                SerpentBoss boss = this;
                boss.posX = boss.linkPrev.posX;
                boss.posY = boss.linkPrev.posY;
                boss.facing = boss.linkPrev.facing;
                boss.flags = boss.linkPrev.flags;
                boss.timer = boss.linkPrev.timer;
                boss.counter = boss.linkPrev.counter;
                boss.stateFlags = boss.linkPrev.stateFlags;
                boss.flags &= ~0x10;
                if (GameWorld.player.target == boss) {
                    GameWorld.player.stateFlags &= ~1;
                }
                if (boss.timer == 8) {
                    return false;
                }
            }
            return true;

            case 0x4f: {
                SerpentBoss boss = this;
                timer = boss.linkPrev.timer;
                boss.flags = boss.linkPrev.flags;
                boss.facing = boss.linkPrev.facing;
                boss.stateFlags = boss.linkPrev.stateFlags;
                boss.counter = boss.linkPrev.counter;
                boss.health = boss.linkPrev.health;
                if ((boss.stateFlags & 1) != 0) {
                    if (boss.timer != 0 && boss.timer != 1 && boss.timer != 2 && boss.timer != 6) {
                        boss.linkPrev.health--;
                    }
                    if (((Sprite) boss.target).role == 3 && boss.health <= 0) {
                        boss.target = null;
                        boss.stateFlags &= ~1;
                        boss.stateFlags |= 2;
                        boss.linkPrev.stateFlags &= ~1;
                        boss.linkPrev.stateFlags |= 2;
                        boss.linkPrev.timer = 7;
                        boss.linkPrev.counter = 12;
                    }
                }
                switch (boss.timer) {
                    case 0:
                        boss.offsetY = -20;
                        break;

                    case 6:
                        if (GameWorld.player.target == boss) {
                            GameWorld.player.stateFlags &= ~1;
                        }
                        break;

                    case 8:
                        return false;
                }
                if (boss.linkPrev.facing == 8) {
                    boss.posX = boss.linkPrev.posX + toFixed(partOffsets[0][0]);
                    boss.posY = boss.linkPrev.posY + toFixed(partOffsets[0][1]);
                } else {
                    boss.posX = boss.linkPrev.posX + toFixed(partOffsets[4][0]);
                    boss.posY = boss.linkPrev.posY + toFixed(partOffsets[4][1]);
                }
                boss.advance();
            }
            return true;

            case 0x50:
                return updateShootingPart();

            case 0x51:
                return updateStrikePart();

            case 0x52:
                return updateTailPart();

            case 0x53:
                return updateCannonPart();
        }
        return true;
    }

    private final boolean updateShootingPart() {
        timer = linkPrev.timer;
        flags = linkPrev.flags;
        facing = linkPrev.facing;
        stateFlags = linkPrev.stateFlags;
        counter = linkPrev.counter;
        switch (timer) {
            case 2:
                renderer.setSequence(0);
                break;

            case 3:
                renderer.setSequence(1);
                break;

            case 4:
                renderer.setSequence(1);
                if (Monster.countOfTypeOwnedBy(this, 0x77) <= 2) {
                    int x;
                    if (facing == 0) {
                        int px;
                        x = ((px = posX) >> 8) + 15;
                    } else {
                        int px;
                        x = ((px = posX) >> 8) - 15;
                    }
                    if (renderer.currentFrameIndex() == 2) {
                        int chance = GameSave.level == 0 ? 30 : 60;
                        if (GameWorld.random(1) % 100 < chance) {
                            GameWorld.triggerEvent();
                            int py;
                            Monster.spawnDirected(0x77, this, x, ((py = posY) >> 8) + 13, facing, 10, 16);
                        }
                    }
                }
                break;

            case 5:
                renderer.setSequence(0);
                break;

            case 6:
                if (GameWorld.player.target == this) {
                    GameWorld.player.stateFlags &= ~1;
                }
                break;

            case 8:
                return false;
        }
        if (linkPrev.facing == 8) {
            posX = linkPrev.posX + ((int)partOffsets[1][0] << 8);
            posY = linkPrev.posY + ((int)partOffsets[1][1] << 8);
        } else {
            posX = linkPrev.posX + ((int)partOffsets[5][0] << 8);
            posY = linkPrev.posY + ((int)partOffsets[5][1] << 8);
        }
        advance();
        return true;
    }

    private final boolean updateTailPart() {
        timer = linkPrev.timer;
        flags = linkPrev.flags;
        facing = linkPrev.facing;
        stateFlags = linkPrev.stateFlags;
        counter = linkPrev.counter;
        switch (timer) {
            case 4:
                if (--waitCount == 0) {
                    flags &= ~0x10;
                    waitCount = 2;
                } else {
                    flags |= 0x10;
                }
                break;

            case 5:
                flags = linkPrev.flags;
                waitCount = 2;
                break;

            case 7:
                flags |= 0x10;
                break;

            case 8:
                return false;
        }
        if (linkPrev.facing == 8) {
            posX = linkPrev.posX + ((int)partOffsets[2][0] << 8);
            posY = linkPrev.posY + ((int)partOffsets[2][1] << 8);
        } else {
            posX = linkPrev.posX + ((int)partOffsets[6][0] << 8);
            posY = linkPrev.posY + ((int)partOffsets[6][1] << 8);
        }
        advance();
        return true;
    }

    private final boolean updateCannonPart() {
        timer = linkPrev.timer;
        flags = linkPrev.flags;
        facing = linkPrev.facing;
        stateFlags = linkPrev.stateFlags;
        counter = linkPrev.counter;
        int c = renderer.currentFrameIndex();
        switch (timer) {
            case 4:
                renderer.setSequence(1);
                break;

            case 5:
                renderer.setSequence(0);
                c = 0;
                break;

            case 7:
                renderer.setFrame(0);
                c = 0;
                break;

            case 8:
                return false;
        }
        if (linkPrev.facing == 8) {
            posX = linkPrev.posX + ((int)partOffsets[3][0] << 8);
            if (c == 1) {
                int y = linkPrev.posY + ((int)partOffsets[3][1] << 8);
                int extra = 23;
                posY = y + (extra << 8);
            } else {
                posY = linkPrev.posY + ((int)partOffsets[3][1] << 8);
            }
        } else {
            posX = linkPrev.posX + ((int)partOffsets[7][0] << 8);
            if (c == 1) {
                int y = linkPrev.posY + ((int)partOffsets[7][1] << 8);
                int extra = 23;
                posY = y + (extra << 8);
            } else {
                posY = linkPrev.posY + ((int)partOffsets[7][1] << 8);
            }
        }
        advance();
        return true;
    }

    private final boolean updateStrikePart() {
        timer = linkPrev.timer;
        facing = linkPrev.facing;
        switch (timer) {
            case 0: {
                int x;
                posX = (x = GameWorld.camera.cameraX + positionOffsets[extraFlags][0]) << 8;
                int y;
                posY = (y = GameWorld.camera.cameraY + positionOffsets[extraFlags][1]) << 8;
                flags &= ~0x112;
                int px = linkPrev.posX;
                int ix = 15;
                pathX = px - ((int)ix << 8);
                pathY = linkPrev.posY;
                setVelocity(pathX, pathY, 12);
            }
            break;

            case 1: {
                flags |= 0x10;
                int x;
                int y;
                if (reachedTarget((x = pathX) >> 8, (y = pathY) >> 8)) {
                    velX = 0;
                    velY = 0;
                    if (extraFlags == 15) {
                        linkPrev.timer++;
                    }
                }
            }
            break;

            case 2:
                flags &= ~0x10;
                break;

            case 3:
                velX = 0;
                velY = 0;
                posX = 0;
                posY = 0;
                flags &= ~0x10;
                break;

            case 4:
                flags &= ~0x10;
                break;

            case 5: {
                int x;
                posX = linkPrev.posX + ((int)(x = strikeOffsets[extraFlags][0]) << 8);
                int y;
                posY = linkPrev.posY + ((int)(y = strikeOffsets[extraFlags][1]) << 8);
                strikeStep = 0;
            }
            break;

            case 6:
                switch (strikeStep) {
                    case 0:
                        flags |= 0x10;
                        if (facing == 0) {
                            int x;
                            int x1 = linkPrev.posX + ((int)(x = strikeOffsets[extraFlags][0]) << 8);
                            int ix = 15;
                            pathX = x1 + ((int)ix << 8);
                            int y;
                            pathY = linkPrev.posY + ((int)(y = strikeOffsets[extraFlags][1]) << 8);
                        } else {
                            int x;
                            int x1 = linkPrev.posX - ((int)(x = strikeOffsets[extraFlags][0]) << 8);
                            int ix = 10;
                            pathX = x1 + ((int)ix << 8);
                            int y;
                            pathY = linkPrev.posY + ((int)(y = strikeOffsets[extraFlags][1]) << 8);
                        }
                        strikeTimer = strikeDurations[extraFlags];
                        strikeStep++;
                        break;

                    case 1:
                        if (--strikeTimer == 0) {
                            int x = 16;
                            velY = ((int)x << 8);
                            strikeStep++;
                        }
                        break;

                    case 2: {
                        int x;
                        if (posY >= ((x = GameWorld.camera.cameraY + 148) << 8)) {
                            velY = 0;
                            if (facing == 0) {
                                int x1 = 16;
                                velX = -((int)x1 << 8);
                            } else {
                                int x1 = 16;
                                velX = ((int)x1 << 8);
                            }
                            strikeStep++;
                        }
                        break;
                    }

                    case 3:
                        if (facing == 0) {
                            if (posX <= pathX) {
                                velX = 0;
                                int x = 16;
                                velY = -((int)x << 8);
                                strikeStep++;
                            }
                        } else if (posX >= pathX) {
                            velX = 0;
                            int x = 16;
                            velY = -((int)x << 8);
                            strikeStep++;
                        }
                        break;

                    case 4: {
                        int py;
                        int y;
                        if ((py = posY) >> 8 <= (y = pathY) >> 8) {
                            velY = 0;
                            if (extraFlags == 15) {
                                linkPrev.timer = 2;
                            }
                        }
                        break;
                    }
                }
                break;

            case 8:
                return false;
        }
        advance();
        return true;
    }
}
