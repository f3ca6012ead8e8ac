import java.lang.reflect.Field;

import org.microemu.app.Headless;

/*
 * Starts the MIDlet Main once per test JVM in MicroEmulator's headless host, with an in-memory
 * record store, and drives it through GameCanvas as a player would: keys in, ticks of 100 ms.
 */
public class GameHarness {
   static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
   private static boolean started;

   static synchronized void start() throws Exception {
      if (!started) {
         started = true;
         Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
               "--appclassloader", "system", "Main"});
      }
      waitFor(new Condition() {
         public boolean met() throws Exception {
            return GameWorld.canvas != null && scene() != null;
         }
      }, 20000);
   }

   // From the start through the sound prompt ("yes") and the menu's start-game row into a new
   // game at the given mode (level 0; mode 5 is only offered on the second loop's row).
   static void enterStage(int mode) throws Exception {
      start();
      waitFor(new Condition() {
         public boolean met() {
            return "是".equals(GameWorld.softkeys[0]);
         }
      }, 10000);
      press(LEFT_SOFT);
      waitForScene(0, 20000);
      ticks(2);
      GameSave.flags = 13;
      press(FIRE);
      for (int i = mode == 5 ? 10 : mode; i > 0; --i) {
         press(RIGHT);
      }
      press(FIRE);
      waitForScene(2, 20000);
      waitFor(new Condition() {
         public boolean met() {
            return GameWorld.player != null && GameSave.mode == GameSave.selection;
         }
      }, 20000);
      ticks(2);
   }

   static GameWorld scene() throws Exception {
      GameCanvas canvas = GameWorld.canvas;
      if (canvas == null) {
         return null;
      }
      Field field = GameCanvas.class.getDeclaredField("scene");
      field.setAccessible(true);
      return (GameWorld)field.get(canvas);
   }

   static int sceneId() throws Exception {
      GameWorld scene = scene();
      return scene == null ? -99 : scene.targetScene;
   }

   // Presses and releases a key the way the device does, holding it for one tick.
   static void press(int keyCode) throws Exception {
      betweenTicks();
      GameWorld.canvas.keyPressed(keyCode);
      ticks(1);
      GameWorld.canvas.keyReleased(keyCode);
      ticks(1);
   }

   // Waits until count whole game ticks have run (GameWorld.frameCount counts at a tick's start),
   // however slow the machine runs; a game thread that stopped fails the test after a minute.
   static void ticks(int count) throws Exception {
      int end = GameWorld.frameCount + count;
      Thread.sleep(100L * count + 20);
      for (long limit = System.currentTimeMillis() + 60000; GameWorld.frameCount <= end; Thread.sleep(10)) {
         if (System.currentTimeMillis() > limit) {
            throw new AssertionError("the game thread stopped at frame " + GameWorld.frameCount);
         }
      }
      betweenTicks();
   }

   // Waits (at most 200 ms) until the game thread sleeps between two ticks, so that what a test
   // reads or sets next does not race a tick's update or its key handling.
   static void betweenTicks() throws Exception {
      if (GameWorld.canvas == null) {
         return;
      }
      Field field = GameCanvas.class.getDeclaredField("gameThread");
      field.setAccessible(true);
      Thread thread = (Thread)field.get(GameWorld.canvas);
      for (long end = System.currentTimeMillis() + 200; thread.isAlive() && System.currentTimeMillis() < end; Thread.sleep(2)) {
         StackTraceElement[] stack = thread.getStackTrace();
         if (stack.length > 1 && stack[0].getMethodName().equals("sleep") && stack[1].getClassName().equals("GameCanvas")) {
            return;
         }
      }
   }

   interface Condition {
      boolean met() throws Exception;
   }

   static void waitFor(Condition condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      betweenTicks();
      while (!condition.met()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(50);
         betweenTicks();
      }
   }

   static void waitForScene(final int id, long millis) throws Exception {
      waitFor(new Condition() {
         public boolean met() throws Exception {
            return sceneId() == id;
         }
      }, millis);
   }
}
