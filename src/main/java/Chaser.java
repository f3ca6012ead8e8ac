import javax.microedition.lcdui.Image;

public final class Chaser extends SpriteObject {
   public Chaser(int x, int y, Image image) {
      super(x, y, image);
   }

   public final void initState() {
      super.timer = 0;
      super.stateFlags &= -33;
      super.stateFlags |= 2;
      super.flags &= -3;
      super.renderer.setSequence(0);
      super.renderer.setDelay(0);
      super.priority = 3145728;
      super.frameIndices = new int[1];
   }

   public final boolean updateState() {
      super.stateFlags &= -2;
      switch(super.timer) {
      case 0: {
         // Catch the player once it comes within the sprite's box.
         int distX = Math.abs(GameWorld.player.posX - super.posX) >> 8;
         int distY = Math.abs(GameWorld.player.posY + (4 << 8) - super.posY) >> 8;
         int halfWidth = LayoutSpecTable.specs[super.type][5] / 2;
         int halfHeight = LayoutSpecTable.specs[super.type][6] / 2;
         if (distX <= halfWidth && distY <= halfHeight && (GameWorld.player.stateFlags & 4) == 0) {
            GameWorld.player.timer = 5;
            GameWorld.player.flags &= -17;
            GameWorld.player.cooldown = 80;
            super.frameIndices[0] = 1;
            super.timer = 3;
         }
         break;
      }
      case 1:
         if (super.renderer.isLastFrame()) {
            super.renderer.setDelay(0);
            super.timer = 0;
            if (super.frameIndices[0] != 0) {
               GameWorld.player.stopMoving();
               GameWorld.player.timer = 5;
               super.timer = 4;
            }
         }
         break;
      case 2:
         super.renderer.setSequence(1);
         super.renderer.setDelay(1);
         super.timer = 1;
         break;
      case 3:
         super.renderer.setSequence(0);
         super.renderer.setDelay(1);
         super.timer = 1;
         break;
      default:
         break;
      }

      return true;
   }
}
