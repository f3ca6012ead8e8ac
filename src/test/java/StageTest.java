import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

// Stage play (scene 2): entering the six stages, the player, the timer, checkpoints and the pause menu.
public class StageTest {
   static Character p() {
      return GameWorld.player;
   }

   static int field(Object scene, String name, int index) throws Exception {
      Field field = scene.getClass().getDeclaredField(name);
      field.setAccessible(true);
      Object value = field.get(scene);
      return value instanceof int[] ? ((int[])value)[index] : ((Integer)value).intValue();
   }

   static int state() throws Exception {
      return field(GameHarness.scene(), "state", 0);
   }

   static void waitFor(GameHarness.Condition condition) throws Exception {
      GameHarness.waitFor(condition, 30000);
   }

   // Back to the title menu: through the map after a lost life, then the pause menu's quit.
   static void toMenu() throws Exception {
      while (GameHarness.sceneId() != 0) {
         waitFor(new GameHarness.Condition() {
            public boolean met() throws Exception {
               return GameHarness.sceneId() == 0 || GameHarness.sceneId() == 2 && GameSave.status != 0 && p().health > 0;
            }
         });
         if (GameHarness.sceneId() == 2) {
            int state = state(), row = field(GameHarness.scene(), "cursor", state == 2 ? 0 : 1);
            int[] keys = {GameHarness.RIGHT_SOFT, GameHarness.LEFT_SOFT, row == 2 ? GameHarness.FIRE : GameHarness.UP, row == 0 ? GameHarness.FIRE : GameHarness.UP};
            GameHarness.press(state < 4 ? keys[state] : GameHarness.RIGHT_SOFT);
         }
      }
      GameHarness.ticks(2);
   }

   // Into play at the given mode from the start or the menu's start-game row (0 = continue).
   static void stage(final int mode, boolean resume) throws Exception {
      if (GameWorld.canvas == null) {
         GameHarness.enterStage(mode);
      } else {
         toMenu();
         GameSave.flags = 13;
         GameHarness.press(GameHarness.FIRE);
         while (field(GameHarness.scene(), "selection", 1) != (resume ? 0 : mode == 5 ? 11 : mode + 1)) {
            GameHarness.press(GameHarness.RIGHT);
         }
         GameHarness.press(GameHarness.FIRE);
      }
      waitFor(new GameHarness.Condition() {
         public boolean met() throws Exception {
            return GameHarness.sceneId() == 2 && p() != null && GameSave.selection == GameSave.mode && GameSave.status != 0;
         }
      });
   }

   // Moves the player (px) and makes him immune to enemies (stateFlags bit 2); x 2060 of stage 0
   // is a quiet spot (area 3, only the push section).
   static void put(int x, int y) throws Exception {
      p().stateFlags |= 2;
      p().posX = p().prevX = x << 8;
      p().posY = p().prevY = y << 8;
      GameHarness.ticks(4);
   }

   static void hold(int key, int count) throws Exception {
      GameWorld.canvas.keyPressed(key);
      GameHarness.ticks(count);
      GameWorld.canvas.keyReleased(key);
      GameHarness.ticks(1);
   }

   // The player's shot of the type that is not among the slots before (null: any).
   static Monster shot(int type, Monster[] before) {
      for (int i = 0; i < Monster.slots.length; ++i) {
         if (Monster.slots[i] != null && Monster.slots[i].type == type && Monster.slots[i].owner == p() && (before == null || before[i] != Monster.slots[i])) {
            return Monster.slots[i];
         }
      }
      return null;
   }

   static Sprite enemy() {
      for (int i = 0; ; ++i) {
         if (SpriteObject.objects[i] != null) {
            return SpriteObject.objects[i];
         }
      }
   }

   static void item(int type) throws Exception {
      EnemySprite.spawn(6, type, p().posX >> 8, p().posY >> 8, 8, 0, 7340032);
      GameHarness.ticks(12);
   }

