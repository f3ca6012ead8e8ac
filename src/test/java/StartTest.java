import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The start: splash, the sound prompt answered "yes" by the left soft key, then the main menu.
public class StartTest {
   @Test
   public void splashSoundPromptThenMenu() throws Exception {
      GameHarness.start();
      assertEquals(-1, GameHarness.sceneId());
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() {
            return "是".equals(GameWorld.softkeys[0]);
         }
      }, 10000);
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertEquals(1, GameSave.patternsA[2][2]);
      GameHarness.waitForScene(0, 20000);
      GameHarness.ticks(3);
      assertEquals("选择", GameWorld.softkeys[0]);
      assertEquals("退出", GameWorld.softkeys[1]);
   }
}
