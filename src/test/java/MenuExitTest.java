import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 7: the exit prompt from the right soft key and from item 6, then the exit screen, whose
// left soft key (确定) asks for the link and ends the MIDlet; MenuQuitTest takes 退出 instead.
public class MenuExitTest {
   int lastKey = GameHarness.LEFT_SOFT;
   int links = 1;

   @Test
   public void exitPromptAndScreen() throws Exception {
      MenuTest.toMenu();
      MenuTest.press(GameHarness.RIGHT_SOFT);
      assertEquals(105, MenuTest.state());
      assertEquals("是", GameWorld.softkeys[1]);
      MenuTest.press(GameHarness.LEFT_SOFT);
      assertEquals(1, MenuTest.state());
      MenuTest.press(GameHarness.LEFT, GameHarness.FIRE);
      assertEquals(105, MenuTest.state());
      MenuTest.press(GameHarness.RIGHT_SOFT);
      assertEquals(106, MenuTest.state());
      assertEquals("确定", GameWorld.softkeys[0]);
      assertEquals("退出", GameWorld.softkeys[1]);
      assertFalse(MenuTest.ended());
      MenuTest.press(lastKey);
      assertEquals(links, MenuTest.urls.size());
      assertTrue(MenuTest.ended());
   }
}