   @Test
   public void entersEachStageWithPlayerCameraTimerAndMusic() throws Exception {
      for (int mode = 0; mode <= 5; ++mode) {
         stage(mode, false);
         int[] start = LevelData.tileRects[mode][0][0];
         assertEquals(mode, GameWorld.musicTrack);
         assertTrue(Math.abs((p().posX >> 8) - start[0]) < 64);
         assertTrue(GameWorld.tileMap.length * 12 >= LevelData.tileRects[mode][0][1][0] || mode == 5);
         for (int i = 0; i < 7; ++i) {
            assertNotNull(GameWorld.images[i]);
         }
         assertNotNull(GameWorld.uiImages[0]);
         int x = p().posX >> 8;
         assertEquals(Math.max(GameWorld.camera.scrollMinX, Math.min(GameWorld.camera.scrollMaxX, x - 120)), GameWorld.camera.cameraX, 8);
         assertTrue(GameSave.timer >= (mode == 4 ? 418 : 298));
         assertEquals("暂停", GameWorld.softkeys[1]);
         // the rising lift of stage 2 holds the view only for a player riding it
         GameHarness.ticks(mode == 2 ? 60 : 0);
         assertTrue(p().posY >> 8 < GameWorld.camera.cameraY + 168);
      }
   }

   // Ground under each phase start and the exit, ladders from their foot to a ledge at their top,
   // and the tile bits: 0x02 wall, 0x80 back layer (seen on layer 1 only).
   @Test
   public void terrainGroundLaddersWallsAndBackLayer() throws Exception {
      stage(0, false);
      toMenu();
      for (int mode = 0; mode <= 5; ++mode) {
         GameWorld.loadTerrain(mode);
         for (int phase = 0; phase < LevelData.tileRects[mode].length; ++phase) {
            int[] start = LevelData.tileRects[mode][phase][0];
            int ground = GameWorld.groundOffsetAt(start[0], start[1] + 18, 2);
            assertTrue(mode + "/" + phase, ground >= 0 && ground <= 12);
         }
         int[] exit = LevelData.spawnTable[mode];
         if (mode < 5) {
            int feet = exit[5] + 18 + GameWorld.groundOffsetAt(exit[4], exit[5] + 18, 2);
            assertTrue("exit " + mode, Math.abs(feet - 18 - exit[5]) < 48);
         }
         for (int i = 0; i < LevelData.ladders[mode].length; ++i) {
            int[] ladder = LevelData.ladders[mode][i];
            int x = (ladder[0] + ladder[2]) / 2;
            int top = ladder[1] - 12 + GameWorld.groundOffsetAt(x, ladder[1] - 12, 2);
            assertTrue("ladder " + mode + "/" + i, top >= ladder[1] - 4 && top <= ladder[1] + 12);
            assertTrue(ladder[3] - 12 + GameWorld.groundOffsetAt(x, ladder[3] - 12, 2) <= ladder[3] + 4);
         }
      }
      GameWorld.loadTerrain(0);
      assertEquals(3, GameWorld.tileAt(60, 400));
      assertEquals(1, GameWorld.tileAt(708, 340));
      assertEquals(0x81, GameWorld.tileAt(2910, 305));
      assertEquals(-4, GameWorld.groundOffsetAt(60, 400, 0));
      assertEquals(36, GameWorld.groundOffsetAt(2910, 290, 0));
      assertEquals(10, GameWorld.groundOffsetAt(2910, 290, 1));
      assertEquals(0, GameWorld.tileAt(-5, 400) | GameWorld.tileAt(5000, 10));
   }

