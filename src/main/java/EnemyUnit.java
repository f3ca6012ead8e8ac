import javax.microedition.lcdui.Image;

/**
 * Multi-part enemy: a spawner (types 32/59) creates a core (33/60) and its
 * trailing segments (34/61).
 */
public final class EnemyUnit extends SpriteObject {

    protected static int liveCount = 0;

    public EnemyUnit(int _x, int _y, Image _img) {
        super(_x, _y, _img);
    }

    public final void initState() {
        if (type == 32 || type == 59) {
            flags &= ~0x10;
            stateFlags |= 0x02;
            int coreType = (GameSave.mode == 2) ? 33 : 60;
            int bodyIdx = spawnObject(2, coreType, posX >> 8, posY >> 8, facing, extraFlags);
            EnemyUnit body = (EnemyUnit) objects[bodyIdx];
            liveCount++;
            int segCount = (GameSave.mode < 4) ? 15 : 7;
            frameIndices = new int[segCount];
            if (segCount == 15) {
                frameIndices[0] = spawnObject(2, 34, (posX >> 8) + 10, (posY >> 8) + 14,
                        176, 28);
                frameIndices[1] = spawnObject(2, 34, (posX >> 8) + 26, (posY >> 8) - 16,
                        193, 28);
                frameIndices[2] = spawnObject(2, 34, (posX >> 8) + 26, (posY >> 8) + 14,
                        210, 28);
                frameIndices[3] = spawnObject(2, 34, (posX >> 8) + 32, (posY >> 8),
                        227, 28);
                frameIndices[4] = spawnObject(2, 34, (posX >> 8), (posY >> 8) - 16,
                        244, 28);
                frameIndices[5] = spawnObject(2, 34, (posX >> 8) - 10, (posY >> 8) - 18,
                        101, 28);
                frameIndices[6] = spawnObject(2, 34, (posX >> 8) + 10, (posY >> 8) - 18,
                        118, 28);
                frameIndices[7] = spawnObject(2, 34, (posX >> 8) - 18, (posY >> 8) + 2,
                        135, 28);
                frameIndices[8] = spawnObject(2, 34, (posX >> 8) + 18, (posY >> 8) + 2,
                        152, 28);
                frameIndices[9] = spawnObject(2, 34, (posX >> 8), (posY >> 8) + 16,
                        169, 28);
                frameIndices[10] = spawnObject(2, 34, (posX >> 8) + 20, (posY >> 8) - 10,
                        16, 18);
                frameIndices[11] = spawnObject(2, 34, (posX >> 8) + 20, (posY >> 8) + 10,
                        34, 18);
                frameIndices[12] = spawnObject(2, 34, (posX >> 8) - 20, (posY >> 8) - 10,
                        52, 18);
                frameIndices[13] = spawnObject(2, 34, (posX >> 8) - 20, (posY >> 8) + 10,
                        70, 18);
                frameIndices[14] = spawnObject(2, 34, (posX >> 8) + 4, (posY >> 8) - 18,
                        88, 18);
            } else {
                frameIndices[0] = spawnObject(2, 61, (posX >> 8) + 8, (posY >> 8) - 16,
                        96, 20);
                frameIndices[1] = spawnObject(2, 61, (posX >> 8) - 8, (posY >> 8) - 16,
                        113, 20);
                frameIndices[2] = spawnObject(2, 61, (posX >> 8) + 16, (posY >> 8) - 8,
                        66, 20);
                frameIndices[3] = spawnObject(2, 61, (posX >> 8) - 16, (posY >> 8) - 8,
                        83, 20);
                frameIndices[4] = spawnObject(2, 61, (posX >> 8) + 12, (posY >> 8) + 6,
                        36, 20);
                frameIndices[5] = spawnObject(2, 61, (posX >> 8) - 12, (posY >> 8) + 6,
                        53, 20);
                frameIndices[6] = spawnObject(2, 61, (posX >> 8), (posY >> 8) + 10,
                        22, 20);
            }
            for (int i = 0; i < frameIndices.length; i++) {
                EnemyUnit s = (EnemyUnit) objects[frameIndices[i]];
                body.linkTo(s);
                s.priority = priority - i;
                s.flags |= 0x40;
                s.flags &= ~0x02;
                s.flags &= ~0x100;
                s.frameIndices = new int[4];
                s.frameIndices[0] = s.posX - s.linkPrev.posX;
                s.frameIndices[1] = s.posY - s.linkPrev.posY;
                s.frameIndices[2] = (GameSave.mode == 2)
                        ? (s.facing & 0x0F) * 26
                        : (s.facing & 0x0F) * 37;
                s.frameIndices[3] = (s.facing & 0xF0) >> 4;
                s.counter = 0;
                s.facing = 8;
                s.renderer.setSequence(0);
            }
            body.flags &= ~0x02;
            body.flags &= ~0x100;
            body.frameIndices = new int[4];
            body.frameIndices[0] = body.posX;
            body.frameIndices[1] = body.posY;
            body.frameIndices[2] = 0;
            body.frameIndices[3] = 24;
            if (GameSave.mode == 2) {
                body.health <<= GameSave.level;
            }
            body.renderer.setSequence(0);
            body.timer = 0;
            linkTo(body);
        }
    }

