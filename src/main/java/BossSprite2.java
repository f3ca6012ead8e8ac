/*
 * Runs a multi-part boss fight. The type 30 controller spawns six parts and then runs a per-update
 * state machine: `timer` picks the phase, `frameIndices[1]` is the sub-step inside an attack, and
 * `frameIndices[0]` and `frameIndices[2]` hold attack parameters. Part 0 (the drive) and part 1
 * (the wheel) move as a pair through `moveAndCopy`, while parts 2 to 5 replay the wheel's recorded
 * trail through `followWheelTrail`. The static `partIndices`, `countdown` and `sequenceStep` are
 * shared by every instance, so the controller's `initState` must run before any part reads them.
 * Parts of type 27 and 28 lower `countdown` while their stateFlags bit 0x1 is set, and when it
 * reaches zero the controller starts the death phase.
 */
import javax.microedition.lcdui.Image;

public final class BossSprite2 extends SpriteObject
{
    /**
     * Object-table indices of the six spawned parts. The field is static so part instances can
     * reach them; a second controller would overwrite them.
     */
    private static int[] partIndices = new int[6];
    /**
     * Shared hit counter, seeded from the controller's health. Reaching zero or below triggers
     * phase 7.
     */
    private static int countdown;
    /**
     * Position in the 20-entry attack list in `advanceSequence`; it wraps back to 0 after entry
     * 19.
     */
    private static int sequenceStep;

    public BossSprite2(int posX, int posY, Image texture)
    {
        super(posX, posY, texture);
    }

    public final void initState()
    {
        // Slot 0 gets type 28 (the drive), slot 1 gets type 27 (the wheel), and slots 2 to 5 get
        // type 29 (the trail segments).
        int partType[] = {
            28, 27, 29, 29, 29, 29
        };
        if(type == 30)
        {
            flags |= 0x20;
            timer = 0;
            frameIndices = new int[4];
            // On level 1, health is forced to 25 before `countdown` copies it; on other levels
            // `countdown` takes whatever health already holds.
            if(GameSave.level == 1)
            {
                health = 25;
            }
            countdown = health;
            sequenceStep = 0;
            for(int i = 0; i < 6; i++)
            {
                // Parts are spawned at the controller's integer pixel position (fixed-point
                // shifted right by 8), with the slot number as the last argument.
                partIndices[i] = spawnObject(2, partType[i], posX >> 8, posY >> 8, 8, i);
                // Priority falls by slot, from 0x800000 for the drive down to 0x7FFFFB for slot 5.
                SpriteObject.objects[partIndices[i]].priority = 0x800000 - i;
                SpriteObject.objects[partIndices[i]].timer = 0;
            }

        }
        // Runs for every type, not just the controller: it clears bits 0x2 and 0x10 together and
        // sets stateFlags bit 2.
        flags &= ~0x12;
        stateFlags |= 2;
    }

