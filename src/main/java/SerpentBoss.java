/*
 * Runs a multi-part boss. The type 77 controller spawns a body, four attachment parts and sixteen
 * strike parts in initState, and links them all. The attachment parts copy timer, flags, facing,
 * stateFlags and counter from their linkPrev on every update, and the strike parts copy timer and
 * facing, so timer works as a shared phase number: 0 wait, 1 gather, 2 flicker, 3 pick a move, 4
 * roam, 5 flicker and teleport, 6 strike, 7 dying, 8 removal. Strike parts move the phase on by
 * writing linkPrev.timer. The 0x4f part passes damage on by lowering linkPrev.health.
 */
import javax.microedition.lcdui.Image;

public final class SerpentBoss extends SpriteObject {
    /**
     * The 0x4e body spawned in initState. Its position on entering phase 3 becomes the roaming
     * anchor, and the player's side of it sets facing during phase 4.
     */
    private SerpentBoss bodyPart;
    private int anchorX;
    private int anchorY;
    /**
     * Counts the 12 updates of flicker phases 2 and 5. Phase 3 reloads it and phase 4 leaves it
     * alone, so phase 5 gets all 12.
     */
    private int phaseTimer;
    /**
     * Pixel offsets of the attachment parts from linkPrev. Rows 0..3 are used when facing is 8,
     * and rows 4..7, their x-mirrored copies, otherwise. Rows 0/4 serve part 0x4f, 1/5 serve 0x50,
     * 2/6 serve 0x52 and 3/7 serve 0x53.
     */
    private static int[][] partOffsets = {
            {-38, 8}, {-3, 0}, {-10, -50}, {40, -35},
            {38, 8}, {3, 0}, {10, -50}, {-40, -35}};
   
    /**
     * Landing offsets used after roaming, each picked by its own random index 0..10. The x value
     * is measured in from the left or right edge of the view, the y value down from cameraY.
     */
    private static int[] landOffsetsX = {10, 10, 25, 20, 35, 20, 5, 10, 50, 40, 30};
    private static int[] landOffsetsY = {50, 70, 80, 80, 50, 50, 70, 60, 80, 70, 60};
    /**
     * Updates left in phase 4. At the update where it equals hopTarget, modes 2 and 3 change
     * direction.
     */
    private int hopCount;
    /**
     * Chosen as 0..4 in phase 3. It selects the starting velocity and whether a mid-roam turn
     * happens.
     */
    private int moveMode;
    /**
     * Pixel size of the roaming box: x runs from anchorX - rangeX to anchorX, and y from anchorY
     * to anchorY + rangeY.
     */
    private int rangeX;
    private int rangeY;
    private int landX;
    private int landY;
    private int landDir;
    private int hopTarget;
    /**
     * Health snapshot that is restored on any hit taken in phases 0, 1, 2 and 6, so damage only
     * lasts in the other phases. It is taken in initState and again at each teleport.
     */
    private int savedHealth;
    /**
     * Fixed-point target of a strike part: the gathering point in phase 1 and the return point in
     * phase 6.
     */
    private int pathX;
    private int pathY;
    /**
     * Camera-relative start points of the strike parts, indexed by extraFlags. Every y is
     * negative, so each part starts above cameraY; rows 9..15 are the same point.
     */
    private int[][] positionOffsets = {
            {30, -50}, {20, -70}, {10, -90}, {0, -110},
            {-10, -130}, {-20, -150}, {-30, -170}, {-40, -190},
            {-50, -210}, {-60, -220}, {-60, -220}, {-60, -220},
            {-60, -220}, {-60, -220}, {-60, -220}, {-60, -220}};
    /**
     * Pixel offsets from linkPrev, indexed by extraFlags. Each strike part is placed here in phase
     * 5, and its phase 6 return point is derived from this value.
     */
    private int[][] strikeOffsets = {
            {12, 0}, {20, 0}, {14, 15}, {22, 17},
            {22, 17}, {2, 3}, {2, 13}, {2, 13},
            {32, 3}, {30, 18}, {30, 18}, {30, 18},
            {30, 18}, {30, 18}, {30, 18}, {30, 18}};
    /**
     * Updates each strike part waits before dropping, indexed by extraFlags. The values rise
     * strictly from 1 to 30, so the sixteen parts launch one after another.
     */
    private int[] strikeDurations = {1, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30};
    private int strikeTimer;
    private int strikeStep;
    /**
     * The tail part's own flicker counter. It cannot use counter, because that field is
     * overwritten from linkPrev on every update.
     */
    private int waitCount = 2;

