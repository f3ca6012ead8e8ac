import javax.microedition.lcdui.Image;

/*
 * Type 191 (mode 4): a lift running up and down the ladder it is placed on
 * (LevelData.ladders). It tests the climbers itself (role 12): one it touches is carried
 * along (Character.pendingDy) and steps off where the ladder ends.
 */
public final class CarrierSprite extends SpriteObject {
    private int top;
    private int bottom;

    public CarrierSprite(int type, int slot, Image image) {
        super(type, slot, image);
        this.flags &= ~0x2;
    }

    public final void initState() {
        this.timer = 0;
        this.renderer.setSequence(0);
        int x = this.posX >> 8;
        int y = this.posY >> 8;
        int half = LayoutSpecTable.specs[this.type][6] / 2;
        this.top = y;
        this.bottom = y;
        int[][] ladders = LevelData.ladders[GameSave.mode];
        // its top edge, where a rider stands, runs from the ladder's top to its foot
        for (int i = 0; i < ladders.length; ++i) {
            if (ladders[i][0] <= x && x <= ladders[i][2] && ladders[i][1] <= y && y <= ladders[i][3]) {
                this.top = ladders[i][1] + half;
                this.bottom = ladders[i][3] + half;
            }
        }
        this.velY = -toFixed(2);
    }

    public final boolean updateState() {
        this.stateFlags &= ~1;
        // the spawn table places it again on every entry to its area: it goes when the player leaves
        if ((this.stateFlags & 0x10) != 0) {
            return false;
        }
        advance();
        if ((this.posY >> 8) <= this.top && this.velY < 0 || (this.posY >> 8) >= this.bottom && this.velY > 0) {
            this.velY = -this.velY;
        }
        carry(GameWorld.player);
        if (GameWorld.partner != null) {
            carry(GameWorld.partner);
        }
        return true;
    }

    private void carry(Character climber) {
        if ((climber.flags2 & 2) == 0) {
            return;
        }
        int w = (LayoutSpecTable.specs[this.type][5] + LayoutSpecTable.specs[climber.type][5]) / 2 << 8;
        int h = (LayoutSpecTable.specs[this.type][6] + LayoutSpecTable.specs[climber.type][6]) / 2 << 8;
        if (Math.abs(climber.posX - this.posX) < w && Math.abs(climber.posY - this.posY) < h) {
            climber.pendingDy = this.velY;
        }
    }
}
