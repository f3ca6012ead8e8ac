import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The sound prompt's other answer: the right soft key turns sound off and the menu follows.
public class StartSoundOffTest {
   @Test
   public void rightSoftKeyTurnsSoundOff() throws Exception {
      GameHarness.start();
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() {
            return "否".equals(GameWorld.softkeys[1]);
         }
      }, 10000);
      GameHarness.press('7');
      assertEquals(-1, GameHarness.sceneId());
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertEquals(0, GameSave.patternsA[2][2]);
      GameHarness.waitForScene(0, 20000);
   }
}
