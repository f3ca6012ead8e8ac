/*
 * Watches for the player to come within 12 pixels. When the player state bit 0x8 is set, it
 * empties the 2x2 block of 12-pixel tiles around its position, keeping their values in
 * frameIndices, and releaseResources writes them back.
 */
import javax.microedition.lcdui.Image;

public final class TileGrabber extends SpriteObject {
   public TileGrabber(int type, int slot, Image bitmap) {
      super(type, slot, bitmap);
      flags &= ~0x2;
   }
   public final void initState() {
      timer = 0;
      renderer.setFrame(extraFlags & 0xf);
      // counter starts at 1, so it reaches 0 on the first in-range tick and the grab check passes
      // that same tick.
      counter = 1;
      frameIndices = new int[4]; // 保存被清空的4块tile
   }
   public final boolean updateState() {
      stateFlags &= ~0x1;
      switch (timer) {
         case 0: // 待命
            int diff = GameWorld.player.posX - posX;
            int distX = diff >> 8;
            // The vertical distance is measured to the player's posY plus half of entry 6 of the
            // player's layout spec.
            diff = GameWorld.player.posY + (LayoutSpecTable.specs[GameWorld.player.type][6] / 2 << 8) - posY;
            int distY = diff >> 8;
            if (Math.abs(distX) <= 12 && Math.abs(distY) <= 12) {
               if (counter > 0) counter--;
               // Setting bit 0x80 in extraFlags disables the grab.
               if (counter == 0 && (GameWorld.player.stateFlags & 0x8) != 0 && (extraFlags & 0x80) == 0) {
                  // 清空所在位置的四个tile
                  renderer.setSequence(1);
                  // For example, a position of (60, 36) pixels gives tileX 5 and tileY 3, and the
                  // grab affects tiles (4,2), (5,2), (4,3) and (5,3).
                  int tileX = (posX >> 8) / 12;
                  int tileY = (posY >> 8) / 12;
                  // 记录持有的tile类型
                  frameIndices[0] = GameWorld.tileMap[tileX - 1][tileY - 1];
                  frameIndices[1] = GameWorld.tileMap[tileX][tileY - 1];
                  frameIndices[2] = GameWorld.tileMap[tileX - 1][tileY];
                  frameIndices[3] = GameWorld.tileMap[tileX][tileY];
                  GameWorld.tileMap[tileX - 1][tileY - 1] = 0;
                  GameWorld.tileMap[tileX][tileY - 1] = 0;
                  GameWorld.tileMap[tileX - 1][tileY] = 0;
                  GameWorld.tileMap[tileX][tileY] = 0;
                  // Once timer is 1, the grabber falls to the default case and does nothing more.
                  timer++;
               }
            }
            break;
         default:
            break;
      }
      return true;
   }
   // 回收前, 把持有的方块放下
   public final void releaseResources() {
      int tileX = (posX >> 8) / 12;
      int tileY = (posY >> 8) / 12;
      // The same tile indices are recomputed from the current position to restore the block.
      if (timer != 0) { // 只有抓起过方块时才放下
         GameWorld.tileMap[tileX - 1][tileY - 1] = (byte)frameIndices[0];
         GameWorld.tileMap[tileX][tileY - 1] = (byte)frameIndices[1];
         GameWorld.tileMap[tileX - 1][tileY] = (byte)frameIndices[2];
         GameWorld.tileMap[tileX][tileY] = (byte)frameIndices[3];
      }
      frameIndices = null;
   }
}
