import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// Stopping and resuming the music in a stage (helpers and the observed player: see SoundTest).
public class SoundPauseTest {
   @Test
   public void pauseStopsTheMusicAndResumeRestartsIt() throws Exception {
      SoundTest.startAnswering("是", GameHarness.LEFT_SOFT);
      assertEquals("c90:-1", SoundTest.playing());
      SoundTest.startStage();
      SoundTest.expect("c93:-1");
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() {
            return GameSave.status != 0;
         }
      }, 10000);
      // the pause key: the music stops for the select sound; resuming plays the stage music anew
      SoundTest.press(GameHarness.RIGHT_SOFT);
      assertEquals("c22:1", SoundTest.playing());
      SoundTest.press(GameHarness.RIGHT_SOFT);
      assertEquals("c93:-1", SoundTest.playing());
      // the system pause (hideNotify) stops it silently
      GameWorld.canvas.hideNotify();
      GameHarness.ticks(2);
      assertNull(SoundTest.playing());
      SoundTest.press(GameHarness.RIGHT_SOFT);
      assertEquals("c93:-1", SoundTest.playing());
      // a player who died before the pause gets no music on resume
      SoundTest.die();
      GameWorld.canvas.hideNotify();
      GameHarness.ticks(2);
      SoundTest.press(GameHarness.RIGHT_SOFT);
      assertEquals("c22:1", SoundTest.playing());
   }
}
