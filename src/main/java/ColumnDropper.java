/*
 * Draws a row of nine blocks, 12 pixels apart, that sag under a nearby player and fall away one
 * column at a time once the player passes a fixed x position, after which the object ends. The
 * array frameIndices is shared by initState, updateState and paint. updateState moves timer from
 * idle (0) to peeling (1) to finished (2). paint reads each column's offset to place its block.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ColumnDropper extends SpriteObject {
   public ColumnDropper(int type, int slot, Image bitmap) {
      super(type, slot, bitmap);
      flags &= ~0x2;
   }
   public final void initState() {
      timer = 0;
      stateFlags |= 0x2;
      // 0-8: 各列下落计时, 9-17: 各列纵向偏移
      frameIndices = new int[]{0, 1, 2, 4, 6, 8, 10, 12, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      renderer.setFrame(0);
   }
   public final boolean updateState() {
      stateFlags &= ~0x1;
      int width = 9; // 以砖块为单位
      switch (timer) {
         case 0: // 待命
            // 先清零各列偏移
            for (int i = 0; i < width; i++) {
               frameIndices[i + width] = 0;
            }
            // 靠近玩家的列下压
            if ((GameWorld.player.stateFlags & 0x8) != 0) {
               // This works out to posX minus 48 pixels, the same left edge paint uses, so column
               // i lies at posX + (12*i - 48) pixels.
               int left = (posX - (54 << 8)) + (6 << 8);
               int diff;
               int distX;
               for (int i = 0; i < width; i++) {
                  diff = left + (i * 12 << 8) - (GameWorld.player.posX);
                  distX = Math.abs(diff >> 8);
                  // A column within 12 pixels of the player sinks 2 pixels, and one within 24
                  // pixels sinks 1. Paint subtracts the offset, so a negative value draws lower.
                  if (distX < 24) {
                     if (distX < 12) {
                        frameIndices[i + width] = -(2 << 8);
                     } else {
                        frameIndices[i + width] = -(1 << 8);
                     }
                  }
               }
            }
            // 玩家越过后解除阻挡并开始剥落
            if (GameWorld.player.posX >= 360 * 6 << 8) {
               stateFlags &= ~0x20;
               // Clears the player's blocker only when it points at this object.
               if (GameWorld.player.blocker == this) {
                  GameWorld.player.blocker = null;
               }
            } else {
               break;
            }
            timer++;
            break;
         case 1: // 剥落
            int i;
            for (i = 0; i < width; i++) {
               frameIndices[i]--;
               if (frameIndices[i] < 0) {
                  // Once a timer is negative, each tick adds 192 times it, so the offset changes
                  // by -192, then -384, and so on, and the block accelerates downward.
                  frameIndices[i + width] += 192 * frameIndices[i];
               }
            }
            // After the loop i is 9, so this checks column 8, which reaches -32 after 46 peeling
            // ticks.
            if (frameIndices[i - 1] <= -32) {
               timer++;
            }
            break;
         case 2: // 消亡
            return false;
      }
      return true;
   }
   public final void paint(Graphics g) {
      int width = 9; // 以砖块为单位
      int left = posX - (48 << 8);
      int y;
      for (int i = 0; i < width; i++) {
         y = posY - frameIndices[i + width];
         paintAt(g, left + (i * 12 << 8), y, facing);
      }
   }
}
