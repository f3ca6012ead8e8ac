/*
 * Defeats the player when the player sits inside its box. When the player is outside its width or
 * above it, the player and second-player interactions run first, and the distances are measured
 * again before that test.
 */
import javax.microedition.lcdui.Image;

public final class ChaserSprite extends SpriteObject {
    public ChaserSprite(int type, int slot, Image image) {
        super(type, slot, image);
        this.flags &= -3;
        this.stateFlags &= -33;
    }

    public final void initState() {
        this.timer = 0;
        // extraFlags chooses the animation sequence.
        this.renderer.setSequence(this.extraFlags);
    }

    public final boolean updateState() {
        this.stateFlags &= -2;
        int rawDx = Math.abs(GameWorld.player.posX - this.posX);
        int dx = rawDx >> 8;
        int rawDy = Math.abs(GameWorld.player.posY - this.posY);
        int dy = rawDy >> 8;
        int halfWidth = LayoutSpecTable.specs[this.type][5] / 2;
        int halfHeight = LayoutSpecTable.specs[this.type][6] / 2;
        // Distances are re-measured after the interact calls, so the defeat test uses the
        // positions those calls leave.
        if (dx > halfWidth - 1 || GameWorld.player.posY < this.posY) {
            this.interactWithPlayer();
            this.interactWithSecondPlayer();
            rawDx = Math.abs(GameWorld.player.posX - this.posX);
            dx = rawDx >> 8;
            rawDy = Math.abs(GameWorld.player.posY - this.posY);
            dy = rawDy >> 8;
        }

        if (dx <= halfWidth - 1 && dy < halfHeight - 1) {
            GameWorld.player.onDefeat();
        }

        return true;
    }
}
