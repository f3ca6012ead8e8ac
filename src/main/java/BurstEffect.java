/*
 * Draws a fixed grid of 12-pixel tiles and, once every TwinTowerUnit is dead, spawns 16 sparks and
 * steps through sequences until the update ends. updateState stays in state 0 until then, while
 * paint rebuilds the grid from a local table on every call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BurstEffect extends SpriteObject {

   public BurstEffect(int type, int slot, Image sheet) {
      super(type, slot, sheet);
      this.flags &= -3;
   }

   public final void initState() {
      this.timer = 0;
      this.priority = 1 << 20;
      this.renderer.setSequence(0);
   }

   public final boolean updateState() {
      switch (this.timer) {
         case 0:
            if (TwinTowerUnit.allDead()) {
               for (int spark = 0; spark < 16; ++spark) {
                  // Sparks scatter around the centre; with non-negative random values x lands in
                  // -60..59 px and y in -29..10 px.
                  EnemySprite.spawn(9, 124, (this.posX >> 8) + GameWorld.random(1) % 120 - 60, (this.posY >> 8) - GameWorld.random(1) % 40 + 10, this.facing, 0, 9437184);
               }
               ++this.timer;
            }
            break;
         case 1:
            // counter doubles as the sequence number; when it reaches 6 the update returns false.
            if (++this.counter >= 6) {
               return false;
            }
            this.renderer.setSequence(this.counter);
      }
      return true;
   }

   public final void paint(Graphics g) {
      int[][] frameTable = new int[][]{
         {0, 0, 0, 0, 0, 4, 5, 2, 3, 4, 5, 2},
         {0, 0, 10, 7, 8, 9, 10, 7, 8, 9, 10, 7},
         {1, 2, 3, 4, 5, 2, 3, 4, 5, 2, 3, 4},
         {6, 7, 8, 9, 10, 7, 8, 9, 0, 0, 0, 0},
         {11, 4, 5, 2, 3, 4, 5, 2, 0, 0, 0, 0},
         {12, 9, 10, 7, 8, 0, 0, 0, 0, 0, 0, 0},
         {1, 2, 3, 4, 5, 0, 0, 0, 0, 0, 0, 0},
         {6, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
         {11, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
      };
      for (int row = 0; row < frameTable.length; ++row) {
         // Rows are 12 px apart and centred 6 px into the cell, shifted up by half of layout spec
         // 6; for example, spec 108 puts row 0 at -48 px.
         int drawY = this.posY + ((row * 12 + 6 - LayoutSpecTable.specs[this.type][6] / 2) << 8);
         for (int col = 0; col < frameTable[row].length; ++col) {
            if (frameTable[row][col] != 0) {
               int drawX = this.posX + ((col * 12 + 6 - LayoutSpecTable.specs[this.type][5] / 2) << 8);
               // Table values are frame numbers plus one, with 0 meaning no tile; a tile is drawn
               // only when cameraX lies between drawX - 240 px and drawX + 12 px.
               if (GameWorld.camera.cameraX <= (drawX >> 8) + (96 >> 3) && GameWorld.camera.cameraX >= (drawX >> 8) - (1920 >> 3)) {
                  this.renderer.setFrame(frameTable[row][col] - 1);
                  this.paintAt(g, drawX, drawY, this.facing);
               }
            }
         }
      }
   }
}
