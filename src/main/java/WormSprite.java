/*
 * Places an object whose rectangle, sized by the variant in extraFlags, pushes the player and
 * partner while they overlap it. It also raises the camera's scrollMinY to the current camera y.
 * initState picks a sheet image per variant, and paint picks a frame rectangle, with counter
 * cycling 0 to 2 to choose the animation row. updateState returns false once scrollMinY exceeds
 * the object's bottom edge.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WormSprite extends SpriteObject
{
    // Width and height of the contact area, per variant
    private static int[][] hitSizes = new int[][] {
        { 144, 48 }, { 180, 60 }, { 120, 60 }, { 96, 36 }, { 120, 84 }, { 96, 36 }, { 144, 84 }, { 336, 192 }, { 360, 96 }, { 48, 24 },
        { 144, 84 }, { 96, 72 }, { 36, 36 }, { 36, 36 }, { 36, 36 } };

    // Draw offset x, y and frame width, height, per variant
    private static int[][] frameRects = new int[][] {
        { 0, 12, 144, 48 }, { 0, 0, 180, 60 }, { 0, 0, 120, 84 }, { 60, 12, 24, 24 }, { 0, 12, 120, 84 }, { 12, 12, 24, 24 },
        { 0, 12, 144, 72 }, { 0, 0, 96, 60 }, { 48, 0, 312, 84 }, { 0, 0, 48, 36 }, { 0, 12, 144, 84 }, { 0, 12, 96, 84 },
        { 0, 12, 36, 84 }, { 0, 12, 36, 84 }, { 0, 12, 36, 84 } };

    public WormSprite(int type, int slot, Image img)
    {
        super(type, slot, img);
        this.flags &= ~0x102;
    }

    public final void initState()
    {
        this.timer  = 0;
        this.renderer.setFrame(0);
        // One image per variant, indexed by extraFlags; variants 2, 4, 7 and 10 to 14 share
        // frameR.
        this.image = GameWorld.loadImage(new int[] { GameWorld.frameK, GameWorld.frameL, GameWorld.frameR, GameWorld.frameM, GameWorld.frameR, GameWorld.frameN, GameWorld.frameO, GameWorld.frameR, GameWorld.frameP, GameWorld.frameQ, GameWorld.frameR, GameWorld.frameR, GameWorld.frameR, GameWorld.frameR, GameWorld.frameR }[extraFlags]);
      
    }

    public final boolean updateState()
    {
        // counter runs 0, 1, 2, 0 and so on, and picks the animation row in paint.
        this.counter = ++this.counter % 3;
        if (GameWorld.camera.scrollMinY > (this.posY >> 8) + hitSizes[this.extraFlags][1]) return false;
        switch (this.timer) {
            case 0:
                this.bounceOff(GameWorld.player);
                if (GameWorld.partner != null) this.bounceOff(GameWorld.partner);
                // This line only ever raises scrollMinY, up to the camera's current y, while the
                // object is in state 0.
                if (GameWorld.camera.scrollMinY < GameWorld.camera.cameraY) GameWorld.camera.scrollMinY = GameWorld.camera.cameraY;
            
        	}

        return true;
     }

    /**
     * Pushes a character whose foot point lies inside the hit box. The foot point is its x and its
     * y plus half of column 6 of its LayoutSpecTable row; column 5 gives its width. The push needs
     * bit 8 of stateFlags and a non-zero timer. For example, variant 0 at x 100 spans 100 to 244;
     * a character at 250 with width 24 reaches 238, so it is pushed.
     */
    private void bounceOff(Character character)
    {
        int x = character.posX >> 8;
        int footY = (character.posY >> 8) + LayoutSpecTable.specs[character.type][6] / 2;
        if ((character.stateFlags & 8) == 0) return;
        if (character.timer == 0) return;
        if (footY < this.posY >> 8 || footY > (this.posY >> 8) + hitSizes[this.extraFlags][1]) return;
        if (x + LayoutSpecTable.specs[character.type][5] / 2 < this.posX >> 8 || x - LayoutSpecTable.specs[character.type][5] / 2 > (this.posX >> 8) + hitSizes[this.extraFlags][0]) return;
        // In 8-bit fixed point, 432 is about 1.69 pixels and 512 is 2 pixels.
        if (this.facing == 8)
            character.pendingDx = -432;
        else
            character.pendingDx = 432;
        character.pendingDy = 512;
    }

    public final void paint(Graphics g)
    {
        int x = (this.posX >> 8) + frameRects[this.extraFlags][0] - GameWorld.camera.cameraX;
        int y = (this.posY >> 8) + frameRects[this.extraFlags][1] - GameWorld.camera.cameraY + 41;
        // Variant 8 draws seven pieces from k 6 up to k 0. The k 6 end is the 24x12 piece at sheet
        // column 24, drawn at x, y + 72; each later piece is 12 pixels higher, the first 24 pixels
        // right and the rest 48 pixels right of the one before.
        if (this.extraFlags == 8) {
            for (int k = 6; k >= 0; --k) {
                if (k == 6)
                    g.drawRegion(this.image, 24, 24 * this.counter, 24, 12, this.drawTransform, x - k * 48 + 288, y + k * 12, Graphics.LEFT | Graphics.TOP);
                else
                    g.drawRegion(this.image, 0, 24 * this.counter, 48, 24, this.drawTransform, x - k * 48 + 264, y + k * 12, Graphics.LEFT | Graphics.TOP);
            }
        } else {
			this.drawTransform = 0;
            // Frames stack down the sheet, so the source y is frame height times counter; for
            // example, variant 3's 24x24 frame at counter 2 comes from y 48.
            g.drawRegion(this.image, 0, frameRects[this.extraFlags][3] * this.counter, frameRects[this.extraFlags][2], frameRects[this.extraFlags][3], this.drawTransform, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
