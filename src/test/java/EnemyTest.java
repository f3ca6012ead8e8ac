import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

// Enemies, treasure boxes, drops and items of stages 0-2: area spawning, shots, kills and scores.
public class EnemyTest {
   // Into a new game at the mode, as in EnemyLateStagesTest.
   static void enter(int mode) throws Exception {
      EnemyLateStagesTest.enter(mode);
   }

   static int[][][] table(int mode) throws Exception {
      Field field = SpriteObject.class.getDeclaredField("spawnTable" + mode);
      field.setAccessible(true);
      return (int[][][])field.get(null);
   }

   static int count(int type) {
      int n = 0;
      for (int i = 0; i < SpriteObject.objects.length; ++i) {
         n += SpriteObject.objects[i] != null && SpriteObject.objects[i].type == type ? 1 : 0;
      }
      return n;
   }

   static SpriteObject find(int type, int minX) {
      for (int i = 0; i < SpriteObject.objects.length; ++i) {
         SpriteObject o = SpriteObject.objects[i];
         if (o != null && o.type == type && o.posX >> 8 >= minX) {
            return o;
         }
      }
      return null;
   }

   static EnemySprite item(int from, int to) {
      for (int i = 0; i < EnemySprite.sprites.length; ++i) {
         EnemySprite e = EnemySprite.sprites[i];
         if (e != null && e.role == 6 && e.type >= from && e.type <= to) {
            return e;
         }
      }
      return null;
   }

   static boolean alive(SpriteObject o) {
      for (int i = 0; i < SpriteObject.objects.length; ++i) {
         if (SpriteObject.objects[i] == o) {
            return true;
         }
      }
      return false;
   }

   // Puts the player at a spot without the move counting as a fall (Character.lastY follows).
   static void place(int x, int y, int facing) throws Exception {
      Character p = GameWorld.player;
      p.posX = p.prevX = x << 8;
      p.posY = p.prevY = y << 8;
      p.facing = facing;
      Field lastY = Character.class.getDeclaredField("lastY");
      lastY.setAccessible(true);
      lastY.setInt(p, p.posY);
   }

   // Keeps the player from harm for a while (the blink after a hit).
   static void guard() {
      GameWorld.player.flags2 |= 32;
      GameWorld.player.cooldown = 40;
   }

   // Every entry of the area's row is in the pool once the player stands in the area.
   static void assertRowSpawned(int mode, int area) throws Exception {
      int[][] row = table(mode)[area];
      assertEquals(area, GameWorld.player.region);
      for (int j = 0; j < row.length; ++j) {
         int n = 0;
         for (int k = 0; k < row.length; ++k) {
            n += row[k][1] == row[j][1] ? 1 : 0;
         }
         assertTrue("type " + row[j][1], count(row[j][1]) >= n);
      }
   }

   // Fires the player's weapon (key 5) from 40 px beside the target, dy below its centre and facing
   // it, until it is down; returns the points it gave.
   static int shootDead(SpriteObject t, boolean fromRight, int dy) throws Exception {
      int score = GameSave.score;
      for (int i = 0; i < 12 && alive(t) && t.health != 0; ++i) {
         place((t.posX >> 8) + (fromRight ? 40 : -40), (t.posY >> 8) + dy, fromRight ? 8 : 0);
         guard();
         GameHarness.press('5');
      }
      GameWorld.player.flags2 &= ~32;
      GameWorld.player.cooldown = 0;
      assertTrue("type " + t.type + " not down", !alive(t) || t.health == 0);
      return GameSave.score - score;
   }

   @Test
   public void stage0AreasSpawnAndCritterIsShotDead() throws Exception {
      enter(0);
      assertRowSpawned(0, 0);
      for (int i = 0; i < SpriteObject.objects.length; ++i) {
         // the pools were reset on entry: nothing but the first area's row
         SpriteObject o = SpriteObject.objects[i];
         assertTrue(o == null || " 5 6 18 153 170 ".indexOf(" " + o.type + " ") >= 0);
      }
      int drops = GameWorld.dropCounter;
      SpriteObject critter = find(6, 683);
      assertEquals(1, critter.health);
      assertEquals(200, shootDead(critter, false, 6));
      assertEquals(drops + 1, GameWorld.dropCounter);
      place(1060, 378, 0);
      GameHarness.ticks(3);
      assertRowSpawned(0, 1);
      assertEquals(4, count(155) + count(156) + count(157) + count(158));
   }

