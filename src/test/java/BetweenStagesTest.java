/*
 * JUnit tests that drive the game through GameHarness key presses, ticks and scene waits, and end
 * stages by force: a clear through command 140, a death through onDefeat, or the final boss's
 * ending pose. After each ending they read IntroScene2's private fields by reflection, along with
 * GameSave, the music track and the stored checkpoint bytes. Those bytes come through GameSave's
 * private readRecord. GameSave and GameWorld are static and keep their values from one test to the
 * next, so every test first reaches the title menu through menu() and resets any difficulty it
 * changes. stage() has to follow menu() because it starts by pressing FIRE on the title menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

// The between-stages scene (1): a stage result in through GameCanvas, the next scene and the saved records out.
public class BetweenStagesTest {
   /**
    * A stage counts as running only when scene 2 is current and GameSave.status is nonzero, so
    * waits on this do not end while a stage is still loading.
    */
   static final GameHarness.Condition IN_PLAY = new GameHarness.Condition() {
      public boolean met() throws Exception {
         return GameHarness.sceneId() == 2 && GameSave.status != 0;
      }
   };

   // The title menu, from the start, the stage (through the pause menu's quit) or the "well done" screen.
   static void menu() throws Exception {
      GameHarness.start();
      // Scene -1 means no scene has started yet; the left soft key is pressed only once it shows
      // the label 是.
      if (GameHarness.sceneId() == -1) {
         GameHarness.waitFor(new GameHarness.Condition() {
            public boolean met() {
               return "是".equals(GameWorld.softkeys[0]);
            }
         }, 10000);
         GameHarness.press(GameHarness.LEFT_SOFT);
      }
      // Waits while scene 1, the between-stages scene, runs, so the code below sees whichever
      // scene comes after it.
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() throws Exception {
            return GameHarness.sceneId() != 1;
         }
      }, 30000);
      // A running stage is left through the pause menu: the right soft key opens it, then FIRE,
      // UP, FIRE, UP, FIRE reach the quit.
      if (GameHarness.sceneId() == 2) {
         GameHarness.waitFor(IN_PLAY, 20000);
         int[] keys = {GameHarness.RIGHT_SOFT, GameHarness.FIRE, GameHarness.UP, GameHarness.FIRE, GameHarness.UP, GameHarness.FIRE};
         for (int i = 0; i < keys.length; ++i) {
            GameHarness.press(keys[i]);
         }
      }
      GameHarness.waitForScene(0, 30000);
      // The two ticks let the menu set its soft key labels before they are read.
      GameHarness.ticks(2);
      // The label 返回 on the right soft key marks the screen shown after the ending, and FIRE
      // leaves it for the title menu.
      if ("返回".equals(GameWorld.softkeys[1])) {
         GameHarness.press(GameHarness.FIRE);
      }
   }

   // From the menu into the stage of start entry 11 - lefts (1..5 stages of loop 1, 6..11 loop 2).
   static void stage(int lefts) throws Exception {
      menu();
      // The ending test expects this flag value to be saved and read back by loadBasicState.
      GameSave.flags = 13;
      GameHarness.press(GameHarness.FIRE);
      // LEFT is pressed lefts + 1 times. For example, stage(10) presses it 11 times and lands on
      // entry 1, mode 0; stage(6) lands on entry 5, mode 4; stage(0) lands on entry 11, mode 5.
      for (int i = 0; i <= lefts; ++i) {
         GameHarness.press(GameHarness.LEFT);
      }
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitFor(IN_PLAY, 20000);
   }

   static void die() throws Exception {
      GameWorld.player.onDefeat();
      GameHarness.waitForScene(1, 10000);
   }

   /**
    * Reads a private int of the current scene, which therefore has to be an IntroScene2.
    */
   static int field(String name) throws Exception {
      Field field = IntroScene2.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.getInt(GameHarness.scene());
   }

   static int state() throws Exception {
      return field("state");
   }

   static void waitForState(final int state, long millis) throws Exception {
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() throws Exception {
            // The && reads state() only while scene 1 is current, so the reflection never runs on
            // a scene of another class.
            return GameHarness.sceneId() == 1 && state() == state;
         }
      }, millis);
   }

   // Reads the checkpoint record back into GameSave over scrambled fields (only while no stage runs).
   static void readCheckpoint() {
      // Setting these fields to -1 first proves that loadState wrote each of them.
      GameSave.mode = GameSave.phase = GameSave.level = GameSave.lifeCount = GameSave.score = -1;
      GameSave.loadState();
   }

   // The saved checkpoint of difficulty 0: state, factor, level, mode, phase, stage, weapon, lives, score.
   static byte[] checkpoint() throws Exception {
      Method read = GameSave.class.getDeclaredMethod("readRecord", int.class, int.class);
      read.setAccessible(true);
      return (byte[])read.invoke(null, 79, 12);
   }

   @Test
   public void clearedStageSavesNextModeShowsMapThenStage() throws Exception {
      stage(10);
      assertEquals(0, GameSave.mode);
      GameSave.score = 4321;
      // Command 140 plus this spot ends the stage. Positions are fixed-point with 8 fraction bits,
      // hence the << 8.
      GameWorld.player.handleCommand(140);
      GameWorld.player.posX = 3990 << 8;
      GameWorld.player.posY = 348 << 8;
      GameHarness.waitForScene(1, 15000);
      // State 2 is the map, which the scene shows after a cleared stage.
      assertEquals(2, state());
      assertEquals(GameWorld.MUSIC_STAGE, GameWorld.musicTrack);
      assertEquals(1, GameSave.mode);
      byte[] saved = checkpoint();
      assertEquals(1, saved[0]);
      assertEquals(1, saved[3]);
      assertEquals(0, saved[4]);
      assertEquals(GameSave.lifeCount, saved[7]);
      // The score is 4321 plus the clear bonus of 5000, so 9321; it is read big-endian from bytes
      // 10 and 11.
      assertEquals(9321, ((saved[10] & 0xff) << 8) | (saved[11] & 0xff));
      // no key: the map's time runs out (37 ticks) and stage 1 loads
      GameHarness.ticks(20);
      // Twenty ticks is short of the map's 37, so scene 1 is still on screen.
      assertEquals(1, GameHarness.sceneId());
      GameHarness.waitFor(IN_PLAY, 20000);
      assertEquals(1, GameSave.selection);
   }

   @Test
   public void deathUsesALifeAndRestartsAtTheCheckpoint() throws Exception {
      stage(10);
      int lives = GameSave.lifeCount;
      // Phase 1 is set before dying so that the checkpoint stores it in byte 4.
      GameSave.phase = 1;
      die();
      assertEquals(2, state());
      assertEquals(lives - 1, GameSave.lifeCount);
      assertEquals(lives - 1, checkpoint()[7]);
      assertEquals(1, checkpoint()[4]);
      // FIRE on the map starts the stage without waiting for the map's time to run out.
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitFor(IN_PLAY, 20000);
      assertEquals(0, GameSave.mode);
      // The player restarts within 100 pixels of tileRects[0][1][0][0], where index 1 matches the
      // phase set before the death.
      assertTrue(Math.abs((GameWorld.player.posX >> 8) - LevelData.tileRects[0][1][0][0]) < 100);
      // the next death takes the next life
      die();
      assertEquals(lives - 2, GameSave.lifeCount);
   }

   @Test
   public void gameOverThenContinueFromTheCheckpoint() throws Exception {
      stage(10);
      // With no lives left, this death becomes a game over; the score goes above the top entry so
      // that it makes a record.
      GameSave.lifeCount = 0;
      GameSave.score = GameSave.topScores[0] + 1000;
      int score = GameSave.score;
      die();
      assertEquals(0, state());
      assertEquals(GameWorld.MUSIC_TITLE, GameWorld.musicTrack);
      assertTrue(GameSave.newRecord);
      assertEquals(score, GameSave.topScores[0]);
      // Game over enters the record, zeroes the score and refills the lives before any continue.
      assertEquals(0, GameSave.score);
      int fresh = GameSave.lifeCount;
      assertTrue(fresh > 0);
      // the game-over letters, then the countdown from 9
      waitForState(1, 10000);
      assertEquals(GameWorld.MUSIC_ENDING, GameWorld.musicTrack);
      assertEquals(9, field("countdown"));
      // The countdown drops from 9 to 8 within these 15 ticks.
      GameHarness.ticks(15);
      assertEquals(8, field("countdown"));
      // These values are changed on purpose to show that continuing brings back the refilled lives
      // and a zero score.
      GameSave.lifeCount = 1;
      GameSave.score = 777;
      GameHarness.press(GameHarness.FIRE);
      assertEquals(2, state());
      assertEquals(fresh, GameSave.lifeCount);
      assertEquals(0, GameSave.score);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitFor(IN_PLAY, 20000);
      assertEquals(0, GameSave.mode);
      assertEquals(fresh, GameSave.lifeCount);
      // the menu's ranking holds the score after a restart
      GameSave.topScores[0] = 0;
      GameSave.loadFullState();
      assertEquals(score, GameSave.topScores[0]);
   }

   @Test
   public void countdownRunsOutToTheMenu() throws Exception {
      // on difficulty 1 the game-over letters lead straight back to the menu
      stage(10);
      // On difficulty 1 the score is kept, no record is entered and there is no countdown.
      GameSave.difficulty = 1;
      GameSave.lifeCount = 0;
      GameSave.score = 10;
      die();
      assertFalse(GameSave.newRecord);
      assertEquals(10, GameSave.score);
      GameHarness.waitForScene(0, 10000);
      // Difficulty is static and would carry over into the next part and into the next test.
      GameSave.difficulty = 0;
      // difficulty 0: a score below the list leaves the list alone; the countdown runs from 9 to 0
      int[] list = (int[])GameSave.topScores.clone();
      stage(10);
      GameSave.lifeCount = 0;
      // One below the lowest entry, so the list must stay as it was.
      GameSave.score = list[9] - 1;
      die();
      assertFalse(GameSave.newRecord);
      assertEquals(list[9], GameSave.topScores[9]);
      assertEquals(list[0], GameSave.topScores[0]);
      waitForState(1, 10000);
      long begin = System.currentTimeMillis();
      // a key other than FIRE does not continue
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertEquals(1, state());
      GameHarness.waitForScene(0, 15000);
      // The countdown from 9 to 0 takes more than 9 seconds before the menu returns.
      assertTrue(System.currentTimeMillis() - begin > 9000);
   }

   @Test
   public void storyAfterStage4ThenSecondLoop() throws Exception {
      // Entry 5 is mode 4 of loop 1, whose clear leads to the story (state 3) and then the second
      // loop.
      stage(6);
      assertEquals(4, GameSave.mode);
      assertEquals(0, GameSave.level);
      GameWorld.player.handleCommand(140);
      GameHarness.waitForScene(1, 15000);
      assertEquals(3, state());
      assertEquals(GameWorld.MUSIC_INTRO, GameWorld.musicTrack);
      // the first page can be skipped once typing has begun, then the second page
      for (int page = 0; page < 2; ++page) {
         GameHarness.waitFor(new GameHarness.Condition() {
            public boolean met() {
               return "跳过".equals(GameWorld.softkeys[0]);
            }
         }, 5000);
         GameHarness.press(GameHarness.LEFT_SOFT);
         GameHarness.ticks(1);
         // Skipping clears the label on the next tick; the loop then waits for the next page's
         // skip or for the stage.
         assertEquals("", GameWorld.softkeys[0]);
         GameHarness.waitFor(new GameHarness.Condition() {
            public boolean met() throws Exception {
               return GameHarness.sceneId() == 2 || "跳过".equals(GameWorld.softkeys[0]);
            }
         }, 5000);
      }
      GameHarness.waitFor(IN_PLAY, 20000);
      assertEquals(1, GameSave.level);
      assertEquals(0, GameSave.mode);
      // Checkpoint byte 2 holds level 1 and byte 3 holds mode 0 for the second loop.
      assertEquals(1, checkpoint()[2]);
      assertEquals(0, checkpoint()[3]);
   }

   @Test
   public void endingAfterStage5ThenWellDone() throws Exception {
      stage(0);
      assertEquals(5, GameSave.mode);
      // the final boss beaten: the player's sequence 3 with pose 0 ends the stage
      GameWorld.player.renderer.setSequence(0);
      GameWorld.player.timer = 3;
      GameHarness.waitForScene(1, 10000);
      assertEquals(4, state());
      // Bit 0 of the saved flags is still clear when the ending begins.
      assertEquals(0, GameSave.readFlags() & 1);
      GameSave.progressFlags = 3;
      // the chapters are typed out; the skip is offered while a chapter has lines left
      int skips = 0;
      long end = System.currentTimeMillis() + 40000;
      // The 40-second deadline keeps a stuck ending from looping forever.
      while (state() == 4 && System.currentTimeMillis() < end) {
         if ("跳过".equals(GameWorld.softkeys[0])) {
            int chapter = field("chapter");
            GameHarness.press(GameHarness.LEFT_SOFT);
            ++skips;
            // to the chapter's last line, which the next chapter may already have followed
            Field lines = IntroScene2.class.getDeclaredField("storyLines");
            lines.setAccessible(true);
            // A skip jumps to the chapter's last line, unless the next chapter has already begun.
            assertTrue(field("chapter") > chapter
                  || field("lineIndex") >= ((String[][]) lines.get(GameHarness.scene()))[chapter].length - 1);
         }
         GameHarness.ticks(1);
      }
      assertEquals(5, state());
      assertTrue(skips >= 6);
      // A score above the top entry checks that leaving state 5 with FIRE enters it as a record.
      GameSave.score = GameSave.topScores[0] + 500;
      int score = GameSave.score;
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitForScene(0, 10000);
      GameHarness.ticks(2);
      assertEquals("返回", GameWorld.softkeys[1]);
      assertTrue(GameSave.newRecord);
      assertEquals(score, GameSave.topScores[0]);
      GameSave.flags = 0;
      GameSave.loadBasicState();
      // The flags set by stage() come back from storage after being cleared in memory.
      assertEquals(13, GameSave.flags);
   }

   @Test
   public void pauseInTheMapAndResume() throws Exception {
      stage(10);
      die();
      GameCanvas.pauseGame();
      GameHarness.ticks(2);
      // Pausing on the map gives state 200 with the 继续 label.
      assertEquals(200, state());
      assertEquals("继续", GameWorld.softkeys[1]);
      // Forty ticks is more than the map's 37, so staying in scene 1 shows that the map's time
      // stops while paused.
      GameHarness.ticks(40);
      assertEquals(1, GameHarness.sceneId());
      // The right soft key resumes straight back to the map state and clears paused.
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertEquals(2, state());
      assertFalse(GameWorld.paused);
      GameHarness.waitFor(IN_PLAY, 20000);
   }

   @Test
   public void scoreTableAndCheckpointRecords() throws Exception {
      menu();
      // The real list is copied here and restored after the score checks.
      int[] saved = (int[])GameSave.topScores.clone();
      int[] list = {9000, 8000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000};
      System.arraycopy(list, 0, GameSave.topScores, 0, 10);
      // a tie goes below the equal scores; the last entry drops out
      GameSave.score = 8000;
      GameSave.insertScore();
      assertTrue(GameSave.newRecord);
      // 8000 ties the entries at indexes 1 and 2, goes in at index 3 below them, and 1000 drops
      // off the end.
      assertEquals("[9000, 8000, 8000, 8000, 7000, 6000, 5000, 4000, 3000, 2000]", java.util.Arrays.toString(GameSave.topScores));
      // equal to the last entry or below: no entry, no record
      GameSave.score = 2000;
      GameSave.insertScore();
      assertFalse(GameSave.newRecord);
      GameSave.score = 10;
      GameSave.insertScore();
      assertFalse(GameSave.newRecord);
      GameSave.score = 20000;
      GameSave.insertScore();
      assertTrue(GameSave.newRecord);
      // Reloading gives the same list, so each insertScore that made a record also stored it.
      GameSave.loadFullState();
      assertEquals("[20000, 9000, 8000, 8000, 8000, 7000, 6000, 5000, 4000, 3000]", java.util.Arrays.toString(GameSave.topScores));
      // Only the array in memory is restored here; a score of 0 enters nothing.
      System.arraycopy(saved, 0, GameSave.topScores, 0, 10);
      GameSave.score = 0;
      GameSave.insertScore();

      // the checkpoints of difficulty 0 and 1 are separate records, both read back
      GameSave.mode = 3;
      GameSave.phase = 2;
      GameSave.level = 1;
      GameSave.lifeCount = 6;
      GameSave.score = 1234567;
      // Each difficulty has its own record: difficulty 0 gets mode 3 and a score of 1234567, then
      // difficulty 1 gets mode 2 and a score of 5.
      GameSave.saveState(1);
      GameSave.difficulty = 1;
      GameSave.mode = 2;
      GameSave.score = 5;
      GameSave.saveState(1);
      // A flags value of 3 marks both records; after saveState(0) on difficulty 1 it drops to 1,
      // leaving difficulty 0's record readable.
      assertEquals(3, GameSave.readFlags());
      readCheckpoint();
      assertEquals(2, GameSave.mode);
      assertEquals(5, GameSave.score);
      GameSave.saveState(0);
      GameSave.difficulty = 0;
      assertEquals(1, GameSave.readFlags());
      readCheckpoint();
      assertEquals(3, GameSave.mode);
      assertEquals(2, GameSave.phase);
      assertEquals(1, GameSave.level);
      assertEquals(6, GameSave.lifeCount);
      assertEquals(1234567, GameSave.score);
   }
}
