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
      for (int i = mode == 5 ? 10 : mode; i > 0; --i) {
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

   // The object of the type nearest to a point.
   static SpriteObject near(int type, int x, int y) {
      SpriteObject best = null;
      for (int i = 0; i < SpriteObject.objects.length; ++i) {
         SpriteObject o = SpriteObject.objects[i];
         if (o != null && o.type == type && (best == null || Math.abs(o.posX - (x << 8)) + Math.abs(o.posY - (y << 8)) < Math.abs(best.posX - (x << 8)) + Math.abs(best.posY - (y << 8)))) {
            best = o;
         }
      }
      return best;
   }

   static boolean alive(SpriteObject o) {
      for (int i = 0; i < SpriteObject.objects.length; ++i) {
         if (SpriteObject.objects[i] == o) {
            return true;
         }
      }
      return false;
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
      place(x, y, 0);
      GameHarness.ticks(2);
      assertEquals(area, GameWorld.player.region);
   }

   // Fires key 5 from dx beside the target (facing it) until it is down; returns the points gained.
   static int shootDead(SpriteObject t, int dx, int dy) throws Exception {
      int score = GameSave.score;
      for (int i = 0; i < 16 && alive(t) && t.health != 0; ++i) {
         place((t.posX >> 8) + dx, (t.posY >> 8) + dy, dx < 0 ? 0 : 8);
         GameHarness.press('5');
      }
      assertTrue("type " + t.type + " not down", !alive(t) || t.health == 0);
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
      SpriteObject turret = near(41, 696, 118);
      int wrecks = count(201);
      assertTrue(shootDead(turret, -40, -4) >= 500);
      assertFalse(alive(turret));
      assertEquals(wrecks + 1, count(201));
      enterArea(1, 1040, 110);
      assertRowSpawned(3, 1);
      assertEquals(30, count(43)); // five tentacles of six segments
      // only the tip (extra 5) can be hurt; its death takes the other five along and scores 200
      SpriteObject tip = null;
      for (int i = 0; i < 40 && (tip == null || tip.timer != 3); ++i) {
         place(1040, 110, 0);
         GameHarness.ticks(1);
         tip = near(43, 1087, 110);
         for (int k = 0; k < SpriteObject.objects.length; ++k) {
            SpriteObject o = SpriteObject.objects[k];
            if (o != null && o.type == 43 && o.extraFlags == 5 && Math.abs((o.posX >> 8) - 1087) < 80 && (o.posY >> 8) < 160) {
               tip = o;
            }
         }
      }
      assertEquals(5, tip.extraFlags);
      SpriteObject root = near(43, 1087, 110);
      assertEquals(-1, root.health);
      int tentacles = count(43);
      assertTrue(shootDead(tip, -40, 0) >= 200);
      GameHarness.ticks(2);
      assertEquals(tentacles - 6, count(43));
   }

   @Test
   public void stage4AreasSpawnJumperTowersAndCarrier() throws Exception {
      enter(4);
      assertRowSpawned(4, 0);
      SpriteObject jumper = near(57, 500, 1283);
      assertTrue(shootDead(jumper, -40, 0) >= 500);
      boolean blast = false;
      for (int i = 0; i < EnemySprite.sprites.length; ++i) {
         blast |= EnemySprite.sprites[i] != null && EnemySprite.sprites[i].type == 122;
      }
      assertTrue(blast);
      // loop 1: the patrollers of extra 1, 3 and 4 are held back and leave at once
      enterArea(1, 386, 968);
      GameHarness.ticks(2);
      assertEquals(2, count(55));
      assertEquals(1, count(191));
      enterArea(2, 973, 715);
      assertEquals(1, count(191)); // the carrier of area 1 left with the player
      // the twin towers: both heads shot down (1000 each) burst the wall
      SpriteObject wall = near(190, 1318, 460);
      assertEquals(2000, shootDead(near(74, 1024, 437), -40, 0) + shootDead(near(74, 1223, 437), 40, 0));
      assertTrue(TwinTowerUnit.allDead());
      for (int i = 0; i < 20 && alive(wall); ++i) {
         GameHarness.ticks(1);
      }
      assertFalse(alive(wall));
      enterArea(1, 700, 900);
      enterArea(2, 973, 715);
      assertEquals(1, count(191));
      // a tower built again (a new attempt at the stage) stands undefeated
      SpriteObject.spawnObject(2, 76, 984, 455, 8, 0);
      assertFalse(TwinTowerUnit.allDead());
   }

   @Test
   public void stage5BridgeAndAutoWalk() throws Exception {
      enter(5);
      assertEquals(1, count(193));
      assertEquals(15, count(194));
      SpriteObject start = near(193, 40, 148);
      Character p = GameWorld.player;
      assertTrue((p.flags2 & 512) != 0);
      assertTrue(p.blocker == start || (p.posX >> 8) > 64);
      // no key is pressed: the player walks right over the bridge until x 135, then is free
      for (int i = 0; i < 40 && (p.flags2 & 512) != 0; ++i) {
         GameHarness.ticks(1);
      }
      assertTrue((p.posX >> 8) > 135);
      assertEquals(0, p.flags2 & 512);
      // behind him the first section stops carrying, sinks and is gone
      for (int i = 0; i < 80 && alive(start); ++i) {
         assertTrue(start.timer == 0 || (start.stateFlags & 0x20) == 0);
         GameHarness.ticks(1);
      }
      assertFalse(alive(start));
      assertEquals(15, count(194));
   }
}
