/*
 * Keeps a static pool of pickups, effects and debris. spawn fills the first empty slot, loads the
 * image for packId and sets start values by role. updateAll then runs each live instance's
 * role-specific state machine on timer once per frame, releasing and clearing slots that should
 * not stay. Role 6 objects rest and wait for player contact, or, for type 140, fly to a point from
 * LevelData.spawnTable. Role 8 follows its linkPrev object and later becomes a drop. Role 9 lasts
 * until its animation's last frame, and role 13 is debris thrown in six pieces.
 * LevelData.liveDrops and weaponDrops are raised and lowered here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 场景内敌人与道具的对象池。
 *
 * <p>生成时按 {@code role} 预设运动参数，每帧按 {@code role} 分支更新；
 * 不再存活的实例会释放资源并清空槽位。</p>
 */
public final class EnemySprite extends Sprite {

    /** 场景内的所有存活中实例。 */
    public static EnemySprite[] sprites = null;

    /** 闪烁倒计时（非零且为奇数时本帧不绘制）。 */
    private int blinkCount = 0;

    /**
     * 仅由 {@link #spawn} 调用。
     *
     * @param role   角色编号
     * @param packId 类型编号，用于选取帧表
     * @param slot   池槽下标
     * @param image  整图
     */
    private EnemySprite(int role, int packId, int slot, Image image) {
        super(role, packId, slot, 0, 0, 0, image);
        // Replaces the renderer with an Animation built from the frame table of packId and two
        // values from this object's LayoutSpecTable row.
        this.renderer = new Animation(image, FrameTable.frames[packId],
                LayoutSpecTable.specs[this.type][1], LayoutSpecTable.specs[this.type][2]);
    }

