// Job 7, the exit screen's right soft key (退出): the MIDlet ends without the link.
public class MenuQuitTest extends MenuExitTest {
   public MenuQuitTest() {
      lastKey = GameHarness.RIGHT_SOFT;
      links = 0;
   }
}
