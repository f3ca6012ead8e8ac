/*
 * Runs a four-segment barrier through a small state machine kept in timer. initState picks the
 * start state from extraFlags, updateState advances it once per frame, and paint reads the same
 * timer to decide how to draw. In states 0–2, paint also uses the per-segment vertical offsets in
 * frameIndices. In state 0 a nearby player lowers segments slightly, and after 20 frames the state
 * moves to 1, where each segment sinks after its own delay. State 2 removes the object.
 * frameIndices is allocated here only when the start state is 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 按 {@link #timer} 分段更新与绘制的场景组件；状态 0–2 时分四段绘制。
 */
public final class BarrierSprite extends SpriteObject {

    /**
     * @param type  类型编号
     * @param slot  对象槽位
     * @param image 图集
     */
    public BarrierSprite(int type, int slot, Image image) {
        super(type, slot, image);
        this.stateFlags |= 2;
    }

    /** 按 {@link #extraFlags} 选定子模式并初始化状态与段数据。 */
    public final void initState() {
        this.flags &= -3;
        this.timer = this.extraFlags;
        switch (this.timer) {
            case 0:
                // Player bit 512 stays set until updateState sees the player past x = 135 pixels.
                GameWorld.player.flags2 |= 512;
                // 前四项为各段下沉延时，后四项为各段纵向偏移
                this.frameIndices = new int[]{0, 1, 4, 8, 12, 0, 0, 0, 0, 0};
                break;
            case 3:
                break;
            case 4:
                this.renderer.setSequence(0);
                this.stateFlags &= -33;
                break;
        }
    }

    /**
     * 状态 0 时玩家靠近会压低附近的段；状态 1 时各段依次下沉；状态 2 时移除。
     *
     * @return 当前帧是否仍应保留
     */
    public final boolean updateState() {
        this.stateFlags &= -2;
        switch (this.timer) {
            case 0:
                for (int i = 0; i < 4; i++) {
                    // Offsets are cleared every frame, so a segment stays lowered only while the
                    // player is near it.
                    this.frameIndices[i + 4] = 0;
                }
                if ((GameWorld.player.stateFlags & 8) != 0) {
                    // Segment centres lie at -18, -6, +6 and +18 px from posX, the same positions
                    // paint uses. With the player at posX+2 px, the distances are 20, 8, 4 and 16
                    // px, giving offsets -256, -512, -512 and -256.
                    int left = (this.posX - (24 << 8)) + (6 << 8);
                    for (int segment = 0; segment < 4; segment++) {
                        int dx = (left + ((segment * 12) << 8)) - GameWorld.player.posX;
                        int dist = Math.abs(dx >> 8);
                        if (dist < 24) {
                            if (dist < 12) {
                                this.frameIndices[segment + 4] = -512;
                            } else {
                                this.frameIndices[segment + 4] = -256;
                            }
                        }
                    }
                }
                if (GameWorld.player.posX > 135 << 8) {
                    GameWorld.player.flags2 &= -513;
                }
                // State 0 moves to state 1 after 20 frames, whether or not the player is near.
                this.counter++;
                if (this.counter >= 20) {
                    this.stateFlags &= -33;
                    this.counter = 0;
                    this.timer = 1;
                    break;
                }
                break;
            case 1:
                int i = 0;
                while (i < 4) {
                    // Delays start at 0, 1, 4 and 8. Once a delay goes negative, the offset grows
                    // by 144 times it each frame. Segment 0 sinks 144, then 288, then 432 units,
                    // so the offset reaches -144, then -432, then -864.
                    this.frameIndices[i]--;
                    if (this.frameIndices[i] < 0) {
                        this.frameIndices[i + 4] += 144 * this.frameIndices[i];
                    }
                    i++;
                }
                // After the loop i is 4, so this checks the last segment. Its delay starts at 8
                // and reaches -32 after 40 frames in state 1.
                if (this.frameIndices[i - 1] <= -32) {
                    this.timer++;
                    break;
                }
                break;
            case 2:
                return false;
        }
        return true;
    }

    /** 按 {@link #timer} 分四段绘制或整体绘制。 */
    public final void paint(Graphics graphics) {
        switch (this.timer) {
            case 0:
            case 1:
            case 2:
                int left = this.posX - (18 << 8);
                for (int segment = 0; segment < 4; segment++) {
                    // Subtracting a negative offset moves the segment down on screen.
                    int y = this.posY - this.frameIndices[segment + 4];
                    paintAt(graphics, left + ((segment * 12) << 8), y, this.facing);
                }
                return;
            case 3:
            case 4:
                // States 3 and 4, chosen by initState, draw the image once at the object position.
                paintAt(graphics, this.posX, this.posY, this.facing);
                return;
            default:
                return;
        }
    }
}
