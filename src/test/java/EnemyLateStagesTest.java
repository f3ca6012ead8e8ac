import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

// Enemies of stages 3-5: area spawning, shots, kills and scores, and the rules of their classes.
public class EnemyLateStagesTest {
   // Into a new game at the mode from the start, or from a stage left through its pause menu.
   static void enter(int mode) throws Exception {
      GameHarness.start();
      if (GameHarness.sceneId() == -1) {
         GameHarness.enterStage(mode);
         return;
      }
      int[] quit = {GameHarness.RIGHT_SOFT, GameHarness.FIRE, GameHarness.UP, GameHarness.FIRE, GameHarness.UP, GameHarness.FIRE};
      for (int i = 0; GameHarness.sceneId() == 2 && i < quit.length; ++i) {
         GameHarness.press(quit[i]);
      }
      GameHarness.waitForScene(0, 20000);
      GameHarness.ticks(2);
      GameSave.flags = 13;
      GameHarness.press(GameHarness.FIRE);
      // the start row: 1..5 the stages of loop 1, 11 stage 5 (0 continue, once a checkpoint is saved)
      Field field = MainMenuScreen.class.getDeclaredField("selection");
      field.setAccessible(true);
      int[] selection = (int[])field.get(GameHarness.scene());
      for (int i = 0; i < 12 && selection[1] != (mode == 5 ? 11 : mode + 1); ++i) {
         GameHarness.press(GameHarness.RIGHT);
      }
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() throws Exception {
            return GameHarness.sceneId() == 2 && GameWorld.player != null && GameSave.status != 0;
         }
      }, 30000);
      assertEquals(mode, GameSave.mode);
   }

   static int count(int type) {
      int n = 0;
      for (int i = 0; i < SpriteObject.objects.length; ++i) {
         n += SpriteObject.objects[i] != null && SpriteObject.objects[i].type == type ? 1 : 0;
      }
      return n;
   }

   static final int ANY = Integer.MIN_VALUE;

   // The object of the type (and spawn extra, unless ANY) nearest to a point.
   static SpriteObject near(int type, int extra, int x, int y) {
      SpriteObject best = null;
      for (int i = 0; i < SpriteObject.objects.length; ++i) {
         SpriteObject o = SpriteObject.objects[i];
         if (o != null && o.type == type && (extra == ANY || o.extraFlags == extra) && (best == null || Math.abs(o.posX - (x << 8)) + Math.abs(o.posY - (y << 8)) < Math.abs(best.posX - (x << 8)) + Math.abs(best.posY - (y << 8)))) {
            best = o;
         }
      }
      return best;
   }

   // Puts the player at a spot, unhurt, without the move counting as a fall.
   static void place(int x, int y, int facing) throws Exception {
      Character p = GameWorld.player;
      p.posX = p.prevX = x << 8;
      p.posY = p.prevY = y << 8;
      p.velY = 0;
      p.facing = facing;
      p.health = LayoutSpecTable.specs[p.type][0];
      Field lastY = Character.class.getDeclaredField("lastY");
      lastY.setAccessible(true);
      lastY.setInt(p, p.posY);
   }

   static void enterArea(int area, int x, int y) throws Exception {
      hold(null, x, y, 2);
      assertEquals(area, GameWorld.player.region);
   }

   static boolean[] seen = new boolean[256]; // the effects (EnemySprite types) seen while holding

   // Keeps the player through the next count ticks at (x, y), or that far from the target and facing
   // it; the blink after a hit lets enemy shots pass.
   static void hold(SpriteObject t, int x, int y, int count) throws Exception {
      for (int end = GameWorld.frameCount + count, tick = -1; GameWorld.frameCount <= end; Thread.sleep(5)) {
         if (tick != GameWorld.frameCount) {
            GameHarness.betweenTicks();
            tick = GameWorld.frameCount;
            place(t == null ? x : (t.posX >> 8) + x, t == null ? y : (t.posY >> 8) + y, x < 0 ? 0 : 8);
            GameWorld.player.flags2 = t == null ? GameWorld.player.flags2 & ~32 : GameWorld.player.flags2 | 32;
            GameWorld.player.cooldown = t == null ? 0 : 40;
            for (int i = 0; i < EnemySprite.sprites.length; ++i) {
               seen[EnemySprite.sprites[i] == null ? 0 : EnemySprite.sprites[i].type] = true;
            }
         }
      }
   }

   // Fires key 5 from dx beside the target until it is down; returns the points gained.
   static int shootDead(SpriteObject t, int dx, int dy) throws Exception {
      int score = GameSave.score;
      seen = new boolean[256];
      for (int i = 0; i < 16 && EnemyTest.alive(t) && t.health != 0; ++i) {
         GameWorld.canvas.keyPressed('5');
         hold(t, dx, dy, 2);
         GameWorld.canvas.keyReleased('5');
         hold(t, dx, dy, 1);
      }
      assertTrue("type " + t.type + " not down: " + t.health, !EnemyTest.alive(t) || t.health == 0);
      return GameSave.score - score;
   }

   // Every entry of the area's row of spawnTable<mode> is in the pool.
   static void assertRowSpawned(int mode, int area) throws Exception {
      Field field = SpriteObject.class.getDeclaredField("spawnTable" + mode);
      field.setAccessible(true);
      int[][] row = ((int[][][])field.get(null))[area];
      for (int j = 0; j < row.length; ++j) {
         int n = 0;
         for (int k = 0; k < row.length; ++k) {
            n += row[k][1] == row[j][1] ? 1 : 0;
         }
         assertTrue("type " + row[j][1], count(row[j][1]) >= n);
      }
   }

   @Test
   public void stage3AreasSpawnTurretAndTentacleAreShotDead() throws Exception {
      enter(3);
      assertRowSpawned(3, 0);
      assertEquals(2, count(41)); // the turret and its shot-absorbing partner
      SpriteObject turret = near(41, 0, 696, 118);
      int wrecks = count(201);
      assertTrue(shootDead(turret, -40, -4) >= 500);
      assertFalse(EnemyTest.alive(turret));
      assertEquals(wrecks + 1, count(201));
      enterArea(1, 1040, 110);
      assertRowSpawned(3, 1);
      assertEquals(30, count(43)); // five tentacles of six segments
      // only the tip (extra 5) can be hurt; its death takes the other five along and scores 200
      SpriteObject tip = near(43, 5, 1087, 110);
      for (int i = 0; i < 20 && tip.timer != 3; ++i) {
         hold(null, 1040, 110, 1); // within reach: the tentacle wakes
      }
      assertEquals(2, tip.health);
      assertEquals(-1, near(43, 0, 1087, 110).health);
      int tentacles = count(43);
      assertTrue(shootDead(tip, -40, 0) >= 200);
      GameHarness.ticks(2);
      assertEquals(tentacles - 6, count(43));
   }

   @Test
   public void stage4AreasSpawnJumperTowersAndCarrier() throws Exception {
      enter(4);
      assertRowSpawned(4, 0);
      SpriteObject jumper = near(57, ANY, 500, 1283);
      assertTrue(shootDead(jumper, -40, 0) >= 500);
      assertTrue(seen[122]); // its explosion
      // loop 1: the patrollers of extra 1, 3 and 4 are held back and leave at once
      enterArea(1, 386, 968);
      GameHarness.ticks(2);
      assertEquals(2, count(55));
      assertEquals(1, count(191));
      enterArea(2, 973, 715);
      assertEquals(1, count(191)); // the carrier of area 1 left with the player
      // the twin towers: both heads shot down (1000 each) burst the wall
      SpriteObject wall = near(190, ANY, 1318, 460);
      assertEquals(2000, shootDead(near(74, 0, 1024, 437), -40, 0) + shootDead(near(74, 1, 1223, 437), -40, 0));
      assertTrue(TwinTowerUnit.allDead());
      for (int i = 0; i < 20 && EnemyTest.alive(wall); ++i) {
         GameHarness.ticks(1);
      }
      assertFalse(EnemyTest.alive(wall));
      enterArea(1, 700, 900);
      enterArea(2, 973, 715);
      assertEquals(1, count(191));
      // a tower built again (a new attempt at the stage) stands undefeated
      SpriteObject.spawnObject(2, 76, 984, 455, 8, 0);
      assertFalse(TwinTowerUnit.allDead());
      // on past the worms and the cores without a kill: what lies two areas behind leaves the pool
      // (the worm of area 2), so the serpent boss of the last area finds room
      for (int x = 1292; x < 2240; x += 100) {
         hold(null, x, x < 1732 ? 270 : 212, 3);
      }
      assertEquals(2, count(62));
      enterArea(5, 2300, 138);
      assertEquals(1, count(77));
   }

   @Test
   public void stage5BridgeAndAutoWalk() throws Exception {
      enter(5);
      assertEquals(1, count(193));
      assertEquals(15, count(194));
      SpriteObject start = near(193, ANY, 40, 148);
      Character p = GameWorld.player;
      assertTrue((p.flags2 & 512) != 0);
      assertTrue(p.blocker == start || (p.posX >> 8) > 64);
      // standing still over the first section's middle, the segments either side of him sink
      // deepest and the outer two half as deep
      p.flags2 &= ~512;
      hold(null, start.posX >> 8, p.posY >> 8, 2);
      assertEquals(0, start.timer);
      assertEquals("-256 -512 -512 -256", start.frameIndices[4] + " " + start.frameIndices[5] + " " + start.frameIndices[6] + " " + start.frameIndices[7]);
      p.flags2 |= 512;
      // no key is pressed: the player walks right over the bridge until x 135, then is free
      for (int i = 0; i < 40 && (p.flags2 & 512) != 0; ++i) {
         GameHarness.ticks(1);
      }
      assertTrue((p.posX >> 8) > 135);
      assertEquals(0, p.flags2 & 512);
      // behind him the first section stops carrying, sinks and is gone
      for (int i = 0; i < 80 && EnemyTest.alive(start); ++i) {
         assertTrue(start.timer == 0 || (start.stateFlags & 0x20) == 0);
         GameHarness.ticks(1);
      }
      assertFalse(EnemyTest.alive(start));
      assertEquals(15, count(194));
   }
}
