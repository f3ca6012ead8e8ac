/*
 * Drives a multi-part enemy made of a spawner object, one core and a set of segments, all held in
 * the shared objects table. initState runs on the spawner: it spawns the core and 15 or 7
 * segments, links them, and fills each one's frameIndices with role-specific data, so that array
 * means something different for spawner, core and segment. Each tick, updateState keeps the
 * spawner alive while any segment slot is occupied, runs the core's timer-driven state machine,
 * and sends segments to updateChild, which moves them according to the timer of the object they
 * are linked behind. Positions and velocities carry 8 fractional bits, hence the >> 8 and << 8
 * shifts against pixel and camera values.
 */
import javax.microedition.lcdui.Image;

/**
 * Multi-part enemy: a spawner (types 32/59) creates a core (33/60) and its
 * trailing segments (34/61).
 */
public final class EnemyUnit extends SpriteObject {

    /**
     * Shared by every instance: incremented once per spawner set-up and decremented when a core
     * finishes dying or leaves the view, so it counts cores still running; the cores test it with
     * liveCount > 2 to switch from circling the player to circling their own anchor.
     */
    protected static int liveCount = 0;

    public EnemyUnit(int spriteType, int slot, Image image) {
        super(spriteType, slot, image);
    }

    public final void initState() {
        if (type == 32 || type == 59) {
            flags &= ~0x10;
            stateFlags |= 0x02;
            int coreType = (GameSave.mode == 2) ? 33 : 60;
            // The spawner's own facing and extraFlags pass through to the core, and the returned
            // slot is cast back to EnemyUnit, so that slot must hold an EnemyUnit.
            int coreSlot = spawnObject(2, coreType, posX >> 8, posY >> 8, facing, extraFlags);
            EnemyUnit core = (EnemyUnit) objects[coreSlot];
            liveCount++;
            // The segment count is chosen by mode < 4 while the core type above is chosen by mode
            // == 2, so the two tests are separate.
            int segCount = (GameSave.mode < 4) ? 15 : 7;
            frameIndices = new int[segCount];
            if (segCount == 15) {
                // For each segment the fifth argument packs two values that the loop below unpacks
                // from facing: the low nibble becomes a starting orbit angle and the high nibble a
                // phase; 176 (0xB0) gives angle step 0 and phase 11. The sixth argument is kept as
                // extraFlags and later sets orbit radius and clamping.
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
            // Per-segment set-up must read facing before it is overwritten with 8, because both
            // packed values come from it.
            for (int i = 0; i < frameIndices.length; i++) {
                EnemyUnit segment = (EnemyUnit) objects[frameIndices[i]];
                core.linkTo(segment);
                // Segments get descending priorities: the first keeps the spawner's priority, the
                // fifteenth gets priority minus 14.
                segment.priority = priority - i;
                segment.flags |= 0x40;
                segment.flags &= ~0x02;
                segment.flags &= ~0x100;
                segment.frameIndices = new int[4];
                // Stores the segment's offset from its linkPrev object at spawn time; updateChild
                // steers toward linkPrev's position plus this offset to keep the formation shape.
                segment.frameIndices[0] = segment.posX - segment.linkPrev.posX;
                segment.frameIndices[1] = segment.posY - segment.linkPrev.posY;
                // Converts the low nibble to an orbit angle; in mode 2, packed value 193 (0xC1)
                // gives 1 * 26 = 26, otherwise 1 * 37 = 37.
                segment.frameIndices[2] = (GameSave.mode == 2)
                        ? (segment.facing & 0x0F) * 26
                        : (segment.facing & 0x0F) * 37;
                segment.frameIndices[3] = (segment.facing & 0xF0) >> 4;
                segment.counter = 0;
                segment.facing = 8;
                segment.renderer.setSequence(0);
            }
            core.flags &= ~0x02;
            core.flags &= ~0x100;
            // Core layout of frameIndices: [0] and [1] anchor at the spawn position, [2] current
            // orbit angle, [3] angle step added each tick, starting at 24 and negated after each
            // dash.
            core.frameIndices = new int[4];
            core.frameIndices[0] = core.posX;
            core.frameIndices[1] = core.posY;
            core.frameIndices[2] = 0;
            core.frameIndices[3] = 24;
            if (GameSave.mode == 2) {
                // Health doubles per level in mode 2; at level 2 it is multiplied by 4.
                core.health <<= GameSave.level;
            }
            core.renderer.setSequence(0);
            core.timer = 0;
            linkTo(core);
        }
    }

    public final boolean updateState() {
        // The spawner stays alive while at least one of its recorded segment slots is non-null and
        // returns false only once every one is empty.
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
                // On this flag, a core with positive health wakes into state 1 if still idle,
                // while zero health starts the death state 6; negative health or a target whose
                // role is not 3 is ignored.
                if ((stateFlags & 0x01) != 0) {
                    if (health >= 0 && target.role == 3) {
                        if (health > 0) {
                            renderer.setFrame(0);
                            if (timer == 0) {
                                renderer.setSequence(1);
                                timer = 1;
                                counter = 0;
                                if (GameSave.mode < 4) {
                                    GameWorld.playSound(GameWorld.SOUND_ALERT);
                                    GameWorld.vibrateShort();
                                }
                            }
                        } else {
                            GameWorld.vibrateLong();
                            renderer.setSequence(3);
                            stateFlags |= 0x02;
                            timer = 6;
                            counter = 0;
                        }
                    }
                }
                // In mode 4, once the player's region passes 4, the core switches to state 7 every
                // tick and flees.
                if (GameWorld.player.findRegion(GameSave.mode) > 4 && GameSave.mode == 4) {
                    timer = 7;
                }
                switch (timer) {
                    case 0:
                        // Idle state: bobs vertically by advancing counter 16 per tick through
                        // cos, and wakes when the player enters a box around it.
                        velY = cos(counter += 16) << 1;
                        int mult = 0;
                        if (GameSave.mode == 4) {
                            mult = 1;
                        }
                        // Box half-sizes are 80 pixels each way outside mode 4; in mode 4 they
                        // grow with level, e.g. level 1 gives 160 horizontally and 120 vertically.
                        if (Math.abs(GameWorld.player.posX - posX)
                                < (80 + mult * GameSave.level * 80) << 8
                                && Math.abs(GameWorld.player.posY - posY)
                                < (80 + mult * GameSave.level * 40) << 8) {
                            renderer.setSequence(1);
                            timer = 1;
                            counter = 0;
                            if (GameSave.mode < 4) {
                                GameWorld.playSound(GameWorld.SOUND_ALERT);
                                GameWorld.vibrateShort();
                            }
                        }
                        break;
                    case 1:
                    case 2:
                        if (GameWorld.player.posX < posX) facing = 8;
                        else facing = 0;
                        // With an extraFlags value and more than two live cores, the core circles
                        // its anchor at radius 48; otherwise it circles the player, 96 wide and
                        // sin << 6 tall. Either way velocity is the gap from the current position
                        // to the target point.
                        if (extraFlags != 0 && liveCount > 2) {
                            frameIndices[2] = directionAngle(posX, posY,
                                    frameIndices[0], frameIndices[1]);
                            frameIndices[2] += frameIndices[3];
                            velX = frameIndices[0] + cos(frameIndices[2]) * 48 - posX;
                            velY = frameIndices[1] + sin(frameIndices[2]) * 48 - posY;
                        } else {
                            frameIndices[2] = directionAngle(posX, posY,
                                    GameWorld.player.posX, GameWorld.player.posY);
                            frameIndices[2] += frameIndices[3];
                            velX = GameWorld.player.posX + cos(frameIndices[2]) * 96 - posX;
                            velY = GameWorld.player.posY + (sin(frameIndices[2]) << 6) - posY;
                        }
                        // Both axes are clamped to 6 << 8 (1536), about six pixels per tick.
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
                        int cycles = 64;
                        if (GameSave.mode == 4) {
                            // Mode 4 circling lasts 64 << (level ^ 1) ticks: level 0 gives 128,
                            // level 1 gives 64, level 2 gives 512, level 3 gives 256.
                            cycles = 64 << (GameSave.level ^ 1);
                        }
                        if (++counter > cycles) {
                            counter = 0;
                            // When the cycle ends, a core circling its anchor keeps its state and
                            // only clears flag 0x02; otherwise state 1 moves to 2, where segments
                            // spin round the core, and state 2 stops the core and moves to 3.
                            if (extraFlags != 0 && liveCount > 2) {
                                stateFlags &= ~0x02;
                                break;
                            }
                            if (timer == 1) {
                                GameWorld.vibrateLong();
                                renderer.setSequence(2);
                                timer = 2;
                                stateFlags |= 0x02;
                                break;
                            }
                            velX = 0;
                            velY = 0;
                            timer = 3;
                            stateFlags &= ~0x02;
                        }
                        break;
                    case 3:
                        // Waits until counter exceeds 2, then uses the parity of the direction
                        // angle to the player to pick a full-speed horizontal dash (state 4) or
                        // vertical dash (state 5) toward the player.
                        if (++counter > 2) {
                            counter = 0;
                            if ((directionAngle(posX, posY,
                                    GameWorld.player.posX, GameWorld.player.posY) & 1) == 0) {
                                if (GameWorld.player.posX < posX) {
                                    velX = -(6 << 8);
                                } else {
                                    velX = (6 << 8);
                                }
                                GameWorld.vibrateLong();
                                renderer.setSequence(1);
                                timer = 4;
                            } else {
                                if (GameWorld.player.posY < posY) {
                                    velY = -(6 << 8);
                                } else {
                                    velY = (6 << 8);
                                }
                                GameWorld.vibrateLong();
                                renderer.setSequence(1);
                                timer = 5;
                            }
                        }
                        break;
                    case 4:
                    case 5:
                        if (GameWorld.player.posX < posX) facing = 8;
                        else facing = 0;
                        // During a dash the other axis wobbles by stepping frameIndices[2] 32 per
                        // tick; coming within 32 pixels of the 240 by 168 view edge sets counter
                        // to 24 so the next increment ends the dash.
                        if (timer == 5) {
                            velX = cos(frameIndices[2] += 32) * 12;
                            if (velY < 0 && (posY >> 8) - 32 < GameWorld.camera.cameraY) {
                                counter = 24;
                            }
                            if (velY > 0 && (posY >> 8) + 32 > GameWorld.camera.cameraY + 168) {
                                counter = 24;
                            }
                        } else {
                            velY = sin(frameIndices[2] += 32) * 12;
                            if (velX < 0 && (posX >> 8) - 32 < GameWorld.camera.cameraX) {
                                counter = 24;
                            }
                            if (velX > 0 && (posX >> 8) + 32 > GameWorld.camera.cameraX + 240) {
                                counter = 24;
                            }
                        }
                        // A dash lasts at most 25 ticks, then the orbit direction is reversed and
                        // the core returns to state 1.
                        if (++counter > 24) {
                            frameIndices[3] = -frameIndices[3];
                            timer = 1;
                            counter = 0;
                        }
                        break;
                    case 6:
                        velX = 0;
                        velY = 0;
                        // Dying core stays still until its animation reaches the last frame; below
                        // mode 4 it sets the save status and spawns an effect, in mode 4 it adds
                        // 500 score.
                        if (renderer.isLastFrame()) {
                            if (GameSave.mode < 4) {
                                GameSave.status = 2;
                                EnemySprite.spawn(6, 140, posX >> 8, posY >> 8, 8, 0, 9437184);
                            } else {
                                GameSave.addScore(500);
                            }
                            liveCount--;
                            return false;
                        }
                        break;
                    case 7:
                        if (GameWorld.player.posX < posX) facing = 8;
                        else facing = 0;
                        // Flees left and toward the nearer vertical half of the 168-pixel view,
                        // ending once more than 80 pixels beyond any view edge.
                        int relX = (posX >> 8) - GameWorld.camera.cameraX;
                        int relY = (posY >> 8) - GameWorld.camera.cameraY;
                        velX = -(6 << 8);
                        if (relY < 84) {
                            velY = -(6 << 8);
                        } else {
                            velY = (6 << 8);
                        }
                        if (relX < -80 || relX > 320 || relY < -80 || relY > 248) {
                            liveCount--;
                            return false;
                        }
                        break;
                }
                advance();
                return true;
            }
            case 34:
            case 61:
                return updateChild();
        }
        return true;
    }

    private final boolean updateChild() {
        // Steps facing by 4 within 0 to 15 each tick, cycling 8, 12, 0, 4.
        facing = (facing + 4) & 0x0F;
        switch (linkPrev.timer) {
            // In the flee state an off-screen segment returns false; a visible one falls through
            // and keeps following.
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
                // Segments spawned with extraFlags 18 skip the clamp and close the whole gap to
                // their target in one step.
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
                // While the linked object is in state 2, the segment orbits it with horizontal
                // radius extraFlags - 2 and vertical radius extraFlags + 2 times the trig value,
                // e.g. 26 and 30 for extraFlags 28.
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
                // Counts the phase down by 2 per tick before its death animation starts,
                // staggering segments: phase 1 starts at once, phase 11 after six ticks. Segments
                // do not move in this state.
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
        // Counter runs 1 to 15 then 0; each segment spawns an EnemySprite once per 16 ticks, at
        // the tick equal to its phase, so segments with different phases spawn at different ticks.
        counter = (counter + 1) & 0x0F;
        if (counter == frameIndices[3]) {
            EnemySprite.spawn(9, 132, posX >> 8, posY >> 8, 8, 0, 2097152);
        }
        return true;
    }

}
