/*
 * Keeps a sprite on animation sequence 0 until its health is 0 or bit 16 of stateFlags is set,
 * when updateState returns false.
 */
import javax.microedition.lcdui.Image;

public final class Pickup extends SpriteObject {
    public Pickup(int type, int slot, Image image) {
        super(type, slot, image);
        int[] bounds = new int[]{400, 456};
    }

    public final void initState() {
        this.timer = 0;
        this.flags &= -259;
        this.renderer.setSequence(0);
    }

    public final boolean updateState() {
        if (this.health == 0) {
            return false;
        } else {
            return (this.stateFlags & 16) == 0;
        }
    }
}
