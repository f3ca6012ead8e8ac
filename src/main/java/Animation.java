/*
 * Steps through frame sequences of a sprite sheet, or of several sheets, and draws the current
 * frame clipped to its cell. The frames table is shared: row 0 gives the source region origin and
 * optionally its size, and each later row is a sequence whose element 0 is the tick delay and
 * whose other elements are frame numbers. Callers pick a sequence with setSequence, call advance
 * once per tick, and call draw. Row and frameIndex are kept one above the public indices so they
 * skip row 0 and the delay column.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
   private Image image;
   private Image[] images = null;
   private int[] region;
   private int frameWidth;
   private int frameHeight;
   private int framesPerRow;
   private int tickCount;
   private int row;
   private int frameIndex;
   private int delay;
   private int[][] frames;
   boolean loop;
   private boolean frozen;
   private int framesPerImage;
   /**
    * Shared by all instances: while set, advance steps nothing and returns false.
    */
   protected static boolean paused = false;

   public Animation(Image image, int[][] frames, int frameWidth, int frameHeight) {
      this.image = image;
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      this.tickCount = 0;
      this.row = 1;
      this.frameIndex = 1;
      this.frames = frames;
      this.loop = true;
      this.delay = this.frames[this.row][0];
      this.frozen = this.delay == 0;
      this.region = new int[]{0, 0, image.getWidth(), image.getHeight()};
      // A two-entry row 0 overrides only the origin, leaving the full image size as the region
      // width and height.
      System.arraycopy(this.frames[0], 0, this.region, 0, this.frames[0].length);
      // With frameWidth 0, framesPerRow stays 0 and draw paints nothing.
      if (this.frameWidth != 0) {
         this.framesPerRow = this.region[2] / this.frameWidth;
      }

   }

   public Animation(Image[] images, int[][] frames, int frameWidth, int frameHeight, int framesPerImage) {
      this.images = new Image[images.length];

      for(int i = 0; i < images.length; ++i) {
         this.images[i] = images[i];
      }

      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      this.tickCount = 0;
      this.row = 1;
      this.frameIndex = 1;
      this.frames = frames;
      this.loop = true;
      this.delay = this.frames[this.row][0];
      this.frozen = this.delay == 0;
      this.framesPerImage = framesPerImage;
      this.region = new int[]{0, 0, images[0].getWidth(), images[0].getHeight()};
      System.arraycopy(this.frames[0], 0, this.region, 0, this.frames[0].length);
      if (this.frameWidth != 0) {
         this.framesPerRow = this.region[2] / this.frameWidth;
      }

   }

   /**
    * Returns true only when a tick runs past the sequence end. Example: delay 2, row {2,7,8}:
    * frameIndex goes from 1 to 2 on tick 2, then on tick 4 reaches 3, wraps to 1 when looping
    * (else holds 2) and returns true.
    */
   protected final boolean advance() {
      if (paused) {
         return false;
      } else {
         ++this.tickCount;
         if (this.tickCount >= this.delay) {
            this.tickCount = 0;
            if (!this.frozen) {
               ++this.frameIndex;
            }

            if (this.frameIndex >= this.frames[this.row].length) {
               if (this.loop) {
                  this.frameIndex = 1;
               } else {
                  this.frameIndex = this.frames[this.row].length - 1;
               }

               return true;
            }
         }

         return false;
      }
   }

   protected final boolean isLastFrame() {
      // True when the next advance will both reach the delay and step off the last frame.
      return this.tickCount + 1 >= this.delay && this.frameIndex + 1 >= this.frames[this.row].length;
   }

   protected final int currentFrame() {
      return this.frames[this.row][this.frameIndex];
   }

   protected final void setSequence(int sequence) {
      ++sequence;
      // Reselecting the current sequence keeps its progress; choosing any other restarts it at its
      // first frame with looping on.
      if (this.row != sequence) {
         this.delay = this.frames[sequence][0];
         this.tickCount = 0;
         this.frameIndex = 1;
         this.loop = true;
         --sequence;
         if (sequence != -1) {
            this.row = sequence + 1;
            this.delay = this.frames[this.row][0];
            this.frozen = this.delay == 0;
         }

      }
   }

   protected final int sequenceIndex() {
      return this.row - 1;
   }

   protected final int currentFrameIndex() {
      return this.frameIndex - 1;
   }

   protected final void setFrame(int frame) {
      this.frameIndex = frame + 1;
   }

   protected final void setDelay(int delay) {
      this.delay = delay;
      this.frozen = this.delay == 0;
   }

   protected final void setFrameWidth(int width) {
      this.frameWidth = width;
      this.framesPerRow = this.region[2] / this.frameWidth;
   }

   /**
    * Frame f comes from column f % framesPerRow and row f / framesPerRow past the region origin;
    * e.g. with 4 per row, 16x16 cells and origin (0,0), f 6 is at (32,16).
    */
   protected final void draw(Graphics graphics, int x, int y, int transform) {
      if (this.framesPerRow == 0) {
         return;
      }

      // The clip lets the untransformed path draw the whole sheet shifted so only the wanted cell
      // shows; anchor 20 is top-left.
      graphics.setClip(x, y, this.frameWidth, this.frameHeight);
      if (this.images == null) {
         if (transform == 0) {
            graphics.drawImage(this.image, x - (this.region[0] + this.frames[this.row][this.frameIndex] % this.framesPerRow * this.frameWidth), y - (this.region[1] + this.frames[this.row][this.frameIndex] / this.framesPerRow * this.frameHeight), 20);
         } else {
            try {
               graphics.drawRegion(this.image, this.region[0] + this.frames[this.row][this.frameIndex] % this.framesPerRow * this.frameWidth, this.region[1] + this.frames[this.row][this.frameIndex] / this.framesPerRow * this.frameHeight, this.frameWidth, this.frameHeight, transform, x, y, 20);
            } catch (Exception e) {
            }
         }
      } else if (transform == 0) {
         // With several sheets f picks sheet f / framesPerImage; e.g. with 8 per sheet and 4 per
         // row, f 13 is sheet 1, column 1, row 1.
         graphics.drawImage(this.images[this.frames[this.row][this.frameIndex] / this.framesPerImage], x - (this.region[0] + this.frames[this.row][this.frameIndex] % this.framesPerRow * this.frameWidth), y - (this.region[1] + this.frames[this.row][this.frameIndex] % this.framesPerImage / this.framesPerRow * this.frameHeight), 20);
      } else {
         graphics.drawRegion(this.images[this.frames[this.row][this.frameIndex] / this.framesPerImage], this.region[0] + this.frames[this.row][this.frameIndex] % this.framesPerRow * this.frameWidth, this.region[1] + this.frames[this.row][this.frameIndex] % this.framesPerImage / this.framesPerRow * this.frameHeight, this.frameWidth, this.frameHeight, transform, x, y, 20);
      }

      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }
}