   @Test
   public void stage1AreasSpawnAndSoldierIsShotDead() throws Exception {
      enter(1);
      assertRowSpawned(1, 0);
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() {
            SpriteObject s = find(11, 0);
            return s != null && (s.stateFlags & 10) == 8;
         }
      }, 10000);
      SpriteObject soldier = find(11, 0);
      assertTrue(shootDead(soldier, soldier.posX < GameWorld.player.posX, -2) >= 200);
      place(1160, 174, 0);
      GameHarness.ticks(3);
      assertRowSpawned(1, 1);
      // a homing shot (type 15, extra 2) ahead of the player flies at him, rising 1 px a tick faster
      // each 8 ticks of its flight
      GameHarness.betweenTicks();
      int x = GameWorld.camera.cameraX + 100, y = GameWorld.player.posY >> 8;
      place(x - 60, y, 0);
      guard();
      SpriteObject shot = SpriteObject.objects[SpriteObject.spawnObject(2, 15, x, y, 8, 2)];
      GameHarness.ticks(4);
      assertEquals(2, shot.timer);
      assertTrue("speed " + shot.velY, shot.velY > -(1 << 8));
   }

   @Test
   public void stage2AreasSpawnAndClimberIsShotDead() throws Exception {
      enter(2);
      assertRowSpawned(2, 0);
      assertEquals(count(35), count(36) + 3); // a head (36) for each climber of extra 0
      // the climbers cling to the shaft walls: one is brought down beside the player on the floor
      SpriteObject climber = find(35, 200);
      place(150, 1266, 0);
      climber.posX = 190 << 8;
      climber.posY = 1260 << 8;
      int drops = GameWorld.dropCounter;
      assertEquals(500, shootDead(climber, false, 6));
      assertEquals(drops + 1, GameWorld.dropCounter);
      // a head (36) stays in the pool at health 0: its kill counts once, not each further shot
      SpriteObject head = find(36, 0);
      head.posX = 190 << 8;
      head.posY = 1260 << 8;
      shootDead(head, false, 6);
      for (int i = 0; i < 3; ++i) {
         place((head.posX >> 8) - 40, (head.posY >> 8) + 6, 0);
         guard();
         GameHarness.press('5');
      }
      assertEquals(drops + 2, GameWorld.dropCounter);
      place(200, 700, 0);
      GameHarness.ticks(2);
      assertRowSpawned(2, 1);
   }

   // Column 6 of a row: 0 spawns on the first entry only, else on every entry; leaving an area marks
   // the objects (0x10); objects beyond the camera limits (the area he is in and its neighbours) go;
   // hits cost health unless it is -1.
   @Test
   public void spawnOnceOrEveryEntryCullingAndDamage() throws Exception {
      enter(0);
      place(1060, 378, 0);
      GameHarness.ticks(3);
      assertEquals(3, count(18));
      GameWorld.player.flags2 &= ~32; // (after a hit the region holds while he is in the air)
      place(200, 378, 0);
      GameHarness.ticks(3);
      assertEquals(0, GameWorld.player.region);
      int fresh = 0;
      for (int i = 0; i < SpriteObject.objects.length; ++i) {
         SpriteObject o = SpriteObject.objects[i];
         // (the pop-up shooters zero their flags while they stand)
         if (o != null && (o.stateFlags & 0x10) == 0 && o.type != 7) {
            assertEquals(5, o.type);
            ++fresh;
         }
      }
      assertEquals(4, fresh);
      assertEquals(3, count(18));

      assertEquals(LevelData.areas[0][1][2], GameWorld.camera.scrollMaxX + 240); // areas 0-1, set back in area 0
      int far = SpriteObject.spawnObject(10, 170, GameWorld.camera.scrollMaxX + 300, 380, 8, 0);
      int near = SpriteObject.spawnObject(10, 170, GameWorld.camera.scrollMaxX + 200, 380, 8, 0);
      GameHarness.ticks(2);
      assertNull(SpriteObject.objects[far]);
      assertNotNull(SpriteObject.objects[near]);

      SpriteObject column = find(17, 0);
      SpriteObject flower = find(7, 0);
      flower.health = 5;
      Monster.spawn(84, GameWorld.player, (column.posX >> 8) - 8, column.posY >> 8, 0, 0);
      Monster.spawn(84, GameWorld.player, (flower.posX >> 8) - 8, flower.posY >> 8, 0, 0);
      GameHarness.ticks(2);
      assertEquals(-1, column.health);
      assertTrue(alive(column));
      assertEquals(3, flower.health);
   }

   // A box shows when the player walks into its rectangle, opens after hits and gives the prize of
   // the form and the rotating index (first: the curse monster, second: gold armour); an opened box
   // never shows again in the stage.
   @Test
   public void treasureBoxOpensOnce() throws Exception {
      enter(0);
      SpriteObject box = find(18, 500);
      assertEquals(0, box.flags & 0x10);
      place(650, 378, 0);
      guard();
      GameHarness.ticks(2);
      assertTrue((box.flags & 0x10) != 0);
      assertEquals(2, LevelData.shownBoxes);
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() {
            return find(18, 500).timer == 2;
         }
      }, 5000);
      shootDead(box, false, 5);
      assertEquals(2, LevelData.openedBoxes);
      assertEquals(1, LevelData.nextDrop);
      SpriteObject curse = find(19, 0);
      assertNotNull(curse);
      curse.posX = 9999 << 8;

      int again = SpriteObject.spawnObject(7, 18, 587, 373, 8, 1);
      place(650, 378, 0);
      GameHarness.ticks(3);
      assertEquals(0, SpriteObject.objects[again].timer);
      assertEquals(0, SpriteObject.objects[again].flags & 0x10);

      place(1050, 378, 0);
      guard();
      GameHarness.ticks(12);
      box = find(18, 1100);
      assertEquals(2, box.timer);
      shootDead(box, false, -2);
      assertEquals(6, LevelData.openedBoxes);
      assertNotNull(item(150, 150));

      // stage 1's first box shows below the ledge of its rectangle and opens from the dip's floor
      enter(1);
      place(490, 246, 0);
      GameHarness.ticks(12);
      box = find(18, 400);
      assertEquals(2, box.timer);
      for (int i = 0; i < 2; ++i) {
         place(453, 294, 8);
         guard();
         GameHarness.press('5');
      }
      assertEquals(1, LevelData.openedBoxes);
   }

   // A dying enemy's drop carrier falls and leaves 200 points, a weapon on every 3rd drop, 500 on
   // the 10th, 1UP on the 32nd; pickups act on touch; the curse shot turns the form to 4 for 60
   // ticks, in which armour cannot be taken.
   @Test
   public void dropsItemsAndCurse() throws Exception {
      enter(0);
      place(2080, 378, 0);
      GameHarness.ticks(2);
      for (int i = 0; i < SpriteObject.objects.length; ++i) {
         if (SpriteObject.objects[i] != null && SpriteObject.objects[i].role == 2) {
            SpriteObject.objects[i] = null;
         }
      }
      int[][] drops = {{0, 137}, {8, 142}, {36, 138}, {124, 139}};
      for (int d = 0; d < drops.length; ++d) {
         SpriteObject host = SpriteObject.objects[SpriteObject.spawnObject(10, 170, 2150, 384, 8, 0)];
         LevelData.liveDrops = 0;
         GameWorld.effectTick = 0;
         host.spawnEffect(host.posX, host.posY, 0);
         host.health = 0;
         host.deactivate();
         GameWorld.dropCounter = drops[d][0];
         GameHarness.waitFor(new GameHarness.Condition() {
            public boolean met() {
               return item(137, 147) != null;
            }
         }, 5000);
         EnemySprite prize = item(137, 147);
         int type = prize.type;
         assertTrue("drop " + d + ": " + type, type == drops[d][1] || drops[d][1] == 142 && type >= 142 && type <= 147 && type - 142 != Character.attackMode);
         for (int i = 0; i < EnemySprite.sprites.length; ++i) {
            if (EnemySprite.sprites[i] == prize) {
               EnemySprite.sprites[i] = null;
            }
         }
      }
      assertEquals(0, GameWorld.dropCounter);

      int score = GameSave.score;
      EnemySprite.spawn(6, 137, 2080, 380, 8, 0, 9437184);
      EnemySprite.spawn(6, 143, 2080, 380, 8, 0, 9437184);
      GameHarness.ticks(8);
      assertEquals(score + 200, GameSave.score);
      assertEquals(1, Character.attackMode);

      SpriteObject.spawnObject(2, 19, 2150, 380, 8, 0);
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() {
            return GameWorld.charMode == 4;
         }
      }, 6000);
      EnemySprite.spawn(6, 150, 2080, 380, 8, 0, 9437184);
      GameHarness.ticks(8);
      assertNotNull(item(150, 150));
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() {
            return GameWorld.charMode == 1;
         }
      }, 9000);
   }
}
