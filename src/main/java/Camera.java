/*
 * The view onto the stage: its left and top edge in world pixels and the limits they stay in.
 * The view is 240 by 168 pixels, drawn at screen y 41.
 */
public final class Camera {
   protected int cameraX;
   protected int cameraY;
   protected int scrollMinX;
   protected int scrollMaxX;
   protected int scrollMinY;
   protected int scrollMaxY;
   // While lockTop is 1 the view top is held at lockedTop for a player riding the rising lift.
   protected int lockTop;
   protected int lockedTop;

   // Centres the view on a point, kept inside the limits.
   protected final void follow(int x, int y) {
      this.cameraX = Math.max(this.scrollMinX, Math.min(this.scrollMaxX, x - 120));
      int top = this.lockTop != 0 && GameWorld.player.blocker instanceof ChainSprite ? this.lockedTop : y - 84;
      this.cameraY = Math.max(this.scrollMinY, Math.min(this.scrollMaxY, top));
   }
}
