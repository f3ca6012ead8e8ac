/*
 * Runs a controllable sprite, and also the temporary partner copy that one burst summons. Each
 * update records the shared key bits into a short input history and runs a state machine kept in
 * timer: 0 is an action animation, 1 waits for an animation to end, 2 is free control, 3 is the
 * stage-exit walk, 4 is the partner appearing and 5 is frozen. It then handles charge, damage,
 * movement and ground corrections. Positions and velocities are fixed point with 8 fractional
 * bits, so >> 8 gives pixels. GameWorld carries shared state (player, partner, input bits,
 * charMode, camera), and setCharacter swaps charMode, type, image and animation together.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Character extends Sprite {

    /**
     * Static, so it is shared by every instance; in this file it is only ever reset to 0, when a
     * jump starts.
     */
    private static int combo = 0;
    /**
     * Gate used by tryBurst when GameSave.tick is 0; update resets it to 0 whenever held buttons
     * are charging.
     */
    private int phase = 0;
    /**
     * Vertical position, in fixed point, saved by checkFall on the last frame it found no drop.
     */
    private int lastY;
    /**
     * Static selector for the shot type and the burst pattern. The player reads it, while the
     * partner always fires as mode 1; mode 6 stops charging and spawns no burst.
     */
    protected static int attackMode = 0;
    /**
     * Frames left in a timed form (60 for modes 3 and 4). At 10 it starts a 20-frame blink, and at
     * 0 it reverts to GameWorld.prevCharMode.
     */
    private int modeTimer = 0;
    /**
     * Blink counter: paint skips the sprite on odd values. While flags2 bit 32 is set it also
     * marks invulnerability.
     */
    protected int cooldown = 0;
    /**
     * Counts down only in state 5; when it runs out with health at 0, update returns 1.
     */
    private int respawnTimer = 0;
    /**
     * Bit set: 1 stage cleared, 2 climbing, 8 burst armed, 16 burst fired, 32 hurt, 256 and 512
     * force input, 1024 switch to mode 1 on landing, 2048 transform freeze. Bits 64 and 128 are
     * cleared at the end of every update.
     */
    protected int flags2 = 0;
    /**
     * Only the partner's copy limits its life: the partner leaves once this passes 80.
     */
    protected int stateTimer = 0;
    /**
     * Charge level, clamped to 0..15; at 15 it arms the burst.
     */
    protected int charge = 0;
    /**
     * Charge as of the last paint, used to detect rising or falling charge.
     */
    private int lastCharge = 0;
    /**
     * Aura cell 0..3, which paint advances while the game is not paused.
     */
    private int frameIndex = 0;
    /**
     * Horizontal speed in pixels, shifted into fixed point when used; 8 normally and 4 in mode 3.
     */
    private int moveSpeed = 8;
    /**
     * Ladder speed in pixels; 6 normally and 3 in mode 3.
     */
    private int climbSpeed = 6;
    /**
     * Index of the LevelData area that holds the character, or -1; lastRegion holds the previous
     * frame's value so callers can detect a crossing.
     */
    protected int region;
    protected int lastRegion;
    /**
     * Four frames of input, index 0 newest. The player reads index 0 and the partner index 3, so
     * the partner replays the same keys three updates late.
     */
    private int[] inputHistory;
    private int[] newlyPressed;
    private int[] heldHistory;
    /**
     * Fixed-point horizontal distance travelled in the air since the character last stood on
     * ground.
     */
    private int distance;
    /**
     * stateFlags from the previous update, compared to detect the frame of landing.
     */
    protected int lastFlags = 0;
    /**
     * Displacement queued by other objects, applied once in update and then zeroed, so it has to
     * be queued again each frame.
     */
    protected int pendingDx = 0;
    protected int pendingDy = 0;
    /**
     * One-shot effect started by the transform into mode 1; paint drops it after its last frame.
     */
    private Animation dustAnim;

    public Character(int type, int extra, Image image) {
        super(1, type, 0, 0, 0, 0, image);
        // The animation uses the frame table for the current charMode, sized by columns 1 and 2
        // (width, height) of this type's spec row.
        this.renderer = new Animation(image, FrameTable.frames[GameWorld.charMode], LayoutSpecTable.specs[this.type][1], LayoutSpecTable.specs[this.type][2]);
    }

    /**
     * Arguments are in pixels, stored as fixed point. The input history has to be allocated here
     * before update runs, because update indexes it unconditionally.
     */
    public final void spawnAt(int tileX, int tileY, int facing) {
        this.posX = tileX << 8;
        this.posY = tileY << 8;
        this.facing = facing;
        this.prevX = this.posX;
        this.prevY = this.posY;
        // -1 means no area, so the first findRegion result registers as a change.
        this.region = -1;
        this.lastRegion = -1;
        this.flags2 = 0;
        // Starts in state 1, so control begins once the current animation finishes.
        this.timer = 1;
        this.inputHistory = new int[4];
        this.newlyPressed = new int[4];
        this.heldHistory = new int[4];
        if (this != GameWorld.partner) {
            // Only the main character moves the camera: 120 and 84 put it near the centre of a
            // view whose height update checks as 168.
            GameWorld.camera.cameraX = tileX - 120;
            GameWorld.camera.cameraY = tileY - 84;
        }
        // The partner gets one less than the player, so the two are ordered apart.
        this.priority = 4194304;
        if (GameWorld.partner == this) {
            this.priority--;
        }
    }

    public final int update() {
        // The partner expires when the player is hurt (bit 32) or once its own counter goes past
        // 80, which is the 81st update from 0. It leaves an effect behind, clears the player's bit
        // 4 and returns 0 without doing any other work.
        if (this == GameWorld.partner
                && (((GameWorld.player.flags2 & 32) != 0) || ++this.stateTimer > 80)) {
            EnemySprite.spawn(9, 124, this.posX >> 8, this.posY >> 8, this.facing, 0, 7340032);
            GameWorld.player.flags2 &= -5;
            GameWorld.partner = null;
            return 0;
        }
        // Bit 256 forces down and suppresses jump. Bit 512 replaces all input with right, walking
        // the character regardless of the keys.
        if ((this.flags2 & 256) != 0) {
            GameWorld.inputBits |= GameWorld.keyDown;
            GameWorld.inputBits &= ~GameWorld.keyJump;
        }
        if ((this.flags2 & 512) != 0) {
            GameWorld.inputBits = GameWorld.keyRight;
        }
        // Once the stage is cleared (player bit 1), keys are cleared for both characters.
        if ((GameWorld.player.flags2 & 1) != 0) {
            GameWorld.clearKeys();
        }
        // Shifts the history one slot older before the new frame is written.
        for (int i = this.inputHistory.length - 1; i > 0; i--) {
            this.inputHistory[i] = this.inputHistory[i - 1];
            this.newlyPressed[i] = this.newlyPressed[i - 1];
            this.heldHistory[i] = this.heldHistory[i - 1];
        }
        this.inputHistory[0] = GameWorld.inputBits;
        // Bits set now but not in the previous frame. Example: previous 0b01 and now 0b11 gives
        // 0b10.
        this.newlyPressed[0] = this.inputHistory[0]
                & (this.inputHistory[0] ^ this.inputHistory[1]);
        // A key counts as held only if it was down for three consecutive frames.
        this.heldHistory[0] = this.inputHistory[0]
                & this.inputHistory[1]
                & this.inputHistory[2];
        this.lastRegion = this.region;
        this.region = findRegion(GameSave.mode);
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // A requested switch to mode 1 (bit 1024) waits until the character is standing on ground.
        if ((this.flags2 & 1024) != 0 && (this.stateFlags & 8) != 0) {
            setCharacter(1);
        }
        if (--this.modeTimer >= 0) {
            // 10 << 1 gives a 20-frame blink covering the last ten frames of the timed form and
            // beyond.
            if (this.modeTimer == 10) {
                this.cooldown = modeTimer << 1;
            } else if (this.modeTimer == 0) {
                setCharacter(GameWorld.prevCharMode);
            }
        }
        switch (this.timer) {
        case 0:
            // State 0 is an action animation from a shot: facing can still turn, and a burst or
            // jump can cancel it.
            if (((this.stateFlags & 8) != 0)) {
                this.velX = 0;
            }
            if (isInputPressed(GameWorld.keyLeft)) {
                this.facing = 8;
            } else if (isInputPressed(GameWorld.keyRight)) {
                this.facing = 0;
            }
            if (tryBurst() || tryHurt()) {
                break;
            }
            // 何もなければアニメーション終了待ちへ続く
        case 1:
            // Waits for the animation; death is reported only after the last frame has shown.
            if (!this.renderer.isLastFrame()) {
                break;
            }
            if (this.health <= 0) {
                return 1;
            }
            if (GameSave.status == 0) {
                GameSave.status = 1;
            }
            // Clears bit 2048 so advance and gravity run again. If a burst fired (16), the burst
            // bits 8 and 16 are cleared, ending it.
            this.flags2 &= -2049;
            if ((this.flags2 & 16) != 0) {
                this.flags2 &= -25;
            }
            this.stateFlags &= -3;
            this.timer = 2;
            // 通常状態の処理へ続く
        case 2:
            // While hurt and no longer blinking, a knocked-back character stays in the air
            // untouched until it lands or the player drops below the view bottom (cameraY + 168).
            // Then knockback ends and a 20-frame blink of invulnerability begins, or, at zero
            // health, state 1 plays out the death.
            if ((this.flags2 & 32) != 0 && this.cooldown == 0) {
                if ((this.stateFlags & 8) == 0
                        && (GameWorld.player.posY >> 8) - (LayoutSpecTable.specs[GameWorld.player.type][2] >> 1) <= GameWorld.camera.cameraY + 168) {
                    break;
                }
                this.flags2 &= -5;
                this.velX = 0;
                if (this.health <= 0) {
                    this.timer = 1;
                    break;
                }
                this.cooldown = 20;
            }
            // Order matters: burst, climb, jump and shoot are tried in turn, and the first one
            // that succeeds ends this frame's handling.
            if (!tryBurst() && !tryClimb() && !tryHurt() && !tryShoot()) {
                if ((this.stateFlags & 8) != 0) {
                    this.distance = 0;
                    if (isInputPressed(GameWorld.keyLeft)) {
                        this.facing = 8;
                    } else if (isInputPressed(GameWorld.keyRight)) {
                        this.facing = 0;
                    }
                    this.offsetY = 0;
                    // Crouch lowers the drawing by half the difference between the standing height
                    // (column 2) and column 4. Mode 4 has no crouch offset.
                    if (isInputPressed(GameWorld.keyDown)) {
                        if (GameWorld.charMode != 4) {
                            this.offsetY = (LayoutSpecTable.specs[this.type][2] - LayoutSpecTable.specs[this.type][4]) >> 1;
                        }
                        if ((this.flags2 & 64) == 0) {
                            this.renderer.setSequence(8);
                        } else {
                            this.renderer.setSequence(9);
                        }
                        this.velX = 0;
                    } else if (isInputPressed(GameWorld.keyLeft)) {
                        this.renderer.setSequence(3);
                        this.velX = -(this.moveSpeed << 8);
                    } else if (isInputPressed(GameWorld.keyRight)) {
                        this.renderer.setSequence(3);
                        this.velX = this.moveSpeed << 8;
                    } else {
                        // Idle restarts as a non-looping sequence. Coming from a crouch or a later
                        // sequence (index 8 or above) it starts at frame 2.
                        if ((this.flags2 & 64) == 0) {
                            int seq = this.renderer.sequenceIndex();
                            this.renderer.setSequence(0);
                            this.renderer.loop = false;
                            if (seq >= 8) {
                                this.renderer.setFrame(2);
                            }
                        } else {
                            this.renderer.setSequence(1);
                        }
                        this.velX = 0;
                    }
                } else if ((this.stateFlags & 4) != 0) {
                    if (isInputPressed(GameWorld.keyLeft)) {
                        this.facing = 8;
                    } else if (isInputPressed(GameWorld.keyRight)) {
                        this.facing = 0;
                    }
                    if (this.velY <= 0) {
                        if (this.velX != 0) {
                            this.renderer.setSequence(4);
                        } else {
                            this.renderer.setSequence(6);
                        }
                    } else if (this.velX != 0) {
                        this.renderer.setSequence(5);
                    } else {
                        this.renderer.setSequence(7);
                    }
                } else {
                    if (this.velY <= 0) {
                        this.renderer.setSequence(0);
                    } else {
                        this.renderer.setSequence(2);
                    }
                    this.velX = 0;
                }
            }
            break;
        case 3:
            // Stage exit: sequence 16 plays once, then walking (3) heads right until within 30 px
            // horizontally and 48 px vertically of the exit point in columns 4 and 5 of the spawn
            // table.
            if (this.renderer.sequenceIndex() == 16) {
                if (this.renderer.isLastFrame()) {
                    this.renderer.setSequence(3);
                }
            } else if (this.renderer.sequenceIndex() == 3) {
                this.velX = this.moveSpeed << 8;
                if (Math.abs((this.posX >> 8)
                        - LevelData.spawnTable[GameSave.mode][4]) < 30
                        && Math.abs((this.posY >> 8)
                                - LevelData.spawnTable[GameSave.mode][5]) < 48) {
                    return 1;
                }
            } else if (this.renderer.sequenceIndex() == 0 && GameSave.mode < 5) {
                if (++this.counter > 30) {
                    return 1;
                }
            } else {
                return 1;
            }
            break;
        case 4:
            // The partner's entrance ends when the player's animation reaches its last frame.
            if (GameWorld.player.renderer.isLastFrame()) {
                this.renderer.setSequence(0);
                this.timer = 2;
            }
            break;
        case 5:
            // Frozen: the character is held still, and the countdown only matters once health is
            // 0.
            if (this.health <= 0 && --this.respawnTimer <= 0) {
                return 1;
            }
            this.velX = 0;
            this.velY = 0;
            this.renderer.setSequence(0);
            this.renderer.loop = false;
            break;
        default:
            break;
        }
        if (this == GameWorld.player && this.timer != 5) {
            // Charge normally drains by 2 per frame; stage clear (1) or climbing (2) holds it. It
            // grows by 1 only in mode 1, with no burst armed and attack mode not 6. When tick is 0
            // that also needs fire or magic held; other tick values charge on their own.
            int delta = (this.flags2 & 3) != 0 ? 0 : -2;
            if ((this.flags2 & 8) == 0
                    && (this.flags2 & (1 | 4 | 512)) == 0
                    && GameWorld.charMode == 1
                    && attackMode != 6) {
                if (GameSave.tick == 0) {
                    if (isHeld(GameWorld.keyFire | GameWorld.keyMagic)) {
                        this.phase = 0;
                        delta = 1;
                    }
                } else {
                    delta = 1;
                }
            }
            // Example: from 0, fifteen growing frames reach 15. Draining by 2 empties a full
            // charge in 8 frames.
            this.charge += delta;
            if (this.charge < 0) {
                this.charge = 0;
            } else if (this.charge > 15) {
                this.charge = 15;
            }
            if (delta != 0) {
                // Vibrates once when the charge first reaches full, and lightly while it is
                // draining.
                if (this.charge > this.lastCharge && this.charge >= 15) {
                    GameWorld.vibrateMedium();
                } else if (this.charge < this.lastCharge) {
                    GameWorld.vibrateLight();
                }
            }
        }
        // State 5 skips damage entirely.
        if (this.timer != 5) {
            updateDamage();
        }
        // Upward motion stops while the player's top is above the camera, so nobody can leave the
        // view upward.
        if ((GameWorld.player.posY >> 8) < GameWorld.camera.cameraY && this.velY < 0) {
            this.velY = 0;
        }
        if ((this.stateFlags & 4) != 0) {
            this.distance += Math.abs(this.velX);
            // After 96 px of airborne travel, 24576 in fixed point, sideways speed drops to 1/256
            // px.
            if (this.distance >= 96 << 8) {
                this.velX = this.velX > 0 ? 1 : -1;
            }
        }
        // Movement is skipped during the transform freeze.
        if ((this.flags2 & 2048) == 0) {
            advance();
        }
        // Queued shifts are not applied while the player's burst is armed, but they are discarded
        // either way.
        if ((GameWorld.player.flags2 & 8) == 0) {
            this.posX += this.pendingDx;
            this.posY += this.pendingDy;
        }
        this.pendingDx = this.pendingDy = 0;
        this.flags2 &= ~(64 | 128);
        if ((this.flags2 & 2048) == 0 && (this.flags2 & 2) == 0) {
            if (GameSave.mode == 1) {
                final int[] zoneA = {0, 0, 0, 0, 0};
                // In mode 1 a fixed box pins the x position to 1842 and stops sideways motion.
                if ((GameWorld.player.posX >> 8) > 1838
                        && (GameWorld.player.posX >> 8) < 1860
                        && (GameWorld.player.posY >> 8) > (138 - 8)
                        && (GameWorld.player.posY >> 8) <= (166 - 8)) {
                    this.posX = 1842 << 8;
                    this.velX = 0;
                }
            }
            if (GameWorld.player == this) {
                // stateFlags & (stateFlags ^ lastFlags) & 8 is non-zero only on the frame bit 8
                // turns on, which is the landing frame.
                if ((this.stateFlags & (this.stateFlags ^ this.lastFlags) & 8) != 0
                        && this.health > 0) {
                    GameWorld.vibrateMedium();
                    this.distance = 0;
                }
                this.lastFlags = this.stateFlags;
            }
            applyGravity();
        }
        // Mode 2 adds edge pushing and fall checks every frame.
        if (GameSave.mode == 2) {
            snapToGround();
            checkFall();
        }
        return 0;
    }

    @Override
    public final void paint(Graphics g) {
        // The charge aura is 36x34 cells from images[6]: the row at y 34 when full, and the row at
        // y 0 while charging and not falling. The -18 and -17 offsets centre a cell on the
        // character.
        this.drawTransform = 0;
        if (this.charge >= 15) {
            drawFrame(g, GameWorld.images[6], (this.posX >> 8) - 18, (this.posY >> 8) - 17, 0 + this.frameIndex * 36, 34, 36, 34, this.drawTransform);
            if (!Animation.paused) {
                // + binds before &, so the cell steps 0,1,2,3,0.
                this.frameIndex = this.frameIndex + 1 & 3;
            }
        } else if (this.charge > 0 && this.charge >= this.lastCharge) {
            drawFrame(g, GameWorld.images[6], (this.posX >> 8) - 18, (this.posY >> 8) - 17, 0 + this.frameIndex * 36, 0, 36, 34, this.drawTransform);
            if (!Animation.paused) {
                this.frameIndex = this.frameIndex + 1 & 3;
            }
        }
        // Updating lastCharge here means update compares the charge against its value at the last
        // paint.
        this.lastCharge = this.charge;
        // Odd cooldown hides the sprite, but the animation still advances so its timing does not
        // stall during the blink.
        if ((this.cooldown & 1) == 0) {
            paintAt(g, this.posX, this.posY, this.facing);
        } else {
            this.renderer.advance();
        }
        if (this.dustAnim != null) {
            // The dust is centred on the character and shifted by half the height difference (spec
            // 131 against this type), so the two share a bottom edge.
            int x = (this.posX >> 8) - (LayoutSpecTable.specs[131][1] >> 1);
            int y = (this.posY >> 8) - (LayoutSpecTable.specs[131][2] >> 1);
            y -= (LayoutSpecTable.specs[131][2] - LayoutSpecTable.specs[this.type][2]) >> 1;
            g.setColor(128, 128, 128);
            this.dustAnim.draw(g, x - GameWorld.camera.cameraX, y - GameWorld.camera.cameraY + 41, this.drawTransform);
            this.dustAnim.advance();
            if (this.dustAnim.isLastFrame()) {
                this.dustAnim = null;
            }
        }
    }

    private final boolean isInputPressed(int keys) {
        // Index 3 gives the partner a three-frame delay on all three queries.
        int idx = (this != GameWorld.partner) ? 0 : 3;
        return (this.inputHistory[idx] & keys) != 0;
    }

    private final boolean isNewlyPressed(int keys) {
        int idx = (this != GameWorld.partner) ? 0 : 3;
        return (this.newlyPressed[idx] & keys) != 0;
    }

    private final boolean isHeld(int keys) {
        int idx = (this != GameWorld.partner) ? 0 : 3;
        return (this.heldHistory[idx] & keys) != 0;
    }

    private boolean tryShoot() {
        this.offsetY = 0;
        // Stage clear or the forced walk blocks shooting, though the partner reads the player's
        // flags here.
        if ((GameWorld.player.flags2 & (1 | 512)) != 0) {
            return false;
        }
        if (isInputPressed(GameWorld.keyLeft)) {
            this.facing = 8;
        } else if (isInputPressed(GameWorld.keyRight)) {
            this.facing = 0;
        }
        // Facing still turns in mode 4 even though it cannot shoot.
        if (GameWorld.charMode == 4) {
            return false;
        }
        // GameSave.tick picks the trigger: 0 needs a fresh press, 1 fires while the button is
        // down, and 2 fires unless left or right is down. Any other value never blocks.
        if (GameSave.tick == 0) {
            if (!GameWorld.isPressed(GameWorld.keyFire)) {
                return false;
            }
        } else if (GameSave.tick == 1) {
            if (!GameWorld.isDown(GameWorld.keyFire)) {
                return false;
            }
        } else {
            if (GameSave.tick == 2) {
                if (GameWorld.isDown(GameWorld.keyLeft | GameWorld.keyRight)) {
                    return false;
                }
            }
        }
        // Only a standing shot in free control stops sideways motion; air shots keep momentum.
        if (this.timer == 2 && (this.stateFlags & 4) == 0) {
            this.velX = 0;
        }
        int muzzleDx = this.facing == 8 ? -8 : 8;
        // The projectile type is 84 plus the mode, so 84..90 for the player and always 85 for the
        // partner.
        int shotMode = (GameWorld.player == this) ? Character.attackMode
                : 1;
        // Up fires with direction 12 from 10 px above centre. Down while standing is a crouch shot
        // from the muzzle, and down in the air fires direction 4 from 18 px below.
        if (isInputPressed(GameWorld.keyUp)) {
            Monster.spawn(shotMode + 84, this, this.posX >> 8, (this.posY >> 8) - 10, 12, 0);
            this.renderer.setSequence(12);
        } else if (isInputPressed(GameWorld.keyDown)) {
            if ((this.stateFlags & 8) != 0) {
                this.offsetY = (LayoutSpecTable.specs[this.type][2] - LayoutSpecTable.specs[this.type][4]) >> 1;
                Monster.spawn(shotMode + 84, this, (this.posX >> 8) + muzzleDx, (this.posY >> 8) + 8, this.facing, 0);
                if ((this.flags2 & 64) == 0) {
                    this.renderer.setSequence(14);
                } else {
                    this.renderer.setSequence(15);
                }
            } else {
                Monster.spawn(shotMode + 84, this, this.posX >> 8, (this.posY >> 8) + 18, 4, 0);
                this.renderer.setSequence(13);
            }
        } else {
            Monster.spawn(shotMode + 84, this, (this.posX >> 8) + muzzleDx, (this.posY >> 8) - 6, this.facing, 0);
            this.renderer.setSequence(11);
        }
        // State 0 plays the shot animation from its first frame, then falls through to state 1 and
        // back to control.
        this.timer = 0;
        this.renderer.setFrame(0);
        return true;
    }

    private boolean tryBurst() {
        // Once armed (bit 8) the input gate is skipped, so a burst armed in the air fires on the
        // first grounded frame.
        if ((this.flags2 & 8) == 0) {
            if (GameSave.tick == 0) {
                // With tick 0 and phase 0 the burst waits for fire and magic to be released. Phase
                // 1 has no gate, and phase 2 waits until they stop being held. Other tick values
                // need a fresh magic press.
                if (this.phase == 0) {
                    if (GameWorld.isDown(GameWorld.keyFire
                            | GameWorld.keyMagic)) {
                        return false;
                    }
                } else if (this.phase == 1) {
                } else if (this.phase == 2) {
                    if (isHeld(GameWorld.keyFire | GameWorld.keyMagic)) {
                        return false;
                    }
                    System.out.println("??????????\u30bf\u30a4\u30d72");
                }
            } else {
                if (!GameWorld.isPressed(GameWorld.keyMagic)) {
                    return false;
                }
            }
        }
        // A full charge arms the burst and clears bit 16 so it can fire again.
        if (this.charge >= 15) {
            this.flags2 |= 4 | 8;
            this.flags2 &= ~16;
        }
        // Firing also requires not climbing and standing on ground.
        if ((this.flags2 & 8) != 0
                && (this.flags2 & 2) == 0
                && (this.stateFlags & 8) != 0) {
            this.flags2 |= 16;
            switch (attackMode) {
            case 0:
                // Mode 0: one type-97 object at the character plus five type-92 objects 108 px
                // above, direction 4, with indices 4 down to 0.
                Monster.spawn(97, this, this.posX >> 8, this.posY >> 8, this.facing, 0);
                Monster.spawn(92, this, this.posX >> 8, (this.posY >> 8) - 108, 4, 4);
                Monster.spawn(92, this, this.posX >> 8, (this.posY >> 8) - 108, 4, 3);
                Monster.spawn(92, this, this.posX >> 8, (this.posY >> 8) - 108, 4, 2);
                Monster.spawn(92, this, this.posX >> 8, (this.posY >> 8) - 108, 4, 1);
                Monster.spawn(92, this, this.posX >> 8, (this.posY >> 8) - 108, 4, 0);
                GameWorld.vibrateMedium();
                break;
            case 1:
                // Mode 1: a type-1 partner appears 6 px behind and 2 px up on the player's layer.
                // It is settled onto ground only when the player has no blocker, then stepped a
                // further 6 px backward along the ground.
                GameWorld.partner = new Character(1, 0, GameWorld.images[5]);
                if (this.facing == 8) {
                    GameWorld.partner.spawnAt((this.posX >> 8) + 6, (this.posY >> 8) - 2, this.facing);
                } else {
                    GameWorld.partner.spawnAt((this.posX >> 8) - 6, (this.posY >> 8) - 2, this.facing);
                }
                GameWorld.partner.layer = GameWorld.player.layer;
                if (GameWorld.player.blocker == null) {
                    GameWorld.partner.settleOnGround();
                }
                if (this.facing == 8) {
                    GameWorld.partner.velX = (6) << 8;
                } else {
                    GameWorld.partner.velX = -((6) << 8);
                }
                GameWorld.partner.stepAlongGround();
                GameWorld.partner.velX = 0;
                // The constructor built frames for the current charMode, so the partner's
                // animation is rebuilt with table 1 to match type 1.
                GameWorld.partner.renderer = new Animation(GameWorld.partner.image, FrameTable.frames[1], LayoutSpecTable.specs[GameWorld.partner.type][1], LayoutSpecTable.specs[GameWorld.partner.type][2]);
                GameWorld.partner.renderer.setSequence(17);
                // The partner starts in state 4 and blinks for 80 frames.
                GameWorld.partner.timer = 4;
                GameWorld.partner.cooldown = 80;
                this.stateTimer = 80;
                GameWorld.vibrateMedium();
                break;
            case 2:
                Monster.spawn(93, this, this.posX >> 8, this.posY >> 8, this.facing, 0);
                GameWorld.vibrateMedium();
                break;
            case 3:
                // Mode 3: a type-97 object plus sixteen type-94 objects, indices 0..7 in each of
                // directions 8 and 0.
                Monster.spawn(97, this, this.posX >> 8, this.posY >> 8, this.facing, 0);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 8, 3);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 8, 2);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 8, 1);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 8, 0);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 0, 3);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 0, 2);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 0, 1);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 0, 0);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 8, 7);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 8, 6);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 8, 5);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 8, 4);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 0, 7);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 0, 6);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 0, 5);
                Monster.spawn(94, this, this.posX >> 8, this.posY >> 8, 0, 4);
                GameWorld.vibrateMedium();
                break;
            case 4:
                // Mode 4: one type-95 object placed so its vertical centre is offset by half the
                // height difference against this type.
                Monster.spawn(95, this, this.posX >> 8, (this.posY >> 8) + ((LayoutSpecTable.specs[this.type][2] - LayoutSpecTable.specs[95][2]) >> 1), 8, 0);
                GameWorld.vibrateMedium();
                break;
            case 5:
                // Mode 5: a type-97 object plus eight type-96 objects, indices 0..3 in each
                // direction. Mode 6 spawns nothing but still plays the burst animation.
                Monster.spawn(97, this, this.posX >> 8, this.posY >> 8, this.facing, 0);
                Monster.spawn(96, this, this.posX >> 8, this.posY >> 8, 8, 0);
                Monster.spawn(96, this, this.posX >> 8, this.posY >> 8, 8, 1);
                Monster.spawn(96, this, this.posX >> 8, this.posY >> 8, 8, 2);
                Monster.spawn(96, this, this.posX >> 8, this.posY >> 8, 8, 3);
                Monster.spawn(96, this, this.posX >> 8, this.posY >> 8, 0, 0);
                Monster.spawn(96, this, this.posX >> 8, this.posY >> 8, 0, 1);
                Monster.spawn(96, this, this.posX >> 8, this.posY >> 8, 0, 2);
                Monster.spawn(96, this, this.posX >> 8, this.posY >> 8, 0, 3);
                GameWorld.vibrateMedium();
                break;
            default:
                break;
            }
            // State 1 waits for sequence 17 to end, then clears the burst bits.
            this.renderer.setSequence(17);
            this.stateFlags |= 2;
            clearTarget();
            this.timer = 1;
            this.velX = 0;
            return true;
        }
        return false;
    }

    private boolean tryHurt() {
        // A jump starts only from ground on a fresh press of any of the three jump keys.
        if ((this.stateFlags & 8) != 0 && isNewlyPressed(GameWorld.keyJump)
                || (this.stateFlags & 8) != 0 && isNewlyPressed(GameWorld.keyJumpLeft)
                || (this.stateFlags & 8) != 0 && isNewlyPressed(GameWorld.keyJumpRight)) {
            Character.combo = 0;
            if (this == GameWorld.player) {
                GameWorld.vibrateMedium();
            }
            // Direction comes from a directional jump key or from left/right being down; otherwise
            // the jump is straight up.
            if (isNewlyPressed(GameWorld.keyJumpLeft)
                    || isInputPressed(GameWorld.keyLeft)) {
                this.renderer.setSequence(4);
                this.velX = -(this.moveSpeed << 8);
                this.facing = 8;
            } else if (isNewlyPressed(GameWorld.keyJumpRight)
                    || isInputPressed(GameWorld.keyRight)) {
                this.renderer.setSequence(4);
                this.velX = this.moveSpeed << 8;
                this.facing = 0;
            } else {
                this.renderer.setSequence(6);
                this.velX = 0;
            }
            // Bit 128 halves the launch: -5056 >> 1 is -2528.
            launch(this.velX, -5056 >> ((this.flags2 & 128) == 0 ? 0 : 1));
            return true;
        }
        return false;
    }

    private boolean tryClimb() {
        if (GameWorld.charMode == 4) {
            this.flags2 &= ~2;
            return false;
        }
        // Starting to climb needs up or down while grounded; once climbing (bit 2) the ladder
        // search runs every frame.
        if ((this.flags2 & 2) == 0) {
            if (!(isInputPressed(GameWorld.keyUp | GameWorld.keyDown))) {
                return false;
            }
            if ((this.stateFlags & 8) == 0) {
                return false;
            }
        }
        int dy = 0;
        // dy shifts the ladder's vertical bounds so the direction of travel exits at an end.
        // Example: top 100 and up held means the feet must be at 102 or lower, so at 101 the
        // character dismounts.
        if (isInputPressed(GameWorld.keyUp)) {
            dy = 2;
        } else if (isInputPressed(GameWorld.keyDown)) {
            dy = -2;
        }
        int tx = this.posX >> 8;
        // The probe point is at the feet: centre plus half the spec height.
        int ty = (this.posY >> 8) + (LayoutSpecTable.specs[this.type][2] >> 1);
        int[][] zones = LevelData.ladders[GameSave.mode];
        int zone;
        for (zone = 0; zone < zones.length; zone++) {
            if (zones[zone][0] <= tx && zones[zone][2] >= tx
                    && zones[zone][1] + dy <= ty && zones[zone][3] + dy >= ty) {
                // The character is snapped to the horizontal centre of the ladder it is on.
                tx = (zones[zone][0] + zones[zone][2]) >> 1;
                break;
            }
        }
        // No ladder found: a climber dismounts into idle frame 2, back to free control on layer 2
        // with vertical motion stopped. A non-climber simply fails.
        if (zone == zones.length) {
            if ((this.flags2 & 2) != 0) {
                this.flags2 &= ~2;
                this.renderer.setSequence(0);
                this.renderer.loop = false;
                this.renderer.setFrame(2);
                this.timer = 2;
                this.layer = 2;
                this.velY = 0;
                return true;
            }
            return false;
        }
        this.renderer.setSequence(10);
        if (isInputPressed(GameWorld.keyUp)) {
            // The climb cycle steps one of four frames per update. When cooldown and the new frame
            // are both odd it skips one more, so climbing looks faster while blinking.
            this.renderer.setFrame(this.renderer.currentFrameIndex() + 1 & 3);
            if ((this.cooldown & 1) + (this.renderer.currentFrameIndex() & 1) == 2)
            {
                this.renderer.setFrame(this.renderer.currentFrameIndex() + 1 & 3);
            }
            this.velY = -(this.climbSpeed << 8);
            // ty is moved 4 px in the travel direction before the top-of-ladder check.
            ty -= 4;
        } else if (isInputPressed(GameWorld.keyDown)) {
            this.renderer.setFrame(this.renderer.currentFrameIndex() + 1 & 3);
            if ((this.cooldown & 1) + (this.renderer.currentFrameIndex() & 1) == 2)
            {
                this.renderer.setFrame(this.renderer.currentFrameIndex() + 1 & 3);
            }
            this.velY = (this.climbSpeed << 8);
            ty += 4;
        } else {
            this.velY = 0;
        }
        // Near the top, frame 5 is used within climbSpeed px and frame 4 within twice that.
        // Example: climbSpeed 6, top 100, ty 104 gives -4 > -6, so frame 5; ty 110 gives -10 >
        // -12, so frame 4.
        if (zones[zone][1] - ty > -this.climbSpeed) {
            this.renderer.setFrame(5);
        } else if (zones[zone][1] - ty > -(this.climbSpeed << 1)) {
            this.renderer.setFrame(4);
        }
        this.flags2 |= 2;
        this.posX = tx << 8;
        this.velX = 0;
        return true;
    }

    private final void updateDamage() {
        // A dead character takes no more hits.
        if (this.health == 0) {
            return;
        }
        if ((this.flags2 & 32) != 0 && this.cooldown > 0) {
            // a touch during the blink costs nothing
            clearTarget();
            // The blink's last frame ends invulnerability.
            if (this.cooldown == 1) {
                this.flags2 &= -33;
                this.stateFlags &= -3;
                return;
            }
        } else if ((this.stateFlags & 1) != 0) {
            // Touching type 100 upgrades the form: modes 0 and 1 become 4, mode 2 becomes 3, and
            // higher modes are left unchanged.
            if (this.target.type == 100) {
                if (GameWorld.charMode <= 2) {
                    if (GameWorld.charMode <= 1) {
                        setCharacter(4);
                    } else {
                        setCharacter(3);
                    }
                }
            } else if ((this.flags2 & 32) == 0) {
                this.flags2 &= ~2;
                this.cooldown = 0;
                this.modeTimer = 0;
                this.health--;
                // Modes 2 and 3 die at once: health is forced to 0 and the death sequence plays.
                // Other modes drop to mode 2 with its single point.
                if (GameWorld.charMode == 2 || GameWorld.charMode == 3) {
                    setCharacter(2);
                    this.renderer.setSequence(18);
                    this.renderer.loop = false;
                    GameWorld.stopAudio();
                    GameWorld.playSound(GameWorld.soundDeath);
                    this.health = 0;
                } else {
                    GameWorld.vibrateMedium();
                    EnemySprite.spawn(13, 126, this.posX >> 8, this.posY >> 8, this.facing, 0, 4194305);
                    setCharacter(2);
                    this.renderer.setSequence(17);
                }
                // Knockback of 8 px per step opposite the target's facing, with the character
                // turned toward it, then a full-height launch.
                if (this.target.facing == 8) {
                    this.facing = 0;
                    this.velX = -((8) << 8);
                } else {
                    this.facing = 8;
                    this.velX = (8) << 8;
                }
                this.stateFlags &= ~4;
                launch(this.velX, -5056);
                this.flags2 |= 32;
                this.stateFlags |= 2;
                this.timer = 2;
            }
            // Any contact cancels an armed or fired burst.
            this.flags2 |= 4;
            this.flags2 &= ~(8 | 16);
            clearTarget();
        }
    }

    private void setCharacter(int mode) {
        this.flags2 &= ~1024;
        // Remaps one way each: from 2 a request for 1 becomes 0, and in mode 1 a request for 0
        // stays 1.
        if (GameWorld.charMode == 2 && mode == 1) {
            mode = 0;
        } else if (GameWorld.charMode == 1 && mode == 0) {
            mode = 1;
        }
        if (GameWorld.charMode != mode) {
            GameWorld.prevCharMode = GameWorld.charMode;
            GameWorld.charMode = mode;
            // Keeps the feet level across a size change. Example: height 32 at y 100 puts the feet
            // at 116; a new height of 16 gives y 108.
            int centerY = (this.posY >> 8) + (LayoutSpecTable.specs[this.type][2] >> 1);
            this.type = 0 + mode;
            this.image = GameWorld.images[mode];
            this.renderer = new Animation(this.image, FrameTable.frames[mode], LayoutSpecTable.specs[this.type][1], LayoutSpecTable.specs[this.type][2]);
            this.posY = (centerY - (LayoutSpecTable.specs[this.type][2] >> 1)) << 8;
            switch (mode) {
            case 0:
                this.modeTimer = 0;
                this.health = 2;
                if (GameWorld.prevCharMode < 3) {
                    GameWorld.vibrateMedium();
                }
                break;
            case 1:
                this.modeTimer = 0;
                this.health = 2;
                if (GameWorld.prevCharMode != 4) {
                    // Entering mode 1 from any mode but 4 freezes movement (2048) and plays
                    // sequence 18 in state 1, with the dust effect, until the animation ends.
                    this.renderer.setSequence(18);
                    this.flags2 |= 2048;
                    this.timer = 1;
                    this.stateFlags |= 2;
                    this.velX = 0;
                    this.dustAnim = new Animation(GameWorld.loadImage(LayoutSpecTable.specs[131][8]), FrameTable.frames[131], LayoutSpecTable.specs[131][1], LayoutSpecTable.specs[131][2]);
                    GameWorld.vibrateMedium();
                }
                break;
            case 2:
                this.modeTimer = 0;
                this.health = 1;
                break;
            case 3:
                // Modes 3 and 4 last 60 frames before modeTimer reverts them.
                this.modeTimer = 60;
                this.health = 1;
                EnemySprite.spawn(9, 124, this.posX >> 8, this.posY >> 8, this.facing, 0, 7340032);
                break;
            case 4:
                this.modeTimer = 60;
                this.health = 2;
                EnemySprite.spawn(9, 124, this.posX >> 8, this.posY >> 8, this.facing, 0, 7340032);
                break;
            }
            // Any real mode change drops the charge and any burst.
            this.charge = 0;
            this.flags2 &= ~(4 | 8 | 16);
            this.moveSpeed = 8;
            this.climbSpeed = 6;
            if (mode == 3) {
                this.moveSpeed >>= 1;
                this.climbSpeed >>= 1;
            }
        }
    }

    private void setAttackMode(int mode) {
        // Re-selecting the current mode keeps the charge.
        if (Character.attackMode != mode) {
            Character.attackMode = mode;
            this.charge = 0;
            this.flags2 &= ~(4 | 8 | 16);
        }
    }

    protected final void onDefeat() {
        // Already dead: nothing happens, so repeated calls are harmless.
        if (this.health == 0) {
            return;
        }
        // Twenty frames of state 5 before a dead character reports done.
        this.respawnTimer = 20;
        if (GameWorld.partner != null) {
            // 80 makes the partner's next increment pass 80, so it leaves on its next update.
            GameWorld.partner.stateTimer = 80;
        }
        // Only the player plays death; a partner calling this only sets the counters above.
        if (this == GameWorld.player) {
            GameWorld.stopAudio();
            GameWorld.playSound(GameWorld.soundDeath);
            setCharacter(2);
            this.renderer.setSequence(18);
            this.renderer.loop = false;
            this.stateFlags |= 2;
            this.health = 0;
            this.velX = 0;
            this.timer = 1;
        }
    }

    // Swallowed by a catcher (Chaser): stops dead and loses the life when respawnTimer runs out.
    protected final void stopMoving() {
        // Velocity is cleared even when onDefeat returns early.
        this.velX = 0;
        this.velY = 0;
        onDefeat();
    }

    // Let go after a hold (StalkerEnemy): idle pose from its first frame, normal control again.
    protected final void resetFrames() {
        // Velocity is left as it is.
        this.renderer.setSequence(0);
        this.renderer.setFrame(0);
        this.timer = 2;
    }

    private final boolean checkFall() {
        // A character marked by bit 256 is defeated once it touches ground or a blocker.
        if ((this.stateFlags & 256) != 0
                && ((this.stateFlags & 8) != 0 || this.blocker != null)) {
            onDefeat();
            return false;
        }
        // Ground is probed 24 px below at the previous x. A non-negative offset within the upward
        // motion since lastY marks the fall. lastY only advances on frames with no mark.
        int ground = GameWorld.groundOffsetAt(this.prevX >> 8, (this.posY >> 8) + 24, 0) + 24;
        if (ground <= (this.lastY - this.posY) >> 8 && ground >= 0) {
            this.stateFlags |= 256;
            return false;
        }
        this.lastY = this.posY;
        return true;
    }

    private void snapToGround() {
        int tx = this.posX >> 8;
        // Probes at the centre and at both edges half a width away (spec column 5), a quarter of
        // the height (column 6) above a 24 px offset.
        int ty = (this.posY >> 8) - LayoutSpecTable.specs[this.type][6] / 4 + 24;
        int centerGround = GameWorld.groundOffsetAt(tx, ty, 0) + 24;
        int leftGround = GameWorld.groundOffsetAt(tx - LayoutSpecTable.specs[this.type][5] / 2, ty, 0) + 24;
        int rightGround = GameWorld.groundOffsetAt(tx + LayoutSpecTable.specs[this.type][5] / 2, ty, 0) + 24;
        int maxHeight = (LayoutSpecTable.specs[this.type][6] * 3) / 4;
        // If the centre has no usable ground, the body is pushed 1 px at a time away from
        // whichever edge reads an offset in [0, three quarters of the height), probing again after
        // each step.
        if (centerGround < 0 || centerGround >= LayoutSpecTable.specs[this.type][6]) {
            while (leftGround >= 0 && leftGround < maxHeight) {
                this.posX += 1 << 8;
                leftGround = GameWorld.groundOffsetAt(tx - LayoutSpecTable.specs[this.type][5] / 2, ty, 0) + 24;
                tx++;
            }
            while (rightGround >= 0 && rightGround < maxHeight) {
                this.posX -= 1 << 8;
                rightGround = GameWorld.groundOffsetAt(tx + LayoutSpecTable.specs[this.type][5] / 2, ty, 0) + 24;
                tx--;
            }
        }
        // Only airborne characters are lifted onto an edge's ground.
        if ((this.stateFlags & 4) == 0) {
            return;
        }
        if (leftGround >= 0 && leftGround < maxHeight) {
            this.posY += leftGround << 8;
        } else if (rightGround >= 0 && rightGround < maxHeight) {
            this.posY += rightGround << 8;
        }
        // A fixed box in this stage marks the fall bit.
        if (this.posX >> 8 > 867 && this.posY >> 8 < 247
                && this.posX >> 8 < 891) {
            this.stateFlags |= 256;
        }
    }

    public final int findRegion(int mode) {
        // While knocked back in the air the old region is kept, so no crossing is reported
        // mid-knockback.
        if (this.timer == 2 && (this.flags2 & 32) != 0 && (this.stateFlags & 8) == 0) {
            return this.region;
        }
        for (int idx = 0; idx < LevelData.areas[mode].length; idx++) {
            // Areas are half-open rectangles x0, y0, x1, y1, and the first match wins.
            if ((this.posX >> 8) >= LevelData.areas[mode][idx][0]
                    && (this.posY >> 8) >= LevelData.areas[mode][idx][1]
                    && (this.posX >> 8) < LevelData.areas[mode][idx][2]
                    && (this.posY >> 8) < LevelData.areas[mode][idx][3]) {
                return idx;
            }
        }
        return -1;
    }

    public final void handleCommand(int command) {
        // Every command vibrates, unknown ones included.
        GameWorld.vibrateMedium();
        switch (command) {
        case 137:
            GameSave.addScore(200);
            break;
        case 138:
            GameSave.addScore(500);
            break;
        case 139:
            GameSave.incrementLives(1);
            break;
        case 140:
            // Stage clear drops a higher form: mode 2 becomes 0, and modes 3 and 4 become 1 if the
            // previous mode was 1, otherwise 0.
            if (GameWorld.charMode > 1) {
                if (GameWorld.charMode == 2) {
                    this.setCharacter(0);
                } else if (GameWorld.prevCharMode != 1) {
                    this.setCharacter(0);
                } else {
                    this.setCharacter(1);
                }
            }
            this.layer = 2;
            this.settleOnGround();
            GameWorld.stopAudio();
            GameWorld.resetStage();
            GameWorld.playSound(GameWorld.soundStage);
            GameSave.status = 3;
            GameSave.addScore(5000);
            // Bit 1 freezes both characters' input, shooting and charging from here on.
            this.flags2 |= 1;
            // Mode 4 without attack mode 6 holds idle for 31 updates; otherwise the character
            // walks to the exit point.
            if (GameSave.mode == 4 && attackMode != 6) {
                this.renderer.setSequence(0);
                this.renderer.loop = false;
            } else {
                this.renderer.setSequence(16);
            }
            this.timer = 3;
            this.facing = 0;
            this.velX = 0;
            // counter is zeroed for the state-3 wait.
            this.counter = 0;
            break;
        case 142:
            setAttackMode(0);
            break;
        case 143:
            setAttackMode(1);
            break;
        case 144:
            setAttackMode(2);
            break;
        case 145:
            setAttackMode(3);
            break;
        case 146:
            setAttackMode(4);
            break;
        case 147:
            setAttackMode(5);
            break;
        case 148:
            setAttackMode(6);
            break;
        case 149:
            setCharacter(0);
            break;
        case 150:
            // Only requests mode 1; update applies it on the next grounded frame.
            this.flags2 |= 1024;
            break;
        default:
            break;
        }
    }
}