   @Test
   public void walksJumpsAndCrouchesByTheHelpKeys() throws Exception {
      stage(0, false);
      put(200, 378);
      int x = p().posX >> 8;
      hold('6', 4);
      assertTrue(p().posX >> 8 >= x + 24);
      x = p().posX >> 8;
      hold(GameHarness.LEFT, 4);
      assertTrue(p().posX >> 8 <= x - 24);
      GameHarness.press('0');
      assertTrue((p().stateFlags & 4) != 0 && p().posY >> 8 < 378);
      GameHarness.ticks(6);
      assertEquals(378, p().posY >> 8);
      x = p().posX >> 8;
      GameHarness.press('3');
      GameHarness.ticks(6);
      assertEquals(378, p().posY >> 8);
      assertTrue(p().posX >> 8 >= x + 24);
      // up a 12-px step onto a one-tile floor (x 1632), which a fall of up to 20 px a tick passes
      put(1612, 330);
      GameHarness.press('3');
      GameHarness.ticks(6);
      assertEquals(336 - 18, p().posY >> 8);
      // box 5's window (x 2750-2774, posY 375-384) is met on the step at x 2748 (396) only; crouching fire opens the box
      put(2580, 390);
      put(2720, 390);
      hold(GameHarness.RIGHT, 3);
      GameHarness.press('3');
      GameHarness.ticks(6);
      hold(GameHarness.LEFT, 1);
      assertTrue((LevelData.shownBoxes & 1 << 5) != 0);
      hold(GameHarness.LEFT, 2);
      GameWorld.canvas.keyPressed('8');
      GameHarness.ticks(2);
      assertEquals(8, p().renderer.sequenceIndex());
      for (int i = 0; i < 4; ++i) {
         GameHarness.press(GameHarness.FIRE);
      }
      GameWorld.canvas.keyReleased('8');
      assertTrue((LevelData.openedBoxes & 1 << 5) != 0);
   }

   // UP/2 climbs onto the ledge at the top and off the ladder; DOWN/8 climbs back to the ground.
   @Test
   public void climbsOnAndOffALadder() throws Exception {
      stage(0, false);
      put(708, 378);
      GameWorld.canvas.keyPressed('2');
      GameHarness.ticks(3);
      assertTrue((p().flags2 & 2) != 0);
      GameHarness.ticks(8);
      GameWorld.canvas.keyReleased('2');
      GameHarness.ticks(3);
      assertEquals(0, p().flags2 & 2);
      assertEquals(336 - 18, p().posY >> 8);
      hold(GameHarness.DOWN, 12);
      GameHarness.ticks(3);
      assertEquals(381, p().posY >> 8, 3);
      // the ladder at x 1488-1512 ends 10 px under the ground: it lets off on a half tile (402)
      put(1500, 384);
      hold('2', 10);
      GameHarness.ticks(3);
      assertEquals(348 - 18, p().posY >> 8);
      hold('8', 12);
      GameHarness.ticks(3);
      assertEquals(402 - 18, p().posY >> 8);
      assertEquals(0, p().flags2 & 2);
   }

   @Test
   public void firesForwardUpAndDownInTheAir() throws Exception {
      stage(0, false);
      put(200, 378);
      Monster[] before = Monster.slots.clone();
      GameHarness.press('5');
      assertEquals(0, shot(84, before).facing);
      GameHarness.ticks(8);
      before = Monster.slots.clone();
      GameWorld.canvas.keyPressed(GameHarness.UP);
      GameHarness.press(GameHarness.FIRE);
      GameWorld.canvas.keyReleased(GameHarness.UP);
      assertEquals(12, shot(84, before).facing);
      GameHarness.ticks(8);
      GameHarness.press('0');
      before = Monster.slots.clone();
      GameWorld.canvas.keyPressed('8');
      GameHarness.press('5');
      GameWorld.canvas.keyReleased('8');
      assertEquals(4, shot(84, before).facing);
   }