    public final boolean updateState() {
        if (type == 32 || type == 59) {
            for (int i = 0; i < frameIndices.length; i++) {
                if (objects[frameIndices[i]] != null) {
                    return true;
                }
            }
            return false;
        }
        // Types 33/60: core behaviour
        // Types 34/61: segments following the core
        switch (type) {
            case 33:
            case 60: {
                EnemyUnit obj = this;
                if ((obj.stateFlags & 0x01) != 0) {
                    if (obj.health >= 0 && ((Sprite) (obj.target)).role == 3) {
                        if (obj.health > 0) {
                            obj.renderer.setFrame(0);
                            if (obj.timer == 0) {
                                obj.renderer.setSequence(1);
                                obj.timer = 1;
                                obj.counter = 0;
                                if (GameSave.mode < 4) {
                                    GameWorld.playSound(GameWorld.SOUND_ALERT);
                                    GameWorld.vibrateShort();
                                }
                            }
                        } else {
                            GameWorld.vibrateLong();
                            obj.renderer.setSequence(3);
                            obj.stateFlags |= 0x02;
                            obj.timer = 6;
                            obj.counter = 0;
                        }
                    }
                }
                if (GameWorld.player.findRegion(GameSave.mode) > 4 && GameSave.mode == 4) {
                    obj.timer = 7;
                }
                switch (obj.timer) {
                    case 0:
                        obj.velY = cos(obj.counter += 16) << 1;
                        int mult = 0;
                        if (GameSave.mode == 4) {
                            mult = 1;
                        }
                        if (Math.abs(GameWorld.player.posX - obj.posX)
                                < (80 + mult * GameSave.level * 80) << 8
                                && Math.abs(GameWorld.player.posY - obj.posY)
                                < (80 + mult * GameSave.level * 40) << 8) {
                            obj.renderer.setSequence(1);
                            obj.timer = 1;
                            obj.counter = 0;
                            if (GameSave.mode < 4) {
                                GameWorld.playSound(GameWorld.SOUND_ALERT);
                                GameWorld.vibrateShort();
                            }
                        }
                        break;
                    case 1:
                    case 2:
                        if (GameWorld.player.posX < obj.posX) obj.facing = 8;
                        else obj.facing = 0;
                        if (obj.extraFlags != 0 && liveCount > 2) {
                            obj.frameIndices[2] = directionAngle(obj.posX, obj.posY,
                                    obj.frameIndices[0], obj.frameIndices[1]);
                            obj.frameIndices[2] += obj.frameIndices[3];
                            obj.velX = obj.frameIndices[0] + cos(obj.frameIndices[2]) * 48 - obj.posX;
                            obj.velY = obj.frameIndices[1] + sin(obj.frameIndices[2]) * 48 - obj.posY;
                        } else {
                            obj.frameIndices[2] = directionAngle(obj.posX, obj.posY,
                                    GameWorld.player.posX, GameWorld.player.posY);
                            obj.frameIndices[2] += obj.frameIndices[3];
                            obj.velX = GameWorld.player.posX + cos(obj.frameIndices[2]) * 96 - obj.posX;
                            obj.velY = GameWorld.player.posY + (sin(obj.frameIndices[2]) << 6) - obj.posY;
                        }
                        if (obj.velX < -(6 << 8)) {
                            obj.velX = -(6 << 8);
                        } else {
                            if (obj.velX > (6 << 8)) {
                                obj.velX = (6 << 8);
                            }
                        }
                        if (obj.velY < -(6 << 8)) {
                            obj.velY = -(6 << 8);
                        } else {
                            if (obj.velY > (6 << 8)) {
                                obj.velY = (6 << 8);
                            }
                        }
                        int cycles = 64;
                        if (GameSave.mode == 4) {
                            cycles = 64 << (GameSave.level ^ 1);
                        }
                        if (++obj.counter > cycles) {
                            obj.counter = 0;
                            if (obj.extraFlags != 0 && liveCount > 2) {
                                obj.stateFlags &= ~0x02;
                                break;
                            }
                            if (obj.timer == 1) {
                                GameWorld.vibrateLong();
                                obj.renderer.setSequence(2);
                                obj.timer = 2;
                                obj.stateFlags |= 0x02;
                                break;
                            }
                            obj.velX = 0;
                            obj.velY = 0;
                            obj.timer = 3;
                            obj.stateFlags &= ~0x02;
                        }
                        break;
                    case 3:
                        if (++obj.counter > 2) {
                            obj.counter = 0;
                            if ((directionAngle(obj.posX, obj.posY,
                                    GameWorld.player.posX, GameWorld.player.posY) & 1) == 0) {
                                if (GameWorld.player.posX < obj.posX) {
                                    obj.velX = -(6 << 8);
                                } else {
                                    obj.velX = (6 << 8);
                                }
                                GameWorld.vibrateLong();
                                obj.renderer.setSequence(1);
                                obj.timer = 4;
                            } else {
                                if (GameWorld.player.posY < obj.posY) {
                                    obj.velY = -(6 << 8);
                                } else {
                                    obj.velY = (6 << 8);
                                }
                                GameWorld.vibrateLong();
                                obj.renderer.setSequence(1);
                                obj.timer = 5;
                            }
                        }
                        break;
                    case 4:
                    case 5:
                        if (GameWorld.player.posX < obj.posX) obj.facing = 8;
                        else obj.facing = 0;
                        if (obj.timer == 5) {
                            obj.velX = cos(obj.frameIndices[2] += 32) * 12;
                            if (obj.velY < 0 && (obj.posY >> 8) - 32 < GameWorld.camera.cameraY) {
                                obj.counter = 24;
                            }
                            if (obj.velY > 0 && (obj.posY >> 8) + 32 > GameWorld.camera.cameraY + 168) {
                                obj.counter = 24;
                            }
                        } else {
                            obj.velY = sin(obj.frameIndices[2] += 32) * 12;
                            if (obj.velX < 0 && (obj.posX >> 8) - 32 < GameWorld.camera.cameraX) {
                                obj.counter = 24;
                            }
                            if (obj.velX > 0 && (obj.posX >> 8) + 32 > GameWorld.camera.cameraX + 240) {
                                obj.counter = 24;
                            }
                        }
                        if (++obj.counter > 24) {
                            obj.frameIndices[3] = -obj.frameIndices[3];
                            obj.timer = 1;
                            obj.counter = 0;
                        }
                        break;
                    case 6:
                        obj.velX = 0;
                        obj.velY = 0;
                        if (obj.renderer.isLastFrame()) {
                            if (GameSave.mode < 4) {
                                GameSave.status = 2;
                                EnemySprite.spawn(6, 140, obj.posX >> 8, obj.posY >> 8, 8, 0, 9437184);
                            } else {
                                GameSave.addScore(500);
                            }
                            liveCount--;
                            return false;
                        }
                        break;
                    case 7:
                        if (GameWorld.player.posX < obj.posX) obj.facing = 8;
                        else obj.facing = 0;
                        int relX = (obj.posX >> 8) - GameWorld.camera.cameraX;
                        int relY = (obj.posY >> 8) - GameWorld.camera.cameraY;
                        obj.velX = -(6 << 8);
                        if (relY < 84) {
                            obj.velY = -(6 << 8);
                        } else {
                            obj.velY = (6 << 8);
                        }
                        if (relX < -80 || relX > 320 || relY < -80 || relY > 248) {
                            liveCount--;
                            return false;
                        }
                        break;
                }
                obj.advance();
                return true;
            }
            case 34:
            case 61:
                return updateChild();
        }
        return true;
    }

