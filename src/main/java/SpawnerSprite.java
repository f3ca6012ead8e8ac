import javax.microedition.lcdui.Image;

public final class SpawnerSprite extends SpriteObject {
    /**
     * Shared by every instance and overwritten on each spawn; it is only read right after the
     * spawn that sets it.
     */
    private static int spawnIndex = 0;
    private int anchorX;
    private int swayOffset;
    private int turning;
    private int alerted;
    private boolean active = false;
    private int risingY;
    private int shiftedY;
    private int lastX;

    public SpawnerSprite(int spriteType, int slot, Image image) {
        super(spriteType, slot, image);
        this.type = spriteType;
        // Uses the same start value and 356-unit step as ChainSprite.liftY. It is set in the
        // constructor, so initState does not reset it.
        this.risingY = 1320 << 8;
        this.counter = 12;
    }

    public final void initState() {
        if (this.extraFlags == 0) {
            if (this.type == 35) {
                this.anchorX = this.posX;
                this.flags &= -3;
                if (this.facing == 0) {
                    // The companion spawns 24 px in front: to the right with facing 0, otherwise
                    // to the left with facing 8.
                    spawnIndex = spawnObject(2, 36, (this.posX >> 8) + 24, this.posY >> 8, 0, 0);
                } else {
                    spawnIndex = spawnObject(2, 36, (this.posX >> 8) - 24, this.posY >> 8, 8, 0);
                }

                objects[spawnIndex].flags |= 16;
                objects[spawnIndex].flags &= -3;
                objects[spawnIndex].priority = 3145728;
                this.linkTo(objects[spawnIndex]);
            }

        } else {
            if (this.type == 35) {
                // Variants with nonzero extraFlags spawn no companion, and updateState never
                // touches their linkNext.
                this.hitboxY = 65;
                this.flags &= -3;
                this.renderer.setFrame(2);
            }

        }
    }

