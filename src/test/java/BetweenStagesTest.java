import static org.junit.Assert.*;

import org.junit.Test;

public class BetweenStagesTest {
   static void toMenu() throws Exception {
      GameHarness.start();
      GameHarness.waitFor(new GameHarness.Condition() {
         public boolean met() {
            return "是".equals(GameWorld.softkeys[0]);
         }
      }, 10000);
      GameHarness.press(GameHarness.LEFT_SOFT);
      GameHarness.waitForScene(0, 20000);
      GameHarness.ticks(3);
   }

   @Test
   public void explore() throws Exception {
      toMenu();
      GameHarness.press(GameHarness.FIRE);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitForScene(2, 20000);
      GameHarness.ticks(20);
      System.out.println("XX mode " + GameSave.mode + " cap " + GameSave.capacity + " health " + GameWorld.player.health + " timer " + GameSave.timer);
      GameWorld.player.onDefeat();
      GameHarness.waitForScene(1, 20000);
      System.out.println("XX mode " + GameSave.mode + " cap " + GameSave.capacity + " health " + GameWorld.player.health);
      GameHarness.waitForScene(2, 20000);
      System.out.println("XX back in stage");
      GameHarness.ticks(10);
      GameWorld.player.handleCommand(140);
      GameHarness.ticks(2);
      GameWorld.player.posX = 3990 << 8;
      GameWorld.player.posY = 348 << 8;
      GameHarness.waitForScene(1, 20000);
      System.out.println("XX mode " + GameSave.mode + " phase " + GameSave.phase + " cap " + GameSave.capacity + " health " + GameWorld.player.health);
      GameHarness.waitForScene(2, 20000);
      System.out.println("XX stage mode " + GameSave.mode);
   }
}
