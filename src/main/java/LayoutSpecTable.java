/*
 * Layout of every object type, by type id 0..202: start health (-1 cannot be destroyed), frame
 * width and height, hitbox width and height, body width and height for terrain contact, default
 * draw transform, then the image id (four for the types drawn from four sheets).
 */
public final class LayoutSpecTable {
   protected static int[][] specs = new int[203][9];
}
