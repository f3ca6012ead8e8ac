/*
 * Runs a two-handed boss fight: one type 66 controller, plus part sprites spawned around it, all
 * sharing static tables that the controller writes and the parts read each tick. The type 66
 * instance resets the statics and spawns eight path parts (types 69–72) and two hand pairs (67 for
 * the pose, 68 for the fist), each part recording a side (0 when facing 8, else 1) and a mirror
 * factor of +1 or −1. Each tick the controller walks one side along pathSteps and pathTable, and
 * the parts place themselves at originX plus the mirrored table offsets; types 71 and 72 also
 * carry a player standing on them. A type 67 hand steps through poses, then hands off to the type
 * 68 hand of the same side through fistPose and fistState, which fires a type 114 projectile and
 * hands back. When the death sequence sets deathFlags[1], parts stop updating at once and the
 * controller stops 25 ticks later.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions are fixed point with 8 fractional bits: table values are shifted left by 8 before use,
 * and posX >> 8 gives whole pixels. All the static state is shared by every instance, so two
 * controllers alive together would overwrite each other's tables, and initState of type 66 is the
 * only place that resets it.
 */
public final class BulletSprite extends SpriteObject {

    // =========================================================================
    // BulletSprite — boss actor (type 66) and its parts (types 67–72),
    // all driven by the base-class FSM (timer/counter/flags).
    //
    // Boss state timer:
    //   0=idle  1=spawn type 116  2=hit frame  3=death sequence
    // =========================================================================

    private int originX = 0; // base X the part positions are computed from

    // =========================================================================
    //  STATIC BOSS TABLES  (class-level so initState() can fill them)
    // =========================================================================

    /** Boss fight global flags: [0]=dying, [1]=finished */
    protected static boolean[] deathFlags = { false, false };

    /** Frame for type 70 parts, per side */
    private static int[] type70Frame = { 0, 0 };
    /**
     * Starting at 1 matches poseOrder[0] in updateHandPose, so the pose and the pose index
     * frameIndices[3] = 0 agree at spawn; updateHandPose writes it, and both type 67 and type 68 read
     * it.
     */
    private static int[] handPose = { 1, 1 };  // current hand pose per side

    /**
     * Fist pose per side (column pair in fistOffsets, also the frame of type 68).
     */
    private static int[] fistPose = { 0, 0 };
    /**
     * Written by the controller from pathTable column 3 on each tick that it is not dying; type
     * 69 parts only read it.
     */
    private static int[] type69Frame = { 0, 0 }; // frame for type 69 parts, per side

    /**
     * Handshake between the two hands of one side: type 67 sets 1 when its pose target is reached,
     * type 68 moves it to 2 when it aims, and type 68 clears it to 0 when done, which lets type 67
     * pick a new target.
     */
    private static int[] fistState = { 0, 0 }; // fist attack state per side
    /**
     * Steps 1 and 3 each advance one path row per tick, while steps 2 and 10 each wait 20 ticks.
     */
    private static int cycleStep = 0;   // boss sequence FSM (0→1→2→3→10→0)
    /**
     * Advances 0→1→2 during steps 1 and 3, so a side passes its three pathSteps entries in three
     * ticks per leg.
     */
    private static int[] cycleCount = { 0, 0 }; // column in pathSteps per side
    /**
     * Holds a value from 0 to 4, and also selects the speedTable row used for carrying.
     */
    private static int[] trackIndex = { 0, 0 }; // row in pathSteps per side
    /**
     * Also the speedTable column; it always stays within 0..5 because every pathSteps entry does.
     */
    private static int[] pathIndex = { 0, 0 }; // row in pathTable per side
    /**
     * Shared by steps 2 and 10, and reset to 0 whenever it reaches 20.
     */
    private static int tickCount = 0; // ticks spent in the wait steps
    /**
     * Only this side's cycleCount and trackIndex change in a round; the other side keeps its last
     * row.
     */
    private static int sideIndex = 0; // which side acts: 0 or 1
    /**
     * Set to 1 when a leg starts and cleared on the second wait tick, so a carried player moves
     * only while the path is moving.
     */
    private static int carryFactor = 0; // 0/1 multiplier for carrying the player
    /**
     * Static, so it is shared by every part that might be carrying the player.
     */
    private static int savedX = 0; // player X while carried
    /**
     * Counted only by the type 66 instance after deathFlags[1] is set; the score is paid once,
     * when it reaches 25.
     */
    private static int endTimer = 0; // final death animation ticks

