import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

// The bosses of stages 0-2 and the stage clear: the player auto-fires (control option 2) and his
// shots wear each boss down; he keeps the blink after a hit so a stray hit cannot end a test early.
public class BossTest {
   // Into the stage of start entry (1..5 loop 1 modes 0-4, 6..11 loop 2) from the start, the map or
   // a stage; a positive phase restarts there through a lost life and the map.
   static void enter(int entry, int phase) throws Exception {
      GameHarness.start();
      if (GameHarness.sceneId() == -1) {
         until(new GameHarness.Condition() {
            public boolean met() {
               return "是".equals(GameWorld.softkeys[0]);
            }
         }, 10000);
         GameHarness.press(GameHarness.LEFT_SOFT);
      }
      if (GameHarness.sceneId() == 1) {
         GameHarness.press(GameHarness.FIRE);
         inPlay();
      }
      if (GameHarness.sceneId() == 2) {
         int[] quit = {GameHarness.RIGHT_SOFT, GameHarness.FIRE, GameHarness.UP, GameHarness.FIRE, GameHarness.UP, GameHarness.FIRE};
         for (int i = 0; i < quit.length; ++i) {
            GameHarness.press(quit[i]);
         }
      }
      GameHarness.waitForScene(0, 20000);
      GameHarness.ticks(2);
      GameSave.flags = 13;
      GameHarness.press(GameHarness.FIRE);
      for (int i = entry; i < 12; ++i) {
         GameHarness.press(GameHarness.LEFT);
      }
      GameHarness.press(GameHarness.FIRE);
      inPlay();
      if (phase > 0) {
         GameSave.phase = phase;
         GameWorld.player.onDefeat();
         GameHarness.waitForScene(1, 10000);
         GameHarness.press(GameHarness.FIRE);
         inPlay();
      }
      GameSave.tick = 2;
      guard = true;
   }

   static void inPlay() throws Exception {
      until(new GameHarness.Condition() {
         public boolean met() throws Exception {
            return GameHarness.sceneId() == 2 && GameWorld.player != null && GameSave.mode == GameSave.selection && GameSave.status != 0;
         }
      }, 30000);
   }

   static boolean guard;

   static void until(GameHarness.Condition condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      GameHarness.betweenTicks();
      while (!condition.met()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         if (guard && GameWorld.player != null && GameWorld.player.health > 0) {
            GameWorld.player.flags2 |= 32;
            GameWorld.player.cooldown = 20;
            GameWorld.player.stateFlags &= ~1;
         }
         Thread.sleep(50);
         GameHarness.betweenTicks();
      }
   }

   static SpriteObject find(int type) {
      for (int i = 0; SpriteObject.objects != null && i < SpriteObject.objects.length; ++i) {
         if (SpriteObject.objects[i] != null && SpriteObject.objects[i].type == type) {
            return SpriteObject.objects[i];
         }
      }
      return null;
   }

   static GameHarness.Condition timerAtLeast(final int type, final int timer) {
      return new GameHarness.Condition() {
         public boolean met() {
            return find(type) != null && find(type).timer >= timer;
         }
      };
   }

   static void place(int x, int y, int facing) {
      GameWorld.player.posX = x << 8;
      GameWorld.player.posY = y << 8;
      GameWorld.player.facing = facing;
   }

   // Defeat sets status 2 and drops item 140, which lands on the goal spot; walking into it ends
   // the stage with the clear walk to the exit: +5000 and the map (scene 1).
   static void clearStage() throws Exception {
      until(new GameHarness.Condition() {
         public boolean met() {
            return GameSave.status == 2 && goal() != null && goal().timer == 3;
         }
      }, 30000);
      assertEquals(LevelData.spawnTable[GameSave.mode][1], goal().posY >> 8);
      assertTrue(Math.abs(LevelData.spawnTable[GameSave.mode][0] - (goal().posX >> 8)) < 24);
      int score = GameSave.score;
      guard = false;
      GameWorld.player.flags2 &= ~32;
      GameWorld.player.cooldown = 0;
      GameWorld.canvas.keyPressed(GameWorld.player.posX < goal().posX ? GameHarness.RIGHT : GameHarness.LEFT);
      until(new GameHarness.Condition() {
         public boolean met() throws Exception {
            return GameHarness.sceneId() == 1;
         }
      }, 30000);
      assertEquals(3, GameSave.status);
      assertTrue(GameSave.score >= score + 5000);
   }

   static EnemySprite goal() {
      for (int i = 0; i < EnemySprite.sprites.length; ++i) {
         if (EnemySprite.sprites[i] != null && EnemySprite.sprites[i].type == 140) {
            return EnemySprite.sprites[i];
         }
      }
      return null;
   }

