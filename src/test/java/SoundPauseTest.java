import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// Stopping and resuming the music on a system pause and the pause key, on the title menu, in a
// stage and on the map (helpers and the observed player: see SoundTest).
public class SoundPauseTest {
   @Test
   public void pauseStopsTheMusicAndResumeRestartsIt() throws Exception {
      SoundTest.startAnswering("是", GameHarness.LEFT_SOFT);
      assertEquals("c90:-1", SoundTest.playing());
      // the title menu has no pause screen: hidden or paused it is silent, back it plays again
      GameWorld.canvas.hideNotify();
      GameHarness.ticks(2);
      assertNull(SoundTest.playing());
      GameWorld.canvas.showNotify();
      assertEquals("c90:-1", SoundTest.playing());
      GameCanvas.midlet.pauseApp();
      GameHarness.ticks(2);
      assertNull(SoundTest.playing());
      GameCanvas.midlet.startApp();
      assertEquals("c90:-1", SoundTest.playing());
      SoundTest.startStage();
      SoundTest.expect("c93:-1");
      live();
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
      // a system pause left through the pause menu's quit: the next stage opens in live play
      GameWorld.canvas.hideNotify();
      StageTest.toMenu();
      SoundTest.startStage();
      SoundTest.expect("c93:-1");
      live();
      assertEquals(0, StageTest.state());
      // a player who died before the pause gets no music on resume
      SoundTest.die();
      GameWorld.canvas.hideNotify();
      GameHarness.ticks(2);
      SoundTest.press(GameHarness.RIGHT_SOFT);
      assertEquals("c22:1", SoundTest.playing());
      // the map: its pause screen stops its music, the pause key brings it back (none if sound is off)
      GameHarness.waitForScene(1, 30000);
      SoundTest.expect("c91:-1");
      GameWorld.canvas.hideNotify();
      GameHarness.ticks(2);
      assertNull(SoundTest.playing());
      SoundTest.press(GameHarness.RIGHT_SOFT);
      assertEquals("c91:-1", SoundTest.playing());
      GameSave.patternsA[2][2] = 0;
      GameWorld.canvas.hideNotify();
      GameHarness.ticks(2);
      SoundTest.press(GameHarness.RIGHT_SOFT);
      assertNull(SoundTest.playing());
   }

   static void live() throws Exception {
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() {
            return GameSave.status != 0;
         }
      }, 10000);
   }
}
