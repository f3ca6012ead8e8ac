import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

// The title menu (scene 0) driven by keys through GameCanvas; the last test ends the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   static final List<String> urls = new ArrayList<String>();
   static boolean refuse;

   @BeforeClass
   public static void toMenu() throws Exception {
      GameHarness.start();
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() {
            return "是".equals(GameWorld.softkeys[0]);
         }
      }, 10000);
      press(GameHarness.LEFT_SOFT);
      GameHarness.waitForScene(0, 20000);
      frames(3);
      // the link requests pass through here: recorded, refused while `refuse` is set
      final MicroEmulator real = MIDletBridge.getMicroEmulator();
      MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
               if (method.getName().equals("platformRequest")) {
                  urls.add((String)args[0]);
                  if (refuse) {
                     throw new SecurityException("refused");
                  }
               }
               return method.invoke(real, args);
            }));
   }

   static Object field(String name) throws Exception {
      Field f = MainMenuScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(GameHarness.scene());
   }

   static int state() throws Exception {
      return (Integer)field("state");
   }

   static int item() throws Exception {
      return ((int[])field("selection"))[0];
   }

   // Each key is held until the game has run a tick with it, then released for a tick.
   static void press(int... keys) throws Exception {
      for (int key : keys) {
         GameWorld.canvas.keyPressed(key);
         frames(2);
         GameWorld.canvas.keyReleased(key);
         frames(2);
      }
   }

   // Waits for n more ticks of the game loop (at most 3 s: an ended MIDlet ticks no more).
   static void frames(int n) throws Exception {
      int end = GameWorld.frameCount + n;
      for (int i = 0; i < 300 && GameWorld.frameCount < end; ++i) {
         Thread.sleep(10);
      }
      GameHarness.betweenTicks();
   }

   // Leaves the current scene and starts scene id the way GameCanvas switches scenes: on the game
   // thread's next tick a scene returns id, so the old one is unloaded and the new one created
   // there, not beside a tick that paints.
   static void enterScene(final int id) throws Exception {
      final GameWorld old = GameHarness.scene();
      Field scene = GameCanvas.class.getDeclaredField("scene");
      scene.setAccessible(true);
      GameHarness.betweenTicks();
      scene.set(GameWorld.canvas, new GameWorld(id - 1) {
         public void loadResources() {}
         public void releaseResources() {
            old.unload();
         }
         public void render(Graphics graphics) {}
         public int updateState() {
            return id;
         }
      });
      frames(3);
   }

   static boolean ended() throws Exception {
      Field f = MIDlet.class.getDeclaredField("destroyed");
      f.setAccessible(true);
      return f.getBoolean(GameCanvas.midlet);
   }

   // Paints the scene once and reads back the 9x9 menu digits and the strings it drew.
   static class Recorder extends Graphics {
      int cx, cy, cw, ch;
      List<int[]> digits = new ArrayList<int[]>();
      List<String> strings = new ArrayList<String>();

      Recorder() throws Exception {
         GameHarness.scene().render(this);
      }

      // The number drawn in the row at y between x0 and x1.
      String number(int y, int x0, int x1) {
         StringBuilder s = new StringBuilder();
         for (int x = x0; x < x1; ++x) {
            for (int[] d : digits) {
               if (d[0] == x && d[1] == y) {
                  s.append(d[2]);
               }
            }
         }
         return s.toString();
      }

      public void setClip(int x, int y, int w, int h) { cx = x; cy = y; cw = w; ch = h; }
      public void drawImage(Image img, int x, int y, int a) {
         if (cw == 9 && ch == 9 && cy - y == 66) {
            digits.add(new int[] {cx, cy, (cx - x) / 9});
         }
      }
      public void drawString(String s, int x, int y, int a) { strings.add(s); }
      public void drawRegion(Image i, int a, int b, int c, int d, int e, int f, int g, int h) {}
      public void drawSubstring(String s, int o, int l, int x, int y, int a) { strings.add(s.substring(o, o + l)); }
      public void setColor(int c) {}
      public void setColor(int r, int g, int b) {}
      public void fillRect(int x, int y, int w, int h) {}
      public void drawRect(int x, int y, int w, int h) {}
      public void setFont(Font f) {}
      public Font getFont() { return Font.getDefaultFont(); }
   }

   // Job 1 and 5: the seven items wrap both ways (arrows and 4/6), FIRE, 5 and the left soft key
   // open them, the right soft key goes back; help and about show their text (it fits the
   // screen with the emulator's font, so it stands still) and leaving resets the scroll.
   @Test
   public void a_menuCyclesAndOpensPages() throws Exception {
      assertEquals(1, state());
      assertEquals(0, item());
      press(GameHarness.LEFT);
      assertEquals(6, item());
      press('6');
      assertEquals(0, item());
      press('4', '4', GameHarness.RIGHT);
      assertEquals(6, item());
      press(GameHarness.RIGHT, GameHarness.RIGHT);
      assertEquals(1, item());
      press(GameHarness.FIRE);
      assertEquals(3, state());
      press(GameHarness.RIGHT_SOFT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT);
      assertEquals(1, state());
      assertEquals(4, item());
      press('5');
      assertEquals(103, state());
      assertTrue(new Recorder().strings.contains("帮助"));
      TextRenderer.scrollOffset = 200;
      press(GameHarness.RIGHT_SOFT);
      assertEquals(1, state());
      assertEquals(160, TextRenderer.scrollOffset);
      press(GameHarness.RIGHT, GameHarness.LEFT_SOFT);
      assertEquals(104, state());
      assertTrue(new Recorder().strings.contains("版本：1.0"));
      TextRenderer.scrollOffset = 200;
      press(GameHarness.RIGHT_SOFT);
      assertEquals(160, TextRenderer.scrollOffset);
      // the right soft key in the menu asks to exit; "no" keeps the menu
      press(GameHarness.RIGHT_SOFT);
      assertEquals(105, state());
      assertEquals("否", GameWorld.softkeys[0]);
      press(GameHarness.LEFT_SOFT);
      assertEquals(1, state());
      press(GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT);
      assertEquals(0, item());
   }

   // Job 3: the defaults of a new store, then a score equal to one in the table shares its rank.
   @Test
   public void b_rankingSharesRanks() throws Exception {
      for (int i = 0; i < 10; ++i) {
         assertEquals(50000 - i * 5000, GameSave.topScores[i]);
      }
      GameSave.score = 100;
      GameSave.insertScore();
      assertFalse(GameSave.newRecord);
      GameSave.score = 40000;
      GameSave.insertScore();
      assertTrue(GameSave.newRecord);
      GameSave.topScores = new int[10];
      GameSave.loadFullState();
      press(GameHarness.RIGHT, GameHarness.FIRE);
      assertEquals(3, state());
      Recorder r = new Recorder();
      String[] ranks = {"1", "2", "3", "3", "5", "6", "7", "8", "9", "10"};
      String[] scores = {"50000", "45000", "40000", "40000", "35000", "30000", "25000", "20000", "15000", "10000"};
      for (int row = 0; row < 10; ++row) {
         assertEquals(ranks[row], r.number(35 + row * 20, 0, 110));
         assertEquals(scores[row], r.number(35 + row * 20, 110, 240));
      }
      press(GameHarness.RIGHT_SOFT, GameHarness.LEFT);
      assertEquals(1, state());
      assertEquals(0, item());
   }

   // Job 4: cancel restores the backup row, accepting saves the row to the record store, where
   // it outlives the fields; the help page leads to "restore defaults".
   @Test
   public void c_settingsCancelAndAccept() throws Exception {
      press(GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT, GameHarness.FIRE);
      assertEquals(10, state());
      assertEquals(1, GameSave.patternsA[2][5]);
      press(GameHarness.DOWN, GameHarness.LEFT, GameHarness.DOWN, GameHarness.RIGHT, GameHarness.LEFT_SOFT);
      assertEquals(1, state());
      assertEquals(0, GameSave.patternsA[2][5]);
      assertEquals(1, GameSave.tick);
      press(GameHarness.FIRE, GameHarness.RIGHT, GameHarness.UP, GameHarness.RIGHT, GameHarness.RIGHT);
      assertEquals(2, GameSave.patternsA[2][5]);
      assertEquals(2, GameSave.patternsA[2][4]);
      press(GameHarness.RIGHT_SOFT);
      assertEquals(1, state());
      assertEquals(0, GameSave.patternsA[2][5]);
      assertEquals(1, GameSave.patternsA[2][4]);
      // a restart: the fields back to their defaults, then read from the store
      GameSave.patternsA[2] = new byte[] {0, 0, 1, 2, 0, 1};
      GameSave.tick = 0;
      GameSave.loadFullState();
      assertEquals(0, GameSave.patternsA[2][5]);
      assertEquals(1, GameSave.tick);
      // settings, help page (row 3), "restore defaults", yes
      press(GameHarness.FIRE, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
      assertEquals(12, state());
      press(GameHarness.LEFT_SOFT);
      assertEquals(11, state());
      press(GameHarness.LEFT_SOFT);
      assertEquals(1, state());
      GameSave.patternsA[2][5] = 2;
      GameSave.loadFullState();
      assertEquals(1, GameSave.patternsA[2][5]);
      assertEquals(0, GameSave.tick);
   }

   // Job 8: the "well done" screen after the ending shows the score and, for a new record, the
   // blinking lines; the right soft key leads to the menu.
   @Test
   public void d_wellDoneScreen() throws Exception {
      GameSave.started = true;
      GameSave.score = 123450;
      GameSave.newRecord = true;
      enterScene(0);
      assertEquals(0, state());
      boolean shown = false;
      boolean hidden = false;
      for (int i = 0; i < 40 && !(shown && hidden); ++i) {
         Recorder r = new Recorder();
         assertEquals("123450", r.number(115, 0, 240));
         boolean lines = r.strings.contains(" ！记录更新！ ");
         shown |= lines;
         hidden |= !lines;
         Thread.sleep(30);
      }
      assertTrue(shown && hidden);
      press(GameHarness.RIGHT_SOFT);
      assertEquals(1, state());
      assertFalse(GameSave.started);
   }

   // The start row offers "continue" (index 0) only with a saved checkpoint, and stages 1..n as
   // GameSave.flags unlocks them; LEFT from the first wraps to the last and RIGHT back.
   @Test
   public void e_startRowRange() throws Exception {
      int[][] cases = {{3, 1}, {4, 5}, {12, 5}, {13, 11}};
      for (int checkpoint = 0; checkpoint < 2; ++checkpoint) {
         for (int[] c : cases) {
            GameSave.flags = c[0];
            press(GameHarness.FIRE);
            assertEquals(2, state());
            assertEquals(1 - checkpoint, ((int[])field("selection"))[1]);
            press(GameHarness.LEFT);
            assertEquals(c[1], ((int[])field("selection"))[1]);
            press(GameHarness.RIGHT);
            assertEquals(1 - checkpoint, ((int[])field("selection"))[1]);
            press(GameHarness.RIGHT_SOFT);
            assertEquals(1, state());
         }
         GameSave.difficulty = 0;
         GameSave.saveState(1);
         enterScene(0);
      }
   }

   // Job 2: a new game from the last stage of loop 2, then "continue" from the saved checkpoint;
   // both go through the white flash to scene 2.
   @Test
   public void f_startGame() throws Exception {
      GameSave.flags = 13;
      GameSave.patternsA[2][5] = 2;
      GameSave.score = 500;
      press(GameHarness.FIRE, GameHarness.LEFT, GameHarness.FIRE);
      assertEquals("", GameWorld.softkeys[0]);
      GameHarness.waitForScene(2, 20000);
      assertEquals(5, GameSave.mode);
      assertEquals(1, GameSave.level);
      assertEquals(0, GameSave.phase);
      assertEquals(0, GameSave.score);
      assertEquals(4, GameSave.lifeCount);
      assertEquals(6, Character.attackMode);
      assertEquals(2, GameSave.difficultyFactors[0]);
      GameSave.difficultyFactors[0] = 1;
      GameSave.level = 0;
      GameSave.mode = 3;
      GameSave.phase = 1;
      GameSave.lifeCount = 6;
      GameSave.score = 7777;
      Character.attackMode = 2;
      GameSave.saveState(1);
      GameSave.mode = 0;
      GameSave.score = 0;
      enterScene(0);
      press(GameHarness.FIRE, GameHarness.FIRE);
      GameHarness.waitForScene(2, 20000);
      assertEquals(3, GameSave.mode);
      assertEquals(1, GameSave.phase);
      assertEquals(6, GameSave.lifeCount);
      assertEquals(7777, GameSave.score);
      assertEquals(2, Character.attackMode);
      assertEquals(1, GameSave.difficultyFactors[0]);
      enterScene(0);
   }

   // Job 6: "more games" asks for the link; a refused request stays in the menu, a granted one
   // ends the MIDlet.
   @Test
   public void z_moreGames() throws Exception {
      assertEquals(1, state());
      press(GameHarness.RIGHT, GameHarness.RIGHT);
      refuse = true;
      press(GameHarness.FIRE);
      assertEquals(1, urls.size());
      assertEquals(1, state());
      assertFalse(ended());
      refuse = false;
      press(GameHarness.FIRE);
      assertEquals(2, urls.size());
      assertTrue(ended());
   }
}
