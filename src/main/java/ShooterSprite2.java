/*
 * Runs a looping enemy through a state machine on timer. In state 0 it waits out its lane delay in
 * timers[extraFlags], then takes the next of eight rounds and enters 250 px right of the camera.
 * It moves left at spare pixels per frame. Some rounds stop near targetX to play an attack
 * sequence, spawn an effect and creep forward; others pass straight through. Once the player is
 * more than 130 px ahead, state 7 calls initState and it starts over. cycleIndex and timers are
 * static, so all instances share the round order and both lanes' delays.
 */
import javax.microedition.lcdui.Image;

/**
 * 从屏幕右侧轮流出场并向左移动的敌人；部分轮次会停下播放攻击动画并生成特效。
 */
public final class ShooterSprite2 extends SpriteObject {

    /** 各轮次是否带纵向摆动。 */
    private static final int[] moveFlags = {0, 0, 0, 1, 0, 0, 1, 1};
    /** 各轮次出场纵坐标。 */
    private static final int[] heightTable = {350, 390, 360, 330, 350, 355, 320, 340};
    /** 下一次出场使用的轮次下标。 */
    private static int cycleIndex = 0;

    /** 两路出场延时（帧）。 */
    private static int[] timers = {0, 20};

    /** 减速判定点的横坐标（定点数）。 */
    private int targetX;

    /** 动画朝向选择（0 或 1）。 */
    private int direction;

    /** 本次出场的轮次下标。 */
    private int cycleStep;

    /** 纵向摆动系数（1、-1 或 0）。 */
    private int moveDir;

    /**
     * @param spriteType 类型编号
     * @param slot       对象槽位
     * @param templates  图集
     */
    public ShooterSprite2(int spriteType, int slot, Image templates) {
        super(spriteType, slot, templates);
    }

    /** 重置本次出场参数。 */
    public final void initState() {
        this.offsetY = 5;
        this.stateFlags &= ~2;
        this.flags &= -3;
        this.flags &= -17;
        this.health = -1;
        this.moveDir = 1;
        this.timer = 0;
        this.direction = GameWorld.random(1) & 1;
        this.renderer.setSequence(this.direction);
        this.offsetY = this.direction == 1 ? 0 : 10;
        this.spare = 6;
        this.counter = 0;
        if (this.extraFlags == 0) {
            // The two lanes are staggered about 20 frames apart, with up to random(1) % 10 added
            // on level 0. Example: with timers[0] at 0, lane 1 gets 20, and lane 0 then gets |20 -
            // 20| = 0.
            timers[0] = GameSave.level == 0 ? Math.abs(-timers[1] + 20) + GameWorld.random(1) % 10 : Math.abs(-timers[1] + 20);
        } else {
            timers[1] = GameSave.level == 0 ? timers[0] + 20 + GameWorld.random(1) % 10 : timers[0] + 20;
        }
    }

    /**
     * 按状态推进：等待出场、移动、攻击、离场后重置。
     *
     * @return 当前帧是否仍应保留
     */
    public final boolean updateState() {
        // When defeated, it scores 200 and goes to state 7, which restarts it through initState.
        if ((this.stateFlags & 1) != 0 && this.target.role == 3 && this.health == 0) {
            clearTarget();
            deactivate();
            GameSave.addScore(200);
            this.flags &= -17;
            this.stateFlags |= 2;
            this.posY = 5120;
            this.timer = 7;
        }
        switch (this.timer) {
            case 0:
                if ((this.stateFlags & 16) != 0) {
                    return false;
                }
                // The delay is tested before it is decremented, and it is held at 0 once used.
                if (timers[this.extraFlags]-- <= 0) {
                    timers[this.extraFlags] = 0;
                    this.cycleStep = cycleIndex;
                    // Rounds wrap from 7 back to 0.
                    cycleIndex = ++cycleIndex % 8;
                    this.posX = (GameWorld.camera.cameraX + 250) << 8;
                    this.posY = heightTable[this.cycleStep] << 8;
                    if (GameSave.level == 0 && this.cycleStep == 1) {
                        // 7680 is 30 px, so round 1 on level 0 enters higher.
                        this.posY -= 7680;
                    }
                    // random(1) & 31 adds 0–31 px to the 120 px mark.
                    this.targetX = (GameWorld.camera.cameraX + 120 + (GameWorld.random(1) & 31)) << 8;
                    this.flags |= 16;
                    this.timer = 1;
                    break;
                }
                break;
            case 1:
                this.velX = -(this.spare << 8);
                if (moveFlags[this.cycleStep] == 0) {
                    this.velY = 0;
                } else {
                    this.velY = sin(32) * this.spare;
                }
                if (this.posX - this.targetX < 30 << 8) {
                    // On level 0, odd rounds 1, 3, 5 and 7 attack. On level 1, rounds 2 and 5
                    // attack.
                    if (this.cycleStep % (2 + GameSave.level) == 1 + GameSave.level) {
                        if (this.direction == 0) {
                            this.renderer.setSequence(2);
                        } else {
                            this.renderer.setSequence(3);
                        }
                        this.timer = 2;
                        break;
                    } else {
                        this.timer = 5;
                        break;
                    }
                }
                break;
            case 2:
                this.velY = 0;
                if (this.renderer.isLastFrame()) {
                    spawnEffect(this.posX + 1792, this.posY, 0);
                    this.renderer.setSequence(4);
                    this.timer = 3;
                    break;
                }
                break;
            case 3:
                this.health = 1;
                this.velX = -256;
                this.velY = 0;
                this.counter++;
                // The slow advance lasts 25 frames on level 0 and 15 on level 1.
                if (this.counter >= 25 - (GameSave.level * 10)) {
                    if (this.direction == 0) {
                        this.renderer.setSequence(5);
                    } else {
                        this.renderer.setSequence(6);
                    }
                    this.counter = 0;
                    this.timer = 4;
                    break;
                }
                break;
            case 4:
                this.velY = 0;
                if (this.renderer.isLastFrame()) {
                    deactivate();
                    this.health = -1;
                    // The sequence is restored with the old direction. The newly drawn direction
                    // is shown 20 frames into state 5.
                    this.renderer.setSequence(this.direction);
                    this.direction = GameWorld.random(1) & 1;
                    this.timer = 5;
                    break;
                }
                break;
            case 5:
                this.velX = -(this.spare << 8);
                // The vertical wave applies to rounds 3, 6 and 7. Round 6 switches moveDir to -1
                // once the player is above it. Rounds 3 and 7 use moveDir 1 for one frame and then
                // set it to 0, which stops the wave.
                if (moveFlags[this.cycleStep] == 1 && this.cycleStep % 3 != 2) {
                    this.velY = sin(16) * this.spare * this.moveDir;
                    if (this.cycleStep % 2 == 0) {
                        if (GameWorld.player.posY < this.posY) {
                            this.moveDir = -1;
                        }
                    } else {
                        this.moveDir = 0;
                    }
                } else {
                    this.velY = 0;
                }
                this.counter++;
                if (this.counter == 20) {
                    this.renderer.setSequence(this.direction);
                    this.offsetY = this.direction == 1 ? 0 : 10;
                }
                // With stateFlags bit 16 set, the object is removed instead of restarting.
                if (GameWorld.player.posX - this.posX > 130 << 8) {
                    if ((this.stateFlags & 16) != 0) {
                        return false;
                    }
                    this.timer = 7;
                    break;
                }
                break;
            case 7:
                initState();
                break;
        }
        advance();
        return true;
    }
}
