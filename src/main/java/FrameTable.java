/*
 * Animation frames of every object type, by the type ids of LayoutSpecTable: row 0 is the sheet
 * rectangle {x, y, w, h} (empty for the whole image), each next row a sequence {ticks per frame,
 * cell, cell, ...}.
 */
public final class FrameTable {
   protected static int[][][] frames = new int[203][][];
}
