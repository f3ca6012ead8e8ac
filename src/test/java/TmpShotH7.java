import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class TmpShotH7 {
   static void shot(String name) throws Exception {
      Field f = GameCanvas.class.getDeclaredField("offscreenImage");
      f.setAccessible(true);
      Image img = (Image)f.get(GameWorld.canvas);
      int w = img.getWidth(), h = img.getHeight();
      int[] px = new int[w * h];
      img.getRGB(px, 0, w, 0, 0, w, h);
      BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      b.setRGB(0, 0, w, h, px, 0, w);
      ImageIO.write(b, "png", new java.io.File("/tmp/h7/" + name + ".png"));
   }

   @Test
   public void shots() throws Exception {
      BetweenStagesTest.stage(10);
      GameSave.phase = 1;
      BetweenStagesTest.die();
      GameHarness.ticks(12);
      shot("map");
      GameCanvas.pauseGame();
      GameHarness.ticks(3);
      shot("pause");
      GameHarness.press(GameHarness.RIGHT_SOFT);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitFor(BetweenStagesTest.IN_PLAY, 20000);
      GameSave.capacity = 0;
      GameSave.score = 99999;
      BetweenStagesTest.die();
      GameHarness.ticks(8);
      shot("gameover1");
      GameHarness.ticks(40);
      shot("gameover2");
      BetweenStagesTest.waitForState(1, 10000);
      GameHarness.ticks(25);
      shot("countdown");
      GameHarness.waitForScene(0, 20000);
      BetweenStagesTest.stage(6);
      GameWorld.player.handleCommand(140);
      GameHarness.waitForScene(1, 15000);
      GameHarness.ticks(40);
      shot("story0");
      GameHarness.press(GameHarness.LEFT_SOFT);
      GameHarness.ticks(30);
      shot("story1");
      GameHarness.waitFor(BetweenStagesTest.IN_PLAY, 30000);
      BetweenStagesTest.menu();
      BetweenStagesTest.stage(0);
      GameWorld.player.renderer.setSequence(0);
      GameWorld.player.timer = 3;
      GameHarness.waitForScene(1, 10000);
      GameHarness.ticks(20);
      shot("ending1");
      GameHarness.ticks(40);
      shot("ending2");
      GameHarness.ticks(60);
      shot("ending3");
      BetweenStagesTest.waitForState(5, 60000);
      GameHarness.ticks(3);
      shot("ending4");
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitForScene(0, 10000);
      GameHarness.ticks(5);
      shot("welldone");
   }
}
