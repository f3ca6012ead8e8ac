import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
   private Image sprite;
   private Image[] iImages = null;
   private int[] sheetData;
   private int frameWidth;
   private int frameHeight;
   private int framesPerRow;
   private int tickCount;
   private int frameDelay;
   private int frameIndex;
   private int sequenceIndex;
   private int[][] frames;
   boolean loop;
   private boolean sequenceComplete;
   private int iSheetSize;
   protected static boolean paused = false;

   public Animation(Image image, int[][] frames, int frameWidth, int frameHeight) {
      this.sprite = image;
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      this.tickCount = 0;
      this.frameDelay = 1;
      this.frameIndex = 1;
      this.frames = frames;
      this.loop = true;
      this.sequenceIndex = this.frames[this.frameDelay][0];
      this.sequenceComplete = this.sequenceIndex == 0;
      this.sheetData = new int[]{0, 0, image.getWidth(), image.getHeight()};
      System.arraycopy(this.frames[0], 0, this.sheetData, 0, this.frames[0].length);
      if (this.frameWidth != 0) {
         this.framesPerRow = this.sheetData[2] / this.frameWidth;
      }

   }

   public Animation(Image[] images, int[][] frames, int frameWidth, int frameHeight, int sheetSize) {
      this.iImages = new Image[images.length];

      for(int i = 0; i < images.length; ++i) {
         this.iImages[i] = images[i];
      }

      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      this.tickCount = 0;
      this.frameDelay = 1;
      this.frameIndex = 1;
      this.frames = frames;
      this.loop = true;
      this.sequenceIndex = this.frames[this.frameDelay][0];
      this.sequenceComplete = this.sequenceIndex == 0;
      this.iSheetSize = sheetSize;
      this.sheetData = new int[]{0, 0, images[0].getWidth(), images[0].getHeight()};
      System.arraycopy(this.frames[0], 0, this.sheetData, 0, this.frames[0].length);
      if (this.frameWidth != 0) {
         this.framesPerRow = this.sheetData[2] / this.frameWidth;
      }

   }

   protected final boolean advance() {
      if (paused) {
         return false;
      } else {
         ++this.tickCount;
         if (this.tickCount >= this.sequenceIndex) {
            this.tickCount = 0;
            if (!this.sequenceComplete) {
               ++this.frameIndex;
            }

            if (this.frameIndex >= this.frames[this.frameDelay].length) {
               if (this.loop) {
                  this.frameIndex = 1;
               } else {
                  this.frameIndex = this.frames[this.frameDelay].length - 1;
               }

               return true;
            }
         }

         return false;
      }
   }

   protected final boolean isLastFrame() {
      return this.tickCount + 1 >= this.sequenceIndex && this.frameIndex + 1 >= this.frames[this.frameDelay].length;
   }

   protected final int currentFrame() {
      return this.frames[this.frameDelay][this.frameIndex];
   }

   protected final void setSequence(int sequence) {
      ++sequence;
      if (this.frameDelay != sequence) {
         this.sequenceIndex = this.frames[sequence][0];
         this.tickCount = 0;
         this.frameIndex = 1;
         this.loop = true;
         --sequence;
         if (sequence != -1) {
            this.frameDelay = sequence + 1;
            this.sequenceIndex = this.frames[this.frameDelay][0];
            this.sequenceComplete = this.sequenceIndex == 0;
         }

      }
   }

   protected final int sequenceIndex() {
      return this.frameDelay - 1;
   }

   protected final int currentFrameIndex() {
      return this.frameIndex - 1;
   }

   protected final void setFrame(int frame) {
      this.frameIndex = frame + 1;
   }

   protected final void setDelay(int delay) {
      this.sequenceIndex = delay;
      this.sequenceComplete = this.sequenceIndex == 0;
   }

   protected final void setFrameWidth(int width) {
      this.frameWidth = width;
      this.framesPerRow = this.sheetData[2] / this.frameWidth;
   }

   protected final void draw(Graphics graphics, int x, int y, int transform) {
      if (this.framesPerRow == 0) {
         return;
      }

      graphics.setClip(x, y, this.frameWidth, this.frameHeight);
      if (this.iImages == null) {
         if (transform == 0) {
            graphics.drawImage(this.sprite, x - (this.sheetData[0] + this.frames[this.frameDelay][this.frameIndex] % this.framesPerRow * this.frameWidth), y - (this.sheetData[1] + this.frames[this.frameDelay][this.frameIndex] / this.framesPerRow * this.frameHeight), 20);
         } else {
            try {
               graphics.drawRegion(this.sprite, this.sheetData[0] + this.frames[this.frameDelay][this.frameIndex] % this.framesPerRow * this.frameWidth, this.sheetData[1] + this.frames[this.frameDelay][this.frameIndex] / this.framesPerRow * this.frameHeight, this.frameWidth, this.frameHeight, transform, x, y, 20);
            } catch (Exception e) {
            }
         }
      } else if (transform == 0) {
         graphics.drawImage(this.iImages[this.frames[this.frameDelay][this.frameIndex] / this.iSheetSize], x - (this.sheetData[0] + this.frames[this.frameDelay][this.frameIndex] % this.framesPerRow * this.frameWidth), y - (this.sheetData[1] + this.frames[this.frameDelay][this.frameIndex] % this.iSheetSize / this.framesPerRow * this.frameHeight), 20);
      } else {
         graphics.drawRegion(this.iImages[this.frames[this.frameDelay][this.frameIndex] / this.iSheetSize], this.sheetData[0] + this.frames[this.frameDelay][this.frameIndex] % this.framesPerRow * this.frameWidth, this.sheetData[1] + this.frames[this.frameDelay][this.frameIndex] % this.iSheetSize / this.framesPerRow * this.frameHeight, this.frameWidth, this.frameHeight, transform, x, y, 20);
      }

      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }
}