    public SerpentBoss(int spriteType, int slot, Image image) {
        super(spriteType, slot, image);
        flags &= ~0x112;
    }

    /**
     * Does nothing for any type other than 77.
     */
    public final void initState() {
        if (type == 77) {
            // On level 1 the boss gets 14 health; otherwise it keeps the health it had.
            if (GameSave.level == 1) {
                health = 14;
            }
            flags &= ~0x10;
            // frameIndices is reused to hold object indices: slots 0..3 hold the attachment parts
            // and slots 4..19 the strike parts, 20 in all.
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
            // Baseline for the health restoring at the top of updateState.
            savedHealth = health;
            int idx = 4;
            for (int k = 0; k < 16; k++) {
                // Each strike part receives its own k from 0 to 15. updateStrikePart indexes its
                // 16-row tables with extraFlags, so that value must lie in 0..15.
                frameIndices[idx] = spawnObject(2, 0x51, (posX >> 8) + -100, (posY >> 8) + -100, facing, k);
                objects[frameIndices[idx]].flags &= ~0x112;
                idx++;
            }
            // Links the twenty parts after the body, in frameIndices order.
            for (int k = 0; k < frameIndices.length; k++) {
                linkTo((SerpentBoss) objects[frameIndices[k]]);
                flags &= ~2;
                flags &= ~0x112;
            }
        }
    }