   // Stage 0: the ground serpent surfaces, its middle links pass the shots to the head (200 points a
   // head) and it comes back on every stage entry; the walker boss drops in, keeps to its arena and
   // falls to shots from below at its body.
   @Test
   public void stage0SerpentAndWalkerBoss() throws Exception {
      enter(1, 0);
      place(2900, 372, 0);
      until(timerAtLeast(39, 2), 20000);
      until(new GameHarness.Condition() {
         public boolean met() {
            return GameSave.score >= 200;
         }
      }, 30000);
      GameSave.phase = 1;
      GameWorld.player.onDefeat();
      GameHarness.waitForScene(1, 10000);
      GameHarness.press(GameHarness.FIRE);
      inPlay();
      place(2900, 372, 0);
      until(timerAtLeast(39, 2), 20000);

      GameSave.tick = 0;
      place(3830, 390, 0);
      until(timerAtLeast(25, 5), 20000);
      assertEquals(GameWorld.MUSIC_BOSS, GameWorld.musicTrack);
      assertEquals(20, find(20).health);
      Field originX = BossSprite4.class.getDeclaredField("originX");
      originX.setAccessible(true);
      originX.setInt(null, 3600 << 8);
      GameHarness.ticks(10);
      assertTrue(find(25).posX > 3610 << 8);
      originX.setInt(null, 3900 << 8);
      int[] parts = {21, 22, 23, 24};
      GameSave.tick = 2;
      GameWorld.canvas.keyPressed(GameHarness.UP);
      until(new GameHarness.Condition() {
         public boolean met() {
            return GameSave.status == 2;
         }
      }, 30000);
      GameWorld.canvas.keyReleased(GameHarness.UP);
      for (int i = 0; i < parts.length; ++i) {
         assertTrue(find(parts[i]) == null || find(parts[i]).health == -1);
      }
      clearStage();
   }

   // Stage 1 on the second loop: soldiers and emitters fall to shots; the wheel boss wakes with the
   // boss music, counts hits on wheel and drive only (25 on this loop), keeps inside its arena.
   @Test
   public void stage1WheelBossSecondLoop() throws Exception {
      enter(7, 0);
      assertEquals(1, GameSave.level);
      until(new GameHarness.Condition() {
         public boolean met() {
            return GameSave.score >= 200;
         }
      }, 40000);
      final int score = GameSave.score;
      place(3900, 114, 0);
      until(new GameHarness.Condition() {
         public boolean met() {
            return GameSave.score >= score + 100;
         }
      }, 30000);

      place(4740, 130, 8);
      until(timerAtLeast(30, 2), 20000);
      assertEquals(GameWorld.MUSIC_BOSS, GameWorld.musicTrack);
      Field countdown = BossSprite2.class.getDeclaredField("countdown");
      countdown.setAccessible(true);
      assertEquals(25, countdown.getInt(null));
      final SpriteObject wheel = find(27);
      until(new GameHarness.Condition() {
         public boolean met() {
            int x = wheel.posX >> 8;
            assertTrue(x >= 4350 && x <= 4870);
            assertTrue(wheel.health > 90 && (find(29) == null || find(29).health == -1));
            return GameSave.status == 2;
         }
      }, 40000);
      clearStage();
   }

   // Stage 2 on the second loop: the flier shows after 40 ticks (80 on the first loop) and falls to
   // two hits; the core has 32 health (16 << loop), is shot down and clears the stage.
   @Test
   public void stage2FlierAndCoreBossSecondLoop() throws Exception {
      enter(8, 0);
      int start = GameWorld.frameCount;
      until(timerAtLeast(37, 1), 20000);
      assertTrue(GameWorld.frameCount - start < 65);
      final int score = GameSave.score;
      until(new GameHarness.Condition() {
         public boolean met() {
            SpriteObject flier = null;
            for (int i = 0; i < SpriteObject.objects.length; ++i) {
               SpriteObject o = SpriteObject.objects[i];
               flier = o != null && o.type == 37 && o.timer > 0 && o.timer < 9 ? o : flier;
            }
            if (flier != null) {
               place((flier.posX >> 8) - 40, (flier.posY >> 8) + 6, 0);
            }
            return GameSave.score >= score + 100;
         }
      }, 30000);

      enter(8, 2);
      place(3250, 80, 0);
      until(timerAtLeast(33, 0), 10000);
      assertEquals(32, find(33).health);
      until(new GameHarness.Condition() {
         public boolean met() {
            SpriteObject core = find(33);
            GameWorld.player.facing = core != null && core.posX < GameWorld.player.posX ? 8 : 0;
            return GameSave.status == 2;
         }
      }, 40000);
      clearStage();
   }
}
