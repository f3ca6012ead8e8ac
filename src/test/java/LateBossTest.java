import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The bosses of stages 3-5 and their stage ends, driven as in BossTest (its enter, until, find,
// place and clearStage): the player auto-fires and keeps his blink, so stray hits cannot end a test.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LateBossTest {
   static void until(GameHarness.Condition condition, long millis) throws Exception {
      BossTest.until(condition, millis);
   }

   static SpriteObject find(int type) {
      return BossTest.find(type);
   }

   static void enter(int entry, int phase, int mode) throws Exception {
      BossTest.enter(entry, phase);
      assertEquals(mode, GameSave.mode);
   }

   // Stage 3: the tornado boss wakes once the player passes x 2650 (intro pause, then the boss
   // music); its body cannot be hurt, only its five tornadoes (2 hits each), hit from a crouch;
   // when all five are down the boss bursts, drops the goal item and the stage clears.
   @Test
   public void a_stage3TornadoBoss() throws Exception {
      enter(4, 2, 3);
      BossTest.place(2690, 1440, 0);
      until(BossTest.timerAtLeast(49, 1), 10000);
      assertTrue(GameWorld.bossIntro);
      until(BossTest.timerAtLeast(49, 2), 10000);
      assertEquals(GameWorld.MUSIC_BOSS, GameWorld.musicTrack);
      assertEquals(2, find(50).health);
      GameWorld.canvas.keyPressed(GameHarness.DOWN);
      until(new GameHarness.Condition() {
         SpriteObject tornado;

         public boolean met() {
            SpriteObject next = find(50);
            if (next != null && next != tornado) {
               tornado = next;
               BossTest.place((next.posX >> 8) - 36, 1440, 0);
            }
            assertTrue(find(49) == null || find(49).health == -1);
            // the bursts fill the effect pool as the boss drops the goal item: one makes room
            if (find(49) != null && find(49).timer == 4 && find(49).counter < 3) {
               while (EnemySprite.spawn(9, 123, 2880, 1400, 8, 0, 9437184) != -1) {
               }
            }
            return GameSave.status == 2;
         }
      }, 120000);
      GameWorld.canvas.keyReleased(GameHarness.DOWN);
      assertNull(find(50));
      BossTest.clearStage();
   }

   // Second loop: the tornadoes take 3 hits, the worm's head 8 (4 on the first loop), the serpent
   // boss 14 (10).
   @Test
   public void b_secondLoopHealth() throws Exception {
      enter(9, 2, 3);
      BossTest.place(2600, 1440, 0);
      until(BossTest.timerAtLeast(50, 0), 10000);
      assertEquals(3, find(50).health);
      enter(10, 0, 4);
      BossTest.place(1080, 590, 8);
      until(BossTest.timerAtLeast(63, 0), 10000);
      assertEquals(8, find(63).health);
      BossTest.place(2300, 138, 0);
      until(BossTest.timerAtLeast(77, 0), 10000);
      assertEquals(14, find(77).health);
   }

   // Stage 4: the worm surfaces when the player climbs past it and only its head takes hits (1000
   // points); the mini-boss cores fall to shots (500 points). The serpent boss holds the view on its
   // arena (left 2166..2496, top 0), wakes within 140 px (boss music), is intangible while it waits,
   // lands and strikes, falls to shots from below while it roams (it may roam above a standing player's
   // shots), and the stage clears.
   @Test
   public void c_stage4WormMiniBossAndSerpentBoss() throws Exception {
      enter(5, 0, 4);
      final int score = GameSave.score;
      BossTest.place(850, 610, 8);
      GameHarness.ticks(2);
      BossTest.place(1080, 590, 8);
      until(BossTest.timerAtLeast(63, 0), 10000);
      assertEquals(4, find(63).health);
      until(new GameHarness.Condition() {
         public boolean met() {
            assertTrue(find(64) == null || find(64).health == -1);
            return GameSave.score >= score + 1000;
         }
      }, 30000);
      BossTest.place(1910, 268, 0);
      until(BossTest.timerAtLeast(60, 1), 10000);
      until(new GameHarness.Condition() {
         public boolean met() {
            int cores = 0;
            for (int i = 0; i < SpriteObject.objects.length; ++i) {
               cores += SpriteObject.objects[i] != null && SpriteObject.objects[i].type == 60 ? 1 : 0;
            }
            return cores < 3;
         }
      }, 40000);

      BossTest.place(2300, 138, 0);
      until(BossTest.timerAtLeast(77, 0), 10000);
      final SpriteObject boss = find(77);
      assertEquals(10, boss.health);
      BossTest.place(2200, 100, 8);
      GameHarness.ticks(4);
      assertEquals(2166, GameWorld.camera.cameraX);
      assertEquals(0, GameWorld.camera.cameraY);
      BossTest.place(2540, 100, 0);
      until(BossTest.timerAtLeast(77, 2), 15000);
      assertEquals(GameWorld.MUSIC_BOSS, GameWorld.musicTrack);
      int y = boss.posY;
      boss.posY = GameWorld.player.posY;
      GameHarness.ticks(8);
      assertEquals(10, boss.health);
      boss.posY = y;
      until(BossTest.timerAtLeast(77, 4), 15000);
      boss.health = 2;
      GameWorld.canvas.keyPressed(GameHarness.UP);
      until(new GameHarness.Condition() {
         public boolean met() {
            GameWorld.player.posX = boss.posX;
            assertEquals(0, GameWorld.camera.cameraY);
            return GameSave.status == 2;
         }
      }, 60000);
      GameWorld.canvas.keyReleased(GameHarness.UP);
      BossTest.clearStage();
   }

   // Stage 5 (second loop): the bridge walk carries the player in and the bridge sinks behind him;
   // the fists fire at him; only the head takes hits, and its defeat ends the last stage (+10000,
   // scene 1 with the ending).
   @Test
   public void d_stage5FinalBoss() throws Exception {
      enter(11, 0, 5);
      until(new GameHarness.Condition() {
         public boolean met() {
            return GameWorld.player.posX > 135 << 8 && (GameWorld.player.flags2 & 512) == 0 && find(193) == null;
         }
      }, 15000);
      until(new GameHarness.Condition() {
         public boolean met() {
            return Monster.countOfType(114) > 0;
         }
      }, 20000);
      final SpriteObject head = find(66);
      assertEquals(24, head.health);
      final int score = GameSave.score;
      BossTest.place(288, 120, 0);
      GameWorld.canvas.keyPressed(GameHarness.UP);
      until(new GameHarness.Condition() {
         public boolean met() {
            return head.health < 24;
         }
      }, 20000);
      head.health = 2;
      until(new GameHarness.Condition() {
         public boolean met() throws Exception {
            assertTrue(find(68) == null || find(68).health == -1);
            return GameHarness.sceneId() == 1;
         }
      }, 40000);
      GameWorld.canvas.keyReleased(GameHarness.UP);
      assertEquals(5, GameSave.mode);
      assertTrue(GameSave.score >= score + 10000);
   }
}