    /**
     * Dispatches on type. Returning false ends the object, and every branch returns false once the
     * phase it holds reaches 8.
     */
    public final boolean updateState() {
        switch (type) {
            case 0x4d: {
                // A hit in phases 0, 1, 2 or 6 is undone by restoring savedHealth. Defeat by a
                // role-3 target jumps straight to phase 7 with counter 12.
                if ((stateFlags & 1) != 0) {
                    if (timer == 0 || timer == 1 || timer == 2 || timer == 6) {
                        health = savedHealth;
                    }
                    if (target.role == 3 && health <= 0) {
                        target = null;
                        stateFlags &= ~1;
                        stateFlags |= 2;
                        timer = 7;
                        counter = 12;
                    }
                }
                switch (timer) {
                    case 0: {
                        stateFlags |= 2;
                        // dist is negative when the player is to the right, so the fight starts
                        // for any player on that side. On the left, with the boss at 2400 px and
                        // the player at 2300 px, dist is 100 px, within 140, so it starts.
                        int dist = posX - GameWorld.player.posX;
                        int limit = 140;
                        if (dist <= limit << 8) {
                            // Phase 1 has no case below. This timer only moves on when another
                            // object changes it, as the strike part with extraFlags 15 does to its
                            // linkPrev.timer once it is in place.
                            timer++;
                            phaseTimer = 12;
                            counter = 2;
                            GameWorld.playMusic(GameWorld.MUSIC_BOSS);
                            GameWorld.flashScreen();
                        }
                    }
                    break;

                    case 2:
                        // counter going from 2 to 1 sets bit 0x10, and from 1 to 0 clears it and
                        // reloads 2, so the bit alternates every update for 12 updates.
                        if (--counter == 0) {
                            flags &= ~0x10;
                            counter = 2;
                        } else {
                            flags |= 0x10;
                        }
                        if (--phaseTimer == 0) {
                            timer++;
                            phaseTimer = 12;
                        }
                        break;

                    case 3:
                        // Sets up one roaming pass and enters phase 4 in the same update.
                        phaseTimer = 12;
                        flags |= 0x10;
                        counter = 2;
                        anchorX = bodyPart.posX;
                        anchorY = bodyPart.posY;
                        // For non-negative random values, hopCount is 12..22 and hopTarget is
                        // 5..10. Both are doubled on level 0, so 15 becomes 30.
                        hopCount = GameWorld.random(1) % 11 + 12;
                        hopCount = GameSave.level == 0 ? hopCount << 1 : hopCount;
                        moveMode = GameWorld.random(1) % 5;
                        hopTarget = GameWorld.random(1) % 6 + 5;
                        hopTarget = GameSave.level == 0 ? hopTarget << 1 : hopTarget;
                        // Box sizes are 30, 40, 50 or 60 px.
                        rangeX = (GameWorld.random(1) % 4 + 3) * 10;
                        rangeY = (GameWorld.random(1) % 4 + 3) * 10;
                        // Modes 0 and 2 start straight up, 1 and 3 move sideways toward facing
                        // (facing 0 is +x), and 4 moves diagonally down toward facing, all at
                        // speed 6 << 8.
                        if (moveMode == 0 || moveMode == 2) {
                            velX = 0;
                            velY = -(6 << 8);
                        } else if (moveMode == 1 || moveMode == 3) {
                            if (facing == 0) {
                                velX = 6 << 8;
                            } else {
                                velX = -(6 << 8);
                            }
                            velY = 0;
                        } else {
                            if (facing == 0) {
                                velX = 6 << 8;
                            } else {
                                velX = -(6 << 8);
                            }
                            velY = 6 << 8;
                        }

                        stateFlags &= ~2;
                        timer++;
                        break;

                    case 4: {
                        if (GameWorld.player.posX < bodyPart.posX) {
                            facing = 8;
                        } else {
                            facing = 0;
                        }
                        // Velocity flips only when a box edge is crossed. Between edges the boss
                        // keeps its direction, so it bounces around inside the box.
                        if (posX >> 8 < (anchorX >> 8) - rangeX) {
                            velX = 6 << 8;
                        } else {
                            if (posX >> 8 > anchorX >> 8) {
                                velX = -(6 << 8);
                            }
                        }
                        if (posY >> 8 > (anchorY >> 8) + rangeY) {
                            velY = -(6 << 8);
                        } else {
                            if (posY >> 8 < anchorY >> 8) {
                                velY = 6 << 8;
                            }
                        }
                        // When hopCount equals hopTarget, mode 2 turns to horizontal motion toward
                        // the player's side and mode 3 turns straight down. The edge checks keep
                        // it bouncing from then on.
                        if (moveMode == 2) {
                            if (hopCount == hopTarget) {
                                velY = 0;
                                if (facing == 8) {
                                    velX = -(6 << 8);
                                } else {
                                    velX = 6 << 8;
                                }
                            }
                        } else if (moveMode == 3) {
                            if (hopCount == hopTarget) {
                                velX = 0;
                                velY = toFixed(6);
                            }
                        }
                        // Ending the pass stops the boss and picks a landing spot on the opposite
                        // half of the 240 px span right of cameraX. Past cameraX + 120 it lands
                        // near the left side facing 0; otherwise near the right side facing 8. For
                        // example, spotX 2 gives an offset of 25, so cameraX + 25 or cameraX +
                        // 215.
                        if (--hopCount == 0) {
                            timer++;
                            velX = 0;
                            velY = 0;
                            counter = 2;
                            int spotX = GameWorld.random(1) % 11;
                            int spotY = GameWorld.random(1) % 11;
                            if (toInt(posX) > GameWorld.camera.cameraX + 120) {
                                landX = GameWorld.camera.cameraX + landOffsetsX[spotX];
                                landY = GameWorld.camera.cameraY + landOffsetsY[spotY];
                                landDir = 0;
                            } else {
                                landX = GameWorld.camera.cameraX + 240 - landOffsetsX[spotX];
                                landY = GameWorld.camera.cameraY + landOffsetsY[spotY];
                                landDir = 8;
                            }
                        }
                    }
                    break;

                    case 5:
                        // Alternates bit 0x10 as phase 2 does, then jumps to the landing spot,
                        // refreshes savedHealth and enters phase 6.
                        if (--counter == 0) {
                            flags &= ~0x10;
                            counter = 2;
                        } else {
                            flags |= 0x10;
                        }
                        if (--phaseTimer == 0) {
                            stateFlags |= 2;
                            phaseTimer = 12;
                            timer = 6;
                            savedHealth = health;
                            flags &= ~0x10;
                            facing = landDir;
                            posX = toFixed(landX);
                            posY = toFixed(landY);
                            counter = 2;
                        }
                        break;

                    case 6:
                        // The controller stays idle here. The phase returns to 2 when the strike
                        // part with extraFlags 15 sets linkPrev.timer to 2.
                        if (GameWorld.player.target == this) {
                            GameWorld.player.stateFlags &= ~1;
                        }
                        break;

                    case 7:
                        velX = 0;
                        velY = 0;
                        // Replaces all flags with bit 0x10 alone.
                        flags = 16;
                        spawnRandomSpark(127, counter);
                        // counter runs from 12 down to 0, giving one spark per update and a long
                        // vibration at 12, 8, 4 and 0. After 13 updates it drops below 0 and phase
                        // 8 follows.
                        if ((counter & 3) == 0) {
                            GameWorld.vibrateLong();
                        }
                        if (--counter < 0) {
                            timer++;
                        }
                        break;

                    case 8: {
                        flags &= ~0x10;
                        // Spawns an object at the boss position, unlinks and ends the controller.
                        // The parts end on their own when they copy phase 8.
                        GameSave.status = 2;
                        int sx = toInt(posX);
                        int sy = toInt(posY);
                        EnemySprite.spawn(6, 140, sx, sy, 8, 0, 9437184);
                        unlink();
                        return false;
                    }
                }
                advance();
                return true;
            }

            case 0x4e: {
                // Copies linkPrev's position and state but always clears bit 0x10 afterwards. It
                // checks timer after copying, so it ends in the same update its linkPrev shows
                // phase 8.
                posX = linkPrev.posX;
                posY = linkPrev.posY;
                facing = linkPrev.facing;
                flags = linkPrev.flags;
                timer = linkPrev.timer;
                counter = linkPrev.counter;
                stateFlags = linkPrev.stateFlags;
                flags &= ~0x10;
                if (GameWorld.player.target == this) {
                    GameWorld.player.stateFlags &= ~1;
                }
                if (timer == 8) {
                    return false;
                }
            }
            return true;

            case 0x4f: {
                timer = linkPrev.timer;
                flags = linkPrev.flags;
                facing = linkPrev.facing;
                stateFlags = linkPrev.stateFlags;
                counter = linkPrev.counter;
                // health is copied before this update's decrement of linkPrev.health below.
                health = linkPrev.health;
                if ((stateFlags & 1) != 0) {
                    // A hit on this part outside phases 0, 1, 2 and 6 costs linkPrev one point.
                    // Defeat puts both this part and linkPrev into phase 7 with counter 12, the
                    // same entry the controller uses itself.
                    if (timer != 0 && timer != 1 && timer != 2 && timer != 6) {
                        linkPrev.health--;
                    }
                    if (target.role == 3 && health <= 0) {
                        target = null;
                        stateFlags &= ~1;
                        stateFlags |= 2;
                        linkPrev.stateFlags &= ~1;
                        linkPrev.stateFlags |= 2;
                        linkPrev.timer = 7;
                        linkPrev.counter = 12;
                    }
                }
                switch (timer) {
                    case 0:
                        offsetY = -20;
                        break;

                    case 6:
                        if (GameWorld.player.target == this) {
                            GameWorld.player.stateFlags &= ~1;
                        }
                        break;

                    case 8:
                        return false;
                }
                // Rows (-38, 8) and (38, 8) mirror the part across linkPrev by facing.
                if (linkPrev.facing == 8) {
                    posX = linkPrev.posX + toFixed(partOffsets[0][0]);
                    posY = linkPrev.posY + toFixed(partOffsets[0][1]);
                } else {
                    posX = linkPrev.posX + toFixed(partOffsets[4][0]);
                    posY = linkPrev.posY + toFixed(partOffsets[4][1]);
                }
                advance();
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

    /**
     * Shows sequence 1 in phases 3 and 4 and sequence 0 in phases 2 and 5, and fires during phase
     * 4.
     */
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
                // Fires only while at most two of this part's type 0x77 projectiles exist, and
                // only on frame 2. Each update on that frame rolls 30% on level 0 and 60%
                // otherwise. A shot spawns 15 px toward the facing side and 13 px lower.
                if (Monster.countOfTypeOwnedBy(this, 0x77) <= 2) {
                    int x;
                    if (facing == 0) {
                        x = (posX >> 8) + 15;
                    } else {
                        x = (posX >> 8) - 15;
                    }
                    if (renderer.currentFrameIndex() == 2) {
                        int chance = GameSave.level == 0 ? 30 : 60;
                        if (GameWorld.random(1) % 100 < chance) {
                            GameWorld.vibrateLong();
                            Monster.spawnDirected(0x77, this, x, (posY >> 8) + 13, facing, 10, 16);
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
            posX = linkPrev.posX + (partOffsets[1][0] << 8);
            posY = linkPrev.posY + (partOffsets[1][1] << 8);
        } else {
            posX = linkPrev.posX + (partOffsets[5][0] << 8);
            posY = linkPrev.posY + (partOffsets[5][1] << 8);
        }
        advance();
        return true;
    }

    /**
     * During phase 4 it alternates bit 0x10 through waitCount, because the flags copied at the top
     * are replaced from linkPrev on every update.
     */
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
                // Resetting waitCount to 2 makes each phase 4 start the alternation at the same
                // step.
                waitCount = 2;
                break;

            case 7:
                flags |= 0x10;
                break;

            case 8:
                return false;
        }
        if (linkPrev.facing == 8) {
            posX = linkPrev.posX + (partOffsets[2][0] << 8);
            posY = linkPrev.posY + (partOffsets[2][1] << 8);
        } else {
            posX = linkPrev.posX + (partOffsets[6][0] << 8);
            posY = linkPrev.posY + (partOffsets[6][1] << 8);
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
        // The frame is read before any sequence change below. Phases 5 and 7 force it to 0, so the
        // lowered position is not used there.
        int frame = renderer.currentFrameIndex();
        switch (timer) {
            case 4:
                renderer.setSequence(1);
                break;

            case 5:
                renderer.setSequence(0);
                frame = 0;
                break;

            case 7:
                renderer.setFrame(0);
                frame = 0;
                break;

            case 8:
                return false;
        }
        if (linkPrev.facing == 8) {
            posX = linkPrev.posX + (partOffsets[3][0] << 8);
            if (frame == 1) {
                // Frame 1 lowers the part by 23 px. Facing 8 gives a y of -35 + 23 = -12 from
                // linkPrev.
                posY = linkPrev.posY + (partOffsets[3][1] << 8) + (23 << 8);
            } else {
                posY = linkPrev.posY + (partOffsets[3][1] << 8);
            }
        } else {
            posX = linkPrev.posX + (partOffsets[7][0] << 8);
            if (frame == 1) {
                posY = linkPrev.posY + (partOffsets[7][1] << 8) + (23 << 8);
            } else {
                posY = linkPrev.posY + (partOffsets[7][1] << 8);
            }
        }
        advance();
        return true;
    }

    /**
     * Reads only timer and facing from linkPrev, and keeps its own position, velocity and flags.
     */
    private final boolean updateStrikePart() {
        timer = linkPrev.timer;
        facing = linkPrev.facing;
        switch (timer) {
            case 0: {
                // Repeats every update of phase 0: the part is parked at its start point and aimed
                // at 15 px left of linkPrev, with 12 passed to setVelocity.
                posX = (GameWorld.camera.cameraX + positionOffsets[extraFlags][0]) << 8;
                posY = (GameWorld.camera.cameraY + positionOffsets[extraFlags][1]) << 8;
                flags &= ~0x112;
                pathX = linkPrev.posX - (15 << 8);
                pathY = linkPrev.posY;
                setVelocity(pathX, pathY, 12);
            }
            break;

            case 1: {
                flags |= 0x10;
                // An arriving part stops. Only the part with extraFlags 15 advances
                // linkPrev.timer, so phase 2 waits for that part.
                if (reachedTarget(pathX >> 8, pathY >> 8)) {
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
                // Parks the part at 0,0 and stops it for the roaming phases.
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
                // Re-placed beside linkPrev on every update of phase 5. strikeStep is reset so
                // that phase 6 begins at step 0.
                posX = linkPrev.posX + (strikeOffsets[extraFlags][0] << 8);
                posY = linkPrev.posY + (strikeOffsets[extraFlags][1] << 8);
                strikeStep = 0;
            }
            break;

            case 6:
                // Five steps: pick the return point and delay, wait, drop at 16 << 8 until 148 px
                // below cameraY, move sideways against facing until past pathX, then rise until
                // back at pathY.
                switch (strikeStep) {
                    case 0:
                        flags |= 0x10;
                        if (facing == 0) {
                            pathX = linkPrev.posX + (strikeOffsets[extraFlags][0] << 8) + (15 << 8);
                            pathY = linkPrev.posY + (strikeOffsets[extraFlags][1] << 8);
                        } else {
                            // Facing 8 mirrors the x offset but adds 10 px instead of 15. With
                            // extraFlags 2 (x offset 14), this gives linkPrev + 29 px when facing
                            // 0 and linkPrev - 4 px when facing 8.
                            pathX = linkPrev.posX - (strikeOffsets[extraFlags][0] << 8) + (10 << 8);
                            pathY = linkPrev.posY + (strikeOffsets[extraFlags][1] << 8);
                        }
                        // extraFlags 0 waits 1 update and extraFlags 15 waits 30.
                        strikeTimer = strikeDurations[extraFlags];
                        strikeStep++;
                        break;

                    case 1:
                        if (--strikeTimer == 0) {
                            velY = (16 << 8);
                            strikeStep++;
                        }
                        break;

                    case 2: {
                        if (posY >= ((GameWorld.camera.cameraY + 148) << 8)) {
                            velY = 0;
                            if (facing == 0) {
                                velX = -(16 << 8);
                            } else {
                                velX = (16 << 8);
                            }
                            strikeStep++;
                        }
                        break;
                    }

                    case 3:
                        if (facing == 0) {
                            if (posX <= pathX) {
                                velX = 0;
                                velY = -(16 << 8);
                                strikeStep++;
                            }
                        } else if (posX >= pathX) {
                            velX = 0;
                            velY = -(16 << 8);
                            strikeStep++;
                        }
                        break;

                    case 4: {
                        if (posY >> 8 <= pathY >> 8) {
                            velY = 0;
                            // The part with extraFlags 15 has the longest delay, and its return
                            // sends linkPrev back to phase 2 for the next round.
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
