/*
 * Drives a hazard that waits, drops a set distance, pauses, rises back to its start and repeats;
 * it spawns a companion object once at setup. initState stores the cycle's constants in
 * frameIndices, and updateState steps through the cycle with timer as the phase and counter as the
 * wait.
 */
import javax.microedition.lcdui.Image;

public final class ShooterEnemy extends SpriteObject {
    public ShooterEnemy(int type, int slot, Image img) {
        super(type, slot, img);
    }

    public final void initState() {
        frameIndices = new int[4];
        // Rows are picked by extraFlags, so it must be 0..3. Column 0 is the drop distance in px,
        // and columns 1 and 2 are the companion's offset.
        int[][] offsets = {
                {16, 14, 10},
                {30, 19, 17},
                {30, 17, 17},
                {50, 10, 26}};
        int spawnX = (posX >> 8) + offsets[extraFlags][1];
        int spawnY = (posY >> 8) + offsets[extraFlags][2];
        // Stores the resting y and the drop distance, both in fixed point, and a wait of 20..51
        // updates that is drawn once and reused every cycle.
        frameIndices[0] = posY;
        frameIndices[1] = offsets[extraFlags][0] << 8;
        frameIndices[2] = (GameWorld.random(1) & 0x1f) + 20;
        flags &= ~2;
        flags &= ~0x400;
        velY = 0;
        timer = 0;
        int spriteType;
        switch (extraFlags) {
            case 0:
                spriteType = 155;
                break;

            case 1:
                spriteType = 156;
                break;

            case 2:
                spriteType = 157;
                break;

            case 3:
                spriteType = 158;
                renderer.setSequence(1);
                break;

            default:
                return;
        }
        SpriteObject.spawnObject(10, spriteType, spawnX, spawnY, 8, 0);
    }

    public final boolean updateState() {
        switch (timer) {
            case 0:
                // Falling through lets the countdown begin in the same update.
                counter = frameIndices[2];
                timer++;
                // fall through

            case 1:
                if (counter <= 0) {
                    timer++;
                    int speed;
                    if (extraFlags == 3) {
                        speed = 20 << 8;
                    } else {
                        speed = 12 << 8;
                    }
                    velY = speed;
                } else {
                    counter--;
                }
                break;

            case 2:
                // Stops once posY reaches rest plus the distance: 16 px below for variant 0, 50 px
                // for variant 3. A player within 80 px horizontally gets a vibration.
                if (posY >= frameIndices[0] + frameIndices[1]) {
                    timer++;
                    velY = 0;
                    counter = extraFlags == 3 ? 10 : 4;
                    if (Math.abs(posX - GameWorld.player.posX) < 80 << 8) {
                        GameWorld.vibrateLong();
                    }
                }
                break;

            case 3:
                if (counter <= 0) {
                    timer++;
                    int speed;
                    if (extraFlags == 3) {
                        speed = -(6 << 8);
                    } else {
                        speed = -(3 << 8);
                    }
                    velY = speed;
                } else {
                    counter--;
                }
                break;

            case 4:
                if (posY <= frameIndices[0]) {
                    // Snapping to the exact resting y ensures every cycle starts from the same
                    // height.
                    posY = frameIndices[0];
                    velY = 0;
                    timer = 0;
                }
                break;
        }
        advance();
        return true;
    }
}