    public final boolean updateState()
    {
        switch(type)
        {
        case 27: // '\033'
        case 28: // '\034'
            {
                // In the death phase, parts 0 and 1 stay alive until trail slots 2 to 5 are all
                // null, and only then return false.
                if(timer == 7)
                {
                    boolean segmentsLeft = false;
                    for(int i = 2; i < 6; i++)
                    {
                        if(SpriteObject.objects[partIndices[i]] != null)
                        {
                            segmentsLeft = true;
                        }
                    }

                    if(!segmentsLeft)
                    {
                        return false;
                    }
                }
                else
                if((stateFlags & 1) != 0)
                {
                    // Health is pinned at 99 and the shared `countdown` drops instead, once per
                    // update while the flag is set.
                    health = 99;
                    countdown --;
                }
                break;
            }

        case 29: // '\035'
            return followWheelTrail();

        case 30: // '\036'
            SpriteObject drivePartSprite = SpriteObject.objects[partIndices[0]];
            // Checked before the phase switch so it overrides any attack in progress. The timer !=
            // 7 guard makes it fire once, and resetting `frameIndices[1]` starts `isAnimationDone`
            // at step 0. Part 0 is left out here and only gets timer 7 after its death animation
            // ends.
            if(timer != 7 && countdown <= 0)
            {
                timer = 7;
                frameIndices[1] = 0;
                for(int i = 1; i < 6; i++)
                {
                    SpriteObject.objects[partIndices[i]].timer = 7;
                }

            }
            switch(timer)
            {
            case 0: // '\0'
                // Phase 0 idles until the player is within toFixed(120) horizontally.
                if(Math.abs(GameWorld.player.posX - posX) < toFixed(120))
                {
                    EnemySprite.spawn(9, 0x80, 4850, 110, 8, 0, 0x900000);
                    // The counter counts down while it is at least 0, so 20 gives 21 waiting
                    // updates; the switch to music happens on the 22nd update in phase 1.
                    counter = 20;
                    timer = 1;
                }
                break;

            case 1: // '\001'
                if(counter >= 0)
                {
                    counter--;
                    break;
                }
                GameWorld.playMusic(GameWorld.MUSIC_BOSS);
                GameWorld.flashScreen();
                timer = 2;
                // The drive plays sequence 1, and phase 2 waits for that animation's last frame.
                drivePartSprite.flags |= 0x10;
                drivePartSprite.renderer.setSequence(1);
                break;

            case 2: // '\002'
                if(drivePartSprite.renderer.isLastFrame())
                {
                    timer = 3;
                    frameIndices[1] = 0;
                    // The opening wheel attack always uses direction 2, before `advanceSequence`
                    // first runs.
                    frameIndices[2] = 2;
                }
                break;

            case 3: // '\003'
                // Wheel attack sub-steps: 0 starts drive sequence 2, 1 launches the wheel, 2 arcs
                // with gravity, 3 rolls for `counter` updates, 4 moves until the wheel sets
                // stateFlags bit 0x8, and 5 waits for the drive to re-form. Direction 0 skips the
                // arc.
                boolean wheelDone = false;
                int direction = frameIndices[2];
                drivePartSprite = SpriteObject.objects[partIndices[0]];
                SpriteObject physicsWheelSprite = SpriteObject.objects[partIndices[1]];
                switch(frameIndices[1])
                {
                case 0: // '\0'
                    drivePartSprite.flags |= 0x10;
                    drivePartSprite.renderer.setSequence(2);
                    frameIndices[1]++;
                    // fall through

                case 1: // '\001'
                    if(drivePartSprite.renderer.isLastFrame())
                    {
                        drivePartSprite.flags &= ~0x10;
                        physicsWheelSprite.flags |= 0x10;
                        physicsWheelSprite.flags &= ~2;
                        physicsWheelSprite.stateFlags &= ~2;
                        physicsWheelSprite.facing = drivePartSprite.facing;
                        // The launch update moves once at plus or minus 30 and -20 (facing 8 gives
                        // a leftward move). Both velocities are then replaced below for the
                        // following sub-steps.
                        physicsWheelSprite.velX = physicsWheelSprite.facing == 8 ? -toFixed(30) : toFixed(30);
                        physicsWheelSprite.velY = -toFixed(20);
                        moveAndCopy(physicsWheelSprite, drivePartSprite);
                        physicsWheelSprite.initTrail(4, physicsWheelSprite.posX, physicsWheelSprite.posY, 1);
                        // Wheel timer 1 makes every trail segment copy the wheel's facing.
                        physicsWheelSprite.timer = 1;
                        if(direction == 0)
                        {
                            counter = 7;
                            physicsWheelSprite.velX = physicsWheelSprite.facing == 8 ? -toFixed(10) : toFixed(10);
                            physicsWheelSprite.velY = 0;
                            physicsWheelSprite.renderer.setSequence(0);
                            frameIndices[1] = 3;
                        } else
                        {
                            physicsWheelSprite.renderer.setSequence(1);
                            physicsWheelSprite.velX = physicsWheelSprite.facing == 8 ? -toFixed(10) : toFixed(10);
                            // The jump starts at -4864 and gains 512 per update: -4352, -3840 and
                            // so on until -256. The tenth addition reaches 256, which is clamped
                            // to 0, so the arc takes nine moving updates.
                            physicsWheelSprite.velY = -4864;
                            frameIndices[1] = 2;
                        }
                    }
                    break;

                case 2: // '\002'
                    physicsWheelSprite.velY += 512;
                    if(physicsWheelSprite.velY > 0)
                    {
                        physicsWheelSprite.velY = 0;
                        // Direction 2 rolls for 8 updates (counter 7 down to -1) and direction 1
                        // for 2; direction 0 also got 7 at launch.
                        if(direction == 2)
                        {
                            counter = 7;
                        } else
                        {
                            counter = 1;
                        }
                        physicsWheelSprite.renderer.setSequence(0);
                        frameIndices[1]++;
                        break;
                    }
                    moveAndCopy(physicsWheelSprite, drivePartSprite);
                    physicsWheelSprite.pushTrail(physicsWheelSprite.posX, physicsWheelSprite.posY, physicsWheelSprite.renderer.sequenceIndex());
                    // Wheel timer 3 makes the segments sample its trail on this update.
                    physicsWheelSprite.timer = 3;
                    break;

                case 3: // '\003'
                    if(counter < 0)
                    {
                        physicsWheelSprite.flags |= 2;
                        physicsWheelSprite.renderer.setSequence(2);
                        frameIndices[1]++;
                        break;
                    }
                    counter--;
                    moveAndCopy(physicsWheelSprite, drivePartSprite);
                    physicsWheelSprite.pushTrail(physicsWheelSprite.posX, physicsWheelSprite.posY, physicsWheelSprite.renderer.sequenceIndex());
                    physicsWheelSprite.timer = 3;
                    // With counter starting at 7, the post-decrement values 6, 4, 2 and 0 are
                    // even, so level 1 spawns four monsters. Each uses a last-but-one argument of
                    // 3 or 6, depending on `random(1) & 1`.
                    if(GameSave.level == 1 && direction == 2 && (counter & 1) == 0)
                    {
                        Monster.spawnDirected(106, drivePartSprite, toInt(drivePartSprite.posX), toInt(drivePartSprite.posY), 8, 3 + (1 & GameWorld.random(1)) * 3, 4);
                    }
                    break;

                case 4: // '\004'
                    if((physicsWheelSprite.stateFlags & 8) != 0)
                    {
                        physicsWheelSprite.flags &= ~0x10;
                        // On the landing flag, the wheel is raised by toFixed(6) and turned toward
                        // the player (facing 0 when the player is to its right). The drive is then
                        // rebuilt at the wheel's spot.
                        physicsWheelSprite.posY -= toFixed(6);
                        physicsWheelSprite.facing = physicsWheelSprite.posX < GameWorld.player.posX ? 0 : 8;
                        drivePartSprite.flags |= 0x12;
                        physicsWheelSprite.stateFlags |= 2;
                        drivePartSprite.renderer.setSequence(1);
                        drivePartSprite.posX = physicsWheelSprite.posX;
                        drivePartSprite.posY = physicsWheelSprite.posY;
                        drivePartSprite.facing = physicsWheelSprite.facing;
                        GameWorld.vibrateLong();
                        frameIndices[1]++;
                        break;
                    }
                    moveAndCopy(physicsWheelSprite, drivePartSprite);
                    physicsWheelSprite.pushTrail(physicsWheelSprite.posX, physicsWheelSprite.posY, physicsWheelSprite.renderer.sequenceIndex());
                    physicsWheelSprite.timer = 3;
                    break;

                case 5: // '\005'
                    if(drivePartSprite.renderer.isLastFrame())
                    {
                        // Dropping the trail and setting wheel timer 0 sends the segments to their
                        // reset branch in `followWheelTrail`.
                        physicsWheelSprite.trail = null;
                        physicsWheelSprite.timer = 0;
                        wheelDone = true;
                        break;
                    }
                    physicsWheelSprite.pushTrail(physicsWheelSprite.posX, physicsWheelSprite.posY, physicsWheelSprite.renderer.sequenceIndex());
                    physicsWheelSprite.timer = 3;
                    break;
                }
                if(wheelDone)
                {
                    timer = 6;
                }
                break;

            case 4: // '\004'
                // Charge attack: `frameIndices[0]` is 1 when the drive was at or right of the
                // player when the attack was chosen, which gives a leftward velocity of
                // -toFixed(4). Facing tracks the player each update, but velocity does not.
                boolean chargeDone = false;
                direction = frameIndices[0];
                drivePartSprite = SpriteObject.objects[partIndices[0]];
                switch(frameIndices[1])
                {
                case 0: // '\0'
                    drivePartSprite.flags |= 2;
                    drivePartSprite.stateFlags &= ~2;
                    drivePartSprite.renderer.setSequence(3);
                    // Counter 10 gives 12 moving updates: the move happens before the check, and
                    // the check fails from 10 down through -1.
                    drivePartSprite.counter = 10;
                    frameIndices[1]++;
                    // fall through

                case 1: // '\001'
                    drivePartSprite.facing = drivePartSprite.posX < GameWorld.player.posX ? 0 : 8;
                    drivePartSprite.velX = direction != 0 ? -toFixed(4) : toFixed(4);
                    moveAndCopy(drivePartSprite, SpriteObject.objects[partIndices[1]]);
                    if(drivePartSprite.counter < 0)
                    {
                        chargeDone = true;
                        break;
                    }
                    drivePartSprite.counter--;
                    break;
                }
                if(chargeDone)
                {
                    timer = 6;
                }
                break;

            case 5: // '\005'
                boolean stepsDone = false;
                // Per-step speeds indexed by `frameIndices[0]`. Steps 0, 1, 3 and 4 move; reaching
                // index 2 switches to the spawn pause of sub-steps 3 and 4 instead.
                int stepSpeeds[] = {
                    -6, 6, 0, 6, -6
                };
                drivePartSprite = SpriteObject.objects[partIndices[0]];
                switch(frameIndices[1])
                {
                case 0: // '\0'
                    drivePartSprite.flags |= 2;
                    drivePartSprite.stateFlags &= ~2;
                    frameIndices[0] = 0;
                    frameIndices[1]++;
                    // fall through

                case 1: // '\001'
                    // Each moving step lasts 5 updates (counter 3 down through -1).
                    drivePartSprite.counter = 3;
                    drivePartSprite.renderer.setSequence(3);
                    frameIndices[1] = 2;
                    // fall through

                case 2: // '\002'
                    drivePartSprite.facing = GameWorld.player.posX < drivePartSprite.posX ? 8 : 0;
                    // The sign of the table entry flips with the player's side, so equal entries
                    // give mirrored motion on either side of the player.
                    drivePartSprite.velX = GameWorld.player.posX < drivePartSprite.posX ? toFixed(stepSpeeds[frameIndices[0]]) : -toFixed(stepSpeeds[frameIndices[0]]);
                    moveAndCopy(drivePartSprite, SpriteObject.objects[partIndices[1]]);
                    if(drivePartSprite.counter < 0)
                    {
                        frameIndices[0]++;
                        if(frameIndices[0] == 5)
                        {
                            stepsDone = true;
                            break;
                        }
                        if(frameIndices[0] == 2)
                        {
                            frameIndices[1] = 3;
                            break;
                        }
                        frameIndices[1] = 1;
                        break;
                    }
                    drivePartSprite.counter--;
                    break;

                case 3: // '\003'
                    drivePartSprite.renderer.setSequence(0);
                    frameIndices[1] = 4;
                    // The sub-step falls through to 4 on the same update, then waits for sequence
                    // 0 to end before advancing to step 3.
                    Monster.spawn(105, this, toInt(drivePartSprite.posX), toInt(drivePartSprite.posY), 8, 0);
                    // fall through

                case 4: // '\004'
                    if(drivePartSprite.renderer.isLastFrame())
                    {
                        frameIndices[0]++;
                        frameIndices[1] = 1;
                    }
                    break;
                }
                if(stepsDone)
                {
                    timer = 6;
                }
                break;

            case 6: // '\006'
                // Phase 6 only chooses the next attack; it lasts one update.
                advanceSequence();
                break;

            case 7: // '\007'
                if(isAnimationDone())
                {
                    // After the drive's death animation ends, the drive gets timer 7,
                    // `GameSave.status` is set to 2, and explosions spawn at the drive and at four
                    // pixel offsets of plus or minus 30 and plus or minus 20 around it.
                    drivePartSprite.timer = 7;
                    GameSave.status = 2;
                    EnemySprite.spawn(6, 140, toInt(drivePartSprite.posX), toInt(drivePartSprite.posY), 8, 0, 0x900000);
                    int explodePos[][] = {
                        {
                            0, 0
                        }, {
                            30, 20
                        }, {
                            -30, 20
                        }, {
                            -30, -20
                        }, {
                            30, -20
                        }
                    };
                    for(int i = 0; i < 5; i++)
                    {
                        EnemySprite.spawn(9, 127, toInt(drivePartSprite.posX) + explodePos[i][0], toInt(drivePartSprite.posY) + explodePos[i][1], 8, 0, 0x900000);
                    }

                    return false;
                }
                break;
            }
            break;
        }
        return true;
    }