    /**
     * 在指定坐标生成一个实例并按 {@code role} 初始化速度、状态等。
     *
     * @param roleType 角色编号
     * @param packId   类型编号，同时用于选取图片
     * @param gridX    出生点横坐标（左移 8 位后存入）
     * @param gridY    出生点纵坐标（左移 8 位后存入）
     * @param dir      初始朝向
     * @param extra    附加参数
     * @param posZ     写入 priority 的值
     * @return 池槽下标；池满或图片缺失时返回 {@code -1}
     */
    public static final int spawn(int roleType, int packId, int gridX, int gridY, int dir, int extra, int posZ) {
        // Takes the first null slot; slot stays -1 when all slots are in use.
        int slot = -1;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == null) {
                slot = i;
                break;
            }
        }
        Image image;
        // The image is loaded before the slot is checked, so a full pool still triggers the load
        // but returns -1.
        if ((image = GameWorld.loadImage(LayoutSpecTable.specs[packId][8])) != null && slot != -1) {
            sprites[slot] = new EnemySprite(roleType, packId, slot, image);
            EnemySprite npc = sprites[slot];
            // Positions are fixed point with 8 fractional bits, so one pixel equals 256.
            npc.posX = gridX << 8;
            npc.posY = gridY << 8;
            npc.facing = dir;
            npc.extraFlags = extra;
            npc.priority = posZ;
            switch (npc.role) {
                case 6:
                    if (npc.type != 140) {
                        npc.frameIndices = new int[1];
                        npc.flags &= -3;
                        // The rest line is 3 px above the spawn point. The start speed of -12 px
                        // per frame first carries the object upward past that line.
                        npc.frameIndices[0] = npc.posY - 768;
                        npc.velY = -3072;
                        npc.timer = 0;
                        break;
                    } else {
                        // Type 140 uses only frameIndices[0] in updateAll, as its per-frame
                        // vertical acceleration.
                        npc.frameIndices = new int[2];
                        npc.timer = 0;
                        break;
                    }
                case 8:
                    npc.timer = 0;
                    break;
                case 9:
                    npc.stateFlags |= 2;
                    break;
                case 13:
                    npc.flags &= -3;
                    npc.timer = 0;
                    int[][] offsets = {new int[]{-3, -12}, new int[]{3, -12}, new int[]{-3, 0}, new int[]{3, 0}, new int[]{-3, 12}, new int[]{3, 12}};
                    int[] velocitiesX = {-768, 768, -512, 512, -256, 256};
                    int[] velocitiesY = {-1792, -1792, -1024, -1024, -512, -512};
                    // Row 0, used when facing is 8, swaps each left/right pair of sequences.
                    // Adding 6*timer selects the second set of six sequences.
                    int[][] sequences = {new int[]{1, 0, 3, 2, 5, 4}, new int[]{0, 1, 2, 3, 4, 5}};
                    // 第一块负责生成其余五块碎片
                    if (npc.extraFlags == 0) {
                        for (int part = 1; part < 6; part++) {
                            spawn(13, 126, npc.posX >> 8, npc.posY >> 8, npc.facing, part, npc.priority);
                        }
                    }
                    // extraFlags indexes the six-entry tables, so it must lie between 0 and 5.
                    npc.posX += offsets[npc.extraFlags][0] << 8;
                    npc.posY += offsets[npc.extraFlags][1] << 8;
                    npc.velX = velocitiesX[npc.extraFlags];
                    npc.velY = velocitiesY[npc.extraFlags];
                    if (GameWorld.charMode == 0 || (GameWorld.charMode == 4 && GameWorld.prevCharMode == 0)) {
                        npc.timer = 0;
                    } else {
                        npc.timer = 1;
                    }
                    npc.counter = npc.facing == 8 ? 0 : 1;
                    npc.renderer.setSequence((6 * npc.timer) + sequences[npc.counter][npc.extraFlags]);
                    break;
            }
            return slot;
        }
        return -1;
    }

    /** 分配槽位数组。 */
    public static final void initPool() {
        sprites = new EnemySprite[64];
    }

    /**
     * 每帧更新全部存活实例；不再存活的实例调用 {@link #releaseResources()} 并清空槽位。
     *
     * @return 始终为 {@code 1}
     */
    public static final int updateAll() {
        for (int i = 0; i < sprites.length; i++) {
            // Roles without a case keep their slot.
            boolean keep = true;
            if (sprites[i] != null) {
                EnemySprite npc = sprites[i];
                switch (npc.role) {
                    case 6:
                        if (npc.type != 140) {
                            boolean stays = npc.isNearCamera();
                            switch (npc.timer) {
                                case 0:
                                    // Gravity adds 1024 per frame. From -3072 the speed goes
                                    // -2048, -1024, 0, then turns positive. The object settles
                                    // once it is moving down and reaches the rest line.
                                    npc.velY += 1024;
                                    if (npc.velY <= 0 || npc.posY < npc.frameIndices[0]) {
                                        npc.advance();
                                        // Type 148 ignores contact while moving; it is handled
                                        // only after landing.
                                        if (npc.type != 148) {
                                            stays = npc.tryAttack();
                                            break;
                                        }
                                    } else {
                                        npc.posY = npc.frameIndices[0];
                                        npc.velY = 0;
                                        if (npc.type != 148) {
                                            npc.timer = 1;
                                            break;
                                        } else {
                                            // Type 148 counts counter from 3 below 0 in state 10
                                            // (four frames). It then blinks for five frames in
                                            // state 11, spawns a role 9 effect 6 px lower and
                                            // waits for contact in state 1.
                                            npc.timer = 10;
                                            npc.counter = 3;
                                            GameWorld.vibrateLong();
                                            break;
                                        }
                                    }
                                    break;
                                case 1:
                                    stays = npc.tryAttack();
                                    break;
                                case 2:
                                    if (npc.renderer.isLastFrame()) {
                                        stays = false;
                                        break;
                                    }
                                    break;
                                case 10:
                                    npc.counter--;
                                    if (npc.counter < 0) {
                                        npc.timer = 11;
                                        npc.blinkCount = 4;
                                        npc.counter = 4;
                                        break;
                                    }
                                    break;
                                case 11:
                                    npc.counter--;
                                    if (npc.counter < 0) {
                                        spawn(9, 124, npc.posX >> 8, (npc.posY >> 8) + 6, 8, 1, 9437186);
                                        npc.renderer.setSequence(1);
                                        npc.timer = 1;
                                        break;
                                    }
                                    break;
                            }
                            // Removing a drop lowers liveDrops, and weaponDrops for types 142–148.
                            // Both are clamped at zero.
                            if (!stays) {
                                LevelData.liveDrops--;
                                if (LevelData.liveDrops < 0) {
                                    LevelData.liveDrops = 0;
                                }
                                if (npc.type >= 142 && npc.type <= 148) {
                                    LevelData.weaponDrops--;
                                    if (LevelData.weaponDrops < 0) {
                                        LevelData.weaponDrops = 0;
                                    }
                                }
                            }
                            keep = stays;
                            break;
                        } else {
                            // goal holds pixel coordinates; its row is chosen by GameSave.mode.
                            int[] goal = LevelData.spawnTable[GameSave.mode];
                            switch (npc.timer) {
                                case 0:
                                    npc.velX = ((goal[0] << 8) - npc.posX) / 12;
                                    // The acceleration aims at a peak 120 px (30720) above the
                                    // goal. Example: posY 200 px and goal y 250 px give
                                    // (-70*256)/21 = -853 and velY = -5118. The object rises for
                                    // about six frames as velY climbs back to zero.
                                    npc.frameIndices[0] = (((goal[1] << 8) - 30720) - npc.posY) / 21;
                                    npc.velY = npc.frameIndices[0] * 6;
                                    // If that peak is not above the current position, the object
                                    // skips the rise and descends straight to the goal at twice
                                    // the horizontal speed.
                                    if (npc.velY >= 0) {
                                        npc.velX = ((goal[0] << 8) - npc.posX) / 6;
                                        npc.velY = 0;
                                        npc.frameIndices[0] = ((goal[1] << 8) - npc.posY) / 21;
                                        npc.timer = 2;
                                        break;
                                    } else {
                                        // Without a break, state 1 starts in this same frame.
                                        npc.timer = 1;
                                    }
                                case 1:
                                    // The acceleration is negative here, so subtracting it slows
                                    // the upward motion.
                                    npc.velY -= npc.frameIndices[0];
                                    npc.advance();
                                    if (npc.velY >= 0) {
                                        npc.velY = 0;
                                        // At the peak, a new acceleration is computed so the
                                        // descent covers the remaining distance to the goal.
                                        npc.frameIndices[0] = ((goal[1] << 8) - npc.posY) / 21;
                                        npc.timer++;
                                        break;
                                    }
                                    break;
                                case 2:
                                    npc.velY += npc.frameIndices[0];
                                    npc.advance();
                                    // posY is clamped to the goal. State 3 does not call advance,
                                    // so the object stays there until the player touches it.
                                    if (npc.posY >= goal[1] << 8) {
                                        npc.posY = goal[1] << 8;
                                        npc.timer++;
                                        break;
                                    }
                                    break;
                                case 3:
                                    if (npc.checkPlayerHit() != -1) {
                                        GameWorld.player.handleCommand(npc.type);
                                        keep = false;
                                        break;
                                    }
                                    break;
                            }
                        }
                        break;
                    case 8:
                        switch (npc.timer) {
                            case 0:
                                // velX and velY store this object's offset from linkPrev; they are
                                // not used as speeds in state 1.
                                npc.velX = npc.posX - npc.linkPrev.posX;
                                npc.velY = npc.posY - npc.linkPrev.posY;
                                npc.timer++;
                            case 1:
                                // The object follows linkPrev while linkPrev.linkNext is set.
                                // Facing is copied from linkPrev's target when one exists.
                                if (npc.linkPrev.linkNext != null) {
                                    npc.posX = npc.linkPrev.posX + npc.velX;
                                    npc.posY = npc.linkPrev.posY + npc.velY;
                                    npc.facing = npc.linkPrev.target != null ? npc.linkPrev.target.facing : npc.linkPrev.facing;
                                    break;
                                } else if ((npc.stateFlags & 1024) == 0) {
                                    keep = false;
                                    break;
                                } else if (GameSave.mode == 2) {
                                    if (npc.linkPrev.type != 37 && npc.linkPrev.type != 12) {
                                        npc.timer = 2;
                                    } else {
                                        npc.timer = 3;
                                    }
                                } else {
                                    npc.timer = 2;
                                }
                                break;
                            case 2:
                                // launch is called on every frame of state 2 until stateFlags bit
                                // 8 is set. Then an effect is spawned and the drop countdown
                                // starts.
                                if (npc.facing == 8) {
                                    npc.launch(-512, -2048);
                                } else {
                                    npc.launch(512, -2048);
                                }
                                if ((npc.stateFlags & 8) != 0) {
                                    spawn(9, 125, npc.posX >> 8, npc.posY >> 8, 8, 0, 9437185);
                                    npc.unlink();
                                    npc.flags &= -17;
                                    npc.timer = 4;
                                    break;
                                } else {
                                    npc.advance();
                                    npc.stepAlongGround();
                                    break;
                                }
                            case 3:
                                spawn(9, 125, npc.posX >> 8, npc.posY >> 8, 8, 0, 9437184);
                                npc.unlink();
                                npc.flags &= -17;
                                npc.timer = 4;
                                break;
                            case 4:
                                // The counter goes 2→1 in the state 4 frame, 0 next, then -1, so
                                // the drop appears on the third frame.
                                npc.counter = 2;
                                npc.timer++;
                            case 5:
                                npc.counter--;
                                if (npc.counter < 0) {
                                    // The order of tests matters. A dropCounter of 124 gives 32,
                                    // which spawns type 139 and resets the counter. A counter of
                                    // 116 gives 30, which is 10 and not 3, so it spawns type 138.
                                    // A counter of 8 gives 3, the weapon branch, and 12 gives 4,
                                    // type 137.
                                    int drop = (GameWorld.dropCounter / 4) + 1;
                                    if (drop % 32 == 0) {
                                        spawn(6, 139, npc.posX >> 8, npc.posY >> 8, 8, 0, 9437184);
                                        GameWorld.dropCounter = 0;
                                    } else if (drop % 10 == 0) {
                                        spawn(6, 138, npc.posX >> 8, npc.posY >> 8, 8, 0, 9437184);
                                    } else if (drop % 3 == 0) {
                                        // Only one weapon drop is kept. While weaponDrops is
                                        // nonzero, type 137 is spawned instead. Otherwise a type
                                        // from 142–147 is picked that differs from the current
                                        // attackMode.
                                        if (LevelData.weaponDrops != 0) {
                                            spawn(6, 137, npc.posX >> 8, npc.posY >> 8, 8, 0, 9437184);
                                        } else {
                                            int pick = GameWorld.random(1) % 6;
                                            while (Character.attackMode == pick) {
                                                pick = GameWorld.random(1) % 6;
                                            }
                                            spawn(6, pick + 142, npc.posX >> 8, npc.posY >> 8, 8, 0, 9437184);
                                            LevelData.weaponDrops++;
                                        }
                                    } else {
                                        spawn(6, 137, npc.posX >> 8, npc.posY >> 8, 8, 0, 9437184);
                                    }
                                    // liveDrops is capped at 3.
                                    LevelData.liveDrops++;
                                    if (LevelData.liveDrops > 3) {
                                        LevelData.liveDrops = 3;
                                    }
                                    keep = false;
                                    break;
                                }
                                break;
                        }
                        break;
                    case 9:
                        if (npc.renderer.isLastFrame()) {
                            keep = false;
                            break;
                        }
                        break;
                    case 13:
                        npc.advance();
                        // Gravity adds 768 per frame. Removal comes once velY passes 3840, after 8
                        // updates for a piece starting at -1792 and 6 for one at -512.
                        npc.velY += 768;
                        keep = npc.velY <= 3840;
                        break;
                }
                if (!keep) {
                    // Resources are released before the slot is cleared, because the cleared slot
                    // no longer holds the instance.
                    sprites[i].releaseResources();
                    sprites[i] = null;
                }
            }
        }
        return 1;
    }

    /**
     * 绘制当前实例；闪烁期间按 {@link #blinkCount} 的奇偶轮流隐藏。
     */
    public final void paint(Graphics graphics) {
        if (this.blinkCount > 0) {
            // With blinkCount 4, the object is drawn, hidden, drawn, hidden, and then drawn
            // normally at 0. The count does not advance while animation is paused.
            if ((this.blinkCount & 1) == 0) {
                paintAt(graphics, this.posX, this.posY, this.facing);
            }
            if (!Animation.paused) {
                this.blinkCount--;
                return;
            }
            return;
        }
        paintAt(graphics, this.posX, this.posY, this.facing);
    }

    /**
     * 检测并处理玩家碰触；类型 137–139 碰触后切换到动画序列 1 并进入状态 2。
     *
     * @return 当前帧是否仍应保留
     */
    private boolean tryAttack() {
        if (checkPlayerHit() != -1) {
            // In charModes 3 and 4, types 149 and 150 ignore contact and stay.
            if ((GameWorld.charMode == 4 || GameWorld.charMode == 3) && (this.type == 149 || this.type == 150)) {
                return true;
            }
            GameWorld.player.handleCommand(this.type);
            // Types 137–139 stay and play sequence 1; role 6 state 2 removes them at its last
            // frame. Other types are removed at once.
            if (this.type != 137 && this.type != 138 && this.type != 139) {
                return false;
            }
            this.renderer.setSequence(1);
            this.timer = 2;
        }
        return true;
    }
}
