import javax.microedition.lcdui.Image;

/*
 * Type 159 (mode 1): a loose block, most of them over a lurker's pit. It tests the player itself
 * (role 12): the player can stand on it; a few ticks after it is stepped on it cracks
 * (sequence 1) and drops, carrying whoever stands on it down, and is gone once out of view.
 */
public final class BreakerSprite extends SpriteObject {
    public BreakerSprite(int type, int slot, Image image) {
        super(type, slot, image);
        this.flags &= ~0x2;
    }

    public final void initState() {
        this.timer = 0;
        this.velX = 0;
        this.velY = 0;
        this.renderer.setSequence(0);
    }

    public final boolean updateState() {
        this.stateFlags &= ~1;
        boolean stoodOn = interactWithPlayer() == 1;
        if (GameWorld.partner != null) {
            interactWithSecondPlayer();
        }
        switch (this.timer) {
        case 0:
            if (stoodOn) {
                this.renderer.setSequence(1);
                this.counter = 8;
                ++this.timer;
            }
            break;
        case 1:
            if (--this.counter <= 0) {
                ++this.timer;
            }
            break;
        default:
            this.velY = Math.min(this.velY + toFixed(1), toFixed(12));
            advance();
            if (!isVisible()) {
                return false;
            }
            break;
        }
        return true;
    }
}