    public final boolean updateState() {
        // A body with extraFlags 0 also ends its companion through timer 5, which spawns the same
        // EnemySprite.
        if ((this.stateFlags & 1) != 0 && this.health <= 0 &&
            this.target.role == 3 && this.type == 35) {
            GameSave.addScore(500);
            this.target = null;
            this.stateFlags &= -2;
            this.stateFlags |= 2;
            this.flags &= -17;
            this.timer = 3;
            if (this.extraFlags == 0) {
                this.linkNext.target = null;
                this.linkNext.stateFlags &= -2;
                this.linkNext.stateFlags |= 2;
                this.linkNext.flags &= -17;
                this.linkNext.timer = 5;
            }
        }

        // Runs on every update for both types, whether or not the object is active.
        this.risingY -= 356;
        this.shiftedY = this.risingY - (30 << 8);
        switch(this.type) {
            case 35:
                // alerted makes this fire only once. For example, with posY at 500 px it fires
                // when shiftedY is 522 px or less, which means risingY is 552 px or less.
                if (GameSave.level == 1 && this.shiftedY <= this.posY + (22 << 8) && this.alerted == 0) {
                    if (this.extraFlags == 0) {
                        this.linkNext.timer = 4;
                        this.linkNext.flags &= -17;
                    }

                    this.active = true;
                    ++this.alerted;
                }

                if (this.active) {
                    switch(this.timer) {
                        case 0:
                            this.renderer.setFrame(1);
                            this.flags |= 2;
                            ++this.timer;
                            this.advance();
                            break;
                        case 1:
                            // Variant 2 returns false once it is no longer visible.
                            if (this.extraFlags == 2 && !this.isVisible()) {
                                return false;
                            }

                            if (this.facing == 0) {
                                this.velX = 4 << 8;
                            } else {
                                this.velX = -(4 << 8);
                            }

                            // stop once the sprite no longer moves horizontally
                            if (this.lastX == this.posX) {
                                this.flags &= -3;
                                this.velX = 0;
                                this.velY = 0;
                                ++this.timer;
                                this.advance();
                            } else {
                                // While moving, it also climbs 356 units per update, matching the
                                // rate of risingY.
                                this.velY = -356;
                                this.lastX = this.posX;
                                this.advance();
                            }
                            break;
                        case 2:
                            // Flips facing and steps 24 px back. active is cleared, so from the
                            // next update only the inactive branch runs.
                            this.renderer.setFrame(0);
                            this.active = false;
                            if (this.facing == 0) {
                                this.facing = 8;
                                this.posX -= 24 << 8;
                                this.advance();
                            } else {
                                this.facing = 0;
                                this.posX += 24 << 8;
                                this.advance();
                            }
                            break;
                        case 3:
                            EnemySprite.spawn(9, 123, this.posX >> 8, this.posY >> 8, this.facing, 0, 9437184);
                            return false;
                        default:
                            this.advance();
                    }
                } else {
                    // When inactive, timer 3 set by the defeat block spawns the type 123 enemy at
                    // this spot and returns false.
                    if (this.timer == 3) {
                        EnemySprite.spawn(9, 123, this.posX >> 8, this.posY >> 8, this.facing, 0, 9437184);
                        return false;
                    }

                    this.advance();
                }
                break;
            case 36:
                if (this.extraFlags == 0) {
                    switch(this.timer) {
                        case 0:
                            this.anchorX = this.posX;
                            ++this.timer;
                            this.advance();
                            break;
                        case 1:
                            // Each update draws a value masked to an even number from 0 to 62 and
                            // stays idle unless that value is 0. It then drifts 1 px per update
                            // toward its facing, using timer 2 for right and timer 3 for left.
                            this.swayOffset = GameWorld.random(1) & 62;
                            this.flags |= 16;
                            if (this.swayOffset != 0) {
                                this.timer = 1;
                                this.advance();
                            } else if (this.facing == 0) {
                                this.velX = 1 << 8;
                                this.timer = 2;
                                this.advance();
                            } else {
                                this.velX = -(1 << 8);
                                this.timer = 3;
                                this.advance();
                            }
                            break;
                        case 2:
                            if (this.turning == 0) {
                                // Beyond 15 px from anchorX the companion pauses. counter, which
                                // starts at 12 from the constructor, drops on each paused update,
                                // and at 0 the companion turns back at 1 px per update.
                                if (this.posX >> 8 > (this.anchorX >> 8) + 15) {
                                    --this.counter;
                                    if (this.counter == 0) {
                                        this.turning = 1;
                                        this.velX = -(1 << 8);
                                        this.advance();
                                        break;
                                    }

                                    this.velX = 0;
                                }

                                this.advance();
                            } else {
                                // Back at or past anchorX, it stops, returns to timer 1 and
                                // reloads counter with 12 for the next sway.
                                if (this.turning == 1 && this.posX >> 8 <= this.anchorX >> 8) {
                                    this.turning = 0;
                                    this.velX = 0;
                                    this.timer = 1;
                                    this.counter = 12;
                                }

                                this.advance();
                            }
                            break;
                        case 3:
                            if (this.turning == 0) {
                                // Mirror of timer 2 for leftward sway.
                                if (this.posX >> 8 < (this.anchorX >> 8) - 15) {
                                    --this.counter;
                                    if (this.counter == 0) {
                                        this.turning = 1;
                                        this.velX = 1 << 8;
                                        this.advance();
                                        break;
                                    }

                                    this.velX = 0;
                                }

                                this.advance();
                            } else {
                                if (this.turning == 1 && this.posX >> 8 >= this.anchorX >> 8) {
                                    this.turning = 0;
                                    this.velX = 0;
                                    this.timer = 1;
                                    this.counter = 12;
                                }

                                this.advance();
                            }
                            break;
                        // Timer 4, set by the body when it wakes, returns false. Timer 5, set when
                        // the body is defeated, first spawns a type 123 enemy.
                        case 4:
                            return false;
                        case 5:
                            EnemySprite.spawn(9, 123, this.posX >> 8, this.posY >> 8, this.facing, 0, 9437184);
                            return false;
                        default:
                            this.advance();
                    }
                }
        }

        return true;
    }
}
