import javax.microedition.lcdui.Image;

/**
 * Collision area that defeats the player on overlap.
 *
 * Detects when the player overlaps a rectangular region and, unless the
 * player's state flag 2 is set, calls the player's defeat handler. The hit
 * box size is selected from a lookup table indexed by {@link #extraFlags}
 * and the current mode group.
 *
 * <p>Extends {@link SpriteObject} directly.</p>
 */
public final class Sensor extends SpriteObject {

    /**
     * Hit box dimensions {@code [width][height]} for each sensor type,
     * indexed first by group ({@link Stage#mode} ≤ 2 vs > 2) and
     * second by {@link #extraFlags}.
     */
    private int[][][] hitSizes = new int[][][]{{{24, 52}, {60, 62}, {60, 62}, {60, 62}, {42, 36}, {96, 60}, {96, 48}, {48, 48}, {48, 48}, {48, 12}, {48, 24}, {72, 48}}, {{36, 52}, {60, 62}, {60, 62}, {60, 62}, {96, 60}, {96, 48}, {72, 48}, {48, 48}, {96, 24}, {96, 24}, {72, 48}, {120, 48}}};

    /**
     * Constructs a sensor in the given object slot.
     *
     * @param type  the sensor's type
     * @param slot  its slot in the object table
     * @param sheet the shared sensor graphics sprite sheet
     */
    public Sensor(int type, int slot, Image sheet) {
        super(type, slot, sheet);
        stateFlags &= -33;
        flags &= -275;
    }

    /**
     * Resets the sensor's timer to its initial state.
     */
    public final void initState() {
        timer = 0;
    }

    /**
     * Per-frame logic: tests whether the player intersects the sensor's
     * hit box and, if so, defeats the player. The hit box dimensions are
     * selected from the {@link #hitSizes} table based on the current mode
     * group and extra flags.
     *
     * @return {@code false} if state flag 16 is set while the mode is below 3;
     *         {@code true} otherwise
     */
    public final boolean updateState() {
        stateFlags &= -2;
        if ((stateFlags & 16) != 0 && GameSave.mode < 3) {
            return false;
        }
        int dx = Math.abs(GameWorld.player.posX - posX) >> 8;
        int dy = Math.abs(GameWorld.player.posY - posY) >> 8;
        int modeGroup = 0;
        if (GameSave.mode > 2) {
            modeGroup = 1;
        }
        int halfWidth = hitSizes[modeGroup][extraFlags][0] >> 1;
        int halfHeight = hitSizes[modeGroup][extraFlags][1] >> 1;
        if (dx < halfWidth && dy < halfHeight) {
            if ((GameWorld.player.stateFlags & 2) != 0) {
                return true;
            }
            GameWorld.player.onDefeat();
        }
        return true;
    }
}
