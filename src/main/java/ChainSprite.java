/*
 * Raises a platform from 1320 px to 166 px and carries riders on it. Each updateState first
 * re-tests the player and any partner through resolveCollision, which drops and re-grants blocker
 * on every call. It then moves the platform while timer is 0 and pins a riding player to its top.
 * paint tiles one frame 20 times across.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChainSprite extends SpriteObject {
    private int liftY;

    public ChainSprite(int type, int slot, Image image) {
        super(type, slot, image);
    }

    public final void initState() {
        this.timer = 0;
        this.flags &= -259;
        this.renderer.setFrame(0);
        // Fixed point with 8 fractional bits; at 356 units per update the climb to 166 px takes
        // 830 updates ((1320-166)*256/356, rounded up).
        this.liftY = 1320 << 8;
        this.stateFlags &= -33;
        this.stateFlags |= 2;
        this.priority = 1048576;
    }

    public final boolean updateState() {
        this.stateFlags &= -2;
        this.resolveCollision(GameWorld.player);
        if (GameWorld.partner != null) {
            this.resolveCollision(GameWorld.partner);
        }

        switch(this.timer) {
            case 0:
                GameWorld.camera.lockTop = 1;
                this.liftY -= 356;
                this.posY = this.liftY - (LayoutSpecTable.specs[this.type][2] - 6 << 8);
                GameWorld.camera.lockedTop = (this.posY >> 8) - 120 - (LayoutSpecTable.specs[this.type][6] + LayoutSpecTable.specs[GameWorld.player.type][6]) / 2;
                if (this.liftY <= 166 << 8) {
                    this.posY = (166 << 8) - (LayoutSpecTable.specs[this.type][2] - 6 << 8);
                    GameWorld.camera.lockTop = 0;
                    GameWorld.camera.lockedTop = 0;
                    ++this.timer;
                }
            // Case 0 has no break, so the rider snap below also runs on every update while the
            // platform is moving.
            default:
                if (GameWorld.player.blocker == this) {
                    // Centres sit half the summed column 6 heights apart, so the player stands
                    // exactly on top of the platform.
                    GameWorld.player.prevY = GameWorld.player.posY = this.posY - ((LayoutSpecTable.specs[this.type][6] + LayoutSpecTable.specs[GameWorld.player.type][6]) << 8) / 2;
                }

                return true;
        }
    }

    public final void resolveCollision(Sprite sprite) {
        int dx = Math.abs(sprite.posX - this.posX);
        int dy = Math.abs(sprite.posY - this.posY);
        int spanX = (LayoutSpecTable.specs[sprite.type][5] + LayoutSpecTable.specs[this.type][5]) << 8;
        int spanY = (LayoutSpecTable.specs[sprite.type][6] + LayoutSpecTable.specs[this.type][6]) << 8;
        if (sprite.blocker == this) {
            sprite.blocker = null;
        }

        // Types 91 and 93 count as overlapping vertically whenever they overlap horizontally.
        if (sprite.type == 91) {
            dy = 0;
        }

        if (sprite.type == 93) {
            dy = 0;
        }

        // land the sprite on top of this platform
        if (dx < spanX / 2 && dy <= spanY / 2) {
            sprite.blocker = this;
            sprite.velY = 0;
            sprite.stateFlags |= 8;
            sprite.stateFlags &= -5;
            sprite.layer = this.layer;
            sprite.posY = this.posY - spanY / 2 - 356;
        }

    }

    public final void paint(Graphics graphics) {
        // Tiles start half of (column 5 minus column 1) left of posX and step column 1 px each
        // time; the count of 20 does not depend on the span.
        int span = LayoutSpecTable.specs[this.type][5] - LayoutSpecTable.specs[this.type][1];
        int drawX = this.posX - (span << 8) / 2;

        for(int i = 0; i < 20; ++i) {
            this.paintAt(graphics, drawX, this.posY, this.facing);
            drawX += LayoutSpecTable.specs[this.type][1] << 8;
        }

    }
}
