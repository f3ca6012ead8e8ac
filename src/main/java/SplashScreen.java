/*
 * Runs a startup sequence: a logo screen for 1500 ms, then a sound prompt on the same screen that
 * stores the choice in GameSave.patternsA[2][2], then a frame-table animation of logo pieces over
 * a background with optional MIDI music. loadResources must run first; it loads the player and
 * images and starts the timer in state 100. updateState moves through states 100, 101 and 102; at
 * the end of the table it sets state 0 and returns 0, and until then it returns targetScene.
 * render draws whatever the current state and the static frameIndex select.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SplashScreen extends GameWorld {
   /**
    * 100 is the timed logo, 101 the sound prompt, 102 the animation and 0 finished.
    */
   private int state;
   private Image logoImage;
   private Image levelImage;
   private Image soundConfirmImage;
   private Image logoImage6 = null;
   private Image backgroundImage = null;
   private Image logoImage7 = null;
   private static int splashDuration = 1500;
   private static int elapsedTime = 0;
   private static int startTime = 0;
   private static int currentTime = 0;
   private Image[] logoFrames;
   /**
    * Vertical offsets from y 160 for the falling pieces, picked by index when the table is built.
    */
   private int[] dropOffsets = {16, 14, 5, 1, -3, -2, 2};
   /**
    * For code-5 slots render compares the stored offset against these values to choose the bounce
    * image.
    */
   private int[] bounceOffsets;
   // Each row: image and y offset for the three logo slots, then the delay in ms.
   private int[][] animationFrames;
   /**
    * Default per-row delay in milliseconds; the first row waits 500 and the last 1000.
    */
   private static int frameDelay = 40;
   /**
    * Static row cursor into animationFrames, advanced once per update in state 102.
    */
   private static int frameIndex = 0;
   private boolean musicStarted = false;
   private static Player splashPlayer;
   private int drawFlag;

   public SplashScreen() {
      super(-1);
      int[] offsets = new int[]{16, 12, 2, -8, -12};
      this.bounceOffsets = new int[]{18, 15, -2, 0};
      // bounceOffsets must be assigned before this line, because the table copies the offset
      // values when it is built. A code of -1 leaves that slot empty.
      this.animationFrames = new int[][]{{2, dropOffsets[6], 0, dropOffsets[6], 1, dropOffsets[6], 500}, {2, dropOffsets[2], 0, dropOffsets[2], 1, dropOffsets[2], frameDelay}, {2, dropOffsets[1], 0, dropOffsets[1], 1, dropOffsets[1], frameDelay}, {2, dropOffsets[0], 0, dropOffsets[0], 1, dropOffsets[0], frameDelay, 2}, {-1, bounceOffsets[0], -1, bounceOffsets[0], -1, bounceOffsets[0], frameDelay}, {-1, bounceOffsets[0], 5, bounceOffsets[0], -1, bounceOffsets[0], frameDelay}, {-1, bounceOffsets[0], 5, bounceOffsets[1], -1, bounceOffsets[0], frameDelay}, {-1, bounceOffsets[0], 5, bounceOffsets[2], -1, bounceOffsets[0], frameDelay}, {-1, bounceOffsets[0], 5, bounceOffsets[3], -1, bounceOffsets[0], frameDelay}, {-1, bounceOffsets[0], 5, bounceOffsets[0], -1, bounceOffsets[0], frameDelay}, {-1, bounceOffsets[0], 5, bounceOffsets[1], 5, bounceOffsets[0], frameDelay, 1}, {-1, bounceOffsets[0], 5, bounceOffsets[2], 5, bounceOffsets[1], frameDelay}, {5, bounceOffsets[0], 5, bounceOffsets[3], 5, bounceOffsets[2], frameDelay}, {5, bounceOffsets[2], 5, bounceOffsets[1], 5, bounceOffsets[0], frameDelay}, {5, bounceOffsets[3], 5, bounceOffsets[2], 5, bounceOffsets[1], frameDelay}, {5, bounceOffsets[0], 5, bounceOffsets[3], 5, bounceOffsets[2], frameDelay}, {5, bounceOffsets[1], 5, bounceOffsets[0], 5, bounceOffsets[3], frameDelay}, {5, bounceOffsets[2], 2, dropOffsets[0], 5, bounceOffsets[0], frameDelay}, {5, bounceOffsets[3], 2, dropOffsets[1], 5, bounceOffsets[1], frameDelay}, {5, bounceOffsets[0], 2, dropOffsets[2], 5, bounceOffsets[2], frameDelay}, {5, bounceOffsets[1], 2, dropOffsets[3], 5, bounceOffsets[3], frameDelay}, {5, bounceOffsets[2], 2, dropOffsets[4], 5, bounceOffsets[0], frameDelay}, {5, bounceOffsets[3], 2, dropOffsets[5], 5, bounceOffsets[1], frameDelay}, {3, dropOffsets[0], 2, dropOffsets[6], 5, bounceOffsets[2], frameDelay}, {3, dropOffsets[1], 2, dropOffsets[6], 5, bounceOffsets[3], frameDelay}, {3, dropOffsets[2], 2, dropOffsets[6], 5, bounceOffsets[0], frameDelay}, {3, dropOffsets[3], 2, dropOffsets[6], 5, bounceOffsets[1], frameDelay}, {3, dropOffsets[4], 2, dropOffsets[6], 5, bounceOffsets[2], frameDelay}, {3, dropOffsets[5], 2, dropOffsets[6], 5, bounceOffsets[3], frameDelay}, {4, dropOffsets[0], 2, dropOffsets[6], 3, dropOffsets[6], frameDelay}, {4, dropOffsets[1], 2, dropOffsets[6], 3, dropOffsets[6], frameDelay}, {4, dropOffsets[2], 2, dropOffsets[6], 3, dropOffsets[6], frameDelay}, {4, dropOffsets[6], 2, dropOffsets[6], 3, dropOffsets[6], 1000}};
   }

   public final void loadResources() {
      try {
         // On failure the player stays null; later calls on it sit inside try blocks that ignore
         // the exception.
         splashPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/gplus/gplus.mid"), "audio/midi");
      } catch (Exception e) {
         splashPlayer = null;
         System.out.println(e.getMessage());
      }

      // One try covers every image, so a failure leaves that image and all later ones null.
      try {
         this.logoImage = Image.createImage("/gplus/logo.png");
         this.levelImage = Image.createImage("/gplus/level.png");
         this.soundConfirmImage = Image.createImage("/gplus/soundconfirm.png");
         this.backgroundImage = Image.createImage("/gplus/bg.png");
         this.logoFrames = new Image[6];
         this.logoFrames[0] = Image.createImage("/gplus/logo0.png");
         this.logoFrames[1] = Image.createImage("/gplus/logo1.png");
         this.logoFrames[2] = Image.createImage("/gplus/logo2.png");
         this.logoFrames[3] = Image.createImage("/gplus/logo3.png");
         this.logoFrames[4] = Image.createImage("/gplus/logo4.png");
         this.logoFrames[5] = Image.createImage("/gplus/logo5.png");
         this.logoImage6 = Image.createImage("/gplus/logo6.png");
         this.logoImage7 = Image.createImage("/gplus/logo7.png");
      } catch (Exception e) {
         System.out.println("there is a error when init gplus resource");
      }

      // Enters the timed logo state and records the start time that updateState measures against.
      this.state = 100;
      elapsedTime = 0;
      startTime = (int)System.currentTimeMillis();
   }

   public final void releaseResources() {
      try {
         // Any exception, including a null player, is ignored so the images are still released.
         splashPlayer.stop();
         splashPlayer.deallocate();
         splashPlayer.close();
         splashPlayer = null;
      } catch (Exception e) {
      }

      try {
         this.logoImage = null;
         this.levelImage = null;
         this.soundConfirmImage = null;
         this.backgroundImage = null;
         this.logoFrames[0] = null;
         this.logoFrames[1] = null;
         this.logoFrames[2] = null;
         this.logoFrames[3] = null;
         this.logoFrames[4] = null;
         this.logoFrames[5] = null;
         this.logoImage6 = null;
         this.logoImage7 = null;
      } catch (Exception e) {
         System.out.println("there is a error when uninit Gplus Resource");
      }

   }

   public final void render(Graphics graphics) {
      drawFlag = 0;
      switch(this.state) {
      case 100:
         this.drawLogoScreen(graphics);
         return;
      case 101:
         this.drawLogoScreen(graphics);
         setSoftKeys("是", "否");
         if (this.soundConfirmImage != null) {
            graphics.drawImage(this.soundConfirmImage, 120, 285, 3);
         }

         return;
      case 102:
         int[] slotX = new int[]{35, 88, 140};
         setSoftKeys(null, null);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.drawImage(this.backgroundImage, 120, 160, 3);
         // The slots sit at x 67, 120 and 172, symmetric about the 240-pixel width.
         slotX[0] = 67;
         slotX[1] = 120;
         slotX[2] = 240 - slotX[0] - 1;

         // Slot s stores its code at index 2s and its y offset at 2s+1. Example, row
         // {2,5,0,5,1,5,40}: logoFrames 2, 0 and 1 are drawn centred at (67,165), (120,165) and
         // (172,165).
         for (int slot = 0; slot < 3; ++slot) {
            if (this.animationFrames[frameIndex][slot << 1] != -1) {
               int x = slotX[slot];
               // Codes 3 and 4 always use the left and right slot x, whatever slot they appear in.
               if (this.animationFrames[frameIndex][slot << 1] == 3) {
                  x = slotX[0];
               } else if (this.animationFrames[frameIndex][slot << 1] == 4) {
                  x = slotX[2];
               }

               // Code 5 treats the offset as a bounce phase: 18 draws logoImage6 top-centred at y
               // 130, 15 draws logoFrames[5] centred at 160, -2 draws logoImage7, and 0 draws
               // nothing.
               if (this.animationFrames[frameIndex][slot << 1] == 5) {
                  int[] shiftX = new int[]{0, -2, -2};
                  if (this.animationFrames[frameIndex][(slot << 1) + 1] == this.bounceOffsets[0]) {
                     graphics.drawImage(this.logoImage6, x + shiftX[slot], 130, 17);
                  } else if (this.animationFrames[frameIndex][(slot << 1) + 1] == this.bounceOffsets[1]) {
                     graphics.drawImage(this.logoFrames[this.animationFrames[frameIndex][slot << 1]], x, 160, 3);
                  } else if (this.animationFrames[frameIndex][(slot << 1) + 1] == this.bounceOffsets[2]) {
                     graphics.drawImage(this.logoImage7, x + shiftX[slot], 130, 17);
                  }
               } else {
                  // Anchor 3 centres the image on the point.
                  graphics.drawImage(this.logoFrames[this.animationFrames[frameIndex][slot << 1]], x, this.animationFrames[frameIndex][(slot << 1) + 1] + 160, 3);
               }
            }
         }
         break;
      default:
         break;
      }
   }

   private void drawLogoScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      if (this.logoImage != null) {
         graphics.drawImage(this.logoImage, 120, 110, 3);
      }

      if (this.levelImage != null) {
         graphics.drawImage(this.levelImage, 120, 220, 3);
      }

   }

   private final int advanceAnimation() {
      // Starts the music once and only when sound was chosen; if start throws, musicStarted stays
      // false and the next step tries again.
      if (!this.musicStarted && GameSave.patternsA[2][2] > 0) {
         try {
            splashPlayer.setLoopCount(1);
            splashPlayer.start();
            this.musicStarted = true;
         } catch (Exception e) {
         }
      }

      try {
         // Sleeping for the row's delay inside the update paces the animation and blocks this
         // thread for that long.
         Thread.sleep(this.animationFrames[frameIndex][6]);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Setting state 0 in the same step keeps render from indexing past the table.
      if (++frameIndex >= this.animationFrames.length) {
         this.state = 0;
         return 0;
      }
      return this.targetScene;
   }

   public final int updateState() {
      switch(this.state) {
      case 100:
         // The check runs before the elapsed time is refreshed, so the switch to 101 comes on the
         // update after 1500 ms have passed.
         if (elapsedTime >= splashDuration) {
            elapsedTime = 0;
            startTime = 0;
            this.state = 101;
         } else {
            elapsedTime = (currentTime = (int)System.currentTimeMillis()) - startTime;
         }

         return this.targetScene;
      case 101:
         // Either key starts the animation next; with neither pressed the prompt stays.
         if (isPressed(3145728)) {
            GameSave.patternsA[2][2] = 1;
            this.state = 102;
         } else if (isPressed(4194304)) {
            GameSave.patternsA[2][2] = 0;
            this.state = 102;
         }

         return this.targetScene;
      case 102:
         return this.advanceAnimation();
      default:
         return this.targetScene;
      }
   }
}
