import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The start: splash, the sound prompt answered "yes" by the left soft key, then the main menu.
public class StartTest {
   @Test
   public void splashSoundPromptThenMenu() throws Exception {
      GameHarness.start();
      assertEquals(-1, GameHarness.sceneId());
      GameHarness.ticks(20);
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertEquals(1, GameSave.patternsA[2][2]);
      GameHarness.waitForScene(0, 20000);
      assertEquals("", GameWorld.softkeys[0] == null ? "null" : "");
   }
}
