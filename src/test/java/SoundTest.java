import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

import org.junit.Test;

// Sound through GameCanvas.soundPlayer, observed on the player MicroEmulator's Manager made for it
// (SilentAudioDevice stands in for the missing audio line; each placeholder names itself in its
// track name). The pause job is SoundPauseTest (surefire gives each class its own JVM and game).
public class SoundTest {
   // "file:loops" of the SoundPlayer's live player (loops -1 = endless), null if none is live.
   static String playing() throws Exception {
      Player player = (Player)field(SoundPlayer.class, "midiPlayer").get(null);
      if (player == null || player.getState() == Player.CLOSED) {
         return null;
      }
      Sequence sequence = (Sequence)field(player.getClass(), "sequence").get(player);
      MetaMessage name = (MetaMessage)sequence.getTracks()[0].get(0).getMessage();
      return new String(name.getData()) + ":" + field(player.getClass(), "iLoopCount").get(player);
   }

   static Field field(Class<?> type, String name) throws Exception {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   // A key held until the game has run a whole tick with it, then released for a whole tick (a
   // loaded machine can stretch a tick past GameHarness.press's hold, and a shorter tap is lost).
   static void press(int key) throws Exception {
      for (int down = 1; down >= 0; --down) {
         final int tick = GameWorld.frameCount + 2;
         if (down == 1) {
            GameWorld.canvas.keyPressed(key);
         } else {
            GameWorld.canvas.keyReleased(key);
         }
         GameHarness.waitFor(new GameHarness.Condition() {
            public boolean met() {
               return GameWorld.frameCount >= tick;
            }
         }, 5000);
      }
   }

   static void expect(final String file) throws Exception {
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() throws Exception {
            return file.equals(playing());
         }
      }, 15000);
   }

   static void startAnswering(final String answer, int key) throws Exception {
      SilentAudioDevice.on = true;
      GameHarness.start();
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() {
            return answer.equals(GameWorld.softkeys[key == GameHarness.LEFT_SOFT ? 0 : 1]);
         }
      }, 10000);
      press(key);
      GameHarness.waitForScene(0, 30000);
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() throws Exception {
            return field(MainMenuScreen.class, "state").get(GameHarness.scene()).equals(1);
         }
      }, 10000);
   }

   // The first item of the menu, the only stage offered on a new record store: stage 1 (mode 0).
   static void startStage() throws Exception {
      press(GameHarness.FIRE);
      press(GameHarness.FIRE);
      GameHarness.waitForScene(2, 30000);
   }

   static void die() throws Exception {
      GameSave.timer = 0;
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() {
            return GameWorld.player.health <= 0;
         }
      }, 10000);
   }

   @Test
   public void soundsFollowTheSetting() throws Exception {
      startAnswering("否", GameHarness.RIGHT_SOFT);
      // sound off: no menu music, a menu move asks for nothing
      assertNull(playing());
      press(GameHarness.RIGHT);
      assertNull(playing());
      // settings (item 3), sound row turned on: the move sound plays, saving brings the menu music back
      press(GameHarness.RIGHT);
      press(GameHarness.RIGHT);
      press(GameHarness.FIRE);
      press(GameHarness.RIGHT);
      assertEquals("c21:1", playing());
      press(GameHarness.LEFT_SOFT);
      assertEquals("c90:-1", playing());
      press(GameHarness.LEFT);
      assertEquals("c21:1", playing());
      // once a sound has played out (the emulator closes its player), the next play still works
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() throws Exception {
            return playing() == null;
         }
      }, 5000);
      press(GameHarness.LEFT);
      // a sound that ends just as the next starts: the emulator has closed the player's sequencer
      // and not yet marked it closed; the next move still plays and the game goes on
      Player player = (Player)field(SoundPlayer.class, "midiPlayer").get(null);
      ((Sequencer)field(player.getClass(), "sequencer").get(player)).close();
      assertEquals(Player.STARTED, player.getState());
      press(GameHarness.LEFT);
      assertEquals("c21:1", playing());
      // a stage start plays the mode's music endlessly, a death the death jingle once
      startStage();
      expect("c93:-1");
      die();
      expect("c23:1");
      // sound off in the saved setting: the next stage start (from the map) and death ask for nothing
      GameSave.patternsA[2][2] = 0;
      GameHarness.waitForScene(1, 30000);
      assertNull(playing());
      GameHarness.ticks(5);
      press(GameHarness.FIRE);
      GameHarness.waitForScene(2, 30000);
      GameHarness.ticks(3);
      assertNull(playing());
      die();
      GameHarness.ticks(2);
      assertNull(playing());
   }
}