    /**
     * Path table [i][j]:
     * columns: 0 = x offset, 1/4/5 = y by variant, 2 = type 70 frame, 3 = type 69 frame
     */
    private static int[][] pathTable = {
            { -29, 113, 0, 0, 138, 86 },
            { -8, 113, 0, 1, 138, 86 },
            { -28, 92, 0, 2, 117, 65 },
            { -12, 88, 0, 3, 113, 61 },
            { -4, 78, 1, 3, 102, 51 },
            { -4, 78, 0, 4, 102, 51 }
    };

    /**
     * Player carry step [trackIndex][pathIndex].
     */
    private static int[][] speedTable = {
            { 0, 0, 1, 0, 0, 24 },
            { 0, 0, 0, 0, 4, 0 },
            { -1, 0, -24, 0, 0, 0 },
            { 0, 20, -24, 0, 0, 0 },
            { 0, 4, -8, 0, 0, 0 }
    };

    /**
     * Pattern step indices [i][j]:
     * mode 0: {0,2,5}; mode 1: {1,4,5}; mode 2: {5,2,0};
     * mode 3: {5,2,1}; mode 4: {5,3,1}.
     * In each mode, j=0/1/2 index the three swing steps.
     */
    private static int[][] pathSteps = {
            { 0, 2, 5 },
            { 1, 4, 5 },
            { 5, 2, 0 },
            { 5, 2, 1 },
            { 5, 3, 1 }
    };

    /**
     * Hand offsets per pose [pose][x/y].
     */
    private static int[][] baseOffsets = {
            { -56, 49 }, { -56, 49 }, { -56, 49 }, { -54, 49 },
            { -56, 49 }, { -56, 49 }, { -56, 49 }, { -56, 49 }
    };

