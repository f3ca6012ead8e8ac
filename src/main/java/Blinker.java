/*
 * Spawns object 5/174 four units above itself each time counter reaches zero, then reloads counter
 * from intervals, alternating between its two entries. updateState always returns true, and it
 * skips all this while extraFlags is -1 or while the player has flags2 bit 8 set with attackMode
 * 0.
 */
import javax.microedition.lcdui.Image;

public final class Blinker extends SpriteObject {
  
  private int[] intervals = { 28, 28 };
  private int intervalIndex;

    public Blinker(int type, int slot, Image image) {
        super(type, slot, image);
    }

    public final void initState() {
        timer = 0;
        flags &= -3;
        stateFlags |= 2;
        renderer.setSequence(0);
    }

    public final boolean updateState() {
        stateFlags &= -2;
        if (extraFlags == -1)
            return true;
        if ((GameWorld.player.flags2 & 8) != 0 && Character.attackMode == 0)
            return true;
        if (counter == 0) {
            spawnObject(5, 174, posX >> 8, (posY >> 8) - 4, facing, extraFlags);
            // The reload is decremented in the same frame, so a value of 28 gives a spawn every 28
            // frames.
            counter = intervals[intervalIndex];
            intervalIndex = intervalIndex ^ 1;
        }
        counter--;
        return true;
    }
}
