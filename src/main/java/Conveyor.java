import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Conveyor belt drawn as two scrolling, tiled segments.
 *
 * <p>Extends {@link SpriteObject} directly.</p>
 */
public final class Conveyor extends SpriteObject {

    /**
     * Constructs a conveyor belt in the given object slot.
     *
     * @param slot  its slot in the object table
     * @param sheet the shared conveyor graphics sprite set
     */
    public Conveyor(int slot, Image sheet) {
        super(168, slot, sheet);
    }

    /**
     * Resets the conveyor to its initial state: clears flag bits,
     * sets default priority, and initialises the per-segment frame
     * index array (2 entries).
     */
    public final void initState() {
        flags &= -771;
        priority = 3145728;
        frameIndices = new int[2];
    }

    /**
     * Per-frame logic: advances the belt's animation indices and
     * checks whether another conveyor object already exists in the
     * object list (removes itself if so, to avoid duplicates).
     *
     * @return {@code false} if another conveyor already exists; {@code true} otherwise
     */
    public final boolean updateState() {
        if (timer++ == 0) {
            for (int i = 0; i < SpriteObject.objects.length; ++i) {
                if (SpriteObject.objects[i] == null || SpriteObject.objects[i] == this || 
                        SpriteObject.objects[i].type != 168) continue;
                return false;
            }
        }
        frameIndices[0] = (frameIndices[0] + 1) % 10;
        frameIndices[1] = frameIndices[1] + 1 & 3;
        return true;
    }

    /**
     * Renders the conveyor belt as two offset segments, each with a
     * start cap and a tiled middle section; the first segment also has
     * an end cap. Every part uses the next animation sequence.
     *
     * @param g the graphics context to paint into
     */
    public final void paint(Graphics g) {
        int sequence = 0;
        for (int i = 0; i < 2; ++i) {
            int segOffsetX = i * 408;
            int segOffsetY = i * 149;
            int startX = posX - (segOffsetX << 8);
            int startY = posY - (segOffsetY << 8);
            renderer.setSequence(sequence++);
            renderer.setFrameWidth(12);
            renderer.setFrame(frameIndices[i]);
            paintAt(g, startX, startY, facing);
            startX += 12 << 8;
            renderer.setSequence(sequence++);
            renderer.setFrameWidth(48 << i);
            int tileCount = 9 + i * 6;
            for (int t = 0; t < tileCount; ++t) {
                renderer.setFrame(frameIndices[i]);
                paintAt(g, startX, startY, facing);
                startX += 48 << i << 8;
            }
            if (i == 0) {
                renderer.setSequence(sequence++);
                renderer.setFrameWidth(12);
                renderer.setFrame(frameIndices[i]);
                paintAt(g, startX, startY, facing);
            }
        }
    }
}