    /**
     * Fist offsets [pose][fist pose * 2 + (0 = dx, 1 = dy)].
     */
    private static int[][] fistOffsets = {
            { 0, 0, 8, -22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { -8, 12, -18, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 1, -8, 3, -8, 3, -8, 3, -8, 8, -8, 8, -6, 5, -8, 6, -8, -4, -4 },
            { 0, 0, -24, -1, -22, -1, -22, -1, -20, 2, -22, -1, -18, -1, -22, 1, -22, 2, -30, 1 },
            { 0, 0, -37, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, -24, -26, -22, -26, -22, -26, -20, -26, -17, -26, -17, -26, -20, -24, -21, -24, -32, -22 },
            { 0, 0, -14, -30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, -1, -32, 3, -32, 1, -32, 6, -32, 6, -32, 6, -32, 5, -32, 5, -32, -4, -32 }
    };

    /**
     * Create a boss sprite at the given position.
     *
     * @param x  initial X
     * @param y  initial Y
     * @param im sprite image
     */
    public BulletSprite(int x, int y, Image im) {
        super(x, y, im);
    }

    // =========================================================================
    //  initState() — one-time init per spawn
    // =========================================================================
    public final void initState() {
        // The controller returns early, so it never gets the side and origin setup below; its
        // frameIndices[0] instead blocks further type 116 spawns once set, and frameIndices[1]
        // records that the low-health re-arm has happened.
        if (type == 66) {
            // ---------- Boss fight: reset and set up all subsystems ----------
            stateFlags &= ~0x0020;
            frameIndices = new int[2];
            for (int k = 0; k < 2; k++) {
                // This reset is needed because the statics outlive any single instance; without
                // it, a new fight would start mid-path or already dying.
                type70Frame[k] = 0;
                fistPose[k] = 0;
                type69Frame[k] = 0;
                fistState[k] = 0;
                cycleCount[k] = 0;
                trackIndex[k] = 0;
                pathIndex[k] = 0;
                handPose[k] = 1;
                deathFlags[k] = false;
            }
            tickCount = 0;
            sideIndex = 0;
            carryFactor = 0;
            cycleStep = 0;
            savedX = 0;
            endTimer = 0;
            priority = 0x300000;

            // Spawn the parts of types 69–72, one per side
            spawnObject(11, 69, (posX >> 8) - 23, 78, 8, 0);
            spawnObject(11, 69, (posX >> 8) + 23, 78, 0, 0);
            // The y passed, pathTable[0][1] = 113, is the same value that path row 0 yields when
            // the part first updates, so the part does not jump on its first tick.
            spawnObject(11, 70, (posX >> 8) - 23, pathTable[0][1], 8, 1);
            spawnObject(11, 70, (posX >> 8) + 23, pathTable[0][1], 0, 1);
            spawnObject(5, 72, (posX >> 8) - 23, pathTable[0][4], 8, 4);
            spawnObject(5, 72, (posX >> 8) + 23, pathTable[0][4], 0, 4);
            spawnObject(11, 71, (posX >> 8) - 23, pathTable[0][5], 8, 5);
            spawnObject(11, 71, (posX >> 8) + 23, pathTable[0][5], 0, 5);

            // Spawn the two hands (types 67 and 68)
            spawnObject(11, 67, posX >> 8, baseOffsets[1][1], 8, 1);
            spawnObject(11, 67, posX >> 8, baseOffsets[1][1], 0, 1);
            spawnObject(2, 68, posX >> 8, fistOffsets[1][1] + baseOffsets[1][1], 8, 1);
            spawnObject(2, 68, posX >> 8, fistOffsets[1][1] + baseOffsets[1][1], 0, 1);
            return;
        }

        flags &= ~0x02;

        switch (type) {
            case 67:
                frameIndices = new int[5]; // [0]=side [1]=dir [2]=target pose [3]=pose step [4]=forced count
                break;
            case 68:
                frameIndices = new int[5];
                priority = 0x300000;
                break;
            default:
                frameIndices = new int[2]; // [0]=side [1]=dir(1 or -1)
                break;
        }

        // Every x offset is multiplied by frameIndices[1], so side 1 mirrors side 0 around
        // originX; for example, pathTable x −29 puts a part 29 px left of originX on side 0 and
        // 29 px right of it on side 1.
        if (facing == 8) {
            frameIndices[0] = 0;
            frameIndices[1] = 1;
        } else {
            frameIndices[0] = 1;
            frameIndices[1] = -1;
        }
        // Later posX updates always set originX plus a table offset rather than adding to the
        // current position, so this spawn x is the fixed pivot.
        originX = posX; // cache origin for position updates
    }

    // =========================================================================
    //  updateState() — main per-frame dispatch for BulletSprite
    //  Returns false if the sprite should stop updating (boss death).
    // =========================================================================
    public final boolean updateState() {
        switch (type) {

            // =================================================================
            // 66  BOSS  (state machine via timer)
            // =================================================================
            case 66: {
                // Toggle bit 4 of flags while dying
                if (deathFlags[0])
                    flags ^= 0x0010;

                // Bit 0 = hit taken; set timer accordingly
                if ((stateFlags & 0x0001) != 0) {
                    // At health 4 or below, the first hit clears frameIndices[0] and sets
                    // frameIndices[1], which re-enables the type 116 spawn in state 0 exactly
                    // once; later hits leave both alone. A hit at health 0 or below switches to
                    // state 3 instead, and state 3 never changes timer itself.
                    if (health > 0) {
                        if (health <= 4 && frameIndices[1] == 0) {
                            frameIndices[0] = 0;
                            frameIndices[1] = 1;
                        }
                        timer = 2; // play hit animation
                    } else {
                        deathFlags[0] = true; // begin death animation
                        timer = 3;
                    }
                }

                // Main timer-based state dispatch
                switch (timer) {

                    case 0: {
                        // Face the player
                        if (GameWorld.player.posX <= 220 << 8) {
                            // Left of 220 px the boss faces 8, and from 349 px rightward it faces
                            // 0; in between, only the frame changes and facing keeps its last
                            // value.
                            facing = 8; // player on the left
                            renderer.setSequence(2);
                        } else if (GameWorld.player.posX > 220 << 8
                                && GameWorld.player.posX < 349 << 8) {
                            // player in centre — use frame 0
                            renderer.setSequence(0);
                        } else {
                            facing = 0; // player on the right
                            renderer.setSequence(2);
                        }

                        // At low health, spawn type 116 when the target is close
                        if (health <= 9 && frameIndices[0] == 0) {
                            // The spawn requires health ≤ 9, frameIndices[0] == 0 and no live type
                            // 116, and then one of three proximity tests on the actor from
                            // Monster.findOwnedActor.
                            boolean conditionsMet = false;
                            if (Monster.countOfType(116) <= 0) {
                                Sprite target = Monster.findOwnedActor();
                                if (target != null) {
                                    // Rising target: within 150 px vertically and between 20 px
                                    // left and 50 px right of the boss. Moving right: the boss is
                                    // less than 60 px right of the target (any target right of the
                                    // boss also passes) and the target is 30 px above to 60 px
                                    // below. Moving left is the same with the x test reversed.
                                    if (target.velY < 0
                                            && Math.abs(posY - target.posY) < 150 << 8
                                            && posX - (20 << 8) <= target.posX
                                            && posX + (50 << 8) >= target.posX) {
                                        conditionsMet = true;
                                    } else if (target.velX > 0
                                            && posX - target.posX < 60 << 8
                                            && posY - (30 << 8) <= target.posY
                                            && posY + (60 << 8) >= target.posY) {
                                        conditionsMet = true;
                                    } else if (target.velX < 0
                                            && posX - target.posX > -(60 << 8)
                                            && posY - (30 << 8) <= target.posY
                                            && posY + (60 << 8) >= target.posY) {
                                        conditionsMet = true;
                                    }
                                }
                            }
                            // Setting frameIndices[0] to 1 blocks further spawns until the
                            // low-health re-arm; stateFlags bit 2 stays set until state 1 ends.
                            if (conditionsMet) {
                                stateFlags |= 2;
                                frameIndices[0] = 1;
                                renderer.setSequence(1);
                                timer = 1;
                            }
                        }
                        break;
                    }

                    // --- State 1: spawn type 116, then resume ---
                    case 1: {
                        // The count check runs on every tick of state 1, so at most one type 116
                        // exists at a time, spawned 20 px below the boss position; if it is gone
                        // before the animation ends, another one is spawned.
                        if (Monster.countOfType(116) == 0) {
                            int ax = posX >> 8;
                            int ay = posY >> 8;
                            Monster.spawn(116, this, ax, ay + 20, 8, 0x10);
                        }
                        // State 1 lasts until the frame-1 animation set in state 0 finishes.
                        if (this.renderer.isLastFrame()) {
                            stateFlags &= ~2;
                            timer = 0;
                        }
                        break;
                    }

                    // --- State 2: hit frame, auto-recover ---
                    case 2: {
                        // Frame 3 is set again every tick; returning to state 0 depends only on
                        // renderer.isLastFrame.
                        renderer.setSequence(3);
                        if (this.renderer.isLastFrame()) {
                            timer = 0;
                        }
                        break;
                    }

                    // --- State 3: death sequence ---
                    case 3: {
                        // This case runs on every remaining tick of the fight, because nothing in
                        // it changes timer.
                        GameWorld.player.flags2 |= 0x1000;
                        priority = 0x100000;
                        renderer.setSequence(3);
                        stateFlags |= 2;

                        // Scatter 2 EnemySprites per tick around boss position
                        for (int k = 0; k < 2; k++) {
                            int ax = posX >> 8;
                            int ay = posY >> 8;
                            // If GameWorld.random returns non-negative values, rx lies in −60..39
                            // and ry in 0..119 pixels, so the spawns spread mostly left of and
                            // below the boss position.
                            int rx = GameWorld.random(1) % 100 - 60;
                            int ry = GameWorld.random(1) % 120;
                            EnemySprite.spawn(9, 127, ax + rx, ay + ry, 8, 0, 144 << 16);
                        }

                        // counter wraps from 51 back to 0; the first wrap sets deathFlags[1],
                        // which ends every part's updates and starts endTimer, and the parity of
                        // counter also drives the flash in paint.
                        counter++;
                        if (this.counter > 50) {
                            this.counter = 0;
                            deathFlags[1] = true; // signal end
                        }
                        // bossTurn runs on every third counter value, including 0 right after a
                        // wrap.
                        if (this.counter % 3 == 0)
                            GameWorld.vibrateLong();

                        if ((GameWorld.player.stateFlags & 4) == 0) {
                            GameWorld.player.timer = 5;
                        }
                        break;
                    }

                    default:
                        break;
                }

                // --- Hand movement FSM (independent of timer) ---
                if (!deathFlags[0]) {
                    // Resolve current pattern steps for each hand
                    pathIndex[0] = pathSteps[trackIndex[0]][cycleCount[0]];
                    // Once dying starts, this whole block is skipped, so the parts freeze on their
                    // last path row.
                    pathIndex[1] = pathSteps[trackIndex[1]][cycleCount[1]];
                    // These writes feed types 69 and 70 and use the cycleCount from before this
                    // tick's FSM step; for example, trackIndex 0 with cycleCount 1 gives pathIndex
                    // 2, so type70Frame is 0 and type69Frame is 2.
                    type70Frame[0] = pathTable[pathIndex[0]][2];
                    type70Frame[1] = pathTable[pathIndex[1]][2];
                    type69Frame[0] = pathTable[pathIndex[0]][3];
                    type69Frame[1] = pathTable[pathIndex[1]][3];

                    // Boss sequence FSM — cycleStep drives attack rhythm
                    switch (cycleStep) {

                        case 0:
                            // Pick which hand acts this round
                            carryFactor = 1;
                            // carryFactor 1 lets the carry in case 72 move the player during the
                            // coming leg.
                            sideIndex = GameWorld.random(1) & 1;
                            cycleStep = 1;
                            break;

                        case 1:
                            // The side moves one row per tick: on track 0 it goes through rows 0,
                            // 2, 5, and on track 1 through rows 1, 4, 5.
                            cycleCount[sideIndex]++;
                            if (cycleCount[sideIndex] >= 2) {
                                cycleStep = 2;
                            }
                            break;

                        case 2:
                            // Wait, then pick the next pattern
                            if (++tickCount == 2)
                                carryFactor = 0;
                            // After 20 ticks the return leg is chosen: a side on track 1 gets 4 or
                            // 3 at random, and any other side gets 3. Tracks 3 ({5,2,1}) and 4
                            // ({5,3,1}) start at row 5, where tracks 0 and 1 end, so the part does
                            // not jump.
                            if (tickCount >= 20) {
                                carryFactor = 1;
                                tickCount = 0;
                                if ((GameWorld
                                        .random(1) & 1) == 1) {
                                    trackIndex[sideIndex] = trackIndex[sideIndex] == 1 ? 4 : 3;
                                } else {
                                    trackIndex[sideIndex] = 3;
                                }
                                cycleCount[sideIndex] = 0;
                                cycleStep = 3;
                            }
                            break;

                        case 3:
                            // Walks the return track in the same two ticks as step 1, ending at
                            // row 1.
                            cycleCount[sideIndex]++;
                            if (cycleCount[sideIndex] >= 2) {
                                cycleStep = 10;
                            }
                            break;

                        case 10:
                            // Rest period between attack rounds
                            if (++tickCount == 2)
                                carryFactor = 0;
                            if (tickCount >= 20) {
                                carryFactor = 1;
                                tickCount = 0;
                                // After the rest, tracks 3 and 4 go back to track 1 ({1,4,5}),
                                // whose first row is the row 1 where they ended; track 0 is
                                // therefore used only before a side's first round.
                                trackIndex[sideIndex] = trackIndex[sideIndex] > 2 ? 1 : 0;
                                cycleCount[sideIndex] = 0;
                                cycleStep = 0;
                            }
                            break;

                        default:
                            break;
                    }
                }
                break; // end case 66
            }

            // =================================================================
            // 67  HAND POSE
            // =================================================================
            case 67:
                // While dying, the hand keeps its last pose and position.
                if (!deathFlags[0])
                    updateHandPose();
                break;

            // =================================================================
            // 68  HAND ATTACK
            // =================================================================
            case 68:
                // updateFist sets the fist position and runs the attack handshake; while dying, the
                // fist is not repositioned.
                if (!deathFlags[0]) {
                    updateFist();
                } else {
                    renderer.setDelay(100);
                }
                break;

            // =================================================================
            // 69
            // =================================================================
            case 69:
                // The frame follows the controller's type69Frame for this part's side; this case never
                // sets posX or posY, so the part stays where it was spawned.
                renderer.setSequence(type69Frame[frameIndices[0]]);
                break;

            // =================================================================
            // 70–72  parts following the path table
            // =================================================================
            case 70:
                hitboxY = 32;
                renderer.setSequence(type70Frame[frameIndices[0]]);

                // Role is 2 during return legs and rests (cycleStep 3 and 10) and 11 otherwise; a
                // target whose role is 1 defeats the player. Type 70 then falls through past the
                // type-71 block, so it gets the path position but never the carry.
                role = cycleStep >= 3 ? 2 : 11;
                if (target != null && target.role == 1) {
                    GameWorld.player.onDefeat();
                }
                // falls through

            case 71:
                if (this.type == 71) {
                    // Role depends on whether the player is above this part
                    if (GameWorld.player.posY + (20 << 8) < this.posY) {
                        role = 5;
                    } else {
                        role = 11;
                    }
                }
                // falls through
            case 72:
                // Update world position from path table
                this.posX = originX + (pathTable[pathIndex[frameIndices[0]]][0] << 8) * frameIndices[1];
                // x is mirrored by the side factor while y is absolute; because the column comes
                // from variant, parts sharing a path row sit at different heights, for example 88,
                // 113 or 61 px for columns 1, 4 and 5 of row 3.
                this.posY = pathTable[pathIndex[frameIndices[0]]][extraFlags] << 8;

                // If this part is the player's current blocker, carry the player with it
                if (this.type != 70 && GameWorld.player.blocker == this) {
                    // After this, savedX always equals the player's current x, so the carry is a
                    // per-tick shift of speedTable[trackIndex][pathIndex] px times carryFactor and
                    // the side factor. For example, track 3 at row 1 moves the player 20 px on
                    // side 0 or −20 px on side 1, and not at all while carryFactor is 0; the y line
                    // keeps the player 20 px above the part.
                    if (this.savedX != GameWorld.player.posX) {
                        this.savedX = GameWorld.player.posX;
                    }
                    GameWorld.player.posX = this.savedX
                            + (speedTable[trackIndex[this.frameIndices[0]]][pathIndex[this.frameIndices[0]]] << 8)
                                    * this.carryFactor * this.frameIndices[1];
                    GameWorld.player.posY = this.posY - (20 << 8);
                }
                break;

            default:
                break;
        }

        // =====================================================================
        // End of fight
        // =====================================================================
        if (deathFlags[1]) {
            // Parts stop on the first update after deathFlags[1] is set, while the controller
            // keeps running state 3 and returning true until its 25th such tick.
            if (this.type != 66)
                return false; // non-boss: stop immediately
            // The score, the player's timer 3 and sequence 0 are applied once, on the tick endTimer
            // reaches 25.
            if (++this.endTimer == 25) {
                GameSave.addScore(10000);
                GameWorld.player.timer = 3;
                GameWorld.player.renderer.setSequence(0);
                return false; // done
            }
        }
        return true; // keep ticking
    }

    // =========================================================================
    //  updateHandPose() — hand pose movement (timer-based)
    // =========================================================================
    private void updateHandPose() {
        // Target pose choices [pose][0..2]; the sign gives the direction
        int[][] targetChoices = {
                { 0, 0, 0 }, { 3, -5, -7 }, { 3, -5, -7 },
                { -2, 5, 7 }, { 0, 0, 0 }, { 2, -3, 7 },
                { 0, 0, 0 }, { 2, -3, -5 }
        };
        // Order in which poses are stepped through
        int[] poseOrder = { 1, 3, 4, 5, 6, 7, 0, 2 };
        // Fixed targets for the first two moves when facing 8
        int[] forcedTargets = { 3, 5 };

        // The current pose selects a row of targetChoices; the sign of the target picks the stepping
        // direction through poseOrder. For example, from pose 1 (index 0), target 3 is one step
        // forward, while target −5 steps back through indices 7, 6, 5, 4, 3, that is poses 2, 0,
        // 7, 6, 5. Rows 0, 4 and 6 are all zero, so a random pick there targets pose 0.
        switch (this.timer) {

            case 0:
                // Facing 0: wait 50 ticks once within range of the camera
                if (facing == 0 && counter != 50) {
                    if (posX > (GameWorld.camera.cameraX + 250) << 8) {
                        break;
                    }
                    this.counter++;
                    if (this.counter < 50) {
                        break;
                    }
                    fistPose[this.frameIndices[0]] = 1;
                    this.counter = 50;
                }
                // For facing 8, frameIndices[4] counts the forced targets: the first two rounds
                // aim at poses 3 and then 5, and later targets are random.
                if (this.frameIndices[4] < 2 && facing == 8) {
                    fistPose[this.frameIndices[0]] = 1;
                    this.counter = 50;
                    this.frameIndices[2] = forcedTargets[this.frameIndices[4]];
                    this.frameIndices[4]++;
                } else {
                    // Pick a random target pose
                    this.frameIndices[2] = targetChoices[handPose[this.frameIndices[0]]][GameWorld.random(1) % 3];
                }
                this.timer = 1;
                break;

            case 1:
                // Step through the poses toward the target
                if (this.counter++ >= 52) {
                    if (this.frameIndices[2] >= 0) {
                        this.frameIndices[3]++;
                    } else {
                        this.frameIndices[3]--;
                    }
                    this.counter = 50;
                }
                // Wrap around
                if (this.frameIndices[3] >= poseOrder.length) {
                    this.frameIndices[3] = 0;
                } else if (this.frameIndices[3] < 0) {
                    this.frameIndices[3] = poseOrder.length - 1;
                }
                handPose[this.frameIndices[0]] = poseOrder[this.frameIndices[3]];

                // Target pose reached: start the attack
                if (handPose[this.frameIndices[0]] == Math.abs(this.frameIndices[2])) {
                    fistState[this.frameIndices[0]] = 1;
                    fistPose[this.frameIndices[0]] = 2;
                    this.timer = 2;
                }
                break;

            case 2:
                // Wait for the attack to end, then pause before state 0
                if (fistState[this.frameIndices[0]] == 0
                        && this.counter++ >= 54) {
                    this.counter = 50;
                    this.timer = 0;
                }
                break;
        }

        // Position and frame from the current pose
        posX = originX + (baseOffsets[handPose[this.frameIndices[0]]][0] << 8) * this.frameIndices[1];
        posY = baseOffsets[handPose[this.frameIndices[0]]][1] << 8;
        renderer.setSequence(handPose[this.frameIndices[0]]);
    }

    // =========================================================================
    //  updateFist() — hand attack FSM (fistState-based)
    // =========================================================================
    private final void updateFist() {
        // Projectile spawn offsets [fist pose][x/y]
        int[][] spawnOffsets = {
                { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 24, 0 },
                { 7, 22, 12 }, { 12, 22, 16 }, { 17, 18, 21 },
                { -13, 22, -7 }, { -14, 22, -10 }, { -20, 19, -16 }
        };

        // Apply fist offset from fistOffsets to the pose position
        this.posX = originX
                + ((fistOffsets[handPose[this.frameIndices[0]]][fistPose[this.frameIndices[0]] << 1]
                        + baseOffsets[handPose[this.frameIndices[0]]][0]) << 8)
                * this.frameIndices[1];
        // The fist position is the pose offset plus the fistOffsets pair for the fist pose, at
        // columns fistPose*2 and fistPose*2+1; for example, pose 1 with fist pose 1 gives x −56
        // − 18 = −74 px from originX (mirrored on side 1) and y 49 + 15 = 64 px.
        this.posY = (fistOffsets[handPose[this.frameIndices[0]]][(fistPose[this.frameIndices[0]] << 1) + 1]
                + baseOffsets[handPose[this.frameIndices[0]]][1]) << 8;
        // The frame is the fist pose itself, so fistPose also serves as the animation index into
        // the ten fistOffsets pairs.
        renderer.setSequence(fistPose[this.frameIndices[0]]);

        switch (fistState[this.frameIndices[0]]) {

            case 0:
                // Not started — idle
                break;

            case 1:
                // Animation playing — wait for end
                if (renderer.isLastFrame()) {
                    // Choose the fist pose based on angle to player
                    // angleDiv is half the result of directionAngle. From 0 to 64 there is no
                    // attack; otherwise one of two neighbouring poses is picked at random: 5 or 6
                    // below 72 (negative values included), 4 or 5 from 72 to 81, 3 or 4 from 82 to
                    // 95, 7 or 8 from 105 to 114, and 8 or 9 above 114.
                    int targetAngle = directionAngle(
                            posX, posY,
                            GameWorld.player.posX,
                            GameWorld.player.posY);

                    int newPose;
                    int angleDiv = targetAngle >> 1;
                    if (angleDiv >= 0 && angleDiv <= 64) {
                        newPose = -1;
                    } else {
                        if (angleDiv < 72) {
                            newPose = 6 - (GameWorld.random(1) & 1);
                        } else if (angleDiv >= 72 && angleDiv < 82) {
                            newPose = 5 - (GameWorld.random(1) & 1);
                        } else if (angleDiv >= 82 && angleDiv < 96) {
                            newPose = 4 - (GameWorld.random(1) & 1);
                        } else if (angleDiv >= 96 && angleDiv <= 104) {
                            newPose = 7 - (GameWorld.random(1) & 4);
                        } else if (angleDiv > 104 && angleDiv <= 114) {
                            newPose = 8 - (GameWorld.random(1) & 1);
                        } else if (angleDiv > 114) {
                            newPose = 9 - (GameWorld.random(1) & 1);
                        } else {
                            newPose = 0;
                        }

                        // First two attacks when facing 8 use fixed poses
                        if (frameIndices[3] <= 1 && facing == 8) {
                            int[] forcedPose = { 9, 8 };
                            newPose = forcedPose[frameIndices[3]];
                            frameIndices[3]++;
                        }

                        // Facing 0 mirrors the pose
                        if (newPose != 3 && facing == 0) {
                            newPose += newPose >= 7 ? -3 : 3;
                            frameIndices[2] = newPose >= 7 ? 3 : -3;
                        }
                    }

                    fistPose[this.frameIndices[0]] = newPose;

                    // A result of −1 returns the fist to pose 1 and clears fistState, so type 67
                    // resumes without firing.
                    if (fistPose[this.frameIndices[0]] == -1) {
                        // No attack at this angle — back to rest
                        fistPose[this.frameIndices[0]] = 1;
                        fistState[this.frameIndices[0]] = 0;
                    } else {
                        // Fire next
                        fistState[this.frameIndices[0]] = 2;
                    }
                }
                break;

            case 2:
                // Spawn the projectile once, then wait for the animation to finish
                if (this.counter == 0) {
                    int ax = posX >> 8;
                    int ay = posY >> 8;
                    // The row is the unmirrored pose; column frameIndices[0] << 1 takes dx from
                    // column 0 on side 0 and from column 2 on side 1, while dy always comes from
                    // column 1. For example, pose 5 spawns 12 px right on side 0 (16 px on side 1)
                    // and 22 px down. The last spawn argument is that pose minus 3.
                    int missileDeltaX = spawnOffsets[
                            fistPose[this.frameIndices[0]] - this.frameIndices[2]][this.frameIndices[0] << 1];
                    int missileDeltaY = spawnOffsets[
                            fistPose[this.frameIndices[0]] - this.frameIndices[2]][1];
                    Monster.spawn(114, this, ax + missileDeltaX, ay + missileDeltaY, 8,
                            fistPose[this.frameIndices[0]] - 3 - this.frameIndices[2]);
                }
                this.counter = 1;
                if (renderer.isLastFrame()) {
                    // Animation done — reset everything
                    this.counter = 0;
                    // Resetting fistPose to 1 and fistState to 0 hands control back to the type 67
                    // hand, which is waiting in its state 2.
                    this.frameIndices[2] = 0;
                    fistPose[this.frameIndices[0]] = 1;
                    fistState[this.frameIndices[0]] = 0;
                }
                break;
        }
    }

    /**
     * Render hook. Type 66 also draws the screen flash overlay.
     *
     * @param g active Graphics context
     */
    public final void paint(Graphics g) {
        switch (this.type) {
            case 71:
            case 72:
                // Types 71 and 72 are not drawn
                break;
            default:
                paintAt(g, this.posX, this.posY, this.facing);
                break;
        }

        // End of fight: fill the screen black on odd ticks
        if (deathFlags[1] && this.type == 66) {
            g.setColor(0, 0, 0);
            int flashW, flashH;
            if (counter % 2 == 1) {
                flashW = 240;
                flashH = 182;
            } else {
                flashW = 0;
                flashH = 0;
            }
            g.fillRect(0, 0, flashW, flashH);
        }
    }
}
