/*
 * Runs a fixed pool of 128 short-lived sprites (shots and their follow-up pieces) kept in the
 * static array slots, which initSlots must create before anything else touches it. spawn and
 * spawnDirected take the lowest free slot, build a Monster with its type's image and animation,
 * and call configure, which sets position, owner, role, damage and a per-type starting state.
 * updateAll runs once per frame: it checks each monster for hits against SpriteObject objects, the
 * player or another slot, then dispatches on type to that type's update method and frees the slot
 * when the result is false. Shot types 84 to 90 are counted in playerShotCount or enemyShotCount
 * at spawn and uncounted when freed, which caps how many can be alive.
 */
import javax.microedition.lcdui.Image;

public final class Monster extends Sprite {
    /**
     * Step through the three offsets of type 85. configure sets it back to 0 when the owner's
     * counter reads 1, which is the first live shot of a volley, because spawn has already counted
     * the new shot.
     */
    private static int patternIndex = 0;
    /**
     * Live player-owned monsters of types 84..90. spawn increments it, updateAll decrements it and
     * clamps it at 0 when such a slot is freed, and initSlots resets it.
     */
    public static int playerShotCount = 0;
    /**
     * Same count for shots of types 84..90 whose owner is not the player. spawn refuses a fourth
     * one, whatever its type.
     */
    private static int enemyShotCount = 0;
    /**
     * Null until initSlots runs. A monster's index here is the slot number given to its
     * constructor, and a null entry marks a free slot.
     */
    public static Monster[] slots = null;
    /**
     * Cap on live player shots, indexed by type - 84 for types 84..90. For example, type 88 reads
     * index 4, so at most 2 can be alive together.
     */
    private final static int[] maxPlayerShots = {4, 6, 4, 4, 2, 2, 4};

    /**
     * Damage indexed by type - 84 for types 84..97 (14 entries). Type 97 reads the last entry, 20.
     * configure gives every other type 1, and updateSlide overwrites the value for type 90 on
     * every frame.
     */
    private final static int[] damageByType = {2, 2, 2, 2, 2, 4, 6,
            2, 4, 2, 2, 4, 4, 20};

    /**
     * Private, so monsters only come from spawn and spawnDirected. The animation is built from the
     * type's frame table and columns 1 and 2 of its LayoutSpecTable row.
     */
    private Monster(int type, int slot, Image img) {
        super(3, type, slot, 0, 0, 0, img);
        renderer = new Animation(img, FrameTable.frames[type],
                LayoutSpecTable.specs[this.type][1], LayoutSpecTable.specs[this.type][2]);
    }

    /**
     * Returns false if the pool is full, if loadImage returns null for column 8 of the type's
     * layout row, or if a shot cap is reached. On success the new monster is stored, configured
     * with speed 0, and true is returned.
     */
    public final static boolean spawn(int type, Sprite owner, int x, int y,
                                      int facing, int extra) {
        // Linear scan for the lowest null slot. It stays -1 when all 128 are taken.
        int slot = -1;
        for (int j = 0; j < 128; j++) {
            if (slots[j] == null) {
                slot = j;
                break;
            }
        }

        Image img;

        if ((img = GameWorld.loadImage
                (LayoutSpecTable.specs[type][8])) != null && slot != -1) {
            // Only types 84..90 are counted and capped. The owner decides which counter is used,
            // and updateAll makes the same choice when it frees the slot.
            if ((type >= 84) && (type <= 90)) {
                if (owner == GameWorld.player) {
                    // Player shots are checked against the cap for their own type. For example,
                    // with three live player shots a type 84 shot is still accepted (cap 4), but a
                    // type 88 shot is refused (cap 2).
                    if (playerShotCount >= maxPlayerShots[type - 84]) {
                        if ((type == 89) && (playerShotCount == 1))
                            playerShotCount = 0;
                        else
                            return false;
                    }

                    // The count rises before configure runs, so configure for type 85 sees 1 on
                    // the first shot of a volley.
                    playerShotCount++;
                } else {
                    if (enemyShotCount >= 3)
                        return false;

                    enemyShotCount++;
                }
            }


            // The monster goes into the slot before configure runs. A monster that later spawns
            // others from its own update or setup finds this slot already taken.
            slots[slot] = new Monster(type, slot, img);
            slots[slot].configure(owner, x, y, facing, 0, extra);

            return true;
        }

        return false;
    }

    /**
     * Same as spawn, except the speed argument reaches configure, which stores it in spare for
     * setDirectionalSpeed. No shot counter is checked or raised here. If a type 84..90 monster is
     * made this way, the clamp in updateAll keeps the counter from going below 0 when it is freed.
     */
    public final static boolean spawnDirected(int type, Sprite owner, int x, int y,
                                              int facing, int speed, int extra) {
        int slot = -1;
        for (int j = 0; j < 128; j++) {
            if (slots[j] == null) {
                slot = j;
                break;
            }
        }

        Image img;

        if ((img = GameWorld.loadImage
                (LayoutSpecTable.specs[type][8])) != null && slot != -1) {
            slots[slot] = new Monster(type, slot, img);
            slots[slot].configure(owner, x, y, facing, speed, extra);

            return true;
        }

        return false;
    }

    public final static void initSlots() {
        // spawn, updateAll and the count methods index slots without a null check, so this must
        // run first. Any monsters in the old array are dropped without releaseResources being
        // called.
        slots = new Monster[128];
        // no shot is alive now: the counts of live shots start again (a stage left mid-fire kept them)
        playerShotCount = 0;
        enemyShotCount = 0;
    }

    /**
     * One frame for every live monster, in slot order. A monster that spawns into a higher free
     * slot during this pass is updated in the same frame, and one that lands in a lower slot waits
     * for the next frame. The result is always 1.
     */
    public final static int updateAll() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                Monster m;

                // Bit 0x40 marks a monster that survives hits. Its target from the previous frame
                // is dropped so that only hits found this frame count.
                if (((m = slots[i]).flags & 0x40) != 0)
                    m.clearTarget();

                boolean alive;

