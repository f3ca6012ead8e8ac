import javax.microedition.lcdui.Image;

/**
 * Trigger object that activates when the player's flag 1 is set.
 *
 * When activated, the trigger transitions from waiting (state 0) to
 * waiting for its animation to finish (state 1). For type 169, it
 * switches to sequence 1 and clears its flag 16 again once the
 * animation has finished.
 *
 * <p>Extends {@link SpriteObject} directly.</p>
 */
public final class Trigger extends SpriteObject {

    /**
     * Constructs a trigger in the given object slot.
     *
     * @param type      the trigger's type
     * @param slot      its slot in the object table
     * @param animSet   the shared trigger graphics sprite set
     */
    public Trigger(int type, int slot, Image animSet) {
        super(type, slot, animSet);
    }

    /**
     * Resets the trigger to its initial state (state 0).
     * Clears flag 16 unless the type is 169, clears flag 2 and
     * selects animation sequence 0.
     */
    public final void initState() {
        timer = 0;
        if (type != 169) {
            flags &= -17;
        }
        flags &= -3;
        renderer.setSequence(0);
    }

    /**
     * Per-frame logic.
     *
     * <ul>
     *   <li>State 0: waits for the player's flag 1. When set, type 169
     *       switches to animation sequence 1. Unless the stage mode is 4
     *       while the attack mode is not 6, the trigger sets flag 16,
     *       stops the renderer from looping and advances.</li>
     *   <li>State 1: waits for the animation to finish; type 169 then
     *       clears flag 16.</li>
     * </ul>
     *
     * @return always {@code true}
     */
    public final boolean updateState() {
        switch (timer) {
            case 0: 
                if ((GameWorld.player.flags2 & 1) != 0) {
                    if (type == 169) {
                        renderer.setSequence(1);
                    }
                    if (GameSave.mode == 4 && Character.attackMode != 6) {
                        return true;
                    }
                    flags |= 16;
                    renderer.loop = false;
                    System.out.println(timer);
                    break;
                }
                return true;
            case 1: 
                if (renderer.isLastFrame()) {
                    if (type == 169) {
                        flags &= -17;
                        break;
                    }
                    break;
                }
                return true;
            default: 
                return true;
        }
        ++timer;
        return true;
    }
}
