/*
 * Runs one enemy as a frame-by-frame state machine. initState loads screen margins and flags, then
 * updateState runs once per frame with timer as the current state, phase as the step inside it,
 * and counter as a shared frame countdown. States entered while bit 8 of stateFlags is set walk,
 * dash and land (1, 2, 3, 7). States 4, 5, 6 and 8 hold, slide, rise and swoop, and states 9 to 13
 * fire, take hits, return on screen and retreat. Random draws choose the next move, detectContact
 * reacts to a nearby actor, and spawnShots fires a three-way spread. Positions are scaled by 256,
 * as the shifts by 8 show.
 */
import javax.microedition.lcdui.Image;

public final class Enemy extends SpriteObject {
    /**
     * Step inside the current state; states reset it to 0 on entry so their setup step runs once.
     */
    private int phase;
    /**
     * Set to 1 before each state runs; states that may leave the view clear it, and if it stays 1
     * while the enemy is not visible, the end of updateState sends it to state 11 or 12.
     */
    private int keepOnScreen;
    /**
     * Pixel margin from LayoutSpecTable column 1, keeping the enemy that far inside the
     * 240-pixel-wide view in states 2, 11 and 12.
     */
    private int horizontalMargin;
    /**
     * Pixel margin from column 2, used by state 12 to pull the enemy inside the 168-pixel-tall
     * view.
     */
    private int verticalMargin;
    /**
     * Horizontal goal: state 3 stores it as an offset from the player, states 5, 6, 8, 11 and 12
     * as an absolute position.
     */
    private int targetX;
    private int targetY;
    private int lastX;
    /**
     * Amount added to velY each frame during the swoop of state 8.
     */
    private int stepDelta;
    /**
     * Type given to the constructor; it picks the margin row and, when 57, an extra advance each
     * frame.
     */
    private int spriteType;
    /**
     * Off-screen frames allowed in states 11 and 12 on level 0 in mode 4 before updateState
     * returns false; refilled to 10 on init and when the enemy is sent back on screen in mode 4.
     */
    private int offscreenTicksLeft;
    /**
     * Horizontal pixel speeds for the three frames of the retreat in state 13, fastest first.
     */
    private int[] retreatSpeeds;
    /**
     * Index into retreatSpeeds, reset to 0 once all three are used.
     */
    private int retreatStep;
    /**
     * Result of detectContact read by states 4 and 5.
     */
    private int contactResult;
    /**
     * Set when the player first comes in range in state 0; only the level 0, mode 1 check at the
     * top of updateState reads it.
     */
    private boolean triggered;

    public Enemy(int type, int slot, Image image) {
        super(type, slot, image);
        this.retreatSpeeds = new int[]{24, 16, 8};
        this.retreatStep = 0;
        this.triggered = false;
        this.spriteType = type;
    }

    public final void initState() {
        this.flags |= 16;
        // -259 equals ~258, so this clears bits 2 and 256 and keeps the rest.
        this.flags &= -259;
        this.renderer.setSequence(0);
        // The margin row is chosen by sprite type: column 1 is horizontal and column 2 is
        // vertical.
        this.horizontalMargin = LayoutSpecTable.specs[this.spriteType][1];
        this.verticalMargin = LayoutSpecTable.specs[this.spriteType][2];
        this.offscreenTicksLeft = 10;
        // In mode 4 the hit effect kind is 3, and on level 1 an enemy with extraFlags 1 also
        // spawns an object of its own sprite type at 448, 1091.
        if (GameSave.mode == 4) {
            this.hitEffectKind = 3;
            if (GameSave.level == 1 && this.extraFlags == 1) {
                SpriteObject.spawnObject(2, this.spriteType, 448, 1091, 8, 0);
            }
        }

    }

