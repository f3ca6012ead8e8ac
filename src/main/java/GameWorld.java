import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Base of the four scenes (splash -1, main menu 0, between stages 1, stage play 2) and holder of
 * the world state that every class reaches as GameWorld.x: the player, the camera, the stage
 * terrain, key input, images, sound and the event hooks. GameCanvas runs one scene at a time:
 * start, then update and paint each tick; a scene stays while update returns its own id.
 */
public abstract class GameWorld {
   protected int targetScene;

   protected GameWorld(int id) {
      this.targetScene = id;
   }

   public void start() {
      this.loadResources();
   }

   public void unload() {
      this.releaseResources();
   }

   public int update() {
      return this.updateState();
   }

   public void paint(Graphics graphics) {
      this.render(graphics);
   }

   public abstract void loadResources();

   public abstract void releaseResources();

   public abstract void render(Graphics graphics);

   public abstract int updateState();

   // ---- the game as a whole
   protected static int nextScene = -1;
   protected static GameCanvas canvas;
   protected static GameSave save;
   protected static Camera camera;
   private static Random rng;
   protected static int[] sinTable = new int[128];
   protected static int[][] angleTable = new int[64][64];

   protected static void init(GameCanvas gameCanvas) {
      canvas = gameCanvas;
      save = new GameSave();
      camera = new Camera();
      rng = new Random(System.currentTimeMillis());
      for (int i = 0; i < 128; ++i) {
         sinTable[i] = (int)Math.floor(256.0 * Math.sin(Math.PI * i / 64.0) + 0.5);
      }
      for (int row = 0; row < 64; ++row) {
         for (int col = 0; col < 64; ++col) {
            angleTable[row][col] = (int)Math.floor(Math.atan2(row, col) * 128.0 / Math.PI + 0.5);
         }
      }
      GameSave.loadFullState();
   }

   // A non-negative random number, shifted right by the given count of bits.
   protected static int random(int shift) {
      return rng.nextInt() >>> shift;
   }

   // ---- key input
   protected static int inputBits;
   private static int lastBits;
   private static int newBits;
   protected static boolean paused = false;
   protected static boolean inputLocked = false;
   protected static final int keyLeft = 0x10010;
   protected static final int keyRight = 0x40040;
   protected static final int keyUp = 0x80100;
   protected static final int keyDown = 0x20004;
   protected static final int keyPrimary = 0x1;
   protected static final int keySecondary = 0x2;
   protected static final int keyTertiary = 0x8;
   protected static final int keyJump = 0x100020;
   protected static final int keyAttack = 0x200000;

   protected static void applyInput(int keys) {
      lastBits = inputBits;
      inputBits = keys;
      newBits = keys & ~lastBits;
   }

   // True when a key of the mask went down this tick.
   protected static boolean isPressed(int mask) {
      return (newBits & mask) != 0;
   }

   protected static boolean isDown(int mask) {
      return (inputBits & mask) != 0;
   }

   protected static void clearKeys() {
      inputBits = 0;
      lastBits = 0;
      newBits = 0;
      GameCanvas.pressedKeys = 0;
      GameCanvas.pendingKeys = 0;
   }

   // ---- screen
   protected static String[] softkeys = {"", ""};
   protected static int frameCount;
   protected static final int TEXT_ANCHOR = 20;
   protected static final int CENTER_ANCHOR = 17;
   protected static int tileX = 0;
   protected static int tileY = 5;
   private static int flashTicks;

   protected static void setSoftKeys(String left, String right) {
      softkeys[0] = left == null ? "" : left;
      softkeys[1] = right == null ? "" : right;
   }

   // Draws the w by h cell at (sx, sy) of an image at screen (x, y), turned by transform t.
   protected static void drawFrame(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int t) {
      if (img == null) {
         return;
      }
      g.setClip(x, y, w, h);
      if (t == 0) {
         g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
      } else {
         try {
            g.drawRegion(img, sx, sy, w, h, t, x, y, Graphics.TOP | Graphics.LEFT);
         } catch (Exception e) {
         }
      }
      g.setClip(0, 0, 240, 320);
   }

