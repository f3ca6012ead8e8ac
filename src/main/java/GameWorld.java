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
   protected static final int keyDown = 0x80100;
   protected static final int keyUp = 0x20004;
   protected static final int keyJump = 0x1;
   protected static final int keyJumpLeft = 0x2;
   protected static final int keyJumpRight = 0x8;
   protected static final int keyFire = 0x100020;
   protected static final int keyMagic = 0x200000;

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
   protected static void drawLoadingBar(Graphics g, int done, int total, int style) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0x404040);
      g.drawRect(19, 279, 201, 7);
      g.setColor(style == 0 ? 0xffffff : 0xc0a040);
      g.fillRect(20, 280, done * 200 / Math.max(total, 1), 6);
   }

   // Effects over the whole screen after everything else: the white flash.
   protected static void drawOverlay() {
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

   // An enemy attack, landing or explosion: a short vibration of the phone.
   protected static void vibrateLong() {
      javax.microedition.lcdui.Display.getDisplay(GameCanvas.midlet).vibrate(60);
   }

   // A shot fired or striking a wall, an enemy's alert: a brief tap of the vibrator, lighter than vibrateLong.
   protected static void vibrateShort() {
      javax.microedition.lcdui.Display.getDisplay(GameCanvas.midlet).vibrate(20);
   }

   // A player event (jump, landing, hit, burst, form change, item, charge full): a short vibration.
   protected static void vibrateMedium() {
      javax.microedition.lcdui.Display.getDisplay(GameCanvas.midlet).vibrate(30);
   }

   // The player's charge draining after a burst: the lightest tap, once a tick while it drains.
   protected static void vibrateLight() {
      javax.microedition.lcdui.Display.getDisplay(GameCanvas.midlet).vibrate(10);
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
         canvas.soundPlayer.play(id, 1);
      }
   }

   protected static void playMusic(int id) {
      musicTrack = id;
      if (GameSave.patternsA[2][2] != 0) {
         canvas.soundPlayer.play(id, 0);
      }
   }

   protected static void stopAudio() {
      if (canvas != null) {
         canvas.soundPlayer.stopMusic();
      }
   }

   protected static void resumeAudio() {
      playMusic(musicTrack);
   }

   // ---- scene flow of the menu and the between-stages scene
   protected static int finishResult = 2;
   // Per-game counters: reset at a new game (lastIndex) and at game over (lastSelection).
   protected static int lastIndex;
   protected static int lastSelection;

   // Entering the title menu (at boot or after the ending): the title music.
   protected static void setupMenu() {
      playMusic(MUSIC_TITLE);
   }

   // Entering or leaving the between-stages scene: drops held keys; a finished game (no life
   // left, or the ending played out) goes into the score table once.
   protected static void endScene() {
      clearKeys();
      if (GameSave.started || (player.health <= 0 && GameSave.lifeCount <= 0)) {
         GameSave.insertScore();
      }
   }

   // The map is over: the stage (scene finishResult) loads next, with no key or music held over.
   protected static void finishStage() {
      clearKeys();
      stopAudio();
   }

   // ---- the settings pages of the main menu and the pause menu: A settings, B restore
   // defaults, C help. Each returns 0 to stay, 1 back to the caller's menu, 2 to the next page
   // (A and B to C; C to A or B by offset).
   protected static int offset;
   private static int optionRow;
   private static final String[] optionNames = {"声音", "难度", "操作", "说明"};
   // The patternsA[2] column each setting row edits, and the names of its values.
   private static final int[] optionColumns = {2, 5, 4};
   private static final String[][] optionValues = {{"关", "开"}, {"简单", "普通", "困难"}, {"点击/蓄力", "按住连射", "自动连射"}};
   private static final String[] optionHelp = {"声音：开启或关闭音乐和音效。", "难度：简单360秒8条命，普通300秒5条命，困难240秒4条命，新游戏开始时生效。", "操作：点击/蓄力为按5键射击，按住蓄力；按住连射为按住5键连续射击；自动连射为不移动时自动射击。", "上下键选择，左右键修改，左软键或中键保存，右软键取消。", "中键保存并返回，左软键恢复默认设置。"};

   // Keeps the edited settings: saves them, sets the control option, stops the music if sound is off;
   // sound just turned on brings the music back (in the paused stage, its resume does).
   private static void saveOptions() {
      GameSave.markPatternUnlocked(0);
      GameSave.tick = GameSave.patternsA[2][4];
      if (GameSave.patternsA[2][2] == 0) {
         stopAudio();
      } else if (GameSave.patternsA[1][2] == 0 && !Animation.paused) {
         resumeAudio();
      }
   }

   protected static void paintOptions(Graphics g) {
      drawPanel(g, 1);
      g.setColor(0xffffff);
      g.drawString("设置", 120, 40, CENTER_ANCHOR);
      for (int row = 0; row < optionNames.length; ++row) {
         g.setColor(row == optionRow ? 0xffffff : 0x808080);
         g.drawString(optionNames[row], 30, 90 + row * 30, TEXT_ANCHOR);
         if (row < optionColumns.length) {
            g.drawString("< " + optionValues[row][GameSave.patternsA[2][optionColumns[row]]] + " >", 210, 90 + row * 30, Graphics.TOP | Graphics.RIGHT);
         }
      }
      setSoftKeys("确定", "取消");
   }

   protected static int selectOptions() {
      if (isPressed(0x20000)) {
         playSound(SOUND_MOVE);
         optionRow = (optionRow + optionNames.length - 1) % optionNames.length;
      } else if (isPressed(0x80000)) {
         playSound(SOUND_MOVE);
         optionRow = (optionRow + 1) % optionNames.length;
      } else if (isPressed(0x50000) && optionRow < optionColumns.length) {
         // LEFT or RIGHT steps the value of the row, wrapping round
         int column = optionColumns[optionRow];
         int count = optionValues[optionRow].length;
         GameSave.patternsA[2][column] = (byte)((GameSave.patternsA[2][column] + (isPressed(0x40000) ? 1 : count - 1)) % count);
         playSound(SOUND_MOVE);
      } else if (isPressed(0x100000) && optionRow == optionColumns.length) {
         playSound(SOUND_SELECT);
         offset = 0;
         return 2;
      } else if (isPressed(0x300000)) {
         playSound(SOUND_SELECT);
         saveOptions();
         return 1;
      } else if (isPressed(0x400000)) {
         playSound(SOUND_SELECT);
         System.arraycopy(GameSave.patternsA[1], 0, GameSave.patternsA[2], 0, GameSave.patternsA[2].length);
         return 1;
      }
      return 0;
   }

   protected static void paintConfirm(Graphics g) {
      drawPanel(g, 1);
      g.setColor(0xffffff);
      g.drawString("恢复默认设置?", 120, 140, CENTER_ANCHOR);
      setSoftKeys("是", "否");
   }

   // Yes (left soft key or FIRE) saves the defaults of patternsA[0]; no goes back to the help page.
   protected static int selectConfirm() {
      if (isPressed(0x300000)) {
         playSound(SOUND_SELECT);
         System.arraycopy(GameSave.patternsA[0], 0, GameSave.patternsA[2], 0, GameSave.patternsA[2].length);
         saveOptions();
         return 1;
      } else if (isPressed(0x400000)) {
         playSound(SOUND_SELECT);
         offset = 0;
         return 2;
      }
      return 0;
   }

   protected static void paintHelp(Graphics g) {
      drawPanel(g, 1);
      g.setColor(0xffffff);
      g.drawString("说明", 120, 20, CENTER_ANCHOR);
      TextRenderer.drawScrolling(g, optionHelp, 50, 240 / javax.microedition.lcdui.Font.getFont(0, 0, 8).getHeight(), false, 0xffffff, 0xffffff, false);
      setSoftKeys("默认", "返回");
   }

   // FIRE saves and leaves; the left soft key asks to restore the defaults (page B); the right
   // soft key goes back to the page of offset.
   protected static int selectHelp() {
      if (isPressed(0x100000)) {
         playSound(SOUND_SELECT);
         saveOptions();
         return 1;
      } else if (isPressed(0x200000)) {
         playSound(SOUND_SELECT);
         offset = 1;
         return 2;
      } else if (isPressed(0x400000)) {
         playSound(SOUND_SELECT);
         return 2;
      }
      return 0;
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
   // Set each tick while the mode-1 player is in the stretch past x 2916 (PatrolSprite2).
   protected static boolean zoneFlag;

   // An enemy hit or killed: counts towards the next item drop (EnemySprite reads dropCounter).
   protected static void onHit() {
      ++dropCounter;
   }

   // Per-stage state back to its start (stage entry, stage clear); leaves the player alone.
   protected static void resetStage() {
      bossIntro = false;
      zoneFlag = false;
      camera.lockTop = 0;
   }

   // ---- stage play (GameOverScene)
   // Ticks of live play since the last pause frame (the pause screens zero it); blinks the HUD clock.
   protected static int animationTick;
   // Nonzero while the view holds still: the player rides a sinking pillar (SegmentedSprite).
   protected static int cameraLock;
   private static final String[] formNames = {"铠甲", "金甲", "无甲", "迟缓", "封印"};

   // The images every stage needs, kept across stages: the five player forms, the partner (laid
   // out like form 1), the charge aura and the pause overlay tile.
   protected static void loadCommonResources() {
      for (int form = 0; form < 5; ++form) {
         images[form] = loadImage(LayoutSpecTable.specs[form][8]);
      }
      images[5] = loadImage(IMG_PARTNER);
      images[6] = loadImage(IMG_AURA);
      uiImages[0] = loadImage(IMG_PAUSE_TILE);
   }

   // Drops the previous stage's images from the cache; those of loadCommonResources stay.
   protected static void releaseStageResources() {
      java.util.Enumeration keys = imageCache.keys();
      while (keys.hasMoreElements()) {
         Object key = keys.nextElement();
         Object image = imageCache.get(key);
         boolean common = image == uiImages[0];
         for (int i = 0; i < images.length; ++i) {
            common |= image == images[i];
         }
         if (!common) {
            imageCache.remove(key);
         }
      }
   }

   // Preloads the images ids[from..to) into the cache while the loading bar runs from 3 to 115.
   protected static void loadStageResources(int from, int to, int[] ids) {
      for (int i = from; i < to; ++i) {
         loadImage(ids[i]);
         drawLoadingBar(GameCanvas.offscreenGraphics, 3 + (i + 1 - from) * 112 / (to - from), 115, 1);
         canvas.repaint();
         canvas.serviceRepaints();
      }
   }

   // Fills tileMap from /stage/<mode>.txt (stage width and height in pixels, then rectangles
   // "col0 row0 col1 row1 value" of 12-pixel tiles, inclusive, in order) and sets the camera limits.
   protected static void loadTerrain(int mode) {
      byte[] data = save.readResources(new String[] {"/stage/" + mode + ".txt"})[0];
      int[] v = new int[5];
      int count = 0;
      int n = -1;
      tileMap = null;
      for (int i = 0; i <= data.length; ++i) {
         int c = i < data.length ? data[i] : ' ';
         if (c >= '0' && c <= '9') {
            n = (n < 0 ? 0 : n * 10) + c - '0';
            continue;
         }
         if (n < 0) {
            continue;
         }
         v[count++] = n;
         n = -1;
         if (tileMap == null && count == 2) {
            tileMap = new byte[(v[0] + 11) / 12][(v[1] + 11) / 12];
            camera.scrollMinX = 0;
            camera.scrollMaxX = v[0] - 240;
            camera.scrollMinY = 0;
            camera.scrollMaxY = v[1] - 168;
            count = 0;
         } else if (count == 5) {
            for (int x = v[0]; x <= v[2]; ++x) {
               for (int y = v[1]; y <= v[3]; ++y) {
                  tileMap[x][y] = (byte) v[4];
               }
            }
            count = 0;
         }
      }
   }

   // The terrain and camera limits of GameSave.mode, with the view free to follow the player.
   protected static void buildStage() {
      loadTerrain(GameSave.mode);
      cameraLock = 0;
      camera.lockTop = 0;
   }

   // The player enters at the restart point of the current phase: armour lost in a death comes
   // back (form 0), armour kept through a stage clear stays; the stage clock starts.
   protected static void initPlayer() {
      if (charMode > 1) {
         charMode = 0;
      }
      int[] start = LevelData.tileRects[GameSave.mode][GameSave.phase][0];
      partner = null;
      player = new Character(charMode, 0, images[charMode]);
      player.spawnAt(start[0], start[1], 0);
      camera.follow(start[0], start[1]);
      GameSave.begin();
   }

   // One tick of the player and the partner; the view follows the player and a passed phase end
   // becomes the checkpoint. Returns the player's result (1 dead or stage over).
   protected static int updatePlayer() {
      int result = player.update();
      if (player.region != player.lastRegion || player.region == -1) {
         enterArea(player.region);
      }
      if (partner != null) {
         partner.update();
      }
      ++animationTick;
      if (cameraLock != 0 && player.blocker == null) {
         cameraLock = 0;
      }
      if (cameraLock == 0) {
         camera.follow(player.posX >> 8, player.posY >> 8);
      }
      advancePhase();
      return result;
   }

   // The left and top view limits enterArea set last: other ones an event set.
   private static int areaLeft, areaTop;

   // The view's limits on entering a spawn area: the area and its neighbours in LevelData.areas,
   // inside the stage. Objects that leave them are removed (Sprite.isNearCamera); limits an event
   // set since (a boss arena) hold while the player is inside them, on the way back to an area.
   // Outside every area (-1, checked each tick) the limits hold while he is inside them, else
   // they are those of all the areas.
   protected static void enterArea(int area) {
      int x = player.posX >> 8, y = player.posY >> 8;
      if ((area == -1 || SpriteObject.spawnedFlags[area] != 0 && (camera.scrollMinX != areaLeft || camera.scrollMinY != areaTop))
            && x >= camera.scrollMinX && x < camera.scrollMaxX + 240 && y >= camera.scrollMinY && y < camera.scrollMaxY + 168) {
         return;
      }
      int[][] boxes = LevelData.areas[GameSave.mode];
      int left = tileMap.length * 12, top = tileMap[0].length * 12, right = 0, bottom = 0;
      for (int i = Math.max(0, area - 1); i <= (area == -1 ? boxes.length : area + 1) && i < boxes.length; ++i) {
         left = Math.min(left, boxes[i][0]);
         top = Math.min(top, boxes[i][1]);
         right = Math.max(right, boxes[i][2]);
         bottom = Math.max(bottom, boxes[i][3]);
      }
      Sprite.setScrollBounds(left << 8, Math.min(right, tileMap.length * 12) - 240 << 8, top << 8,
            Math.min(bottom, tileMap[0].length * 12) - 168 << 8);
      areaLeft = left;
      areaTop = top;
   }

   // Checkpoint: once the player is past the end of the current phase (its x, at a height above its
   // y), the next phase is the restart point and is saved, so the menu's "continue" resumes there.
   protected static void advancePhase() {
      int[][][] phases = LevelData.tileRects[GameSave.mode];
      if (GameSave.phase < phases.length - 1 && player.posX >> 8 > phases[GameSave.phase][1][0]
            && player.posY >> 8 < phases[GameSave.phase][1][1]) {
         ++GameSave.phase;
         save.startThread();
      }
   }

   // The scripted drag moves the player after his own update: the view catches up at once.
   protected static void catchUpCamera() {
      camera.follow(player.posX >> 8, player.posY >> 8);
   }

   // The player steps on a sinking pillar: the view holds while it carries him down.
   protected static void holdCamera() {
      cameraLock = 1;
   }

   // The play view, 240 by 168 at screen y 41: a plain backdrop and the terrain of tileMap as flat
   // 12-pixel cells (walls, ground, back layer), relative to the camera.
   protected static void drawBackground(Graphics g) {
      g.setClip(0, 41, 240, 168);
      g.setColor(0x203048);
      g.fillRect(0, 41, 240, 168);
      if (tileMap == null) {
         return;
      }
      for (int col = Math.max(camera.cameraX / 12, 0); col <= (camera.cameraX + 239) / 12 && col < tileMap.length; ++col) {
         for (int row = Math.max(camera.cameraY / 12, 0); row <= (camera.cameraY + 167) / 12 && row < tileMap[col].length; ++row) {
            int tile = tileMap[col][row];
            if (tile != 0) {
               g.setColor((tile & 2) != 0 ? 0x806048 : (tile & 0x80) != 0 ? 0x486048 : 0x689038);
               g.fillRect(col * 12 - camera.cameraX, surfaceY(tileMap[col], row) - camera.cameraY + 41, 12, row * 12 + 12 - surfaceY(tileMap[col], row));
            }
         }
      }
   }

   // The strips above (y 0..40) and below (y 209..299) the view: score, time left, lives, weapon,
   // form and the charge bar (0..15); the time blinks in its last 30 seconds.
   protected void drawHud(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0x000000);
      g.fillRect(0, 0, 240, 41);
      g.fillRect(0, 209, 240, 91);
      g.setColor(0xffffff);
      g.drawString("得分 " + GameSave.score, 4, 3, TEXT_ANCHOR);
      if (GameSave.timer > 30 || (animationTick & 4) == 0) {
         g.drawString("时间 " + GameSave.timer, 236, 3, Graphics.TOP | Graphics.RIGHT);
      }
      g.drawString("生命 " + GameSave.lifeCount, 4, 21, TEXT_ANCHOR);
      g.drawString("武器 " + (Character.attackMode + 1), 236, 21, Graphics.TOP | Graphics.RIGHT);
      g.drawString(formNames[charMode], 4, 214, TEXT_ANCHOR);
      g.drawRect(79, 217, 151, 9);
      g.setColor(player.charge >= 15 ? 0xffe040 : 0x40a0ff);
      g.fillRect(80, 218, player.charge * 10, 8);
   }

   // Terrain bits of the 12-pixel tile at a point: 0x01 ground, 0x02 wall, 0x40 half, 0x80 back layer.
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
   // when the point is inside the ground, 36 when there is none within reach. On layer 2, which a
   // falling sprite asks, a point less than 20 px (the most a fall moves in a tick) below the
   // surface of the ground tile above it counts as inside it, so that a one-tile floor holds the
   // fall as a thicker one does.
   protected static int groundOffsetAt(int x, int y, int layer) {
      if (tileMap == null || x < 0 || x / 12 >= tileMap.length) {
         return 36;
      }
      byte[] column = tileMap[x / 12];
      int row = y < 0 ? -1 : y / 12;
      if (row >= 0 && row < column.length && isGround(column[row], layer)
            || layer == 2 && row > 0 && row <= column.length && isGround(column[row - 1], layer) && y - surfaceY(column, row - 1) < 20) {
         while (row > 0 && isGround(column[row - 1], layer) && row * 12 - y > -24) {
            --row;
         }
         return Math.max(surfaceY(column, row) - y, -24);
      }
      for (++row; row < column.length && row * 12 - y <= 35; ++row) {
         if (row >= 0 && isGround(column[row], layer)) {
            return surfaceY(column, row) - y;
         }
      }
      return 36;
   }

   // The top of a ground tile; bit 0x40 marks a half tile, whose surface lies 6 pixels lower.
   private static int surfaceY(byte[] column, int row) {
      return row * 12 + ((column[row] & 0x40) != 0 ? 6 : 0);
   }

   // True while a sprite is still inside the stage's height, so settleOnGround may move it down.
   protected static boolean collidesWithTerrain(Sprite sprite) {
      return tileMap != null && (sprite.posY >> 8) < tileMap[0].length * 12;
   }

   // ---- sound ids: indices into GameCanvas.musicFiles. The frame ids follow GameOverScene's
   // per-stage lists: frame1-25 (in every stage) = 6-30 (c23, c00-c19, c24, c20, c25, c26), the
   // stage music (stageMusicIds, modes 0-5) = 0-5 (c93-c98), the stages' own ids in list order =
   // 33-57 (a0x, b0x, a9x, b9x). Outside the stages: menu sounds c22/c21, title c90, map c91, ending c99.
   protected static final int SOUND_SELECT = 31;
   protected static final int SOUND_MOVE = 32;
   // in-stage jingles and boss music, among frame1-25: death c23, stage clear c24, boss c20, alert c25
   protected static final int soundDeath = 6;
   protected static final int soundStage = 27;
   protected static final int SOUND_ALERT = 29;
   // story and ending texts, the final picture: c99; the continue countdown after game over: c90
   protected static final int MUSIC_INTRO = 60;
   protected static final int MUSIC_STAGE = 58;
   protected static final int MUSIC_TITLE = 59;
   protected static final int MUSIC_ENDING = 59;
   protected static final int MUSIC_BATTLE = 60;
   // The boss fight music, started once when a boss enters.
   protected static final int MUSIC_BOSS = 28;
   protected static final int frame1 = 6, frame2 = 7, frame3 = 8, frame4 = 9, frame5 = 10, frame6 = 11, frame7 = 12, frame8 = 13, frame9 = 14, frame10 = 15, frame11 = 16, frame12 = 17, frame13 = 18, frame14 = 19,
         frame15 = 20, frame16 = 21, frame17 = 22, frame18 = 23, frame19 = 24, frame20 = 25, frame21 = 26, frame22 = 27, frame23 = 28, frame24 = 29, frame25 = 30, frame26 = 33, frame27 = 34, frame28 = 35,
         frame29 = 36, frame30 = 37, frame31 = 0, frame32 = 38, frame33 = 39, frame34 = 40, frame35 = 41, frame36 = 1, frame37 = 42, frame38 = 43, frame39 = 44, frame40 = 45, frame41 = 2, frame42 = 46,
         frame43 = 47, frame44 = 48, frame45 = 49, frame46 = 50, frame47 = 51, frame48 = 3, frame49 = 52, frame50 = 53, frame51 = 54, frame52 = 55, frame53 = 4, frame54 = 56, frame55 = 57, frame56 = 5;
   // ---- image ids: /img/<id>.png; a type's own sheet has the type's id
   protected static final int slot1 = 18, slot2 = 5, slot3 = 17, slot4 = 7, slot5 = 151, slot6 = 19, slot7 = 8, slot8 = 10, slot9 = 39, slot10 = 9, slot11 = 127, slot12 = 154,
         slot13 = 122, slot14 = 123, slot15 = 124, slot16 = 133, slot17 = 20, slot18 = 140, slot19 = 21, slot20 = 11, slot21 = 12, slot22 = 159, slot23 = 160, slot24 = 13,
         slot25 = 183, slot26 = 14, slot27 = 164, slot28 = 15, slot29 = 141, slot30 = 121, slot31 = 30, slot32 = 27, slot33 = 28, slot34 = 29, slot35 = 35, slot36 = 37,
         slot37 = 171, slot38 = 172, slot39 = 33, slot40 = 34, slot41 = 54, slot42 = 41, slot43 = 43, slot44 = 42, slot45 = 45, slot46 = 44, slot47 = 257, slot48 = 185,
         slot49 = 46, slot50 = 73, slot51 = 197, slot52 = 49, slot53 = 50, slot54 = 52, slot55 = 47, slot56 = 55, slot57 = 62, slot58 = 63, slot59 = 74, slot60 = 75,
         slot61 = 77, slot62 = 78, slot63 = 80, slot64 = 81, slot65 = 83, slot66 = 66, slot67 = 67, slot68 = 68, slot69 = 69, slot70 = 70, slot71 = 194;
   protected static final int frameK = 250, frameL = 251, frameM = 252, frameN = 253, frameO = 254, frameP = 255, frameQ = 256, frameR = 257;
   protected static final int menuImageId = 222, firstIconId = 223, secondIconId = 224, menuLabelsImageId = 225, menuPartsImageId = 226, rankingImageId = 227, IMG_PORTRAIT_A = 228, IMG_PORTRAIT_B = 229, IMG_FRAME_SHEET = 230, IMG_TITLE = 231, IMG_CREDITS = 232, IMG_ENDING = 233, firstBigIconId = 234, secondBigIconId = 235;
   // images[5] the partner (cells laid out like form 1), images[6] the charge aura, uiImages[0] the pause overlay tile
   protected static final int IMG_PARTNER = 1, IMG_AURA = 210, IMG_PAUSE_TILE = 221;
}