                // Every path through this block sets alive. A break to this label skips the
                // remaining checks and goes straight to freeing or keeping the slot.
                check:
                {
                    // Bit 2048 is set by configure and cleared by startHitState. While it stays
                    // set, a monster that is not role 3 is kept without any hit test or update.
                    if ((m.role != 3) && ((m.stateFlags & 2048) != 0)) {
                        alive = true;
                    } else {
                        // Role 3 is given when the owner has role 1, and these monsters are tested
                        // against SpriteObject objects. findBlockingEntity returns -1 when nothing
                        // is touched.
                        if (m.role == 3) {
                            int objectIndex;

                            if ((objectIndex = m.findBlockingEntity()) != -1) {
                                // The hit is recorded on both sides: the object gets the monster
                                // here, and a monster that survives the hit gets the object as its
                                // target below.
                                SpriteObject.objects[objectIndex].setTarget(m);

                                // A type 64 object takes no hit effect, does not stop the monster,
                                // and is not set as its target.
                                if (SpriteObject.objects[objectIndex].type != 64) {
                                    SpriteObject.objects[objectIndex].spawnHitEffect
                                            (m.posX, m.posY, m.facing);

                                    // Without 0x40 the monster is used up by its first hit and
                                    // freed this frame.
                                    if ((m.flags & 0x40) == 0) {
                                        alive = false;
                                        break check;
                                    }
                                    m.setTarget(SpriteObject.objects[objectIndex]);
                                }
                            }

                            // For role 3 the 2048 check comes after the object test, so a
                            // brand-new player shot can already hit something on its first frame
                            // but skips the partner test and its type update.
                            if ((m.stateFlags & 2048) != 0) {
                                alive = true;
                                break check;
                            }
                        } else if ((m.role == 4) && (m.checkPlayerHit() != -1)) {
                            GameWorld.player.setTarget(m);

                            if ((m.flags & 0x40) == 0) {
                                alive = false;
                                break check;
                            }
                            m.setTarget(GameWorld.player);
                        }

                        // findPartner returns the index of another slot that this one touches, or
                        // -1. A monster without 0x40 is freed on such contact.
                        int partnerIndex = m.findPartner();
                        if (partnerIndex != -1) {
                            if ((m.flags & 0x40) == 0) {
                                alive = false;
                                break check;
                            }
                            // The monster's current target is marked with bit 256, which cases 84,
                            // 85, 86 and 91 and updateSpin treat as a signal to end. The touched
                            // slot then becomes the new target.
                            m.target.stateFlags |= 256;
                            m.setTarget(slots[partnerIndex]);
                        }

                        // Any monster that isNearCamera rejects is freed at once through the else
                        // branch, whatever its type.
                        if (m.isNearCamera()) {
                            // Only in mode 4, and only for player-side monsters, bit 0x4000 is set
                            // inside two pixel rectangles: x 1800..1960 with y 280..360, or x
                            // 1800..2050 with y 200..290. Case 86 reads this bit to skip its stall
                            // check there.
                            if ((GameSave.mode == 4) &&
                                    (m.role == 3)) {
                                if (((m.posX > toFixed(1800)) &&
                                        (m.posX <= toFixed(1960)) &&
                                        (m.posY > toFixed(280)) &&
                                        (m.posY <= toFixed(360))) ||
                                        ((m.posX > toFixed(1800)) &&
                                                (m.posX <= toFixed(2050)) &&
                                                (m.posY > toFixed(200)) &&
                                                (m.posY <= toFixed(290)))) {
                                    m.stateFlags |= 16384;
                                } else
                                    m.stateFlags &= -16385;
                            }

                            // This label lets case 91 leave the whole switch as soon as its
                            // animation ends, which skips the visibility test that follows its
                            // timer switch.
                            update:
                            switch (m.type) {
                                // Any type not listed below is freed on its first update.
                                default:
                                    alive = false;
                                    break;
                                // Horizontal shots (facing 0 or 8) end against a wall, with the
                                // 9/120 EnemySprite effect and a vibration. Vertical shots ignore
                                // walls. Visibility is tested before moving here, whereas case 85
                                // moves first and then tests.
                                case 84:
                                    if ((m.stateFlags & 256) != 0)
                                        alive = false;
                                    else if ((m.hitsWall
                                            (toInt(m.posX), toInt(m.posY))) &&
                                            ((m.facing == 8) ||
                                                    (m.facing == 0))) {
                                        EnemySprite.spawn
                                                (9, 120, toInt

                                                        (m.posX),
                                                        toInt(m.posY),
                                                        m.facing, 0, 9437184);

                                        GameWorld.vibrateShort();

                                        alive = false;
                                    } else if (!m.isVisible())
                                        alive = false;
                                    else {
                                        m.advance();
                                        alive = true;
                                    }
                                    break;
                                case 85:
                                    if ((m.stateFlags & 256) != 0)
                                        alive = false;
                                    else if ((m.hitsWall
                                            (toInt(m.posX), toInt(m.posY))) &&
                                            ((m.facing == 8) ||
                                                    (m.facing == 0))) {
                                        EnemySprite.spawn
                                                (9, 120, toInt

                                                        (m.posX),
                                                        toInt(m.posY),
                                                        m.facing, 0, 9437184);

                                        GameWorld.vibrateShort();

                                        alive = false;
                                    } else {
                                        m.advance();

                                        alive = m.isVisible();
                                    }
                                    break;
                                case 86:
                                    // velX is set again from spare on every frame, so a change
                                    // made elsewhere does not last. Any facing other than 0 or 8
                                    // keeps its velX.
                                    switch (m.facing) {
                                        default:
                                            break;
                                        case 0:
                                            m.velX = m.spare;
                                            break;
                                        case 8:
                                            m.velX = (-m.spare);
                                    }

                                    if ((m.stateFlags & 256) != 0)
                                        alive = false;
                                    else {
                                        // timer picks the phase: 0 settling onto the ground, 1
                                        // moving along it, 2 climbing after leaving it, and 3 or 4
                                        // straight flight. configure chooses the starting phase.
                                        switch (m.timer) {
                                            default:
                                                break;
                                            case 0:
                                                // Phase 0 moves horizontally with no vertical speed,
                                                // then lets stepAlongGround apply a 12 px downward
                                                // step.
                                                int oldY = m.posY;
                                                m.velY = 0;
                                                m.advance();
                                                m.velY = toFixed(12);
                                                m.stepAlongGround();

                                                // If the step pulled the monster lower than where it
                                                // started, the step is undone and bit 8 is cleared,
                                                // so the monster does not count as grounded this
                                                // frame.
                                                if (oldY < m.posY) {
                                                    m.posY = oldY;
                                                    m.stateFlags &= -9;
                                                }
                                                // Bit 8 is read as standing on ground. Once it is
                                                // set, vertical speed stops and phase 1 begins.
                                                if ((m.stateFlags & 0x8) != 0) {
                                                    m.velY = 0;
                                                    m.timer = 1;
                                                }
                                                break;
                                            case 1:
                                                // Leaving the ground moves to phase 2 with vertical
                                                // speed reset to 0.
                                                if ((m.stateFlags & 0x8) == 0x0) {
                                                    m.velY = 0;
                                                    m.timer = 2;
                                                }

                                                m.advance();
                                                m.stepAlongGround();
                                                break;
                                            case 2:
                                                // velY drops by one fixed-point pixel each frame in
                                                // this phase: 0, -1, -2 px and so on, until bit 8
                                                // returns and phase 1 resumes with velY 0.
                                                m.velY -= toFixed(1);
                                                m.layer = 2;

                                                if ((m.stateFlags & 0x8) != 0x0) {
                                                    m.timer = 1;
                                                    m.velY = 0;
                                                }

                                                m.advance();
                                                m.stepAlongGround();
                                                break;
                                            // Vertical shots. configure sets extraFlags to -1 for
                                            // facing 12 and to 1 for facing 4, so velY is spare
                                            // with that sign. Execution then falls through to case
                                            // 4, whose only step is to advance.
                                            case 3:
                                                m.velX = 0;
                                                m.velY = (m.spare *
                                                        m.extraFlags);
                                            case 4:
                                                m.advance();
                                        }

                                        // A horizontal shot whose x equals prevX after this frame
                                        // counts as stopped. It ends with the effect pointed
                                        // backwards ((facing + 8) & 0xF turns 0 into 8 and 8 into
                                        // 0), except inside the mode 4 rectangles flagged above.
                                        if ((m.posX == m.prevX) &&
                                                ((m.facing == 8) ||
                                                        (m.facing == 0)) && ((m.stateFlags & 0x4000) == 0)) {
                                            EnemySprite.spawn
                                                    (9, 120, toInt(m.posX),
                                                            toInt(m.posY), m.facing + 8 & 0xF, 0,
                                                            9437184);

                                            GameWorld.vibrateShort();

                                            alive = false;
                                        } else
                                            alive = m.isVisible();
                                    }
                                    break;
                                case 87:
                                    // Types 87, 89 and 90 keep their logic in separate methods.
                                    // The result is whether the monster survives this frame.
                                    alive = m.updateSpin();
                                    break;
                                case 88:
                                    // A target that is a role 2 sprite with health other than -1,
                                    // a role 7 sprite or a type 64 sprite is let go and the shot
                                    // flies on. Any other target ends the shot.
                                    if (m.target != null) {
                                        if (((m.target.role == 2) &&
                                                (m.target.health != -1)) ||
                                                (m.target.role ==
                                                        7) || (m.target.type == 64))
                                            m.target = null;
                                        else {
                                            if (((m.target.role != 2) ||
                                                    (m.target.health == -1)) &&
                                                    (m.target.role != 7)) {
                                                alive = false;
                                                break;
                                            }

                                            m.target = null;
                                        }
                                    }

                                    // Same wall rule as case 84: only horizontal shots stop
                                    // against walls.
                                    if ((m.hitsWall
                                            (toInt(m.posX), toInt(m.posY))) &&
                                            ((m.facing == 8) ||
                                                    (m.facing == 0))) {
                                        EnemySprite.spawn
                                                (9, 120, toInt

                                                        (m.posX),
                                                        toInt(m.posY),
                                                        m.facing, 0, 9437184);

                                        GameWorld.vibrateShort();

                                        alive = false;
                                    } else {
                                        m.advance();

                                        alive = m.isVisible();
                                    }
                                    break;
                                case 89:
                                    alive = m.updateFollow();
                                    break;
                                case 90:
                                    alive = m.updateSlide();
                                    break;
                                case 91:
                                    if ((m.stateFlags & 256) != 0)
                                        alive = false;
                                    else {
                                        // The pieces that updateSpin spawns start here after
                                        // bounceOff. extraFlags holds each piece's delay k, so
                                        // piece k counts down for k + 1 frames (k = 0 triggers on
                                        // its first update), which makes the outer pieces of a row
                                        // start later.
                                        switch (m.timer) {
                                            default:
                                                break;
                                            case 0:
                                                m.extraFlags -= 1;

                                                if (m.extraFlags < 0) {
                                                    // When the delay runs out, flag 16 is set,
                                                    // stateFlags bit 2 is cleared, and the piece waits
                                                    // in phase 1 for its animation to finish.
                                                    m.flags |= 16;
                                                    m.stateFlags &= -3;
                                                    m.timer += 1;
                                                }
                                                break;
                                            case 1:
                                                if (m.renderer.isLastFrame()) {
                                                    alive = false;
                                                    break update;
                                                }
                                        }

                                        alive = m.isVisible();
                                    }
                                    break;
                                case 92:
                                    alive = m.updateFall();
                                    break;
                                case 93:
                                    alive = m.updateJump();
                                    break;
                                case 94:
                                    alive = m.updateWave();
                                    break;
                                case 95:
                                    // Type 95 is pinned to where its owner was last frame and
                                    // centred vertically by half the difference of column 2 of the
                                    // two layout rows. For example, owner 40 and monster 20 give
                                    // prevY + 10 px.
                                    m.posX = m.owner.prevX;

                                    m.posY = (m.owner.prevY +
                                            toFixed
                                                    ((LayoutSpecTable.specs[m.owner.type][2] -
                                                            LayoutSpecTable.specs[m.type][2]) >> 1));

                                    int frame = m.renderer.currentFrame();

                                    // During frames 0 and 1 the hitbox is half of columns 3 and 4,
                                    // and the sprite is shifted by a quarter of column 4, matching
                                    // initWalkTo. From frame 2 on the full hitbox applies with no
                                    // shift.
                                    if (frame <= 1) {
                                        m.offsetY = (LayoutSpecTable.specs[m.type][4] >> 2);

                                        m.hitboxX = (LayoutSpecTable.specs[m.type][3] >> 1);
                                        m.hitboxY = (LayoutSpecTable.specs[m.type][4] >> 1);
                                    } else {
                                        m.offsetY = 0;

                                        m.hitboxX = LayoutSpecTable.specs[m.type][3];
                                        m.hitboxY = LayoutSpecTable.specs[m.type][4];
                                    }

                                    if (m.renderer.isLastFrame()) {
                                        // Ending clears bit 4 of the player's flags2. Types 92,
                                        // 93, 94 and 96 clear the same bit when they finish.
                                        GameWorld.player.flags2 &= -5;
                                        alive = false;
                                    } else
                                        alive = true;
                                    break;
                                case 96:
                                    alive = m.updateChase();
                                    break;
                                case 97:
                                    // Type 97 only plays its animation and is freed at the last
                                    // frame.
                                    alive = !m.renderer.isLastFrame();
                                    break;
                                case 98:
                                    // Several types share updateStep, which holds small per-type
                                    // exceptions, and configure gives most of them
                                    // setDirectionalSpeed as their setup.
                                    alive = m.updateWalk();
                                    break;
                                case 99:
                                    alive = m.updateCharge();
                                    break;
                                case 100:
                                    alive = m.updateStep();
                                    break;
                                case 101:
                                    alive = m.updateStep();
                                    break;
                                case 102:
                                    alive = m.updateStep();
                                    break;
                                case 103:
                                    alive = m.updateStep();
                                    break;
                                case 104:
                                    alive = m.updateStep();
                                    break;
                                case 105:
                                    alive = m.updateShoot();
                                    break;
                                case 106:
                                    alive = m.updateStep();
                                    break;
                                case 107:
                                    alive = m.updateStep();
                                    break;
                                case 108:
                                    alive = m.updateStep();
                                    break;
                                case 109:
                                    alive = m.updateCharge();
                                    break;
                                case 110:
                                    alive = m.updateStep();
                                    break;
                                case 111:
                                    alive = m.updateStep();
                                    break;
                                case 112:
                                    alive = m.updateStep();
                                    break;
                                case 113:
                                    alive = m.updateStep();
                                    break;
                                case 114:
                                    alive = m.updateGroup();
                                    break;
                                case 115:
                                    alive = m.updateTimer();
                                    break;
                                case 116:
                                    alive = m.updateThrow();
                                    break;
                                case 117:
                                    alive = m.updateStep();
                                    break;
                                case 118:
                                    alive = m.updateStep();
                                    break;
                                case 119:
                                    alive = m.updateStep();
                            }
                        } else {
                            alive = false;
                        }
                    }
                }
                // Freeing undoes spawn's counting. The owner again picks the counter, and the
                // clamp stops either count from going below 0.
                if (!alive) {
                    if ((slots[i].type >= 84) &&
                            (slots[i].type <= 90)) {
                        if (slots[i].owner == GameWorld.player) {
                            playerShotCount -= 1;
                            if (playerShotCount < 0)
                                playerShotCount = 0;
                        } else {
                            enemyShotCount -= 1;
                            if (enemyShotCount < 0) {
                                enemyShotCount = 0;
                            }
                        }
                    }
                    // Clearing the slot makes it reusable by spawn, possibly later in this same
                    // pass.
                    slots[i].releaseResources();
                    slots[i] = null;
                } else {
                    // A survivor's target is cleared at the end of the frame. The type updates
                    // above have already read it, so no hit carries into the next frame.
                    slots[i].clearTarget();
                }
            }
        }
        return 1;
    }

    /**
     * Turns the pixel start position into fixed point and sets the shared fields before the
     * type-specific setup. Several type setups overwrite velocity, facing, extraFlags, role or
     * flags afterwards, so the switch must stay after the common part.
     */
    private final void configure(Sprite owner, int startX, int startY,
                                 int startFacing, int speed, int extra) {
        posX = toFixed(startX);
        posY = toFixed(startY);

        // prevX and prevY start at the spawn point, so a comparison with the previous position on
        // the first update does not see a jump from an old value.
        prevX = posX;
        prevY = posY;

        spare = speed;
        this.facing = startFacing;
        extraFlags = extra;
        // The 2048 bit holds back the first update described in updateAll. Among the setups below,
        // only startHitState clears it.
        stateFlags |= 2048;

        this.owner = owner;
        // Layer is inherited from the owner here, and types 86 and 99/109 then replace it.
        layer = owner.layer;

        // Owners with role 1 make player-side monsters (role 3). Any other owner makes a role 4
        // monster with 0x40 set, and some setups clear that bit again; type 100 removes it with
        // -1089.
        if (this.owner.role == 1) {
            role = 3;
        } else {
            role = 4;
            flags |= 0x40;
        }

        priority = 10485760;

        // For example, type 90 reads index 6 and gets 6, and type 97 reads index 13 and gets 20.
        if ((type >= 84) && (type <= 97)) {
            damage = damageByType[(type - 84)];
        } else
            damage = 1;

        switch (type) {
            case 84: {
                // Every speed table below has 4 entries indexed by GameWorld.charMode, so charMode
                // must be 0..3. Here charMode 3 gives toFixed(10) and the others toFixed(20).
                int[] speeds = new int[4];

                speeds[0] = 20;
                speeds[1] = 20;
                speeds[2] = 20;
                speeds[3] = 10;

                spare = toFixed
                        (speeds[GameWorld.charMode]);

                switch (facing) {
                    case 0:
                        velX = spare;
                        velY = 0;
                        break;
                    case 8:
                        velX = (-spare);
                        velY = 0;
                        break;
                    case 4:
                        velX = 0;
                        velY = spare;
                        // A shot moving down gets a taller hitbox of 20.
                        hitboxY = 20;

                        break;
                    case 12:
                        velX = 0;
                        velY = (-spare);
                }

                GameWorld.vibrateShort();
                break;
            }
            case 85: {
                // patternIndex rises before use, so the first shot uses offsets[1] = 0, the second
                // offsets[2] = -4 (4 px down, or 4 px along x when vertical), the third offsets[0]
                // = 4, and then the cycle repeats.
                int[] offsets = {4, 0, -4};

                // A volley restarts only when the owner's counter reads 1, that is, when no other
                // shot of that owner is alive.
                if (this.owner == GameWorld.player) {
                    if (playerShotCount == 1)
                        patternIndex = 0;
                } else if (enemyShotCount == 1)
                    patternIndex = 0;

                patternIndex += 1;

                if ((facing == 8) || (facing == 0)) {
                    posY -= toFixed

                            (offsets[(patternIndex % 3)]);
                } else {
                    posX -= toFixed

                            (offsets[(patternIndex % 3)]);
                }

                int[] speeds = new int[4];

                speeds[0] = 23;
                speeds[1] = 23;
                speeds[2] = 23;
                speeds[3] = 12;

                spare = toFixed

                        (speeds[GameWorld.charMode]);

                switch (facing) {
                    case 0:
                        velX = spare;
                        velY = 0;
                        break;
                    case 8:
                        velX = (-spare);
                        velY = 0;
                        break;
                    case 4:
                        velX = 0;
                        velY = spare;
                        hitboxY = 14;

                        break;
                    case 12:
                        velX = 0;
                        velY = (-spare);
                }

                GameWorld.vibrateShort();
                break;
            }
            case 86: {
                int[] speeds = new int[4];

                speeds[0] = 20;
                speeds[1] = 20;
                speeds[2] = 20;
                speeds[3] = 8;

                spare = toFixed

                        (speeds[GameWorld.charMode]);

                // Takes the player's layer rather than the owner's, overriding the earlier copy.
                layer = GameWorld.player.layer;

                // With down held the shot starts in phase 0, settling, if the player has a
                // blocker. Otherwise it is marked grounded and starts in phase 1.
                if (GameWorld.isDown(GameWorld.keyDown)) {
                    if (GameWorld.player.blocker != null) {
                        timer = 0;
                    } else {
                        stateFlags |= 8;

                        timer = 1;
                    }

                }

                // When the player has 0x200, phase 4 (straight flight) replaces whatever phase was
                // chosen above.
                if ((GameWorld.player.stateFlags & 0x200) != 0) {
                    timer = 4;
                }

                // The start is pushed 4 px backwards: facing 8 moves toward smaller x, so it
                // starts 4 px to the right, and any other facing starts 4 px to the left.
                if (this.facing == 8) {
                    posX += toFixed(4);
                } else {
                    posX += toFixed(-4);
                }

                // Vertical facings override the phase chosen above with phase 3. extraFlags
                // becomes the sign of velY: -1 upward for 12, +1 downward for 4, which also starts
                // 8 px lower.
                if (this.facing == 12) {
                    hitboxY = 20;
                    timer = 3;
                    renderer.setSequence(1);
                    extraFlags = -1;
                } else if (this.facing == 4) {
                    posY += toFixed(8);
                    hitboxY = 22;
                    timer = 3;
                    renderer.setSequence(1);
                    extraFlags = 1;
                }

                GameWorld.vibrateShort();
                break;
            }
            // Fixed speeds that do not depend on charMode. The start is offset per facing, and
            // velocity is 10 px, or 18 px when going down.
            case 87:
                switch (this.facing) {
                    case 0:
                        velX = toFixed(10);
                        velY = 0;
                        posX += toFixed(4);
                        posY -= toFixed(16);
                        break;
                    case 8:
                        velX = (-toFixed(10));
                        velY = 0;
                        posX -= toFixed(4);
                        posY -= toFixed(16);
                        break;
                    case 4:
                        velX = 0;
                        velY = toFixed(18);
                        posY -= toFixed(10);
                        break;
                    case 12:
                        velX = 0;
                        velY = (-toFixed(10));
                        posY -= toFixed(20);
                }

                // The launch facing is kept because updateSpin rotates facing each frame and later
                // uses this value to lay out its pieces.
                extraFlags = facing;

                break;
            case 88: {
                // Survives hits, so case 88 in updateAll decides what ends it from the kind of
                // target.
                flags |= 0x40;

                posY -= toFixed(6);

                // Without down held, a horizontal shot starts 2 px further forward and 2 px
                // higher.
                if (!GameWorld.isDown(GameWorld.keyDown)) {
                    if (this.facing == 8) {
                        posX -= toFixed(2);
                        posY -= toFixed(2);
                    } else if (this.facing == 0) {
                        posX += toFixed(2);
                        posY -= toFixed(2);
                    }
                }
                int[] speeds = new int[4];

                speeds[0] = 20;
                speeds[1] = 20;
                speeds[2] = 20;
                speeds[3] = 10;

                // Horizontal type 88 shots also rise by a charMode-dependent lift, for example 4
                // px for charMode 0 and 2 px for charMode 3.
                int[] lifts = new int[4];

                lifts[0] = 4;
                lifts[1] = 4;
                lifts[2] = 4;
                lifts[3] = 2;

                switch (this.facing) {
                    case 0:
                        velX = toFixed
                                (speeds[GameWorld.charMode]);

                        velY = (-toFixed

                                (lifts[GameWorld.charMode]));

                        break;
                    case 8:
                        velX = (-toFixed

                                (speeds[GameWorld.charMode]));

                        velY = (-toFixed

                                (lifts[GameWorld.charMode]));

                        break;
                    case 4:
                        velX = 0;

                        velY = toFixed
                                (speeds[GameWorld.charMode]);

                        posY += toFixed(5);

                        break;
                    case 12:
                        velX = 0;
                        velY = (-toFixed

                                (speeds[GameWorld.charMode]));
                }

                // counter is reset here, and no update for this type reads it.
                counter = 0;

                GameWorld.vibrateShort();
                break;
            }
            case 89:
                startHitState();
                break;
            case 90: {
                // Survives hits. charMode 1 also sets flag 128.
                flags |= 0x40;

                if (GameWorld.charMode == 1) {
                    flags |= 128;
                }

                int[] speeds = new int[4];

                speeds[0] = 17;
                speeds[1] = 25;
                speeds[2] = 17;
                speeds[3] = 14;

                // For type 90, counter holds the speed, for example toFixed(25) for charMode 1,
                // not a count.
                counter = toFixed

                        (speeds[GameWorld.charMode]);

                switch (this.facing) {
                    case 0:
                        velX = counter;
                        velY = 0;
                        // The start is pulled 2 px back against the direction of travel, or 4 px
                        // up for facing 12.
                        posX -= toFixed(2);
                        break;
                    case 8:
                        velX = (-counter);
                        velY = 0;
                        posX += toFixed(2);
                        break;
                    case 4:
                        velX = 0;
                        velY = counter;
                        break;
                    case 12:
                        velX = 0;
                        velY = (-counter);
                        posY -= toFixed(4);
                }

                break;
            }
            case 91:
                bounceOff();
                break;
            case 92:
                resetChain();
                break;
            case 93:
                startRise();
                break;
            case 94:
                initOrbit();
                break;
            case 95:
                initWalkTo();
                break;
            case 96:
                initDash();
                break;
            case 97:
                initBlock();
                break;
            case 98:
                initWalkHelper();
                break;
            case 99:
                startRun();
                break;
            case 100:
                setDirectionalSpeed();

                // -1089 clears bits 0x40 and 0x400, so a type 100 monster is used up by its first
                // hit even when its owner is not the player.
                flags &= -1089;

                break;
            case 101:
                setDirectionalSpeed();
                break;
            case 102:
                setDirectionalSpeed();
                break;
            case 103:
                setDirectionalSpeed();
                break;
            case 104:
                setDirectionalSpeed();
                break;
            case 105:
                initDive();
                break;
            case 106:
                setDirectionalSpeed();

                // Same setup as the other directional types, plus flag 128.
                flags |= 128;

                break;
            case 107:
                setDirectionalSpeed();
                break;
            case 108:
                setDirectionalSpeed();
                break;
            case 109:
                startRun();
                break;
            case 110:
                setDirectionalSpeed();
                break;
            case 111:
                setDirectionalSpeed();
                break;
            case 112:
                setDirectionalSpeed();
                break;
            case 113:
                setDirectionalSpeed();
                break;
            case 114:
                stopMoving();
                break;
            case 115:
                initBurst();
                break;
            case 116:
                initBounce();
                break;
            case 117:
                setDirectionalSpeed();
                break;
            case 118:
                setDirectionalSpeed();
                break;
            case 119:
                setDirectionalSpeed();
        }

    }

    /**
     * Returns false to free the monster. Phase 0 is a tumbling flight under gravity. Phase 1 waits
     * for the burst animation and then scatters seven type 91 pieces.
     */
    private final boolean updateSpin() {
        if ((stateFlags & 256) != 0)
            return false;

        switch (timer) {
            default:
                break;
            case 0:
                // Below mode 3 a contact ends the flight. A contact with one of the five listed
                // target types starts the burst. Any other contact puts the monster back where it
                // was, points the effect backwards and ends it.
                if (GameSave.mode < 3) {
                    int oldX = posX;
                    int oldY = posY;

                    if (interactWithEntities() == 0) {
                        if ((target.type != 152) &&
                                (target.type != 164) &&
                                (target.type != 174) &&
                                (target.type != 172) &&
                                (target.type != 171)) {
                            posX = oldX;
                            posY = oldY;

                            EnemySprite.spawn(9, 120, posX >> 8, posY >> 8,

                                    facing + 8 & 0xF, 0, 9437184);

                            return false;
                        }

                        renderer.setSequence(1);

                        timer = 1;

                        break;
                    }
                }

                // Facing turns by 4 each frame, wrapped to 0..15, one way when launched with
                // facing 0 and the other way for any other launch facing.
                if (extraFlags == 0)
                    facing = (facing + 4 & 0xF);
                else facing = (facing - 4 & 0xF);

                // While the player has 0x200, flag 2 is cleared and landing is not checked.
                // Otherwise flag 2 is set, landing (bit 8) starts the burst facing 8, and going
                // out of view ends the monster.
                if ((GameWorld.player.stateFlags & 0x200) != 0)
                    flags &= -3;
                else {
                    flags |= 2;

                    if ((stateFlags & 0x8) != 0) {
                        facing = 8;

                        renderer.setSequence(1);

                        timer += 1;

                        break;
                    }
                    if (!isVisible())
                        return false;
                }

                advance();
                applyGravity();

                break;
            case 1:
                if (!renderer.isLastFrame()) {
                    break;
                }

                GameWorld.vibrateShort();

                // Vertical launches (4 or 12) spread the seven pieces symmetrically at 0, +-8,
                // +-16 and +-24 px. The low bits of each extra are the piece's delay (0 in the
                // middle, 3 at the edges), and the layer goes in bits 4 and up.
                if ((extraFlags != 8) && (extraFlags != 0)) {
                    spawn(91, this, posX >> 8,
                            posY >> 8, 8, 0 | layer << 4);

                    spawn(91, this, (posX >> 8) - 8,
                            posY >> 8, 8, 1 | layer << 4);

                    spawn(91, this, (posX >> 8) + 8,
                            posY >> 8, 8, 1 | layer << 4);

                    spawn(91, this, (posX >> 8) - 16,
                            posY >> 8, 8, 2 | layer << 4);

                    spawn(91, this, (posX >> 8) + 16,
                            posY >> 8, 8, 2 | layer << 4);

                    spawn(91, this, (posX >> 8) - 24,
                            posY >> 8, 8, 3 | layer << 4);

                    spawn(91, this, (posX >> 8) + 24,
                            posY >> 8, 8, 3 | layer << 4);
                } else {
                    // Horizontal launches line the pieces up on one side. Launch facing 8 gives
                    // spacing (2 - 1) << 3 = 8, so the pieces sit at x, x - 8 ... x - 48. Facing 0
                    // gives -8, so they sit at x ... x + 48. Delay k equals the distance index.
                    int spacing = (extraFlags >> 2) - 1 << 3;

                    for (int k = 0; k < 7; k++) {
                        spawn(91, this,

                                (posX >> 8) - spacing * k,
                                posY >> 8, 8, k | layer << 4);
                    }
                }
                return false;
        }

        return true;
    }

    /**
     * Setup for type 89, which rides along with the player's animation. frameIndices[0] is the
     * base row in LevelData.spriteOffsets, and frameIndices[1] picks the column that gives the y
     * offset.
     */
    private final void startHitState() {
        flags |= 0x40;
        flags &= ~0x20;

        // Clearing 2048 lets updateAll run updateFollow from the first frame, so the monster is
        // placed before it can be drawn anywhere.
        stateFlags &= 0xFFFFF7FF;

        frameIndices = new int[4];

        // With down held, and not facing 4, the y offset comes from column 2 and sequence 2 is
        // used. Otherwise it comes from column 1.
        if ((facing != 4) &&
                (GameWorld.isDown(GameWorld.keyDown))) {
            frameIndices[1] = 2;
            renderer.setSequence(2);
        } else {
            frameIndices[1] = 1;
        }

        switch (facing) {
            case 0:
            case 8:
                if (GameWorld.charMode != 3) {
                    frameIndices[0] = 0;
                } else {
                    frameIndices[0] = 2;
                    renderer.setDelay(2);
                }
                break;
            case 4:
                renderer.setSequence(1);
                // 255 is not a real facing. updateFollow uses it to know that the facing must not
                // follow the player.
                facing = 255;

                if (GameWorld.charMode != 3) {
                    frameIndices[0] = 6;
                } else {
                    frameIndices[0] = 10;
                    renderer.setDelay(2);
                }
                break;
            case 12:
                renderer.setSequence(1);
                facing = 8;

                if (GameWorld.charMode != 3) {
                    frameIndices[0] = 4;
                } else {
                    frameIndices[0] = 8;
                    renderer.setDelay(2);
                }
        }


        // spare = 1 records that the player's 0x20 bit was already set at the start. updateFollow
        // clears spare once the bit is gone, so if the bit comes back later the monster ends.
        if ((GameWorld.player.flags2 & 0x20) != 0) {
            spare = 1;
        }

        GameWorld.vibrateShort();
    }

    /**
     * Stays alive only while both animations run, attackMode is 5, player flags2 bit 0x8 is clear
     * and the player's frame index is 0 or 1. Each frame the monster is placed from the offset row
     * at player frame index plus frameIndices[0]. For example, base 4 at player frame 1 reads row
     * 5.
     */
    private final boolean updateFollow() {
        if ((!renderer.isLastFrame()) && (!GameWorld.player.renderer.isLastFrame())
                && (((GameWorld.player.flags2 & 0x20) == 0) || (spare != 0))
                && (Character.attackMode == 5) && ((GameWorld.player.flags2 & 0x8) == 0)
                && (GameWorld.player.renderer.currentFrameIndex() <= 1)) {
            if ((GameWorld.player.flags2 & 0x20) == 0) {
                spare = 0;
            }

            if (facing != 255) {
                facing = GameWorld.player.facing;
            }

            // The x offset is mirrored by the player's facing: added when facing 8 and subtracted
            // otherwise.
            if (GameWorld.player.facing == 8) {
                posX = (GameWorld.player.posX + (LevelData.spriteOffsets[(GameWorld.player.renderer.currentFrameIndex() + frameIndices[0])][0] << 8));
            } else {
                posX = (GameWorld.player.posX - (LevelData.spriteOffsets[(GameWorld.player.renderer.currentFrameIndex() + frameIndices[0])][0] << 8));
            }

            // The vertical base is the player's current posY only when the player has no blocker
            // and extraFlags is not 3. In every other case it is prevY.
            if ((GameWorld.player.blocker != null) &&
                    (GameWorld.player.blocker.type == 18)) {
                posY = (GameWorld.player.prevY + (LevelData.spriteOffsets[(GameWorld.player.renderer.currentFrameIndex() + frameIndices[0])][frameIndices[1]] << 8));
            } else if ((GameWorld.player.blocker == null) && (extraFlags != 3)) {
                posY = (GameWorld.player.posY + (LevelData.spriteOffsets[(GameWorld.player.renderer.currentFrameIndex() + frameIndices[0])][frameIndices[1]] << 8));
            } else {
                posY = (GameWorld.player.prevY + (LevelData.spriteOffsets[(GameWorld.player.renderer.currentFrameIndex() + frameIndices[0])][frameIndices[1]] << 8));
            }

            // For base rows 0 and 3 the hitbox width follows the player's frame: 2 on frame 0,
            // otherwise 24.
            if ((frameIndices[0] == 0) || (frameIndices[0] == 3)) {
                hitboxX = (GameWorld.player.renderer.currentFrameIndex() == 0 ? 2 : 24);
            }

            if (frameIndices[1] == 2) {
                hitboxY = 26;
            }

            // The monster shows the same frame index as the player, so the two animations stay in
            // step.
            renderer.setFrame(GameWorld.player.renderer.currentFrameIndex());

            return true;
        }

        return false;
    }

    /**
     * Damage falls as the animation goes on: frames 0-1 deal 3, frames 2-3 deal 2, and later
     * frames deal 1.
     */
    private final boolean updateSlide() {
        if ((renderer.currentFrame() == 0) || (renderer.currentFrame() == 1))
            damage = 3;
        else if ((renderer.currentFrame() == 2) || (renderer.currentFrame() == 3))
            damage = 2;
        else damage = 1;

        // Horizontal slides end against a wall with the effect pointed forward.
        if ((hitsWall(posX >> 8, posY >> 8)) &&
                ((facing == 8) || (facing == 0))) {
            EnemySprite.spawn(9, 120, posX >> 8,
                    posY >> 8, facing, 0, 9437184);

            return false;
        }

        // Damageable targets (role 2 with health other than -1, type 66, role 4 outside types
        // 114..116, and role 7) get effect 129, or effect 130 on frames 4-5. Below mode 3 the
        // effect is placed 6 px to the left. The target is then dropped and the slide goes on.
        if (target != null) {
            if (((target.role == 2) && (target.health != -1)) ||
                    (target.type == 66) ||
                    ((target.role == 4) &&
                            ((target.type < 114) || (target.type > 116))) ||
                    (target.role == 7)) {
                if ((renderer.currentFrame() != 4) &&

                        (renderer.currentFrame() != 5)) {

                    if (GameSave.mode <

                            3) {

                        EnemySprite.spawn

                                (9, 129, (posX >> 8) - 6, posY >> 8, facing +

                                        8 & 0xF, 0, 9437184);

                    } else {
                        EnemySprite.spawn(9, 129, posX >> 8, posY >> 8, facing +

                                8 & 0xF, 0, 9437184);

                    }

                } else if (GameSave.mode < 3) {
                    EnemySprite.spawn(9, 130, (posX >> 8) - 6, posY >> 8, facing +

                            8 & 0xF, 0, 9437184);

                } else {
                    EnemySprite.spawn(9, 130, posX >> 8, posY >> 8, facing +

                            8 & 0xF, 0, 9437184);

                }

                target = null;
            } else if (((target.type < 114) || (target.type > 116)) &&
                    (target.type != 70) &&
                    (target.type != 68) &&
                    (target.type != 72) &&
                    (target.type != 70)) {
                if (target.type != 64)
                    return false;

                clearTarget();
            }
        }

        if (renderer.isLastFrame())
            return false;

        if (!isVisible())
            return false;

        advance();

        return true;
    }

    /**
     * Setup for type 91. Each piece is handed to the player as a role 3 monster, takes its
     * spawner's blocker, and is lifted and then dropped onto the ground. Bit 256 is set when the
     * landing is unacceptable, so case 91 ends the piece on its first update.
     */
    private final void bounceOff() {
        flags |= 0x40;
        flags &= ~0x10;
        stateFlags |= 2;
        stateFlags &= -9;
        blocker = owner.blocker;
        owner = GameWorld.player;
        role = 3;

        int startY = posY;

        // The lift depends on the mode: in mode 4, 42 px in player region 4, 24 px for x between
        // 768 and 816 px, and 48 px elsewhere. Modes other than 2 use 48 px.
        if (GameSave.mode == 4) {
            if (GameWorld.player.region == 4) {
                posY -= (42 << 8);
            } else if ((posX >= (768 << 8)) && (posX <= (816 << 8)))
                posY -= (24 << 8);
            else
                posY -= (48 << 8);
        } else if (GameSave.mode == 2) {
            if (GameSave.phase == 0) {
                // Mode 2, phase 0: the layer and delay are unpacked and the piece settles.
                // interactWithEntities may not push it lower than where it settled.
                layer = (extraFlags >> 4);

                extraFlags &= 15;

                settleOnGround();

                int settledY = posY;

                interactWithEntities();

                if (posY > settledY) {
                    posY = settledY;
                }
            } else {
                // Mode 2 in later phases: a lift of only 8 px. The piece is dropped if it is not
                // grounded or ends more than 36 px below where it started. This branch returns
                // before layer and extraFlags are unpacked below.
                int oldY = posY;

                posY -= (8 << 8);

                settleOnGround();

                if ((stateFlags & 0x8) == 0) {
                    stateFlags |= 256;
                }

                if (posY > oldY + (36 << 8)) {
                    stateFlags |= 256;
                }

            }

            return;
        } else {
            posY -= (48 << 8);
        }

        // Keeps the lifted position no higher than 15 px, so settleOnGround starts inside the
        // level.
        if (posY < (15 << 8)) {
            posY = (15 << 8);
        }

        // Splits the spawn extra into layer (bits 4 and up) and delay (low 4 bits).
        layer = (extraFlags >> 4);
        extraFlags &= 15;

        settleOnGround();

        // A piece that lands more than 36 px above its start with no blocker is dropped. For
        // example, starting at 200 px, lifting to 152 and settling at 160 gives 160 < 164, so the
        // piece is marked with 256.
        if ((posY < startY - (36 << 8)) && (blocker == null)) {
            stateFlags |= 256;
        }

        if ((stateFlags & 0x8) == 0)
            stateFlags |= 256;
    }

    /**
     * Setup for type 92. Flags 0x40 and 0x80 are set, 0x100 is cleared, and the spawn extra
     * becomes the launch delay in frames.
     */
    private final void resetChain() {
        flags |= 0xC0;
        flags &= ~0x100;

        counter = extraFlags;
    }

    /**
     * Phases: 0 waits for the delay, then launches at 36 px per step. 1 flies down until it is
     * within 36 px of the owner. 2 stays on the owner and spawns eight copies. 3 flies
     * horizontally until out of view.
     */
    private final boolean updateFall() {
        switch (timer) {
            default:
                break;
            case 0:
                counter -= 1;

                if (counter < 0) {
                    counter = 0;

                    // Facings 0 and 8 go straight to phase 3 and fly sideways. Facing 4 goes to
                    // phase 1 and flies down.
                    switch (facing) {
                        case 0:
                            timer = 3;
                            velX = (36 << 8);
                            velY = 0;
                            break;
                        case 8:
                            timer = 3;
                            velX = (-(36 << 8));
                            velY = 0;
                            break;
                        case 4:
                            timer = 1;
                            velX = 0;
                            velY = (36 << 8);
                    }

                }

                break;
            case 1:
                // Both axes must be within 36 px of the owner's previous position. Copies with a
                // nonzero extra end here instead of attaching.
                if ((Math.abs(posX - owner.prevX) <= 36 << 8) && (Math.abs(posY - owner.prevY) <= 36 << 8)) {
                    if (extraFlags != 0) {
                        return false;
                    }

                    timer += 1;

                    posX = owner.prevX;
                    // Centred on the owner in the same way as case 95 in updateAll.
                    posY = (owner.prevY + toFixed((LayoutSpecTable.specs[owner.type][2] -

                            LayoutSpecTable.specs[type][2]) >>
                            1));
                    facing = owner.facing;

                    renderer.setSequence(1);

                    velY = 0;
                }

                advance();
                break;
            case 2:
                posX = owner.prevX;
                posY = (owner.prevY + toFixed((LayoutSpecTable.specs[owner.type][2] -

                        LayoutSpecTable.specs[type][2]) >>
                        1));

                // counter was left at 0 by phase 0, so the eight copies are spawned on the fourth
                // frame of this phase, and only once. On that frame the last-frame check is
                // skipped.
                counter += 1;

                if (counter == 4) {
                    // Four copies go left and four go right, 36 px out. Their extras 3..0 become
                    // delays through resetChain, so each side sends out four copies one frame
                    // apart.
                    spawn(92, owner, (posX >> 8) - 36, posY >> 8, 8, 3);

                    spawn(92, owner, (posX >> 8) - 36, posY >> 8, 8, 2);

                    spawn(92, owner, (posX >> 8) - 36, posY >> 8, 8, 1);

                    spawn(92, owner, (posX >> 8) - 36, posY >> 8, 8, 0);

                    spawn(92, owner, (posX >> 8) + 36, posY >> 8, 0, 3);

                    spawn(92, owner, (posX >> 8) + 36, posY >> 8, 0, 2);

                    spawn(92, owner, (posX >> 8) + 36, posY >> 8, 0, 1);

                    spawn(92, owner, (posX >> 8) + 36, posY >> 8, 0, 0);

                } else if (renderer.isLastFrame()) {
                    return false;
                }
                break;
            case 3:
                if (!isVisible()) {
                    // The copy with delay 3 is the last to leave on each side, and its end clears
                    // the player's flags2 bit 4.
                    if (extraFlags == 3) {
                        GameWorld.player.flags2 &= -5;
                    }

                    return false;
                }
                advance();
                break;
        }

        return true;
    }

    /**
     * Setup for type 93: a small hop forward (20 px sideways, 4 px up) on a non-looping sequence
     * 0, with 3 health for phase 2 of updateJump.
     */
    private final void startRise() {
        flags |= 0xC0;
        flags &= ~0x100;

        stateFlags |= 2;

        if (facing == 8)
            velX = (-(20 << 8));
        else {
            velX = (20 << 8);
        }
        velY = (-(4 << 8));
        offsetY = 2;

        renderer.setSequence(0);
        renderer.loop = false;

        health = 3;
    }

    /**
     * Phases: 0 the hop animation, 1 falling until grounded, 2 standing and taking hits for up to
     * 30 frames, 3 the closing animation. Every way out clears the player's flags2 bit 4.
     */
    private final boolean updateJump() {
        switch (timer) {
            default:
                break;
            case 0:
                // When the hop animation ends, sideways motion stops, a 2 px fall begins, and
                // stateFlags bit 2 is cleared.
                if (renderer.isLastFrame()) {
                    renderer.setSequence(1);
                    renderer.loop = false;

                    timer += 1;

                    stateFlags &= -3;

                    velX = 0;
                    velY = (2 << 8);
                }

                advance();

                break;
            case 1:
                if (!isVisible()) {
                    GameWorld.player.flags2 &= -5;
                    return false;
                }
                if ((stateFlags & 0x8) != 0) {
                    renderer.setSequence(2);

                    counter = 30;
                    timer += 1;
                }

                advance();
                stepAlongGround();
                break;
            case 2:
                // Bit 1 marks a hit this frame. The target's damage is taken from health, a
                // negative damage counts as 1, and type 100 targets do no damage. For example, two
                // type 84 hits (damage 2 each) take health from 3 to 1 and then to -1.
                if ((stateFlags & 0x1) != 0) {
                    if (target.type != 100) {
                        if (target.damage >= 0)
                            health -= target.damage;
                        else {
                            health -= 1;
                        }

                    }

                    // A role 4 attacker is marked with 256 so that it ends on its next update.
                    if (target.role == 4) {
                        target.stateFlags |= 256;
                    }

                    clearTarget();
                }

                // Health at 0 or below plays sequence 4. Lasting 30 frames plays sequence 3.
                // Either way stateFlags bit 2 is set and phase 3 waits for the animation to end.
                if (health <= 0) {
                    renderer.setSequence(4);

                    timer += 1;

                    stateFlags |= 2;
                } else {
                    counter -= 1;
                    if (counter < 0) {
                        renderer.setSequence(3);

                        timer += 1;

                        stateFlags |= 2;
                    }
                }
                break;
            case 3:
                if (renderer.isLastFrame()) {
                    GameWorld.player.flags2 &= -5;
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * Setup for type 94. frameIndices holds the wave's state: [0],[1] the moving centre, [2],[3]
     * the x and y amplitudes, [4],[5] the x bounds 120 px either side of the start. The low two
     * bits of extraFlags choose the sequence, and the higher bits give a start delay of 3 frames
     * per step.
     */
    private final void initOrbit() {
        flags |= 0xC0;
        flags &= ~0x100;

        frameIndices = new int[6];

        frameIndices[0] = posX;
        frameIndices[1] = posY;

        frameIndices[2] = 8;
        frameIndices[3] = 18;

        frameIndices[4] = (posX - (120 << 8));
        frameIndices[5] = (posX + (120 << 8));

        // For example, extraFlags 9 gives (9 >> 2) * 3 = 6 frames of delay and sequence 1.
        counter = ((extraFlags >> 2) * 3);

        flags &= 0xFFFFFFEF;

        if ((extraFlags & 0x3) == 0)
            renderer.setSequence(0);
        else {
            renderer.setSequence(1);
        }
    }

    private final boolean updateWave() {
        boolean alive = true;

        // Leaving the 240 px wide band ends the wave. The one launched with extraFlags 7 also
        // clears the player's flags2 bit 4.
        if ((posX < frameIndices[4]) || (posX > frameIndices[5])) {
            alive = false;

            if (extraFlags == 7) {
                GameWorld.player.flags2 &= -5;
            }
        } else {
            switch (timer) {
                default:
                    break;
                case 0:
                    counter -= 1;
                    if (counter < 0) {
                        timer += 1;
                        flags |= 16;

                        // The start angle is moved by 12 per low-bit step of extraFlags, in
                        // opposite directions for the two facings.
                        if (facing == 8)
                            counter = (-64 + (extraFlags & 0x3) * 12);
                        else {
                            counter = (-64 - (extraFlags & 0x3) * 12);
                        }

                    }

                    break;
                case 1:
                    // The wanted position is centre plus cos times the x amplitude, plus or minus
                    // sin times the x amplitude, and centre plus sin times the y amplitude.
                    // Velocity is set to the difference from the current position, so advance
                    // lands on it.
                    velX = (sin

                            (counter) * frameIndices[2]);

                    if (facing == 8) {
                        velX = cos(counter) * frameIndices[2] + frameIndices[0] + velX - posX;

                        velY = (frameIndices[1] + sin

                                (counter) * frameIndices[3] - posY);


                        // Each frame the centre moves 9 px in the facing direction and rises 2 px,
                        // the amplitudes grow by 2 and 4, and the angle moves by 48, so the path
                        // widens as it travels.
                        frameIndices[0] -= (9 << 8);
                        counter -= 48;
                    } else {
                        velX = (cos(counter) * frameIndices[2] + frameIndices[0] - velX - posX);

                        velY = (frameIndices[1] + sin

                                (counter) * frameIndices[3] - posY);


                        frameIndices[0] += (9 << 8);
                        counter += 48;
                    }

                    frameIndices[2] += 2;
                    frameIndices[3] += 4;

                    frameIndices[1] -= (2 << 8);

                    advance();
            }

            // Sequence 1 waves pick one of 8 frames from counter >> 5. For example, counter -64
            // gives (-2) & 7 = 6 when facing 8, and (7 + 2) & 7 = 1 otherwise.
            if ((extraFlags & 0x3) != 0) {
                if (facing == 8)
                    renderer.setFrame(0 + (counter >> 5) & 0x7);
                else {
                    renderer.setFrame(7 - (counter >> 5) & 0x7);
                }
            }

        }

        return alive;
    }

    /**
     * Setup for type 95, giving the small hitbox and shift that updateAll uses for frames 0 and 1.
     */
    private final void initWalkTo() {
        flags |= 0xC0;
        flags &= ~0x100;

        offsetY = (LayoutSpecTable.specs[type][4] >> 2);

        hitboxX = (LayoutSpecTable.specs[type][3] >> 1);
        hitboxY = (LayoutSpecTable.specs[type][4] >> 1);
    }

    /**
     * Setup for type 96: an initial leap of 20 px sideways and 20 px up. frameIndices has 9
     * entries: position history in 0..7 and a sequence counter in 8.
     */
    private final void initDash() {
        flags |= 0xC0;
        flags &= ~0x100;

        if (facing == 8) {
            velX = (-(20 << 8));
        } else
            velX = (20 << 8);

        frameIndices = new int[9];
        velY = (-(20 << 8));
    }

    private final boolean updateChase() {
        // frameIndices keeps the owner's last four x positions in 0..3 and y positions in 4..7
        for (int k = 3; k > 0; k--) {
            frameIndices[k] = frameIndices[(k - 1)];
            frameIndices[(k + 4)] = frameIndices[(k - 1 + 4)];
        }

        // The owner's current position goes to index 0 after the shift, so index n holds where the
        // owner was n frames ago.
        frameIndices[0] = owner.posX;
        frameIndices[4] = owner.posY;

        switch (timer) {
            default:
                break;
            case 0:
                // Phase 0 waits extraFlags frames and does not move, since advance runs only once
                // timer is nonzero.
                counter += 1;

                if (counter > extraFlags) {
                    timer += 1;
                    counter = 0;
                }
                break;
            case 1:
                counter += 1;

                // Phase 1 flies on the launch velocity for 7 frames, turning vertically on the
                // fourth and horizontally on the sixth, and then starts chasing.
                if (counter == 4) {
                    velY = (-velY);
                } else if (counter == 6) {
                    velX = (-velX);
                } else if (counter == 7) {
                    timer += 1;
                }
                break;
            case 2:
                // The chase aims at the owner's position from extraFlags frames ago, so extraFlags
                // must be 0..3 to stay in the x history. Being within 20 px on both axes ends it.
                if ((Math.abs(posX - frameIndices[extraFlags]) < 20 << 8) && (Math.abs(posY - frameIndices[(extraFlags + 4)]) < 20 << 8)) {

                    GameWorld.player.flags2 &= -5;
                    return false;
                }
                velX = (frameIndices[extraFlags] -
                        posX);
                velY = (frameIndices[(extraFlags + 4)] - posY);

                // Each velocity axis is clamped to +-20 px, so a distant target is approached at
                // that speed.
                if (velX < (-(20 << 8))) {
                    velX = (-(20 << 8));
                } else if (velX > 20 << 8) {
                    velX = (20 << 8);
                }
                if (velY < (-(20 << 8))) {
                    velY = (-(20 << 8));
                } else if (velY > 20 << 8) {
                    velY = (20 << 8);
                }
            }

        // Sequence base 0 for extraFlags 0 and 2 otherwise. Once every four frames, when
        // frameIndices[8] equals extraFlags, the next sequence is shown instead.
        int direction = extraFlags == 0 ? 0 : 2;
        if (frameIndices[8] != extraFlags) {
            renderer.setSequence(direction);
        } else {
            renderer.setSequence(direction + 1);
        }
        frameIndices[8] = (frameIndices[8] + 1 & 0x3);
        // The frame is directionAngle of the velocity shifted right by 5, so it shows the
        // direction of travel.
        int frameToShow = directionAngle(velX << 8, velY << 8, 0, 0) >> 5;
        renderer.setFrame(frameToShow);

        if (velX >= 0)
            facing = 0;
        else {
            facing = 8;
        }
        if (timer != 0) {
            advance();
        }

        return true;
    }

    /**
     * Setup for type 97, which only sets flags. The animation decides its life in updateAll.
     */
    private final void initBlock() {
        flags |= 0xC0;
        flags &= ~0x100;
    }

    /**
     * Setup for type 98: a throw upward at 20 px with 5 px of sideways speed for facings 0 and 8.
     * Facing is set to 8 afterwards, so the launch facing only affects velocity.
     */
    private final void initWalkHelper() {
        switch (facing) {
            case 0:
                velX = (5 << 8);
                velY = (-(20 << 8));
                break;
            case 8:
                velX = (-(5 << 8));
                velY = (-(20 << 8));
                break;
            default:
                velX = 0;
                velY = (-(20 << 8));
        }

        facing = 8;
    }

    private final boolean updateWalk() {
        boolean alive = true;

        // Ends once falling and its pixel y minus cameraY is more than 199 (199 + 41 > 240 is
        // false, 200 + 41 > 240 is true).
        if ((velY > 0) &&
                (posY >> 8) - GameWorld.camera.cameraY + 41 >
                240) {
            alive = false;
        } else {
            // counter is tested before it rises, so facing flips when it reads 3, 7, 11 and so on:
            // every fourth frame.
            if ((counter++ & 0x3) == 3) {
                facing ^= 8;
            }
            if ((stateFlags & 256) != 0) {
                alive = false;
            } else {
                // Gravity of 4 px per frame, capped at 14 px. From -20 px the speed reads -16, -12
                // ... 0, 4, 8, 12, 14, 14.
                velY = Math.min(velY + (4 << 8), 14 << 8);

                advance();
            }
        }
        return alive;
    }

    /**
     * Setup for types 99 and 109. It stores the player's y, moves to layer 2, and forces role 4
     * with health -1, so these monsters are always tested against the player, whoever owns them.
     */
    private final void startRun() {
        frameIndices = new int[2];
        frameIndices[0] = GameWorld.player.posY;
        frameIndices[1] = 0;

        layer = 2;

        flags &= -3;
        flags |= 128;

        role = 4;
        health = -1;
    }

    private final boolean updateCharge() {
        boolean alive = true;

        // Same screen-bottom test as updateWalk, but applied whatever the direction of vertical
        // motion.
        if ((posY >> 8) - GameWorld.camera.cameraY + 41 > 240) {
            alive = false;
        } else {
            // A hit on a player-side monster plays the backward effect at its place and sets its
            // posY to 0.
            if ((stateFlags & 0x1) != 0) {
                if (target.role == 3) {
                    EnemySprite.spawn(9, 120, target.posX >> 8,
                            target.posY >> 8, target.facing + 8 & 0xF, 0,
                            9437184);

                    target.posY = 0;
                }
            }

            switch (timer) {
                default:
                    break;
                case 0:
                    velY = (10 << 8);
                    counter += 1;

                    // Falls at 10 px per frame. After more than 5 frames, a wall 16 px below
                    // starts sequence 1, and phase 1 ends the monster when that animation
                    // finishes.
                    if ((counter > 5) &&
                            (hitsWall(posX >> 8, (posY >> 8) + 16))) {

                        renderer.setSequence(1);

                        timer += 1;
                    }

                    advance();

                    break;
                case 1:
                    if (renderer.isLastFrame()) {
                        alive = false;
                    }
            }

        }

        return alive;
    }

    /**
     * Shared setup for the directional types. Flag 2 is cleared. extraFlags 16 aims at a point 16
     * px above the player at speed spare. Any other value is a direction step that cos and sin
     * turn into velocity, extraFlags << 4 being the angle.
     */
    private final void setDirectionalSpeed() {
        flags &= -3;

        if (extraFlags == 16)
            setVelocity(GameWorld.player.posX,
                    GameWorld.player.posY - (16 << 8), spare);
        else {
            // For example, updateShoot spawns type 106 with extra 4, so the angle is 64 and the
            // speed is 3 or 6.
            velX = (cos(extraFlags << 4) * spare);

            velY = (sin(extraFlags << 4) * spare);
        }
    }

    /**
     * Shared update for the directional types: fly until out of view. A hit on a player-side
     * monster ends it.
     */
    private final boolean updateStep() {
        if (!isVisible()) {
            return false;
        }
        if (((stateFlags & 0x1) != 0) &&
                (target.role == 3)) {
            return false;
        }
        // Being marked 256 ends most types. Types 100 and 102 clear the mark and keep flying.
        if ((stateFlags & 256) != 0) {
            if ((type != 102) && (type != 100))
                return false;

            stateFlags &= -257;
        }
        // Type 101 also ends in a wall, and type 106 ends when its owner's timer reaches 7.
        if (type == 101) {
            if (hitsWall(posX >> 8, posY >> 8)) {
                return false;
            }
        } else if ((type == 106) &&
                (owner.timer == 7)) {
            return false;
        }

        advance();

        return true;
    }

    /**
     * Setup for type 105: a leap of 26 px upward and 20 px toward the player's side.
     */
    private final void initDive() {
        flags &= -3;

        timer = 0;

        velX = ((GameWorld.player.posX < posX ? -20 : 20) << 8);

        velY = (-(26 << 8));
    }

    private final boolean updateShoot() {
        if (!isVisible()) {
            return false;
        }

        // Phase 0 rises until y is at most 30 px, then stops vertically there. Horizontal motion
        // keeps going.
        switch (timer) {
            default:
                break;
            case 0:
                if (posY <= 30 << 8) {
                    posY = (30 << 8);

                    velY = 0;

                    counter = 0;

                    timer += 1;
                }
                break;
            case 1:
                // Fires one type 106 downward-angled shot per frame at a random speed of 3 or 6.
                // counter is tested before it rises, so counter values 0..9 give 10 shots, and the
                // monster ends on the tenth frame. A full pool makes spawnDirected skip a shot
                // without any other effect.
                if ((GameWorld.random(1) & 1) != 0) {
                    spawnDirected(106, owner, posX >> 8, posY >> 8, 8, 3, 4);
                } else {
                    spawnDirected(106, owner, posX >> 8, posY >> 8, 8, 6, 4);
                }
                if (counter > 8) {
                    return false;
                }
                counter += 1;
                break;
        }

        advance();

        return true;
    }

    /**
     * Setup for type 116. Bit 4 of extraFlags picks both the phase and the sequence (0 or 1), with
     * a 10 px upward draw shift.
     */
    private final void initBounce() {
        flags &= -3;
        flags |= 128;

        timer = ((extraFlags & 0x10) >> 4);

        offsetY = -10;

        renderer.setSequence(timer);
    }

    private final boolean updateThrow() {
        boolean alive = true;

        // A hit on a player-side monster plays the backward effect and moves it to y = -50 px.
        if (((stateFlags & 0x1) != 0) &&
                (target.role == 3)) {
            EnemySprite.spawn(9, 120, target.posX >> 8,
                    target.posY >> 8, target.facing + 8 & 0xF, 0,
                    9437184);

            target.posY = (-50 << 8);
        }

        switch (timer) {
            default:
                break;
            case 0:
                // Phase 0 becomes a type 114 monster at the same spot when its animation ends,
                // passing on extraFlags.
                if (renderer.isLastFrame()) {
                    spawn(114, owner, posX >> 8, posY >> 8, 8, extraFlags);

                    alive = false;
                }
                break;
            case 1:
                offsetY = -18;

                // Phase 1 becomes four type 115 pieces 10 px lower. Extra bit 0x1000 sends them
                // straight down, and i is each piece's index.
                if (renderer.isLastFrame()) {
                    for (int i = 0; i < 4; i++) {
                        spawn(115, owner, posX >> 8, (posY >> 8) + 10, 8, i | 0x1000);
                    }

                    alive = false;
                }
                break;
        }

        return alive;
    }

    /**
     * Setup for type 114: flag 2 is cleared, phase 0 is set, and the device vibrates.
     */
    private final void stopMoving() {
        flags &= -3;

        timer = 0;

        GameWorld.vibrateShort();
    }

    /**
     * Each row is dx, dy and facing for the spawned pieces. extraFlags picks the row, so it must
     * be 0..6. For example, row 2 places the pieces 20 px right and 20 px down, facing 0.
     */
    private final boolean updateGroup() {
        int[][] offsets = {{0, 20, 8}, {10, 20, 0}, {20, 20, 0}, {20, 10, 0}, {-10, 20, 8}, {-20, 20, 8}, {-20, 10, 8}};

        boolean alive = true;

        // At the end of the animation flags 16 and 32 are cleared and four type 115 pieces are
        // spawned. Each extra carries the piece index in the low bits and the row in bits 4 and
        // up, which initBurst reads back.
        if (renderer.isLastFrame()) {
            flags &= -17;
            flags &= -33;

            timer = extraFlags;

            for (int i = 0; i < 4; i++) {
                spawn(115, owner, (posX >> 8) + offsets[timer][0], (posY >> 8) + offsets[timer][1], offsets[timer][2], i | timer << 4);
            }

            alive = false;
        }

        return alive;
    }

    /**
     * Setup for type 115. counter is the piece index from the low 4 bits. Without 0x1000, bits
     * 4..7 choose a row giving velocity in px and sequence. For example, row 4 gives -8, 16 and
     * sequence 1. With 0x1000 every piece falls straight down at 16 px.
     */
    private final void initBurst() {
        flags &= -3;
        flags |= 0x40;

        int[][] directions = {{0, 16, 0}, {8, 16, 1}, {16, 16, 2}, {16, 8, 3}, {-8, 16, 1}, {-16, 16, 2}, {-16, 8, 3}};

        counter = (extraFlags & 0xF);

        if ((extraFlags & 0x1000) == 0) {
            timer = ((extraFlags & 0xF0) >> 4);

            velX = (directions[timer][0] << 8);
            velY = (directions[timer][1] << 8);

            renderer.setSequence(directions[timer][2]);
        } else {
            velX = (directions[0][0] << 8);
            velY = (directions[0][1] << 8);

            // In the straight-down case, piece 0 uses sequence 8 and the rest use sequence 4.
            if (counter == 0)
                renderer.setSequence(8);
            else {
                renderer.setSequence(4);
            }
        }

        // Only piece 2 vibrates, so a group of four pieces gives one vibration.
        if (counter == 2)
            GameWorld.vibrateShort();
    }

    /**
     * Piece n holds still for n frames (counter counts down) and then moves each frame, so a group
     * spreads out over time. The piece ends once it is more than 280 px below cameraY.
     */
    private final boolean updateTimer() {
        boolean alive = true;

        if (counter <= 0) {
            advance();
        } else
            counter -= 1;
        if (((GameWorld.camera.cameraY + 280) << 8) < posY)

            alive = false;
        else if (BulletSprite.deathFlags[0]) {
            stateFlags |= 2;
        }

        return alive;
    }

    /**
     * Returns the lowest-numbered live monster owned by the player, or null if there is none.
     */
    public static Sprite findOwnedActor() {
        for (int i = 0; i < slots.length; i++) {
            if ((slots[i] != null) && (slots[i].owner == GameWorld.player)) {
                return slots[i];
            }

        }

        return null;
    }

    /**
     * Counts the live monsters of one type across all 128 slots. It is 0 when none exist, but
     * slots must already exist.
     */
    public static final int countOfType(int type) {
        int count = 0;

        for (int slot = 0; slot < 128; slot++)
            if ((slots[slot] != null) && (slots[slot].type == type)) {
                count++;
            }

        return count;
    }

    /**
     * Like countOfType, but the owner is compared by reference, so only monsters spawned with
     * exactly this owner count.
     */
    public static final int countOfTypeOwnedBy(Sprite owner, int type) {
        int count = 0;

        for (int slot = 0; slot < 128; slot++)
            if ((slots[slot] != null) && (slots[slot].type == type) &&

                    (slots[slot].owner == owner)) {

                count++;
            }

        return count;
    }
}