   // The full-screen backdrop of the menu pages: style 0 for the title menu, 1 for the others.
   protected static void drawPanel(Graphics g, int style) {
      g.setClip(0, 0, 240, 320);
      g.setColor(style == 0 ? 0x000000 : 0x101030);
      g.fillRect(0, 0, 240, 300);
      g.setColor(0x806020);
      g.drawRect(2, 2, 235, 295);
   }

   // The loading bar, done of total, drawn across the foot of the screen.
   protected static void drawFade(Graphics g, int done, int total, int style) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0x404040);
      g.drawRect(19, 279, 201, 7);
      g.setColor(style == 0 ? 0xffffff : 0xc0a040);
      g.fillRect(20, 280, done * 200 / Math.max(total, 1), 6);
   }

   // Effects over the whole screen after everything else: the white flash.
   protected static void drawHud() {
      if (flashTicks > 0) {
         --flashTicks;
         GameCanvas.offscreenGraphics.setClip(0, 0, 240, 320);
         GameCanvas.offscreenGraphics.setColor(0xffffff);
         GameCanvas.offscreenGraphics.fillRect(0, 0, 240, 300);
      }
   }

   protected static void flashScreen() {
      flashTicks = 2;
   }

   // ---- images, cached by id; a missing one is null
   private static Hashtable imageCache = new Hashtable();
   protected static Image[] images = new Image[7];
   protected static Image[] uiImages = new Image[2];
   protected static Image[] icons = new Image[2];
   protected static Image[] bigIcons = new Image[2];

   protected static Image loadImage(int id) {
      Integer key = new Integer(id);
      Image image = (Image)imageCache.get(key);
      if (image == null) {
         try {
            image = Image.createImage("/img/" + id + ".png");
            imageCache.put(key, image);
         } catch (Exception e) {
            return null;
         }
      }
      return image;
   }

   protected static Image releaseImage(Image image) {
      if (image != null) {
         java.util.Enumeration keys = imageCache.keys();
         while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (imageCache.get(key) == image) {
               imageCache.remove(key);
            }
         }
      }
      return null;
   }

   // ---- sound
   protected static int musicTrack = -1;

   protected static void playSound(int id) {
      if (GameSave.patternsA[2][2] != 0) {
         canvas.midiPlayer.play(id, 1);
      }
   }

   protected static void playMusic(int id) {
      musicTrack = id;
      if (GameSave.patternsA[2][2] != 0) {
         canvas.midiPlayer.play(id, 0);
      }
   }

   protected static void stopAudio() {
      if (canvas != null) {
         canvas.midiPlayer.stopMusic();
      }
   }

   protected static void resumeAudio() {
      playMusic(musicTrack);
   }

   // ---- the world
   protected static Character player;
   protected static Character partner;
   protected static byte[][] tileMap;
   protected static int charMode;
   protected static int prevCharMode;
   protected static int stageNumber;
   protected static int effectTick;
   protected static int dropCounter;
   protected static boolean bossIntro;

   // Terrain bits of the 12-pixel tile at a point: 0x01 ground, 0x02 wall, 0x80 back layer.
   protected static int tileAt(int x, int y) {
      if (tileMap == null || x < 0 || y < 0 || x / 12 >= tileMap.length || y / 12 >= tileMap[0].length) {
         return 0;
      }
      return tileMap[x / 12][y / 12] & 0xff;
   }

   private static boolean isGround(int tile, int layer) {
      return (tile & 3) != 0 && (layer == 2 || ((tile & 0x80) != 0 ? 1 : 0) == layer);
   }

   // Pixels from (x, y) down to the ground surface of the column on a layer (2 either); negative
   // when the point is inside the ground, 36 when there is none within reach.
   protected static int groundOffsetAt(int x, int y, int layer) {
      if (tileMap == null || x < 0 || x / 12 >= tileMap.length) {
         return 36;
      }
      byte[] column = tileMap[x / 12];
      int row = y < 0 ? -1 : y / 12;
      if (row >= 0 && row < column.length && isGround(column[row], layer)) {
         while (row > 0 && isGround(column[row - 1], layer) && row * 12 - y > -24) {
            --row;
         }
         return Math.max(row * 12 - y, -24);
      }
      for (++row; row < column.length && row * 12 - y <= 35; ++row) {
         if (row >= 0 && isGround(column[row], layer)) {
            return row * 12 - y;
         }
      }
      return 36;
   }

   // True while a sprite is still inside the stage's height, so settleOnGround may move it down.
   protected static boolean collidesWithTerrain(Sprite sprite) {
      return tileMap != null && (sprite.posY >> 8) < tileMap[0].length * 12;
   }

   // ---- sound ids: indices into GameCanvas.musicFiles
   protected static final int SOUND_SELECT = 0;
   protected static final int SOUND_MOVE = 1;
   protected static final int soundDeath = 2;
   protected static final int soundStage = 3;
   protected static final int SOUND_ALERT = 4;
   protected static final int MUSIC_INTRO = 6;
   protected static final int MUSIC_STAGE = 7;
   protected static final int MUSIC_TITLE = 8;
   protected static final int MUSIC_ENDING = 9;
   protected static final int MUSIC_BATTLE = 10;
   protected static final int frame1 = 5, frame2 = 6, frame3 = 7, frame4 = 8, frame5 = 9, frame6 = 10, frame7 = 11, frame8 = 12, frame9 = 13, frame10 = 14, frame11 = 15, frame12 = 16, frame13 = 17, frame14 = 18,
         frame15 = 19, frame16 = 20, frame17 = 21, frame18 = 22, frame19 = 23, frame20 = 24, frame21 = 25, frame22 = 26, frame23 = 27, frame24 = 28, frame25 = 29, frame26 = 30, frame27 = 31, frame28 = 32,
         frame29 = 33, frame30 = 34, frame31 = 35, frame32 = 36, frame33 = 37, frame34 = 38, frame35 = 39, frame36 = 40, frame37 = 41, frame38 = 42, frame39 = 43, frame40 = 44, frame41 = 45, frame42 = 46,
         frame43 = 47, frame44 = 48, frame45 = 49, frame46 = 50, frame47 = 51, frame48 = 52, frame49 = 53, frame50 = 54, frame51 = 55, frame52 = 56, frame53 = 57, frame54 = 58, frame55 = 59, frame56 = 60;
   // ---- image ids: /img/<id>.png; a type's own sheet has the type's id
   protected static final int slot1 = 301, slot2 = 302, slot3 = 303, slot4 = 304, slot5 = 305, slot6 = 306, slot7 = 307, slot8 = 308, slot9 = 309, slot10 = 310, slot11 = 311, slot12 = 312,
         slot13 = 313, slot14 = 314, slot15 = 315, slot16 = 316, slot17 = 317, slot18 = 318, slot19 = 319, slot20 = 320, slot21 = 321, slot22 = 322, slot23 = 323, slot24 = 324,
         slot25 = 325, slot26 = 326, slot27 = 327, slot28 = 328, slot29 = 329, slot30 = 330, slot31 = 331, slot32 = 332, slot33 = 333, slot34 = 334, slot35 = 335, slot36 = 336,
         slot37 = 337, slot38 = 338, slot39 = 339, slot40 = 340, slot41 = 341, slot42 = 342, slot43 = 343, slot44 = 344, slot45 = 345, slot46 = 346, slot47 = 347, slot48 = 348,
         slot49 = 349, slot50 = 350, slot51 = 351, slot52 = 352, slot53 = 353, slot54 = 354, slot55 = 355, slot56 = 356, slot57 = 357, slot58 = 358, slot59 = 359, slot60 = 360,
         slot61 = 361, slot62 = 362, slot63 = 363, slot64 = 364, slot65 = 365, slot66 = 366, slot67 = 367, slot68 = 368, slot69 = 369, slot70 = 370, slot71 = 371;
   protected static final int frameK = 250, frameL = 251, frameM = 252, frameN = 253, frameO = 254, frameP = 255, frameQ = 256, frameR = 257;
   protected static final int menuImageId = 222, firstIconId = 223, secondIconId = 224, menuLabelsImageId = 225, menuPartsImageId = 226, rankingImageId = 227, IMG_PORTRAIT_A = 228, IMG_PORTRAIT_B = 229, IMG_FRAME_SHEET = 230, IMG_TITLE = 231, IMG_CREDITS = 232, IMG_ENDING = 233;
}
