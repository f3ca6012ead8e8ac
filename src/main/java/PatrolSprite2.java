/*
 * Each instance reads one configs row chosen by extraFlags. It waits in state 2 until the player
 * is within that row's trigger distance and its start delay has run out. It then moves vertically
 * in state 0 and is removed once below the camera view. All instances share two static flags that
 * track the player entering the x range 2916–3630. The result is copied into GameWorld.zoneFlag
 * every frame, and any instance's initState resets it.
 */
import javax.microedition.lcdui.Image;

/**
 * 按 {@code configs[extraFlags]} 配置的纵向移动组件；玩家进入触发距离后开始移动。
 */
public final class PatrolSprite2 extends SpriteObject {

    /**
     * 每项五元组：
     * [纵向速度, 动画序列, 移动帧数, 初始延时, 触发距离]
     */
    private static int[][] configs = new int[][]{
            {2, 1, 0, 0, 45},
            {5, 1, 0, 0, 45},
            {4, 0, 6, 5, 82},
            {3, 0, 0, 7, 118},
            {-3, 2, 8, 0, 75},
            {-3, 0, 18, 0, 147},
            {-6, 0, 12, 0, 80}
    };

    /** 玩家处于横坐标 2916–3630 区间时为真，每帧写入 GameWorld。 */
    private static boolean playerPastMid = false;
    /** 区间标志是否已触发过，防止重复触发。 */
    private static boolean triggered = false;

    /**
     * @param type  类型编号
     * @param slot  对象槽位
     * @param image 图集
     */
    public PatrolSprite2(int type, int slot, Image image) {
        super(type, slot, image);
        this.flags &= -3;
    }

    /** 重置区间标志，设定动画并进入等待状态。 */
    public final void initState() {
        this.stateFlags |= 2;
        playerPastMid = false;
        triggered = false;
        this.priority = 3145728;
        this.counter = configs[this.extraFlags][3];
        this.timer = 2;
        this.renderer.setSequence(configs[this.extraFlags][1]);
    }

    /**
     * 状态 2 等待玩家进入触发距离；状态 0 纵向移动，移出下边界后移除。
     *
     * @return 当前帧是否仍应保留
     */
    public final boolean updateState() {
        // triggered lets playerPastMid turn true only on the first crossing of x 2916. After x
        // 3630 it stays false.
        if (GameWorld.player.posX > 2916 << 8 && !triggered) {
            playerPastMid = true;
            triggered = true;
        }
        if (GameWorld.player.posX > 3630 << 8 && playerPastMid) {
            playerPastMid = false;
        }
        GameWorld.zoneFlag = playerPastMid;
        switch (this.timer) {
            case 0:
                this.velY = configs[this.extraFlags][0] << 8;
                // A move-frame count of 0 means moving without stopping. Example: row 2 sets
                // counter 6, moves 4 px for six frames, then stops for good because counter is
                // held at 0.
                if (configs[this.extraFlags][2] != 0 && this.counter-- <= 0) {
                    this.velY = 0;
                    this.counter = 0;
                }
                // The object is removed once it is more than 240 px below the camera top.
                if (this.posY > (GameWorld.camera.cameraY + 240) << 8) {
                    return false;
                }
                break;
            case 2:
                // The delay counts down only on frames the distance test passes. Row 3 (delay 7)
                // starts on the eighth such frame. Row 6 starts only when the player is more than
                // 147 px to its right.
                if (((this.posX - GameWorld.player.posX < configs[this.extraFlags][4] << 8 && this.extraFlags != 6) || GameWorld.player.posX - this.posX > configs[this.extraFlags][4] << 8) && this.counter-- <= 0) {
                    this.counter = configs[this.extraFlags][2];
                    this.timer = 0;
                    if (this.extraFlags == 6) {
                        // 清除所在位置附近的四格地图数据
                        int tileX = (this.posX >> 8) / 12;
                        GameWorld.tileMap[tileX - 2][12] = 0;
                        GameWorld.tileMap[tileX - 1][12] = 0;
                        GameWorld.tileMap[tileX][12] = 0;
                        GameWorld.tileMap[tileX + 1][12] = 0;
                        break;
                    }
                }
                break;
        }
        advance();
        return true;
    }
}
