/*
 * Places a sprite at one of three fixed pixel points chosen by extraFlags (0 to 2) and ends it
 * after one run of its animation. initState leaves timer at 0 with delay 0. Once timer is 1,
 * updateState sets delay 2 and moves to state 2, which returns false on the last frame.
 */
import javax.microedition.lcdui.Image;

public final class Fader extends SpriteObject {
    private int[][] positions = new int[][]{{984, 584}, {1464, 406}, {1656, 406}};

    public Fader(int type, int slot, Image image) {
        super(type, slot, image);
    }

    public final void initState() {
        this.timer = 0;
        this.flags &= -3;
        this.renderer.setSequence(0);
        this.renderer.setDelay(0);
        this.posX = this.positions[this.extraFlags][0] << 8;
        this.posY = this.positions[this.extraFlags][1] << 8;
    }

    public final boolean updateState() {
        switch(this.timer) {
            case 1:
                this.renderer.setDelay(2);
                ++this.timer;
                break;
            case 2:
                if (this.renderer.isLastFrame()) {
                    return false;
                }
        }

        return true;
    }
}
