/*
 * A sprite that runs a small state machine in timer, seizing the player when it comes within the
 * sprite's box and then playing its animation through.
 */
import javax.microedition.lcdui.Image;

public final class Chaser extends SpriteObject {
   public Chaser(int type, int slot, Image image) {
      super(type, slot, image);
   }

   public final void initState() {
      this.timer = 0;
      this.stateFlags &= -33;
      this.stateFlags |= 2;
      this.flags &= -3;
      this.renderer.setSequence(0);
      this.renderer.setDelay(0);
      this.priority = 3145728;
      // frameIndices[0] records whether the player was caught.
      this.frameIndices = new int[1];
   }

   public final boolean updateState() {
      this.stateFlags &= -2;
      switch(this.timer) {
      case 0: {
         // Catch the player once it comes within the sprite's box.
         int distX = Math.abs(GameWorld.player.posX - this.posX) >> 8;
         int distY = Math.abs(GameWorld.player.posY + (4 << 8) - this.posY) >> 8;
         int halfWidth = LayoutSpecTable.specs[this.type][5] / 2;
         int halfHeight = LayoutSpecTable.specs[this.type][6] / 2;
         if (distX <= halfWidth && distY <= halfHeight && (GameWorld.player.stateFlags & 4) == 0) {
            GameWorld.player.timer = 5;
            GameWorld.player.flags &= -17;
            GameWorld.player.cooldown = 80;
            this.frameIndices[0] = 1;
            this.timer = 3;
         }
         break;
      }
      case 1:
         if (this.renderer.isLastFrame()) {
            this.renderer.setDelay(0);
            this.timer = 0;
            // After a catch the state becomes 4, which reaches the default branch and stays idle.
            if (this.frameIndices[0] != 0) {
               GameWorld.player.stopMoving();
               GameWorld.player.timer = 5;
               this.timer = 4;
            }
         }
         break;
      case 2:
         this.renderer.setSequence(1);
         this.renderer.setDelay(1);
         this.timer = 1;
         break;
      // Restarts sequence 0 at delay 1 so that state 1 can wait for its last frame.
      case 3:
         this.renderer.setSequence(0);
         this.renderer.setDelay(1);
         this.timer = 1;
         break;
      default:
         break;
      }

      return true;
   }
}