    /**
     * Behaviour of a type 29 segment, driven entirely by the wheel's timer: 0 resets flags, 1
     * copies facing, 3 samples the trail, and 7 ends the segment.
     */
    private boolean followWheelTrail()
    {
        SpriteObject wheel = SpriteObject.objects[partIndices[1]];
        switch(wheel.timer)
        {
        case 0: // '\0'
            flags &= ~0x10;
            stateFlags |= 2;
            break;

        case 1: // '\001'
            facing = wheel.facing;
            break;

        case 7: // '\007'
            return false;

        case 3: // '\003'
            // With a trail of 16 entries and `extraFlags` of 3, the sample is at (`trailIndex` +
            // 8) % 16.
            if(wheel.trail != null)
            {
                // each segment lags a quarter of the trail further behind the previous one
                int trailIndex = (wheel.trailIndex + (extraFlags - 1) * (wheel.trail.length / 4)) % wheel.trail.length;
                flags |= 0x10;
                posX = wheel.trail[trailIndex][0];
                posY = wheel.trail[trailIndex][1];
                renderer.setSequence(wheel.trail[trailIndex][2]);
            }
            break;
        }
        return true;
    }

    /**
     * Two-step helper for the death phase. Step 0 starts drive sequence 4 with bit 0x10 set and
     * bit 0x2 cleared, and step 1 reports true once that sequence shows its last frame.
     */
    private boolean isAnimationDone()
    {
        SpriteObject physicsDriveSprite = SpriteObject.objects[partIndices[0]];
        boolean completed = false;
        switch(frameIndices[1])
        {
        case 0: // '\0'
            physicsDriveSprite.flags |= 0x10;
            physicsDriveSprite.flags &= ~2;
            physicsDriveSprite.renderer.setSequence(4);
            frameIndices[1]++;
            break;

        case 1: // '\001'
            if(physicsDriveSprite.renderer.isLastFrame())
            {
                completed = true;
            }
            break;
        }
        return completed;
    }