    private final boolean updateChild() {
        facing = (facing + 4) & 0x0F;
        switch (linkPrev.timer) {
            case 7:
                if (!isVisible()) {
                    return false;
                }
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
                stateFlags |= 0x02;
                velX = linkPrev.posX + frameIndices[0] - posX;
                velY = linkPrev.posY + frameIndices[1] - posY;
                if (extraFlags != 18) {
                    if (velX < -(6 << 8)) {
                        velX = -(6 << 8);
                    } else {
                        if (velX > (6 << 8)) {
                            velX = (6 << 8);
                        }
                    }
                    if (velY < -(6 << 8)) {
                        velY = -(6 << 8);
                    } else {
                        if (velY > (6 << 8)) {
                            velY = (6 << 8);
                        }
                    }
                }
                break;
            case 2:
                stateFlags &= ~0x02;
                velX = linkPrev.posX + cos(frameIndices[2]) * (extraFlags - 2) - posX;
                velY = linkPrev.posY + sin(frameIndices[2]) * (extraFlags + 2) - posY;
                if (GameSave.mode == 2) {
                    if (extraFlags == 18) {
                        frameIndices[2] -= 17;
                    } else {
                        frameIndices[2] += 9;
                    }
                } else {
                    if (extraFlags == 18) {
                        frameIndices[2] = frameIndices[2];
                    } else {
                        frameIndices[2] += 12;
                    }
                }
                break;
            case 6:
                frameIndices[3] -= 2;
                if (frameIndices[3] <= 0) {
                    stateFlags |= 0x02;
                    renderer.setSequence(1);
                    if (!renderer.isLastFrame()) {
                        return true;
                    }
                    return false;
                }
                return true;
        }
        advance();
        counter = (counter + 1) & 0x0F;
        if (counter == frameIndices[3]) {
            EnemySprite.spawn(9, 132, posX >> 8, posY >> 8, 8, 0, 2097152);
        }
        return true;
    }

}