   // Gold armour (item 150) shows the magic key; a full charge bursts on the left soft key
   // (control option 1); the burst of weapon 1 is the partner clone, gone after 80 ticks.
   @Test
   public void goldArmourMagicAndPartnerClone() throws Exception {
      stage(0, false);
      put(2060, 378);
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertNull(shot(97, null));
      assertEquals("", GameWorld.softkeys[0]);
      item(150);
      GameHarness.ticks(12);
      assertEquals(1, GameWorld.charMode);
      assertEquals("魔法", GameWorld.softkeys[0]);
      GameSave.tick = 1;
      GameHarness.ticks(16);
      assertEquals(15, p().charge);
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertNotNull(shot(97, null));
      GameHarness.ticks(20);
      item(143);
      assertEquals(1, Character.attackMode);
      GameHarness.ticks(16);
      GameHarness.press(GameHarness.LEFT_SOFT);
      GameSave.tick = GameSave.patternsA[2][4];
      assertNotNull(GameWorld.partner);
      GameHarness.ticks(85);
      assertNull(GameWorld.partner);
   }

   // An enemy shot strips the armour with a knock-back; the next one kills, and the stage ends
   // (scene 1) once the death animation has played.
   @Test
   public void hitLosesArmourThenDeathEndsTheStage() throws Exception {
      stage(0, false);
      put(2060, 378);
      p().stateFlags &= ~2;
      Monster.spawn(101, enemy(), 2060, 370, 0, 0);
      GameHarness.ticks(3);
      assertEquals(2, GameWorld.charMode);
      assertEquals(1, p().health);
      assertTrue(p().velX != 0 && (p().flags2 & 32) != 0);
      // a touch during the blink costs nothing, also after a shot (its animation ends the immunity)
      GameHarness.ticks(4);
      GameHarness.press('5');
      Monster.spawn(101, enemy(), p().posX >> 8, (p().posY >> 8) - 8, 0, 0);
      GameHarness.ticks(2);
      for (int i = 0; i < Monster.slots.length; ++i) {
         if (Monster.slots[i] != null && Monster.slots[i].type == 101) {
            Monster.slots[i].posX += 100 << 8;
         }
      }
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() {
            return (p().flags2 & 32) == 0;
         }
      }, 10000);
      GameHarness.ticks(2);
      assertEquals(1, p().health);
      Monster.spawn(101, enemy(), p().posX >> 8, (p().posY >> 8) - 8, 0, 0);
      GameHarness.ticks(2);
      assertEquals(0, p().health);
      assertEquals(2, GameHarness.sceneId());
      GameHarness.waitForScene(1, 5000);
   }

   @Test
   public void itemsScoreLifeWeaponArmourAndCurse() throws Exception {
      stage(0, false);
      put(2060, 378);
      int score = GameSave.score, lives = GameSave.lifeCount;
      item(137);
      item(138);
      assertEquals(score + 700, GameSave.score);
      item(139);
      assertEquals(Math.min(lives + 1, 8), GameSave.lifeCount);
      item(144);
      assertEquals(2, Character.attackMode);
      GameWorld.charMode = 2;
      item(149);
      assertEquals(0, GameWorld.charMode);
      p().stateFlags &= ~2;
      Monster.spawn(100, enemy(), p().posX >> 8, p().posY >> 8, 0, 0);
      GameHarness.ticks(3);
      assertEquals(4, GameWorld.charMode);
      GameHarness.ticks(65);
      assertEquals(0, GameWorld.charMode);
   }

   // The goal item: +5000, the walk to the exit point, then the stage ends with scene 1.
   @Test
   public void goalItemEndsTheStageAfterTheWalkToTheExit() throws Exception {
      stage(0, false);
      SpriteObject.spawnedFlags[6] = 1;
      put(3912, 390);
      int score = GameSave.score;
      EnemySprite.spawn(6, 140, 3900, 300, 8, 0, 7340032);
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() {
            return GameSave.status == 3;
         }
      }, 10000);
      assertTrue(GameSave.score >= score + 5000);
      assertTrue((p().flags2 & 1) != 0);
      GameHarness.waitForScene(1, 15000);
      assertTrue(Math.abs((p().posX >> 8) - LevelData.spawnTable[0][4]) < 30);
   }

   @Test
   public void timerPerDifficultyCountsDownAndTimeUpDefeats() throws Exception {
      stage(4, false);
      toMenu();
      int[] times = {360, 300, 240};
      for (int i = 0; i < 3; ++i) {
         GameSave.difficultyFactors[0] = i;
         GameSave.phase = 2;
         GameSave.setTimerFromDifficulty();
         assertEquals(times[i], GameSave.timer);
         GameSave.phase = 1;
         GameSave.setTimerFromDifficulty();
         assertEquals(times[i] + 120, GameSave.timer);
      }
      stage(0, false);
      int time = GameSave.timer;
      GameHarness.ticks(25);
      assertTrue(GameSave.timer <= time - 2 && GameSave.timer >= time - 3);
      GameSave.timer = 1;
      GameHarness.ticks(25);
      assertEquals(4, GameSave.status);
      assertEquals(0, p().health);
      GameHarness.waitForScene(1, 5000);
   }

   // Past the end of phase 0 (its x, above its y) the next phase is the saved checkpoint, and
   // "continue" starts there.
   @Test
   public void checkpointAdvancesIsSavedAndContinueResumesThere() throws Exception {
      stage(0, false);
      assertEquals(0, GameSave.phase);
      put(2200, 390);
      assertEquals(1, GameSave.phase);
      GameHarness.ticks(5);
      Method read = GameSave.class.getDeclaredMethod("readRecord", int.class, int.class);
      read.setAccessible(true);
      byte[] record = (byte[])read.invoke(null, 79, 12);
      assertEquals(1, record[0]);
      assertEquals(0, record[3]);
      assertEquals(1, record[4]);
      GameSave.phase = 0;
      stage(0, true);
      assertEquals(1, GameSave.phase);
      assertTrue(Math.abs((p().posX >> 8) - LevelData.tileRects[0][1][0][0]) < 64);
      // stage 4's phase end is (660, 850): not on the bottom floor past its x, but past it up the climb
      stage(4, false);
      put(620, 1278);
      hold(GameHarness.RIGHT, 6);
      assertTrue(p().posX >> 8 > 660);
      assertEquals(0, GameSave.phase);
      put(386, 966);
      put(828, 822);
      assertEquals(1, GameSave.phase);
      // the lift takes a rider standing on it down to the ladder's foot (848) and lets him off there
      final SpriteObject lift = EnemyTest.find(191, 0);
      waitFor(new GameHarness.Condition() {
         public boolean met() {
            return lift.posY >> 8 > 780;
         }
      });
      GameWorld.canvas.keyPressed(GameHarness.UP);
      put(828, (lift.posY >> 8) - 40);
      GameWorld.canvas.keyReleased(GameHarness.UP);
      waitFor(new GameHarness.Condition() {
         public boolean met() {
            return (p().flags2 & 2) == 0;
         }
      });
      assertEquals(848, (p().posY >> 8) + 18, 4);
      // the bottom floor east of area 0 is in no area: the view still shows a player fallen there;
      // in area 4 the tower at x 1263, its head removed at the view's left limit, goes with it
      put(1150, 580);
      GameHarness.ticks(40);
      assertEquals(1278, p().posY >> 8);
      assertTrue(p().posY >> 8 < GameWorld.camera.cameraY + 168 && p().posX >> 8 < GameWorld.camera.cameraX + 240);
      put(1750, 354);
      assertEquals(0, EnemyTest.count(76));
      // a fall from area 2 to area 0 and the way back up: area 2's view limits (areas 1-3) and its lift
      put(900, 1278);
      put(386, 966);
      put(828, 822);
      assertEquals(LevelData.areas[4][3][1], GameWorld.camera.scrollMinY);
      assertEquals(1, EnemyTest.count(191));
   }

   // Stage 2's climb: a left-jump from the back step at 492 lands on the front floor at 468.
   // A life lost after its first checkpoint: he restarts there and stands with no key; the
   // arm (type 172) takes him from the dip and a right-jump lands him on the floor, not in the ground.
   @Test
   public void stage2RestartAtThePhase1CheckpointSurvives() throws Exception {
      stage(2, false);
      Field lastY = Character.class.getDeclaredField("lastY");
      lastY.setAccessible(true);
      lastY.setInt(p(), 0);
      put(497, 474);
      GameHarness.press('1');
      GameHarness.ticks(4);
      assertEquals(468, (p().posY >> 8) + 18);
      GameSave.phase = 1;
      GameSave.timer = 1;
      GameHarness.waitForScene(1, 5000);
      waitFor(new GameHarness.Condition() {
         public boolean met() throws Exception {
            return GameHarness.sceneId() == 2 && GameSave.status != 0 && p().health > 0;
         }
      });
      assertEquals(1, GameSave.phase);
      assertTrue(Math.abs((p().posX >> 8) - LevelData.tileRects[2][1][0][0]) < 16);
      GameHarness.ticks(60);
      assertTrue(p().health > 0 && Math.abs((p().posX >> 8) - LevelData.tileRects[2][1][0][0]) < 16);
      hold(GameHarness.RIGHT, 3);
      GameHarness.ticks(8);
      assertTrue(p().blocker instanceof Attacker);
      GameHarness.press('3');
      GameHarness.ticks(8);
      assertTrue(p().health > 0 && p().blocker == null && (p().stateFlags & 256) == 0);
      assertEquals(120, (p().posY >> 8) + 18);
   }

   // Right soft key or system pause: overlay, frozen, no time counted; the pause menu wraps,
   // shows help and settings, and its quit asks yes/no (no by default) before the title menu.
   @Test
   public void pauseFreezesAndThePauseMenuLeavesOnYes() throws Exception {
      stage(0, false);
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertEquals(1, state());
      assertTrue(Animation.paused);
      assertEquals("继续", GameWorld.softkeys[1]);
      int time = GameSave.timer, x = p().posX;
      GameHarness.ticks(25);
      assertEquals(time, GameSave.timer);
      assertEquals(x, p().posX);
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertEquals(0, state());
      GameWorld.canvas.hideNotify();
      GameHarness.ticks(2);
      assertEquals(1, state());
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertEquals(0, state());
      assertTrue(!GameWorld.paused && !Animation.paused);
      GameHarness.press(GameHarness.RIGHT_SOFT);
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertEquals(2, state());
      GameHarness.press(GameHarness.UP);
      assertEquals(2, field(GameHarness.scene(), "cursor", 0));
      GameHarness.press(GameHarness.DOWN);
      assertEquals(0, field(GameHarness.scene(), "cursor", 0));
      GameHarness.press(GameHarness.FIRE);
      assertEquals(100, state());
      GameHarness.press(GameHarness.RIGHT_SOFT);
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);
      assertEquals(4, state());
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertEquals(2, state());
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);
      assertEquals(3, state());
      GameHarness.press(GameHarness.FIRE);
      assertEquals(2, state());
      GameHarness.press(GameHarness.FIRE);
      GameHarness.press(GameHarness.UP);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitForScene(0, 5000);
      assertTrue(!Animation.paused);
   }

   // Mode 4 on level 1 with the special weapon (6) goes on to mode 5 without leaving the scene.
   @Test
   public void mode4OnLevel1WithSpecialWeaponMovesToMode5InPlace() throws Exception {
      stage(4, false);
      put(2650, 130);
      GameSave.level = 1;
      Character.attackMode = 6;
      p().handleCommand(140);
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() throws Exception {
            assertEquals(2, GameHarness.sceneId());
            return GameSave.mode == 5 && GameSave.selection == 5 && p().posX >> 8 < 200;
         }
      }, 15000);
      assertEquals(0, GameSave.phase);
   }
}