    private void advanceSequence()
    {
        // Codes 0, 1 and 2 pick a wheel attack with that direction, code 3 the step attack, and
        // code 4 the charge. The 20 entries hold 3 zeros, 4 ones, 3 twos, 5 threes and 5 fours.
        int sequence[] = {
            3, 4, 0, 1, 4, 3, 0, 2, 1, 4,
            3, 2, 0, 1, 3, 3, 4, 2, 1, 4
        };
        switch(sequence[sequenceStep])
        {
        case 0: // '\0'
            frameIndices[2] = 0;
            timer = 3;
            break;

        case 1: // '\001'
            timer = 3;
            frameIndices[2] = 1;
            break;

        case 2: // '\002'
            timer = 3;
            frameIndices[2] = 2;
            break;

        case 3: // '\003'
            timer = 5;
            break;

        case 4: // '\004'
            timer = 4;
            // The charge direction is fixed here from the drive's side of the player at the time
            // the attack is chosen.
            frameIndices[0] = SpriteObject.objects[partIndices[0]].posX >= GameWorld.player.posX ? 1 : 0;
            break;
        }
        // Every attack begins at sub-step 0.
        frameIndices[1] = 0;
        sequenceStep = (sequenceStep + 1) % sequence.length;
    }

    /**
     * Advances the leader by its own velocity, then clamps it horizontally. A leader at y of 100
     * pixels or above (posY at most 100 << 8) uses the 4350 to 4870 band, and lower leaders use
     * 4410 to 4870. For example, x 4380 px at y 120 px is clamped to 4410 << 8, which is 1128960.
     */
    private static void moveAndCopy(SpriteObject leader, SpriteObject follower)
    {
        // horizontal limits of the arena, upper and lower level
        int region[][] = {
            {
                4410, 4870
            }, {
                4350, 4870
            }
        };
        leader.advance();
        int regionId = leader.posY <= 100 << 8 ? 1 : 0;
        if(leader.posX < region[regionId][0] << 8)
        {
            leader.posX = region[regionId][0] << 8;
        } else
        if(leader.posX > region[regionId][1] << 8)
        {
            leader.posX = region[regionId][1] << 8;
        }
        // The follower copies the clamped leader, so the pair never separates.
        follower.posX = leader.posX;
        follower.posY = leader.posY;
        follower.facing = leader.facing;
    }

}