    /**
     * Runs one frame in this order: level 0 parking, hit handling, facing, the countdown and mode
     * 1 movement, then the current state, then the type 57 advance and the off-screen check.
     * Returns false when a hit kills the enemy, when in mode 1 it is past x 4312 and not visible,
     * or when the off-screen allowance of states 11 and 12 runs out. Returns true otherwise.
     */
    public final boolean updateState() {
        // On level 0 in mode 1, once triggered, an off-screen enemy gets state 14, which no case
        // handles; when it is visible again a state of 14 becomes 0, so it waits for the player
        // anew.
        if (GameSave.level == 0 && GameSave.mode == 1 && this.triggered) {
            if (!this.isVisible()) {
                this.timer = 14;
            } else if (this.timer == 14) {
                this.timer = 0;
            }
        }

        // A hit is bit 1 of stateFlags with a target whose role is 3. At zero health the enemy
        // scores 500 and returns false at once. Otherwise it enters state 10 with sequence 8 and a
        // countdown of 3, already 2 after the decrement below.
        if ((this.stateFlags & 1) != 0) {
            if (this.target.role == 3) {
                if (this.health <= 0) {
                    GameSave.addScore(500);
                    return false;
                }

                if (this.timer != 10) {
                    this.phase = 0;
                }

                this.timer = 10;
                this.renderer.setSequence(8);
                // In mode 4 a hit also stops all movement.
                if (GameSave.mode == 4) {
                    this.velY = this.velX = 0;
                }

                this.counter = 3;
            }
        }

        // facing is 8 when the player is to the left and 0 otherwise; states use it to move toward
        // or away from the player.
        if (GameWorld.player.posX < this.posX) {
            this.facing = 8;
        } else {
            this.facing = 0;
        }

        // The countdown drops once per frame before the state runs, so a 10 set in one frame
        // reaches 0 ten frames later.
        if (this.counter > 0) {
            --this.counter;
        }

        // In mode 1 the enemy moves here, before its state. Past x 4312 it stops, and if it is
        // also off screen it returns false.
        if (GameSave.mode == 1) {
            if (this.posX > toFixed(4312)) {
                this.velX = 0;
                if (!this.isVisible()) {
                    return false;
                }
            }

            this.advance();
        }

        this.keepOnScreen = 1;
        switch(this.timer) {
            case 0:
                this.keepOnScreen = 0;
                // While off screen, state 0 does nothing; keepOnScreen is already 0, so the
                // end-of-frame check would not fire even if reached.
                if (!this.isVisible()) {
                    break;
                }

                // With the player within 72 px horizontally, the enemy launches up 16 and 4 px
                // sideways, away from the player because facing 8 gives +4. It then enters state 7
                // with flag bit 2 set.
                if (Math.abs(this.posX - GameWorld.player.posX) <= toFixed(72)) {
                    this.timer = 7;
                    this.triggered = true;
                    this.renderer.setSequence(4);
                    if (this.facing == 8) {
                        this.launch(toFixed(4), -toFixed(16));
                    } else {
                        this.launch(-toFixed(4), -toFixed(16));
                    }

                    this.flags |= 2;
                }

                // Contact 1, or the player flagged with bit 8 while attacking in mode 3 or 5 (or
                // mode 0 in game mode 4), sends the enemy up into state 6. This runs after the
                // range check, so it can override state 7 in the same frame.
                if (this.detectContact() == 1) {
                    this.velY = -toFixed(20);
                    this.phase = 0;
                    this.timer = 6;
                    this.renderer.setSequence(4);
                } else if ((GameWorld.player.flags2 & 8) != 0 && (Character.attackMode == 0 && GameSave.mode == 4 || Character.attackMode == 3 || Character.attackMode == 5)) {
                    this.velY = -toFixed(20);
                    this.phase = 0;
                    this.timer = 6;
                    this.renderer.setSequence(4);
                }

                // Returns early, so state 0 skips the type 57 advance and the off-screen check.
                return true;
            case 1:
                // State 1 idles until the countdown ends, then walks in state 2.
                if (this.counter == 0) {
                    this.phase = 0;
                    this.timer = 2;
                    this.renderer.setSequence(2);
                }
                break;
            case 2:
                // Without bit 8 of stateFlags the enemy rises in state 6; contact 1 does the same
                // with an upward kick of 20.
                if ((this.stateFlags & 8) == 0) {
                    this.phase = 0;
                    this.timer = 6;
                    this.renderer.setSequence(4);
                } else if (this.detectContact() == 1) {
                    this.velY = -toFixed(20);
                    this.phase = 0;
                    this.timer = 6;
                    this.renderer.setSequence(4);
                } else {
                    switch(this.phase) {
                        case 0:
                            // Phase 0 walks right when left of the margin, left when right of it,
                            // and inside the margins away from the player. Example: inside, with
                            // the player to the left (facing 8), velX is +4. The walk lasts 10
                            // frames.
                            if (toInt(this.posX) < GameWorld.camera.cameraX + this.horizontalMargin) {
                                this.velX = toFixed(4);
                            } else if (toInt(this.posX) <= GameWorld.camera.cameraX + 240 - this.horizontalMargin && this.facing == 8) {
                                this.velX = toFixed(4);
                            } else {
                                this.velX = -toFixed(4);
                            }

                            this.counter = 10;
                            this.flags |= 2;
                            ++this.phase;
                            break;
                        case 1:
                            // When the walk ends, one of four moves is drawn: idle for 20 frames
                            // in state 1, dash in state 3, fire in state 9, or rise in state 6.
                            if (this.counter == 0) {
                                this.velY = this.velX = 0;
                                this.phase = 0;
                                switch(GameWorld.random(1) % 4) {
                                    case 0:
                                        this.counter = 20;
                                        this.timer = 1;
                                        this.renderer.setSequence(1);
                                        break;
                                    case 1:
                                        this.timer = 3;
                                        this.renderer.setSequence(3);
                                        break;
                                    case 2:
                                        this.timer = 9;
                                        break;
                                    case 3:
                                        this.timer = 6;
                                        this.renderer.setSequence(4);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                // State 3 dashes past the player; without bit 8 of stateFlags it rises instead.
                if ((this.stateFlags & 8) == 0) {
                    this.phase = 0;
                    this.timer = 6;
                    this.renderer.setSequence(4);
                } else {
                    switch(this.phase) {
                        case 0:
                            // targetX is player.posX - posX, the offset to the player. With the
                            // test below, the dash ends once the enemy is as far past the player's
                            // current position as it started on this side. Example: 50 px right of
                            // the player, it stops once posX < playerX - 50.
                            this.targetX = -(this.posX - GameWorld.player.posX);
                            this.targetY = GameWorld.player.posY;
                            // With the player to the left (facing 8), the enemy dashes left at 16
                            // px per frame.
                            if (this.facing == 8) {
                                this.velX = -toFixed(16);
                            } else {
                                this.velX = toFixed(16);
                            }

                            this.velY = 0;
                            ++this.phase;
                            break;
                        case 1:
                            if (this.velX < 0) {
                                if (this.posX < GameWorld.player.posX + this.targetX) {
                                    ++this.phase;
                                }
                            } else if (this.posX > GameWorld.player.posX + this.targetX) {
                                ++this.phase;
                            }

                            // In mode 4, an x unchanged since the previous frame means the dash is
                            // blocked, so the enemy rises instead.
                            if (GameSave.mode == 4 && this.posX == this.prevX) {
                                this.phase = 0;
                                this.timer = 6;
                                this.renderer.setSequence(4);
                                break;
                            }

                            // On passing the mark the enemy reverses at an eighth of the speed for
                            // 10 frames. Example: -16 px becomes +2 px.
                            if (this.phase != 1) {
                                this.velX = -this.velX / 8;
                                this.velY = 0;
                                this.counter = 10;
                            }
                            break;
                        case 2:
                            // The enemy then either idles for 20 frames in state 1 or dashes
                            // again. Case 0 falls through to the default break and leaves phase at
                            // 2, but state 1 resets phase before state 2.
                            if (this.counter == 0) {
                                this.velY = this.velX = 0;
                                switch(GameWorld.random(1) % 2) {
                                    case 0:
                                        this.counter = 20;
                                        this.timer = 1;
                                        this.renderer.setSequence(1);
                                    default:
                                        break;
                                    case 1:
                                        this.phase = 0;
                                        this.timer = 3;
                                        this.renderer.setSequence(3);
                                }
                            }
                    }
                }
                break;
            case 4:
                // State 4 clears velocity every frame, so the enemy holds still. Contact 1 gives
                // an upward kick of 20, and contact 2 starts the retreat of state 13 with the
                // countdown cleared. Otherwise, once the countdown ends, one of four moves is
                // drawn: drop downward into state 7 (falling through to the break), swoop (8),
                // fire (9) or slide (5).
                this.velY = this.velX = 0;
                this.contactResult = this.detectContact();
                if (this.contactResult == 1) {
                    this.velY = -toFixed(20);
                } else if (this.contactResult == 2) {
                    this.timer = 13;
                    this.counter = 0;
                } else if (this.counter == 0) {
                    switch(GameWorld.random(1) % 4) {
                        case 0:
                            this.launch(0, toFixed(8));
                            this.flags |= 2;
                            this.timer = 7;
                            this.renderer.setSequence(4);
                        default:
                            break;
                        case 1:
                            this.phase = 0;
                            this.timer = 8;
                            this.renderer.setSequence(5);
                            break;
                        case 2:
                            this.phase = 0;
                            this.timer = 9;
                            break;
                        case 3:
                            this.phase = 0;
                            this.timer = 5;
                            this.renderer.setSequence(5);
                    }
                }
                break;
            case 5:
                this.contactResult = this.detectContact();
                // Contact is handled as in state 4: 1 kicks upward and 2 retreats in state 13.
                if (this.contactResult == 1) {
                    this.velY = -toFixed(20);
                } else if (this.detectContact() == 2) {
                    this.timer = 13;
                    this.counter = 0;
                } else {
                    switch(this.phase) {
                        case 0:
                            // mirror position on the other side of the player
                            this.targetX = GameWorld.player.posX - (this.posX - GameWorld.player.posX);
                            this.targetY = GameWorld.player.posY;
                            if (this.facing == 8) {
                                // The slide runs at 4 px per frame toward the mirror point.
                                // Example: 40 px right of the player, the target is 40 px left of
                                // it.
                                this.velX = -toFixed(4);
                            } else {
                                this.velX = toFixed(4);
                            }

                            this.velY = 0;
                            ++this.phase;
                            break;
                        case 1:
                            if (this.velX < 0) {
                                if (this.posX < this.targetX) {
                                    ++this.phase;
                                }
                            } else if (this.posX > this.targetX) {
                                ++this.phase;
                            }

                            // Past the mirror point the enemy hovers for 20 frames in state 4,
                            // which clears the slide velocity.
                            if (this.phase != 1) {
                                this.counter = 20;
                                this.phase = 0;
                                this.timer = 4;
                                this.renderer.setSequence(5);
                            }
                    }
                }
                break;
            case 6:
                this.keepOnScreen = 0;
                switch(this.phase) {
                    case 0:
                        this.targetX = this.posX;
                        // The goal height is 20 + 10·k px above the player, with k from 0 to 7, so
                        // 20 to 90 px. Example: k = 3 gives 50.
                        this.targetY = GameWorld.player.posY - toFixed(20 + 10 * (GameWorld.random(1) % 8));
                        this.velX = 0;
                        this.velY = -toFixed(16);
                        // Clears bit 8 of stateFlags and bit 2 of flags; case 0 then falls through
                        // into the default break.
                        this.stateFlags &= -9;
                        this.flags &= -3;
                        ++this.phase;
                    default:
                        break;
                    case 1:
                        // On reaching the goal height the enemy snaps to it and hovers for 20
                        // frames in state 4.
                        if (this.posY <= this.targetY) {
                            this.posY = this.targetY;
                            this.velY = this.velX = 0;
                            this.counter = 20;
                            this.phase = 0;
                            this.timer = 4;
                            this.renderer.setSequence(5);
                        }
                }
                break;
            case 7:
                this.keepOnScreen = 0;
                // After a launch, falling more than 24 px below the player sends the enemy back up
                // into state 6. Once bit 8 of stateFlags is set it drifts 2 px per frame into
                // state 2, whose phase 0 then picks its own walk.
                if (this.posY > GameWorld.player.posY + toFixed(24)) {
                    this.phase = 0;
                    this.timer = 6;
                    this.renderer.setSequence(4);
                } else if ((this.stateFlags & 8) != 0) {
                    if (this.facing == 8) {
                        this.velX = toFixed(2);
                    } else {
                        this.velX = -toFixed(2);
                    }

                    this.velY = 0;
                    this.counter = 10;
                    this.phase = 0;
                    this.timer = 2;
                    this.renderer.setSequence(2);
                }
                break;
            case 8:
                this.keepOnScreen = 0;
                switch(this.phase) {
                    case 0:
                        // arc toward the player over a fixed number of frames
                        this.counter = 5;
                        // velX covers the horizontal gap to the player in the countdown's 5
                        // frames.
                        this.velX = (GameWorld.player.posX - this.posX) / this.counter;
                        this.lastX = 0;
                        // distance is the vertical gap to a point 24 px above the player.
                        int distance = GameWorld.player.posY - toFixed(24) - this.posY;
                        int weight = 1000;
                        int weightSum = 0;

                        // Weights 1000, 800, 600, 400 and 200 sum to 3000, so velY starts at
                        // distance/3 and falls by a fifth of that each frame. Example: 60 px down
                        // gives 20, 16, 12, 8, 4 px per frame, adding up to 60.
                        for(int step = 0; step < this.counter; ++step) {
                            weightSum += weight;
                            weight += -1000 / this.counter;
                        }

                        this.velY = distance * 1000 / weightSum;
                        this.stepDelta = -this.velY / this.counter;
                        ++this.phase;
                        break;
                    case 1:
                        this.velX = this.velX;
                        this.velY += this.stepDelta;
                        // After the 5 frames the enemy climbs away over 10 frames. Its goal is 30,
                        // 60 or 90 px further in its current direction and 60, 80 or 100 px
                        // higher.
                        if (this.counter <= 0) {
                            this.counter = 10;
                            this.targetX = toFixed(30 + 30 * (GameWorld.random(1) % 3));
                            if (this.velX < 0) {
                                this.targetX = this.posX - this.targetX;
                            } else {
                                this.targetX = this.posX + this.targetX;
                            }

                            this.velX = (this.targetX - this.posX) / this.counter;
                            this.lastX = 0;
                            this.targetY = this.posY - toFixed(60 + 20 * (GameWorld.random(1) % 3));
                            distance = this.targetY - this.posY;
                            weight = 0;
                            weightSum = 0;

                            // Weights 0, 100, …, 900 sum to 4500, so stepDelta is distance/45 and
                            // velY grows from 0, with the ramp of 0 to 9 steps covering the
                            // distance. Example: 90 px up gives -2 px per frame per frame.
                            for(int step = 0; step < this.counter; ++step) {
                                weightSum += weight;
                                weight += 1000 / this.counter;
                            }

                            this.velY = 0;
                            this.stepDelta = distance * 1000 / weightSum / this.counter;
                            ++this.phase;
                        }
                        break;
                    case 2:
                        this.velX = this.velX;
                        this.velY += this.stepDelta;
                        // After 10 frames the enemy stops, sets a 20-frame countdown, and either
                        // swoops again or hovers in state 4.
                        if (this.counter <= 0) {
                            this.velY = this.velX = 0;
                            this.counter = 20;
                            this.phase = 0;
                            if (GameWorld.random(1) % 2 == 0) {
                                this.timer = 8;
                            } else {
                                this.timer = 4;
                                this.renderer.setSequence(5);
                            }
                        }
                }
                break;
            case 9:
                this.keepOnScreen = 0;
                switch(this.phase) {
                    case 0:
                        // Phase 0 vibrates and fires once: either spawnDirected with type 102 (110
                        // in mode 4) or the three-way spread of spawnShots. The animation is
                        // sequence 6 when bit 8 of stateFlags is set, else 7.
                        if (GameWorld.random(1) % 2 == 0) {
                            GameWorld.vibrateLong();
                            int createType = 102;
                            if (GameSave.mode == 4) {
                                createType = 110;
                            }

                            Monster.spawnDirected(createType, this, toInt(this.posX), toInt(this.posY), this.facing, 10, 16);
                        } else {
                            GameWorld.vibrateLong();
                            this.spawnShots();
                        }

                        if ((this.stateFlags & 8) != 0) {
                            this.renderer.setSequence(6);
                        } else {
                            this.renderer.setSequence(7);
                        }

                        ++this.phase;
                        break;
                    case 1:
                        // When that animation ends, the enemy waits 10 frames, in state 1 if bit 8
                        // is set and in state 4 otherwise.
                        if (this.renderer.isLastFrame()) {
                            this.counter = 10;
                            this.phase = 0;
                            if ((this.stateFlags & 8) != 0) {
                                this.timer = 1;
                                this.renderer.setSequence(1);
                            } else {
                                this.timer = 4;
                                this.renderer.setSequence(5);
                            }
                        }
                }
                break;
            case 10:
                // Hit stun: when the countdown set by the hit block runs out, the enemy returns to
                // state 1 or 4 depending on bit 8.
                if (this.counter <= 0) {
                    if ((this.stateFlags & 8) != 0) {
                        this.timer = 1;
                        this.phase = 0;
                        this.renderer.setSequence(1);
                    } else {
                        this.timer = 4;
                        this.phase = 0;
                        this.renderer.setSequence(5);
                    }
                }
                break;
            case 11:
                this.keepOnScreen = 0;
                if ((this.stateFlags & 8) == 0) {
                    this.phase = 0;
                    this.timer = 6;
                    this.renderer.setSequence(4);
                } else {
                    // The enemy walks 8 px per frame toward the middle of the 240-px view (cameraX
                    // + 120). Its goal is the nearest x inside the margins; if it is already
                    // inside, the goal is its own x and it stops at once.
                    if (toInt(this.posX) < GameWorld.camera.cameraX + 120) {
                        this.velX = toFixed(8);
                    } else {
                        this.velX = -toFixed(8);
                    }

                    this.targetX = this.posX;
                    if (GameWorld.camera.cameraX + this.horizontalMargin > toInt(this.posX)) {
                        this.targetX = toFixed(GameWorld.camera.cameraX + this.horizontalMargin);
                    }

                    if (GameWorld.camera.cameraX + 240 - this.horizontalMargin < toInt(this.posX)) {
                        this.targetX = toFixed(GameWorld.camera.cameraX + 240 - this.horizontalMargin);
                    }

                    // On level 0 in mode 4, each off-screen frame here uses up one of
                    // offscreenTicksLeft, and at 0 the method returns false.
                    if (GameSave.level == 0 && !this.isVisible() && GameSave.mode == 4) {
                        --this.offscreenTicksLeft;
                        if (this.offscreenTicksLeft == 0) {
                            return false;
                        }
                    }

                    // Within 8 px of the goal the enemy stops and idles for 10 frames in state 1.
                    if (Math.abs(this.targetX - this.posX) < toFixed(8)) {
                        this.velY = this.velX = 0;
                        this.counter = 10;
                        this.phase = 0;
                        this.timer = 1;
                        this.renderer.setSequence(1);
                    }
                }
                break;
            case 12:
                // ease back inside the visible screen area
                this.keepOnScreen = 0;
                this.targetX = this.posX;
                this.targetY = this.posY;
                // x is clamped to the margins as in state 11. Above the view, the y goal is
                // verticalMargin below its top; below its 168-px bottom, the y goal is
                // verticalMargin above that.
                if (GameWorld.camera.cameraX + this.horizontalMargin > toInt(this.posX)) {
                    this.targetX = toFixed(GameWorld.camera.cameraX + this.horizontalMargin);
                }

                if (GameWorld.camera.cameraX + 240 - this.horizontalMargin < toInt(this.posX)) {
                    this.targetX = toFixed(GameWorld.camera.cameraX + 240 - this.horizontalMargin);
                }

                if (GameWorld.camera.cameraY > toInt(this.posY)) {
                    this.targetY = toFixed(GameWorld.camera.cameraY + this.verticalMargin);
                }

                if (GameWorld.camera.cameraY + 168 < toInt(this.posY)) {
                    this.targetY = toFixed(GameWorld.camera.cameraY + 168 - this.verticalMargin);
                }

                // Each frame the enemy moves a quarter of the remaining gap, without velocity.
                // Example: 40 px away, it steps 10 px, then 7.5 px.
                this.posX += (this.targetX - this.posX) * 25 / 100;
                this.posY += (this.targetY - this.posY) * 25 / 100;
                if (GameSave.level == 0 && !this.isVisible() && GameSave.mode == 4) {
                    --this.offscreenTicksLeft;
                    if (this.offscreenTicksLeft == 0) {
                        return false;
                    }
                }

                // Within 8 px on both axes, the enemy hovers for 10 frames in state 4.
                if (Math.abs(this.targetX - this.posX) < toFixed(8) && Math.abs(this.targetY - this.posY) < toFixed(8)) {
                    this.counter = 10;
                    this.phase = 0;
                    this.timer = 4;
                    this.renderer.setSequence(5);
                }
                break;
            case 13:
                // With the player to the left (facing 8), velX is positive, so the retreat moves
                // away from the player at 24, 16 and 8 px over three frames.
                if (this.facing == 8) {
                    this.velX = toFixed(this.retreatSpeeds[this.retreatStep]);
                } else {
                    this.velX = -toFixed(this.retreatSpeeds[this.retreatStep]);
                }

                this.velY = 0;
                ++this.retreatStep;
                // After the third speed the enemy returns to state 4. The countdown stays at 0
                // from the contact, so its next move is drawn at once.
                if (this.retreatSpeeds.length == this.retreatStep) {
                    this.phase = 0;
                    this.timer = 4;
                    this.retreatStep = 0;
                }
                break;
            default:
                break;
        }

        // Type 57 also calls advance here, after its state has set the velocity.
        if (this.spriteType == 57) {
            this.advance();
        }

        // A state that left keepOnScreen at 1 but ended off screen is stopped and sent back: to
        // state 11 with sequence 2 when bit 8 of stateFlags is set, else to state 12 with sequence
        // 5. In mode 4 the 10-frame allowance is refilled.
        if (this.keepOnScreen != 0 && !this.isVisible()) {
            this.velY = this.velX = 0;
            if (GameSave.mode == 4) {
                this.offscreenTicksLeft = 10;
            }

            if ((this.stateFlags & 8) != 0) {
                this.timer = 11;
                this.renderer.setSequence(2);
            } else {
                this.timer = 12;
                this.renderer.setSequence(5);
            }
        }

        return true;
    }

    /**
     * Classifies the actor from Monster.findOwnedActor by its motion. An actor moving horizontally
     * within 72 px across and 40 px vertically gives 1. One moving only vertically within 60 px
     * vertically and 30 px across gives 2. No actor, an invisible enemy or a still actor give 0.
     * velX is tested first, so a diagonal mover is only checked against the first box.
     */
    private int detectContact() {
        Sprite actor;
        if ((actor = Monster.findOwnedActor()) == null) {
            return 0;
        } else if (!this.isVisible()) {
            return 0;
        } else if (actor.velX != 0) {
            int distance = Math.abs(this.posX - actor.posX);
            if (distance <= 72 << 8) {
                distance = Math.abs(this.posY - actor.posY);
                if (distance <= 40 << 8) {
                    return 1;
                }
            }

            return 0;
        } else if (actor.velY != 0) {
            int distance = Math.abs(this.posY - actor.posY);
            if (distance <= 60 << 8) {
                distance = Math.abs(this.posX - actor.posX);
                if (distance <= 30 << 8) {
                    return 2;
                }
            }

            return 0;
        } else {
            return 0;
        }
    }

    private void spawnShots() {
        int[] directions = new int[3];
        byte direction = 0;
        int dx = this.posX - GameWorld.player.posX;
        int dy = this.posY - GameWorld.player.posY;
        byte objectType;
        // Within 20 px vertically, the base direction is 8 if the enemy is right of the player,
        // else 0. Otherwise it is 4 within 40 px horizontally, else 6 or 2 depending on the side.
        if (Math.abs(dy) < 20 << 8) {
            if (dx > 0) {
                direction = 8;
            }
        } else if (Math.abs(dx) < 40 << 8) {
            direction = 4;
        } else if (dx > 0) {
            direction = 6;
        } else {
            direction = 2;
        }

        // spread of three directions out of 16
        directions[0] = direction;
        // Example: base 0 gives 14 and 2, and base 8 gives 6 and 10.
        directions[1] = directions[0] - 2;
        if (directions[1] < 0) {
            directions[1] += 16;
        }

        directions[2] = (directions[0] + 2) % 16;
        int offsetX = 0;
        // Shots start 27 px further right when the enemy is left of the player.
        if (dx < 0) {
            offsetX = 27 << 8;
        }

        objectType = 31;
        if (GameSave.mode == 4) {
            objectType = 58;
        }

        for(int k = 0; k < 3; ++k) {
            // Positions are shifted down by 8 into pixels for spawnObject.
            SpriteObject.spawnObject(2, objectType, (this.posX + offsetX) >> 8, this.posY >> 8, this.facing, directions[k]);
        }

    }
}
