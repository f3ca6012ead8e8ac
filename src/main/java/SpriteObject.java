/*
 * Keeps the shared pool of world objects that the game updates each tick. spawnObject takes a free
 * slot in objects, loads the images for a type id and builds the matching subclass. When the
 * player enters a new region, updateAll spawns that area's entries from the current mode's table,
 * then runs each live object's hit checks and updateState. It frees a slot when updateState
 * returns false or the object leaves the camera. The base class runs types 18 and 19 itself and
 * shares helpers for hit effects, blinking, position trails and linked chains; initPool must run
 * before spawnObject or updateAll.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteObject extends Sprite {
    /**
     * Ring buffer of [x, y, facing] samples, filled by initTrail and pushTrail and read by
     * advanceTrail; it stays null until initTrail runs.
     */
    protected int[][] trail = null;
    /**
     * Next slot pushTrail writes. It moves downward and wraps, so the slot just above it holds the
     * newest sample.
     */
    protected int trailIndex = 0;
    /**
     * Ticks left in a blink; while positive, paint draws only on even values. takeHit sets it to
     * 4, and initState sets it to 600 for type 19.
     */
    private int blinkTimer = 0;
    // Vertical sign for spawnSpark: -1 throws the spark upwards.
    protected int dirY = 1;
    // A part left in the pool at health 0 is hit again: its kill has been counted.
    private boolean killCounted;
    /**
     * Count of links spawned by spawnChain so far, shared by all objects and also used as the
     * index into the extras array; resetChain sets it back to 0.
     */
    private static int chainStep = 0;
    /**
     * Pool of live objects; initPool makes 128 slots. An object's slot is its index here, a null
     * entry is free, and updateAll frees slots by writing null.
     */
    public static SpriteObject[] objects = null;
    /**
     * One entry per area of the current mode. updateAll sets it to 1 after the first visit, so
     * entries without the respawn flag are not spawned again.
     */
    public static int[] spawnedFlags = null;
    /**
     * Spawn tables, one per GameSave.mode, indexed [area][entry]. Each entry holds role, type, x
     * and y in pixels, facing, extraFlags and a respawn flag. The first six columns go straight
     * into spawnObject. Mode 0, area 0 holds 13 entries, 4 of them with the flag set.
     */
    private static int[][][] spawnTable0 = { { { 7, 18, 100, 403, 8, 0, 0 }, { 7, 18, 587, 373, 8, 1, 0 }, { 10, 170, 26, 396, 8, 0, 0 }, { 2, 6, 683, 320, 8, 0, 0 }, { 2, 6, 845, 305, 8, 1, 0 }, { 2, 6, 967, 319, 8, 2, 0 }, { 5, 153, 270, 403, 8, 0, 0 }, { 5, 153, 438, 408, 8, 0, 0 }, { 5, 153, 870, 397, 8, 1, 0 }, { 2, 5, 323, 391, 8, 0, 1 }, { 2, 5, 474, 391, 8, 4, 1 }, { 2, 5, 785, 321, 8, 1, 1 }, { 2, 5, 905, 373, 8, 0, 1 } }, { { 2, 17, 1396, 288, 8, 1, 0 }, { 2, 17, 1420, 363, 8, 2, 0 }, { 2, 17, 1553, 278, 8, 1, 0 }, { 2, 17, 1565, 374, 8, 0, 0 }, { 2, 7, 1260, 300, 8, 0, 0 }, { 2, 5, 1340, 380, 8, 13, 1 }, { 7, 18, 1120, 380, 8, 2, 0 }, { 5, 153, 1230, 400, 8, 0, 0 } }, { { 2, 6, 1680, 305, 8, 4, 0 }, { 2, 6, 1716, 319, 8, 0, 0 }, { 2, 6, 1745, 310, 8, 4, 0 }, { 2, 6, 1694, 277, 8, 3, 0 }, { 2, 6, 1735, 275, 8, 4, 0 }, { 2, 6, 1800, 325, 8, 3, 0 }, { 2, 6, 1837, 335, 8, 4, 0 }, { 2, 6, 1817, 285, 8, 0, 0 }, { 5, 152, 2106, 413, 8, 0, 0 }, { 2, 17, 1686, 372, 8, 0, 0 }, { 2, 17, 1876, 372, 8, 0, 0 }, { 2, 17, 1998, 316, 8, 3, 0 }, { 2, 5, 1787, 391, 8, 5, 1 }, { 7, 18, 1670, 400, 8, 3, 0 } }, { { 11, 151, 2452, 318, 8, 0, 0 } }, { { 2, 8, 2600, 400, 8, 0, 1 }, { 2, 8, 2600, 400, 8, 1, 1 }, { 7, 18, 2390, 390, 8, 4, 0 }, { 7, 18, 2690, 400, 8, 5, 0 } }, { { 2, 7, 2923, 341, 8, 80, 0 }, { 2, 7, 3153, 313, 8, 18, 0 }, { 2, 7, 3283, 313, 8, 16, 0 }, { 2, 7, 2825, 271, 8, 16, 0 }, { 2, 7, 2977, 283, 8, 40, 0 }, { 2, 7, 3225, 250, 8, 18, 0 }, { 2, 7, 3329, 252, 8, 20, 0 }, { 2, 7, 2937, 223, 8, 18, 0 }, { 2, 7, 3127, 207, 8, 20, 0 }, { 2, 7, 3339, 163, 8, 16, 0 }, { 2, 7, 3169, 115, 8, 16, 0 }, { 2, 7, 3371, 86, 8, 18, 0 }, { 2, 10, 3300, 140, 8, 0, 0 }, { 2, 10, 3375, 70, 8, 1, 0 }, { 10, 165, 3067, 324, 8, 0, 0 }, { 10, 165, 3256, 324, 8, 1, 0 }, { 7, 18, 2915, 290, 8, 6, 0 }, { 7, 18, 2910, 235, 8, 7, 0 }, { 7, 18, 3340, 320, 8, 8, 0 }, { 7, 18, 3214, 118, 8, 9, 0 }, { 2, 39, 2825, 372, 8, 0, 0 }, { 2, 39, 2825, 372, 8, 1, 0 } }, { { 11, 154, 3978, 348, 8, 0, 0 }, { 2, 25, 3900, 340, 8, 0, 0 } } };
    private static int[][][] spawnTable1 = { { { 11, 182, 311, 177, 8, 0, 0 }, { 11, 182, 338, 220, 8, 0, 0 }, { 11, 182, 367, 218, 8, 0, 0 }, { 2, 11, 200, 180, 8, 1, 1 }, { 2, 11, 200, 180, 8, 2, 1 }, { 5, 166, 580, 262, 8, 0, 0 }, { 10, 167, 32, 337, 8, 0, 0 }, { 7, 18, 433, 290, 8, 0, 0 }, { 7, 18, 750, 272, 8, 1, 0 } }, { { 2, 12, 1158, 206, 8, 0, 0 }, { 12, 159, 1152, 192, 8, 0, 0 }, { 12, 159, 1392, 156, 8, 1, 0 }, { 12, 159, 1668, 156, 8, 2, 0 }, { 12, 159, 1812, 132, 8, 3, 0 }, { 11, 160, 1236, 170, 8, 0, 0 }, { 11, 160, 1308, 200, 8, 1, 0 }, { 11, 160, 1332, 200, 8, 130, 0 }, { 11, 160, 1428, 200, 8, 128, 0 }, { 11, 160, 1404, 162, 8, 2, 0 }, { 11, 160, 1500, 146, 8, 1, 0 }, { 11, 160, 1548, 150, 8, 1, 0 }, { 11, 160, 1716, 154, 8, 1, 0 }, { 11, 160, 1740, 158, 8, 1, 0 }, { 11, 160, 1836, 164, 8, 130, 0 }, { 11, 160, 1908, 144, 8, 2, 0 }, { 11, 160, 1956, 143, 8, 0, 0 }, { 10, 161, 1214, 106, 8, 0, 0 }, { 10, 161, 1374, 138, 8, 1, 0 }, { 10, 162, 1524, 92, 8, 0, 0 }, { 10, 162, 1764, 102, 8, 1, 0 }, { 10, 163, 1908, 84, 8, 0, 0 }, { 2, 13, 1392, 254, 8, 0, 0 }, { 2, 13, 1812, 208, 8, 0, 0 }, { 12, 183, 1392, 278, 8, 0, 0 }, { 12, 183, 1812, 232, 8, 0, 0 }, { 7, 18, 1930, 150, 8, 2, 0 }, { 11, 182, 2212, 22, 8, 0, 0 }, { 11, 182, 2236, 52, 8, 0, 0 }, { 11, 182, 2257, 8, 8, 0, 0 }, { 11, 182, 2297, 57, 8, 0, 0 }, { 11, 182, 2320, 18, 8, 0, 0 } }, { { 2, 14, 2668, 42, 8, 0, 0 }, { 10, 167, 2262, 131, 8, 1, 0 }, { 10, 181, 2567, 150, 8, 0, 0 }, { 10, 181, 2648, 150, 8, 1, 0 }, { 11, 182, 2493, 45, 8, 0, 0 }, { 11, 182, 2674, 1, 8, 0, 0 }, { 11, 182, 2745, 51, 8, 0, 0 }, { 11, 182, 2785, 20, 8, 0, 0 } }, { { 5, 164, 2844, 201, 8, 6, 0 } }, { { 5, 164, 3145, 186, 8, 0, 0 }, { 5, 164, 3349, 170, 8, 2, 0 }, { 5, 164, 3385, 170, 8, 3, 0 }, { 5, 164, 3312, 170, 8, 1, 0 }, { 5, 164, 3488, 195, 8, 4, 0 }, { 5, 164, 3560, 195, 8, 5, 0 }, { 2, 15, 3500, 10, 8, 0, 1 }, { 2, 15, 3500, 10, 8, 1, 1 }, { 7, 18, 3250, 120, 8, 3, 0 }, { 10, 168, 3984, 176, 8, 0, 0 } }, { { 2, 16, 3844, 144, 8, 0, 0 }, { 2, 16, 4254, 118, 8, 0, 0 }, { 2, 16, 4345, 90, 8, 0, 0 }, { 2, 26, 4080, 10, 8, 0, 1 }, { 2, 15, 4080, 10, 8, 0, 1 }, { 7, 18, 3635, 147, 8, 4, 0 }, { 7, 18, 3925, 110, 8, 5, 0 }, { 7, 18, 4265, 122, 8, 6, 0 } }, { { 2, 30, 4850, 120, 8, 0, 0 }, { 11, 169, 4852, 112, 8, 0, 0 }, { 10, 168, 3984, 176, 8, 0, 0 } } };
    private static int[][][] spawnTable2 = { { { 5, 171, 702, 0, 8, 0, 0 }, { 2, 35, 75, 1150, 0, 0, 0 }, { 2, 35, 235, 1050, 8, 0, 0 }, { 2, 35, 230, 885, 8, 0, 0 }, { 2, 35, 105, 950, 0, 1, 0 }, { 2, 35, 150, 820, 0, 0, 0 }, { 2, 35, 285, 745, 8, 0, 0 }, { 2, 35, 170, 725, 0, 1, 0 }, { 2, 35, 300, 500, 0, 2, 0 }, { 2, 37, 134, 1100, 8, 0, 0 }, { 2, 37, 144, 1050, 8, 1, 0 }, { 2, 37, 124, 1130, 8, 2, 0 }, { 2, 37, 124, 1130, 8, 3, 0 }, { 7, 18, 216, 996, 8, 0, 0 }, { 7, 18, 132, 804, 8, 1, 0 } }, { { 5, 175, 240, 586, 8, 0, 0 }, { 5, 175, 294, 570, 8, 0, 0 }, { 2, 38, 550, 380, 8, 0, 0 }, { 2, 38, 600, 400, 8, 1, 0 }, { 2, 38, 700, 340, 8, 2, 0 }, { 2, 38, 750, 410, 8, 3, 0 }, { 2, 38, 790, 320, 8, 4, 0 }, { 7, 18, 300, 804, 8, 2, 0 }, { 7, 18, 156, 576, 8, 3, 0 }, { 7, 18, 444, 384, 8, 4, 0 } }, { { 5, 175, 1164, 210, 8, 0, 0 }, { 2, 38, 1144, 200, 8, 5, 0 }, { 2, 38, 1214, 204, 8, 6, 0 }, { 2, 38, 1290, 167, 8, 7, 0 }, { 2, 38, 1330, 190, 8, 8, 0 }, { 5, 176, 900, 286, 8, 0, 0 }, { 5, 176, 900, 310, 8, 0, 0 }, { 5, 176, 900, 334, 8, 0, 0 }, { 12, 177, 890, 258, 8, 0, 4 } }, { { 5, 172, 1620, 88, 0, 0, 0 }, { 5, 172, 1750, 120, 8, 1, 0 }, { 5, 172, 2004, 40, 0, 2, 0 }, { 5, 172, 2340, 28, 8, 3, 0 }, { 5, 172, 2716, 120, 0, 4, 0 }, { 5, 172, 2796, 28, 8, 5, 0 }, { 10, 173, 1776, 142, 0, 0, 0 }, { 10, 173, 2208, 142, 8, -1, 0 }, { 10, 173, 2688, 142, 8, 1, 0 }, { 12, 177, 1776, 124, 8, 1, 0 }, { 12, 177, 2206, 124, 8, 2, 0 }, { 12, 177, 2688, 124, 8, 3, 0 }, { 12, 180, 1766, 70, 8, 0, 0 }, { 11, 180, 2210, 70, 8, 0, 0 }, { 2, 12, 1158, 206, 8, 0, 0 }, { 7, 18, 1644, 102, 8, 5, 0 }, { 7, 18, 2004, 102, 8, 6, 0 }, { 7, 18, 2160, 120, 8, 7, 0 }, { 7, 18, 2508, 132, 8, 8, 0 } }, { { 2, 32, 3332, 62, 8, 0, 0 }, { 11, 179, 3402, 58, 8, 0, 0 } } };
    private static int[][][] spawnTable3 = { { { 5, 202, 948, -2, 8, 0, 0 }, { 2, 186, 1194, -6, 8, 0, 0 }, { 2, 187, 948, 96, 8, 0, 0 }, { 2, 54, 311, 89, 8, 4, 0 }, { 2, 54, 711, 60, 8, 9, 0 }, { 2, 54, 616, 125, 8, 4, 0 }, { 2, 54, 808, 94, 8, 13, 0 }, { 5, 201, 200, 132, 8, 0, 0 }, { 2, 41, 696, 118, 8, 0, 0 }, { 7, 18, 226, 130, 8, 0, 0 }, { 7, 18, 648, 42, 8, 1, 0 }, { 7, 18, 864, 98, 8, 2, 0 } }, { { 2, 41, 1098, 76, 8, 0, 0 }, { 2, 42, 1087, 110, 8, 0, 0 }, { 2, 42, 1190, 77, 8, 0, 0 }, { 2, 42, 1335, 115, 8, 0, 0 }, { 2, 42, 1460, 110, 8, 0, 0 }, { 2, 42, 1550, 110, 8, 0, 0 }, { 2, 54, 1263, 74, 8, 13, 0 }, { 2, 54, 1527, 64, 8, 9, 0 }, { 2, 54, 1815, 74, 8, 9, 0 }, { 7, 18, 1092, 62, 8, 3, 0 }, { 7, 18, 1392, 130, 8, 4, 0 } }, { { 2, 45, 1550, 110, 8, 0, 0 }, { 2, 44, 2112, 190, 0, 0, 0 }, { 2, 188, 2196, 88, 8, 0, 0 }, { 2, 189, 2292, 156, 8, 0, 0 }, { 7, 18, 2160, 152, 8, 5, 0 }, { 11, 184, 2016, 120, 0, 0, 0 }, { 11, 184, 2088, 168, 8, 1, 0 }, { 11, 184, 2040, 240, 0, 2, 0 } }, { { 5, 202, 2028, 276, 8, 0, 0 }, { 7, 18, 2184, 184, 8, 6, 0 }, { 2, 45, 1550, 110, 8, 1, 0 }, { 2, 45, 1550, 110, 8, 2, 0 }, { 2, 45, 1550, 110, 8, 3, 0 }, { 2, 45, 1550, 110, 8, 4, 0 } }, { { 5, 185, 2208, 342, 8, 4, 0 }, { 5, 185, 2112, 504, 8, 5, 0 }, { 5, 185, 2262, 564, 8, 6, 0 }, { 5, 185, 2364, 600, 8, 7, 0 }, { 5, 185, 2412, 630, 8, 8, 0 }, { 5, 185, 2556, 684, 8, 9, 0 }, { 5, 185, 2100, 840, 8, 10, 0 }, { 5, 185, 2496, 420, 8, 11, 0 }, { 2, 44, 2352, 290, 8, 0, 0 }, { 2, 44, 2232, 412, 0, 0, 0 }, { 2, 44, 2240, 488, 8, 0, 0 }, { 2, 44, 2391, 678, 0, 0, 0 }, { 2, 44, 2222, 718, 0, 0, 0 }, { 7, 18, 2352, 300, 8, 7, 0 }, { 7, 18, 2196, 468, 8, 8, 0 }, { 7, 18, 2196, 468, 8, 9, 0 }, { 7, 18, 2196, 734, 8, 10, 0 }, { 7, 18, 2328, 846, 8, 11, 0 }, { 11, 184, 2208, 276, 8, 3, 0 }, { 11, 184, 2304, 276, 0, 4, 0 }, { 11, 184, 2352, 360, 0, 5, 0 }, { 11, 184, 2208, 360, 8, 6, 0 }, { 11, 184, 2160, 456, 0, 11, 0 }, { 11, 184, 2304, 528, 0, 12, 0 }, { 11, 184, 2388, 564, 0, 13, 0 }, { 11, 184, 2460, 600, 0, 14, 0 }, { 11, 184, 2160, 660, 8, 8, 0 }, { 11, 184, 2136, 780, 8, 9, 0 }, { 11, 184, 2184, 780, 0, 10, 0 } }, { { 2, 44, 2263, 810, 8, 0, 0 }, { 2, 46, 2424, 920, 8, 0, 0 }, { 2, 46, 2234, 942, 0, 1, 0 }, { 2, 46, 2398, 1050, 8, 2, 0 }, { 2, 46, 2186, 1060, 0, 3, 0 }, { 2, 46, 2186, 1134, 0, 4, 0 }, { 2, 46, 2370, 1160, 8, 5, 0 }, { 2, 46, 2160, 1182, 0, 6, 0 }, { 2, 46, 2164, 1244, 0, 7, 0 }, { 2, 46, 2164, 1268, 0, 8, 0 }, { 2, 46, 2436, 1276, 8, 9, 0 }, { 2, 46, 2164, 1340, 0, 10, 0 }, { 10, 196, 2356, 1012, 0, 6, 0 }, { 10, 196, 2304, 1188, 0, 9, 0 }, { 10, 196, 2218, 1364, 0, 12, 0 }, { 10, 196, 2276, 1370, 0, -3, 0 }, { 10, 196, 2346, 1416, 0, -4, 0 }, { 10, 196, 2434, 1468, 0, -3, 0 }, { 10, 196, 2508, 1476, 0, -2, 0 }, { 10, 196, 2582, 1480, 0, 1, 0 } }, { { 11, 49, 2730, 1445, 8, 0, 0 }, { 11, 49, 2944, 1445, 8, 1, 0 }, { 11, 198, 3114, 1440, 8, 0, 0 } } };
    private static int[][][] spawnTable4 = { { { 2, 47, 130, 1210, 8, 0, 1 }, { 2, 47, 130, 1210, 8, 0, 1 }, { 2, 47, 130, 1210, 8, 1, 0 }, { 2, 57, 500, 1283, 8, 0, 0 }, { 2, 57, 532, 1030, 8, 0, 0 }, { 2, 57, 668, 1205, 8, 1, 0 }, { 2, 56, 500, 930, 8, 0, 0 }, { 7, 18, 156, 1294, 8, 0, 0 }, { 7, 18, 634, 1214, 8, 1, 0 } }, { { 2, 47, 262, 901, 8, 2, 1 }, { 2, 47, 262, 901, 8, 2, 1 }, { 12, 191, 830, 698, 8, 0, 0 }, { 2, 55, 476, 960, 8, 0, 0 }, { 2, 55, 476, 900, 8, 1, 0 }, { 2, 55, 500, 846, 8, 2, 0 }, { 2, 55, 540, 786, 8, 3, 0 }, { 2, 55, 724, 833, 8, 4, 0 }, { 5, 202, 276, 876, 8, 0, 0 }, { 7, 18, 516, 1098, 8, 2, 0 }, { 7, 18, 387, 976, 8, 3, 0 } }, { { 2, 62, 980, 600, 8, 3392094, 0 }, { 5, 190, 1318, 460, 8, 0, 0 }, { 12, 191, 830, 698, 8, 0, 1 }, { 2, 76, 984, 455, 8, 0, 0 }, { 2, 76, 1263, 455, 8, 1, 0 }, { 7, 18, 732, 842, 8, 4, 0 }, { 7, 18, 1044, 616, 8, 5, 0 } }, { { 2, 62, 1463, 425, 0, 1247900073, 0 }, { 2, 62, 1655, 425, 8, -2141097559, 0 }, { 2, 76, 2223, 165, 8, 2, 0 }, { 7, 18, 1414, 434, 8, 6, 0 } }, { { 2, 59, 1887, 223, 8, 0, 0 }, { 2, 59, 1927, 321, 8, 0, 0 }, { 2, 59, 1975, 214, 8, 1, 0 }, { 2, 40, 1975, 70, 8, 0, 0 }, { 2, 40, 1927, 80, 8, 1, 0 }, { 2, 40, 1900, 70, 8, 2, 0 }, { 7, 18, 1896, 364, 8, 7, 0 }, { 7, 18, 1920, 238, 8, 8, 0 }, { 7, 18, 2232, 114, 8, 9, 0 } }, { { 2, 77, 2600, 100, 8, 0, 0 }, { 11, 199, 2682, 120, 8, 0, 0 } } };
    /**
     * Mode 5 has a single area. None of its entries is type 18, matching the empty triggerBoxes
     * row for that mode.
     */
    private static int[][][] spawnTable5 = { { { 5, 66, 288, 17, 8, 0, 0 }, { 5, 193, 40, 148, 8, 0, 0 }, { 5, 194, 82, 155, 8, 3, 0 }, { 5, 194, 106, 155, 8, 3, 0 }, { 5, 194, 130, 155, 8, 3, 0 }, { 5, 194, 154, 155, 8, 3, 0 }, { 5, 194, 178, 155, 8, 3, 0 }, { 5, 194, 202, 155, 8, 3, 0 }, { 5, 194, 226, 155, 8, 3, 0 }, { 5, 194, 250, 155, 8, 3, 0 }, { 5, 194, 274, 155, 8, 3, 0 }, { 5, 194, 298, 155, 8, 3, 0 }, { 5, 194, 322, 155, 8, 3, 0 }, { 5, 194, 346, 155, 8, 3, 0 }, { 5, 194, 370, 155, 8, 3, 0 }, { 5, 194, 394, 155, 8, 3, 0 }, { 5, 194, 418, 155, 8, 3, 0 } } };
    /**
     * Trigger rectangles for type-18 objects, indexed [mode][extraFlags]: left, top, right and
     * bottom in pixels, then a bit index into LevelData.shownBoxes and openedBoxes. Rows can share
     * a bit, as the two mode-0 rows with bit 6 do, so once either fires the other can no longer
     * fire.
     */
    private static int[][][] triggerBoxes = { { { 15, 320, 50, 370, 0 }, { 635, 365, 675, 400, 1 }, { 1040, 350, 1065, 380, 2 }, { 1630, 290, 1650, 310, 3 }, { 2450, 340, 2480, 370, 4 }, { 2750, 375, 2775, 385, 5 }, { 2805, 245, 2845, 265, 6 }, { 2805, 220, 2845, 244, 6 }, { 3245, 305, 3265, 325, 7 }, { 3140, 110, 3165, 120, 8 } }, { { 480, 200, 500, 250, 0 }, { 795, 230, 830, 260, 1 }, { 1995, 115, 2030, 130, 2 }, { 3296, 126, 3316, 142, 3 }, { 3562, 32, 3598, 60, 4 }, { 3862, 90, 3888, 112, 5 }, { 4272, 80, 4346, 110, 6 } }, { { 204, 1068, 228, 1092, 0 }, { 120, 876, 144, 900, 1 }, { 288, 816, 312, 840, 2 }, { 156, 648, 180, 672, 3 }, { 432, 432, 456, 456, 4 }, { 1548, 72, 1572, 96, 5 }, { 1932, 108, 1956, 120, 6 }, { 2088, 108, 2112, 132, 7 }, { 2544, 108, 2568, 132, 8 } }, { { 156, 96, 180, 120, 0 }, { 576, 48, 600, 72, 1 }, { 816, 84, 840, 108, 2 }, { 1116, 36, 1140, 60, 3 }, { 1428, 84, 1452, 108, 4 }, { 2100, 132, 2118, 156, 5 }, { 2220, 156, 2244, 180, 6 }, { 2280, 228, 2304, 264, 7 }, { 2232, 444, 2256, 468, 8 }, { 2280, 492, 2304, 516, 8 }, { 2316, 660, 2340, 684, 9 }, { 2256, 804, 2280, 828, 10 } }, { { 96, 1272, 120, 1296, 0 }, { 672, 1164, 696, 1188, 1 }, { 420, 1080, 444, 1104, 2 }, { 468, 960, 492, 984, 3 }, { 768, 792, 792, 816, 4 }, { 996, 600, 1020, 624, 5 }, { 1464, 420, 1488, 444, 6 }, { 1812, 348, 1836, 360, 7 }, { 1992, 204, 2016, 228, 8 }, { 2160, 114, 2184, 138, 9 } }, new int[0][] };
    /**
     * Builds the animation from the type's frame table and columns 1 and 2 of its layout spec.
     * spawnRandomSpark uses the same two columns as the ranges for its random offsets.
     */
    public SpriteObject(int spriteType, int slot, Image image) {
        super(2, spriteType, slot, 0, 0, 0, image);
        renderer = new Animation(image, FrameTable.frames[spriteType], LayoutSpecTable.specs[type][1], LayoutSpecTable.specs[type][2]);
    }

    /**
     * Variant for types drawn from four images (21, 75 and 76 in spawnObject), passing tileSize on
     * to the animation.
     */
    public SpriteObject(int spriteType, int slot, Image[] images, int tileSize) {
        super(2, spriteType, slot, 0, 0, 0, images);
        renderer = new Animation(images, FrameTable.frames[spriteType],
                LayoutSpecTable.specs[type][1], LayoutSpecTable.specs[type][2], tileSize);
    }

    /**
     * Returns the new object's slot, or -1 when the pool is full or an image fails to load; in
     * both cases no slot is taken. x and y are pixels and are stored in fixed point. Role, facing
     * and extraFlags are stored before initState runs, so initState can read them. Type 18 uses
     * extraFlags as its triggerBoxes row, other types as their starting animation sequence.
     */
    public static final int spawnObject(int role, int type, int x, int y,
            int facing, int extraFlags) {
        int slot = -1;
        Image image = null;
        Image[] images = new Image[4];
        // The first free slot wins, so the lowest null index is reused first.
        for (int i = 0; i < objects.length; ++i) {
            if (objects[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return -1;
        }
        // Types 21, 75 and 76 need four images, taken from layout spec columns 8 to 11. Every
        // other type loads one image from column 8.
        if (type != 21 && type != 75 && type != 76) {
            if ((image = GameWorld.loadImage(LayoutSpecTable.specs[type][8])) == null) {
                return -1;
            }
        } else {
            for (int i = 0; i < 4; ++i) {
                images[i] = GameWorld.loadImage(LayoutSpecTable.specs[type][i + 8]);
                if (images[i] == null) {
                    return -1;
                }
            }
        }
        // Maps the type id to its class. Several ids share a class, and several build a plain
        // SpriteObject. The type must have a case here, since the lines after the switch read
        // objects[slot] directly.
        switch (type) {
            case 5: {
                objects[slot] = new Swooper(type, slot, image);
                break;
            }
            case 6: {
                objects[slot] = new BossEnemy2(type, slot, image);
                break;
            }
            case 7: {
                objects[slot] = new WanderingSprite(type, slot, image);
                break;
            }
            case 8: {
                objects[slot] = new ShooterSprite2(type, slot, image);
                break;
            }
            case 9:
            case 39: {
                objects[slot] = new Hopper2(type, slot, image);
                break;
            }
            case 10: {
                objects[slot] = new Monster2(type, slot, image);
                break;
            }
            case 11: {
                objects[slot] = new ScriptedWalker(type, slot, image);
                break;
            }
            case 12: {
                objects[slot] = new TurretSprite(type, slot, image);
                break;
            }
            case 13: {
                objects[slot] = new PatrolSprite(type, slot, image);
                break;
            }
            case 14: {
                objects[slot] = new Enemy(type, slot, image);
                break;
            }
            case 15:
            case 26: {
                objects[slot] = new BossEnemy(type, slot, image);
                break;
            }
            case 16: {
                objects[slot] = new TurretEnemy(type, slot, image);
                break;
            }
            case 17: {
                objects[slot] = new ShooterEnemy(type, slot, image);
                break;
            }
            case 18: {
                objects[slot] = new SpriteObject(type, slot, image);
                break;
            }
            case 19: {
                objects[slot] = new SpriteObject(type, slot, image);
                break;
            }
            case 22:
            case 23:
            case 24:
            case 25: {
                objects[slot] = new BossSprite4(type, slot, image);
                break;
            }
            case 20: {
                objects[slot] = new BossSprite4(type, slot, image);
                break;
            }
            case 21: {
                objects[slot] = new BossSprite4(type, slot, images, 4);
                break;
            }
            case 27:
            case 28:
            case 29:
            case 30: {
                objects[slot] = new BossSprite2(type, slot, image);
                break;
            }
            case 31: {
                objects[slot] = new Shooter(type, slot, image);
                break;
            }
            case 32:
            case 33:
            case 34: {
                objects[slot] = new EnemyUnit(type, slot, image);
                break;
            }
            case 36: {
                objects[slot] = new SpawnerSprite(type, slot, image);
                break;
            }
            case 35: {
                objects[slot] = new SpawnerSprite(type, slot, image);
                break;
            }
            case 37: {
                objects[slot] = new BossSprite3(type, slot, image);
                break;
            }
            case 38: {
                objects[slot] = new OrbitSprite(type, slot, image);
                break;
            }
            case 40: {
                objects[slot] = new BossSprite3(type, slot, image);
                break;
            }
            case 41: {
                objects[slot] = new ShooterSprite(type, slot, image);
                break;
            }
            case 42:
            case 43: {
                objects[slot] = new WormEnemy(type, slot, image);
                break;
            }
            case 44: {
                objects[slot] = new StalkerEnemy(type, slot, image);
                break;
            }
            case 45: {
                objects[slot] = new Hopper(type, slot, image);
                break;
            }
            case 46:
            case 73: {
                objects[slot] = new SwoopEnemy(type, slot, image);
                break;
            }
            case 47:
            case 48: {
                objects[slot] = new PatrolUnit(type, slot, image);
                break;
            }
            case 49:
            case 50:
            case 51:
            case 52:
            case 53: {
                objects[slot] = new BossSprite(type, slot, image);
                break;
            }
            case 54: {
                objects[slot] = new Swooper(type, slot, image);
                break;
            }
            case 55: {
                objects[slot] = new Monster2(type, slot, image);
                break;
            }
            case 56: {
                objects[slot] = new TurretSprite(type, slot, image);
                break;
            }
            case 57: {
                objects[slot] = new Enemy(type, slot, image);
                break;
            }
            case 58: {
                objects[slot] = new Shooter(type, slot, image);
                break;
            }
            case 59:
            case 60:
            case 61: {
                objects[slot] = new EnemyUnit(type, slot, image);
                break;
            }
            case 62:
            case 63:
            case 64:
            case 65: {
                objects[slot] = new ChainWorm(type, slot, image);
                break;
            }
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72: {
                objects[slot] = new BulletSprite(type, slot, image);
                break;
            }
            case 74: {
                objects[slot] = new TwinTowerUnit(type, slot, image);
                break;
            }
            case 75:
            case 76: {
                objects[slot] = new TwinTowerUnit(type, slot, images, 4);
                break;
            }
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83: {
                objects[slot] = new SerpentBoss(type, slot, image);
                break;
            }
            case 151: {
                objects[slot] = new IntroScene(type, slot, image);
                break;
            }
            case 152: {
                objects[slot] = new ColumnDropper(type, slot, image);
                break;
            }
            case 153: {
                objects[slot] = new SpriteObject(type, slot, image);
                break;
            }
            case 155:
            case 156:
            case 157:
            case 158: {
                objects[slot] = new SpriteObject(type, slot, image);
                break;
            }
            case 159: {
                objects[slot] = new BreakerSprite(type, slot, image);
                break;
            }
            case 160: {
                objects[slot] = new TileGrabber(type, slot, image);
                break;
            }
            case 161:
            case 162:
            case 163: {
                objects[slot] = new SpriteObject(type, slot, image);
                break;
            }
            case 164: {
                objects[slot] = new PatrolSprite2(type, slot, image);
                break;
            }
            case 165: {
                objects[slot] = new SpriteObject(type, slot, image);
                break;
            }
            case 166: {
                objects[slot] = new SpriteObject(type, slot, image);
                break;
            }
            case 167: {
                objects[slot] = new SpriteObject(type, slot, image);
                break;
            }
            case 168: {
                objects[slot] = new Conveyor(slot, image);
                break;
            }
            case 154:
            case 179: {
                objects[slot] = new Trigger(type, slot, image);
                break;
            }
            case 169: {
                objects[slot] = new Trigger(type, slot, image);
                break;
            }
            case 170: {
                objects[slot] = new SpriteObject(type, slot, image);
                break;
            }
            case 171: {
                objects[slot] = new ChainSprite(type, slot, image);
                break;
            }
            case 172: {
                objects[slot] = new Attacker(type, slot, image);
                break;
            }
            case 173: {
                objects[slot] = new Blinker(type, slot, image);
                break;
            }
            case 174: {
                objects[slot] = new SwayingPlatform(type, slot, image);
                break;
            }
            case 175: {
                objects[slot] = new ChaserSprite(type, slot, image);
                break;
            }
            case 176: {
                objects[slot] = new Pickup(type, slot, image);
                break;
            }
            case 177: {
                objects[slot] = new Sensor(type, slot, image);
                break;
            }
            case 178: {
                objects[slot] = new Chaser(type, slot, image);
                break;
            }
            case 180: {
                objects[slot] = new SpriteObject(type, slot, image);
                break;
            }
            case 181: {
                objects[slot] = new SpriteObject(type, slot, image);
                break;
            }
            case 182: {
                objects[slot] = new SpriteObject(type, slot, image);
                break;
            }
            case 183: {
                objects[slot] = new AmbushTrigger(type, slot, image);
                break;
            }
            case 184: {
                objects[slot] = new WormSprite(type, slot, image);
                break;
            }
            case 185: {
                objects[slot] = new Sensor(type, slot, image);
                break;
            }
            case 186:
            case 187:
            case 188:
            case 189: {
                objects[slot] = new SpriteObject(type, slot, image);
                objects[slot].flags &= 0xFFFFFFED;
                break;
            }
            case 190: {
                objects[slot] = new BurstEffect(type, slot, image);
                break;
            }
            case 191: {
                objects[slot] = new CarrierSprite(type, slot, image);
                break;
            }
            case 192: {
                objects[slot] = new SlideSprite(type, slot, image);
                break;
            }
            case 193:
            case 194:
            case 195: {
                objects[slot] = new BarrierSprite(type, slot, image);
                break;
            }
            case 196:
            case 197: {
                objects[slot] = new SegmentedSprite(type, slot, image);
                break;
            }
            case 198:
            case 199: {
                objects[slot] = new Trigger(type, slot, image);
                break;
            }
            case 200: {
                objects[slot] = new Fader(type, slot, image);
                break;
            }
            case 202: {
                objects[slot] = new SpriteObject(type, slot, image);
                objects[slot].flags &= 0xFFFFFFEF;
                break;
            }
            case 201: {
                objects[slot] = new SpriteObject(type, slot, image);
                break;
            }
        }
        objects[slot].role = role;
        // Positions are kept in fixed point; the rest of the class reads pixels back with >> 8.
        objects[slot].posX = Sprite.toFixed(x);
        objects[slot].posY = Sprite.toFixed(y);
        // The previous position equals the current one, so the first tick starts with no movement
        // between the two.
        objects[slot].prevX = Sprite.toFixed(x);
        objects[slot].prevY = Sprite.toFixed(y);
        objects[slot].facing = facing;
        objects[slot].extraFlags = extraFlags;
        // updateAll skips an object while this bit of stateFlags is set.
        objects[slot].stateFlags |= 0x800;
        // damage starts equal to health, and updateAll copies health into it again at the start of
        // every tick.
        objects[slot].damage = objects[slot].health;
        // Roles 5 and 7 lose flag bit 0x400. Below, role 5 and type 17 lose bit 0x800.
        if (objects[slot].role == 5 || objects[slot].role == 7) {
            objects[slot].flags &= 0xFFFFFBFF;
        }
        if (objects[slot].role == 5 || objects[slot].type == 17) {
            objects[slot].flags &= 0xFFFFF7FF;
        }
        // Roles without a case keep the priority the constructor gave. spawnChain later sets each
        // link one below its predecessor.
        switch (role) {
            case 2:
            case 12: {
                objects[slot].priority = 8388608;
                break;
            }
            case 5: {
                objects[slot].priority = 6291456;
                break;
            }
            case 7: {
                objects[slot].priority = 5242880;
                break;
            }
            case 10: {
                objects[slot].priority = 11534336;
                break;
            }
            case 11: {
                objects[slot].priority = 1048576;
                break;
            }
        }
        // Runs last so initState sees the role, position and extraFlags set above.
        objects[slot].initState();
        return slot;
    }

    /**
     * Must run once GameSave.mode holds the level's mode, since spawnedFlags is sized from that
     * mode's area list. It replaces any earlier pool with 128 empty slots.
     */
    public static final void initPool() {
        objects = new SpriteObject[128];
        spawnedFlags = new int[LevelData.areas[GameSave.mode].length];
    }

    /**
     * One game tick for the pool: spawns on a region change, then runs hits, state, movement and
     * culling for each object. It always returns 1.
     */
    public static final int updateAll() {
        final int mode = GameSave.mode;
        // Runs only on a tick where the player's region differs from lastRegion; this method does
        // not write lastRegion.
        if (GameWorld.player.region != GameWorld.player.lastRegion) {
            // Leaving a real region sets stateFlags bit 0x10 on every object already in the pool.
            // The objects spawned below for the new region don't get it.
            if (GameWorld.player.lastRegion != -1) {
                for (int i = 0; i < objects.length; ++i) {
                    if (objects[i] != null) {
                        objects[i].stateFlags |= 0x10;
                    }
                }
            }
            // Region -1 spawns nothing and leaves spawnedFlags unchanged.
            if (GameWorld.player.region != -1) {
                final int area = GameWorld.player.region;
                spawn:
                {
                    int[][][] table;
                    switch (mode) {
                        case 0: {
                            table = SpriteObject.spawnTable0;
                            break;
                        }
                        case 1: {
                            table = SpriteObject.spawnTable1;
                            break;
                        }
                        case 2: {
                            table = SpriteObject.spawnTable2;
                            break;
                        }
                        case 3: {
                            table = SpriteObject.spawnTable3;
                            break;
                        }
                        case 4: {
                            table = SpriteObject.spawnTable4;
                            break;
                        }
                        case 5: {
                            table = SpriteObject.spawnTable5;
                            break;
                        }
                        // A mode without a table skips spawning, but the area is still marked as
                        // visited below.
                        default: {
                            break spawn;
                        }
                    }
                    // entries flagged in column 6 respawn on every visit, the others only on the first
                    for (int j = 0; j < table[area].length; ++j) {
                        // Example: mode 0, area 0 spawns all 13 entries on the first visit and
                        // only the 4 flagged ones on each return.
                        if (SpriteObject.spawnedFlags[area] == 0 || table[area][j][6] != 0) {
                            spawnObject(table[area][j][0], table[area][j][1], table[area][j][2], table[area][j][3], table[area][j][4], table[area][j][5]);
                        }
                    }
                }
                // Set after the loop, so every entry of a first visit spawns before the area
                // counts as visited.
                SpriteObject.spawnedFlags[GameWorld.player.region] = 1;
            }
        }
        // Objects spawned above carry stateFlags bit 0x800, so this pass skips them.
        for (int k = 0; k < SpriteObject.objects.length; ++k) {
            if (SpriteObject.objects[k] != null && (SpriteObject.objects[k].stateFlags & 0x800) == 0x0) {
                // Resets damage to health before any hit logic runs this tick.
                SpriteObject.objects[k].damage = SpriteObject.objects[k].health;
                // Role 2 objects are tested against the player and become the player's target on a
                // hit. They never reach interactWithPlayer.
                if (SpriteObject.objects[k].role == 2) {
                    if (SpriteObject.objects[k].checkPlayerHit() != -1) {
                        GameWorld.player.setTarget(SpriteObject.objects[k]);
                    }
                }
                else if (SpriteObject.objects[k].role != 10 && SpriteObject.objects[k].role != 11 && SpriteObject.objects[k].role != 12 && (SpriteObject.objects[k].stateFlags & 0x20) != 0x0) {
                    // Other roles, except 10, 11 and 12, interact with the player only while
                    // stateFlags bit 0x20 is set. They interact with the partner too when one
                    // exists.
                    SpriteObject.objects[k].interactWithPlayer();
                    if (GameWorld.partner != null) {
                        SpriteObject.objects[k].interactWithSecondPlayer();
                    }
                }
                // state counts down by one per tick and rests at 0.
                if (SpriteObject.objects[k].state != 0) {
                    --SpriteObject.objects[k].state;
                }
                else {
                    SpriteObject.objects[k].state = 0;
                }
                // An exception from updateState or stepAlongGround is printed with the type and
                // the object is kept, so it still goes through the camera check below.
                try {
                    // A false result frees the slot at once. The player's blocker is cleared first
                    // so it does not keep pointing at a removed object, and continue skips the
                    // camera check for the now-null slot.
                    if (!SpriteObject.objects[k].updateState()) {
                        SpriteObject.objects[k].releaseResources();
                        if (GameWorld.player.blocker == SpriteObject.objects[k]) {
                            GameWorld.player.blocker = null;
                        }
                        SpriteObject.objects[k] = null;
                        continue;
                    }
                    // Ground stepping runs only for objects with flag bit 0x2. initState's default
                    // case clears that bit for every role other than 2.
                    if ((SpriteObject.objects[k].flags & 0x2) != 0x0) {
                        SpriteObject.objects[k].stepAlongGround();
                    }
                }
                catch (Exception ex) {
                    System.out.println(String.valueOf(new StringBuffer().append(SpriteObject.objects[k].type).append(":").append(151).append(":").append(ex)));
                }
                // Objects that fail the camera check are released and freed. Survivors have their
                // target cleared, so each tick's target is gone before the next tick's checks.
                if (!SpriteObject.objects[k].isNearCamera()) {
                    SpriteObject.objects[k].releaseResources();
                    SpriteObject.objects[k] = null;
                }
                else {
                    SpriteObject.objects[k].clearTarget();
                }
            }
        }
        return 1;
    }

    /**
     * Sets up type-specific state after spawnObject has filled in role, position and extraFlags.
     */
    public void initState() {
        switch (this.type) {
            case 18: {
                // Clears flag bits 0x2 and 0x10 and stateFlags bit 0x20. updateAll then neither
                // steps the box along the ground nor lets it interact with the player until its
                // reveal finishes. counter -1 means no drop has been picked yet.
                this.flags &= 0xFFFFFFED;
                this.stateFlags |= 0x2;
                this.stateFlags &= 0xFFFFFFDF;
                this.timer = 0;
                this.counter = -1;
                // The trigger row chosen by extraFlags, read in updateState as left, top, right,
                // bottom and bit.
                this.frameIndices = SpriteObject.triggerBoxes[GameSave.mode][this.extraFlags];
                return;
            }
            case 19: {
                this.renderer.setSequence(0);
                this.timer = 0;
                this.counter = 0;
                // 600 blink ticks: paint draws on the 300 even values, so the object flickers for
                // that whole span.
                this.blinkTimer = 600;
                this.stateFlags |= 0x2;
                return;
            }
            default: {
                // Only role 2 keeps flag bit 0x2, and with it the ground stepping in updateAll.
                if (this.role != 2) {
                    this.flags &= 0xFFFFFFFD;
                }
                // extraFlags selects the starting animation sequence.
                this.renderer.setSequence(extraFlags);
                return;
            }
        }
    }

    /**
     * Returns false when the object should be removed, and updateAll then frees its slot. Types 18
     * and 19 run step machines kept in timer. Any other type only clears stateFlags bit 0x1 and
     * stays.
     */
    public boolean updateState() {
        switch (this.type) {
            case 18: {
                final Animation renderer = this.renderer;
                // timer is the stage: 0 waits for the player, 1 plays the reveal, 2 to 4 take
                // hits, and 5 is opened.
                switch (this.timer) {
                    case 0: {
                        // Fires once per box bit: the shown and opened bits must both be clear,
                        // and the player's pixel x and y plus offsetY must lie in the half-open
                        // rectangle. Example: with the mode-0 box {15, 320, 50, 370, 0}, a player
                        // at x 30 with y plus offsetY at 340 fires it and sets bit 0 of
                        // shownBoxes; x 50 does not fire it.
                        if ((LevelData.shownBoxes & 1 << this.frameIndices[4]) == 0x0 && (LevelData.openedBoxes & 1 << this.frameIndices[4]) == 0x0 && GameWorld.player.posX >> 8 >= this.frameIndices[0] && (GameWorld.player.posY >> 8) + GameWorld.player.offsetY >= this.frameIndices[1] && GameWorld.player.posX >> 8 < this.frameIndices[2] && (GameWorld.player.posY >> 8) + GameWorld.player.offsetY < this.frameIndices[3]) {
                            LevelData.shownBoxes |= 1 << this.frameIndices[4];
                            this.flags |= 0x10;
                            this.stateFlags &= 0xFFFFFFFD;
                            // Takes the shared drop index, which cycles 0, 1, 2, 3, 0 across
                            // boxes, so successive boxes read successive columns of dropTable.
                            this.counter = LevelData.nextDrop;
                            LevelData.nextDrop = LevelData.nextDrop + 1 & 0x3;
                            renderer.setSequence(2);
                            ++this.timer;
                        }
                        break;
                    }
                    case 1: {
                        // After the reveal sequence ends, stateFlags bit 0x20 lets updateAll call
                        // interactWithPlayer.
                        if (renderer.isLastFrame()) {
                            renderer.setSequence(0);
                            ++this.timer;
                            this.stateFlags |= 0x20;
                        }
                        break;
                    }
                    case 2:
                    case 3:
                    case 4: {
                        // Only a target of role 3, with stateFlags bit 0x1 set, counts. timer
                        // gains the target's damage and is capped at 5. Example: from 2, three
                        // hits of 1 give 3, then 4 (sequence 1 shown), then 5 (opened). A single
                        // hit of 3 goes straight to 5 and never shows sequence 1.
                        if ((this.stateFlags & 0x1) != 0x0 && this.target.role == 3) {
                            this.timer += this.target.damage;
                            if (this.timer > 5) {
                                this.timer = 5;
                            }
                            if (this.timer == 4) {
                                renderer.setSequence(1);
                                break;
                            }
                            if (this.timer == 5) {
                                LevelData.openedBoxes |= 1 << this.frameIndices[4];
                                // Rows are chosen by character mode and columns by counter. Level
                                // 1 with charMode 1 uses row 3, charMode 3 uses row 4, and
                                // otherwise charMode % 3. Example: charMode 0 gives row 0, where
                                // counter 1 reads 3 and spawns EnemySprite type 150.
                                final int[][] dropTable = {{ 0, 3, 1, 3 }, { 0, 1, 1, 1 }, { 0, 0, 1, 2 }, { 0, 4, 4, 4 }, { 0, 0, 0, 0 }};
                                if (this.counter != -1) {
                                    int row = (GameSave.level == 1 && GameWorld.charMode == 1) ? 3 : (GameWorld.charMode % 3);
                                    if (GameWorld.charMode == 3) {
                                        row = 4;
                                    }
                                    switch (dropTable[row][this.counter]) {
                                        case 0: {
                                            // Case 0 spawns a type-19 object 10 px above the box.
                                            // It faces 0 when the box lies left of the player and
                                            // 8 otherwise.
                                            if (this.posX < GameWorld.player.posX) {
                                                spawnObject(2, 19, this.posX >> 8, (this.posY >> 8) - 10, 0, 0);
                                                break;
                                            }
                                            spawnObject(2, 19, this.posX >> 8, (this.posY >> 8) - 10, 8, 0);
                                            break;
                                        }
                                        case 1: {
                                            int pick;
                                            // Rerolls until pick differs from Character.attackMode
                                            // before spawning type 142 plus pick.
                                            do {
                                                pick = GameWorld.random(1) % 6;
                                            } while (Character.attackMode == pick);
                                            EnemySprite.spawn(6, 142 + pick, this.posX >> 8, this.posY >> 8, 8, 0, 9437184);
                                            break;
                                        }
                                        case 2: {
                                            EnemySprite.spawn(6, 149, this.posX >> 8, this.posY >> 8, 8, 0, 9437184);
                                            break;
                                        }
                                        case 3: {
                                            EnemySprite.spawn(6, 150, this.posX >> 8, this.posY >> 8, 8, 0, 9437184);
                                            break;
                                        }
                                        case 4: {
                                            EnemySprite.spawn(6, 148, this.posX >> 8, (this.posY >> 8) - 4, 8, 0, 9437185);
                                            break;
                                        }
                                    }
                                }
                                // Spawned on every opening, with or without a drop. Returning
                                // false then frees the box's slot.
                                EnemySprite.spawn(9, 124, this.posX >> 8, this.posY >> 8, 8, 0, 7340032);
                                return false;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 19: {
                // A qualifying hit at any stage jumps to stage 3 with sequence 3, and the object
                // is removed once that sequence finishes.
                if ((this.stateFlags & 0x1) != 0x0 && this.target.role == 3) {
                    this.stateFlags |= 0x2;
                    this.renderer.setSequence(3);
                    this.timer = 3;
                }
                final Animation renderer = this.renderer;
                switch (this.timer) {
                    // Stages advance on the last frame of each sequence. Stage 0 plays sequence 0,
                    // then switches to 4 with stateFlags bit 0x2 cleared. Stage 1 spawns the
                    // Monster 16 px up, plays 1 and sets the bit again. Stage 2 plays 2, and stage
                    // 3 removes the object.
                    case 0: {
                        if (renderer.isLastFrame()) {
                            renderer.setSequence(4);
                            this.stateFlags &= 0xFFFFFFFD;
                            ++this.timer;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (renderer.isLastFrame()) {
                            Monster.spawnDirected(100, this, this.posX >> 8, (this.posY >> 8) - 16, 8, 9, 16);
                            renderer.setSequence(1);
                            this.stateFlags |= 0x2;
                            ++this.timer;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (renderer.isLastFrame()) {
                            renderer.setSequence(2);
                            ++this.timer;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (renderer.isLastFrame()) {
                            return false;
                        }
                        break;
                    }
                }
                break;
            }
            default: {
                // Plain objects only drop stateFlags bit 0x1 and are never removed here.
                this.stateFlags &= 0xFFFFFFFE;
                break;
            }
        }
        return true;
    }

    public void paint(final Graphics g) {
        // Example after takeHit: blinkTimer 4 draws, 3 skips, 2 draws, 1 skips, then 0 draws
        // normally.
        if (this.blinkTimer > 0) {
            if ((this.blinkTimer & 0x1) == 0x0) {
                this.paintAt(g, this.posX, this.posY, this.facing);
            }
            // While Animation.paused is set the count holds, so a paused blink keeps its current
            // visibility.
            if (!Animation.paused) {
                --this.blinkTimer;
            }
        }
        else {
            this.paintAt(g, this.posX, this.posY, this.facing);
        }
    }

    // Starts the hit blink: paint skips every other tick while blinkTimer runs.
    public final void takeHit() {
        this.blinkTimer = 4;
    }

    // A spark thrown back from a hit point (fx) against the hitter's facing, dirY * 6 px off it.
    public final void spawnSpark(final int x, final int y, final int direction) {
        // The direction turns by 8 modulo 16, since direction + 8 binds before & 0xF: 3 becomes
        // 11, and 12 becomes 4.
        EnemySprite.spawn(9, 127, x >> 8, (y >> 8) + this.dirY * 6, direction + 8 & 0xF, 0, 9437184);
    }

    /**
     * Picks an effect id from hitEffectKind: one for a hit that leaves health above 0, another for
     * a kill at health 0. It spawns that effect and reports to GameWorld.onHit. Kinds 1 and 2 have
     * no kill effect, and kind 0 has no effect at all. Kinds outside 0 to 11 behave like kind 0.
     */
    public final void spawnHitEffect(final int x, final int y, final int direction) {
        int effectId = -1;
        switch (this.hitEffectKind) {
            case 0: {
                effectId = -1;
                break;
            }
            case 1: {
                effectId = ((this.health == 0) ? -1 : 121);
                break;
            }
            case 2: {
                effectId = ((this.health == 0) ? -1 : 120);
                break;
            }
            case 3: {
                effectId = ((this.health == 0) ? 122 : 121);
                break;
            }
            case 4: {
                effectId = ((this.health == 0) ? 122 : 120);
                break;
            }
            case 5: {
                effectId = ((this.health == 0) ? 123 : 121);
                break;
            }
            case 6: {
                effectId = ((this.health == 0) ? 123 : 120);
                break;
            }
            case 7: {
                effectId = ((this.health == 0) ? 124 : 121);
                break;
            }
            case 8: {
                effectId = ((this.health == 0) ? 124 : 120);
                break;
            }
            case 9: {
                effectId = ((this.health == 0) ? 133 : 121);
                break;
            }
            case 10: {
                effectId = ((this.health == 0) ? 133 : 120);
                break;
            }
            case 11: {
                effectId = ((this.health == 0) ? 122 : 121);
                break;
            }
        }
        if (effectId == -1) {
            // a kill without an effect still counts towards the next drop, once
            if (this.health == 0 && !this.killCounted && this.type != 5 && this.type != 33) {
                this.killCounted = true;
                GameWorld.onHit();
            }
            return;
        }
        // A kill places the effect at the object's own position rather than at x and y. Kind 11
        // uses the turned hit direction; the other kinds use the object's facing.
        if (this.health == 0) {
            if (this.hitEffectKind == 11) {
                EnemySprite.spawn(9, effectId, this.posX >> 8, this.posY >> 8, direction + 8 & 0xF, 0, 7340032);
            }
            else {
                EnemySprite.spawn(9, effectId, this.posX >> 8, this.posY >> 8, this.facing, 0, 7340032);
            }
            // Types 5 and 33 are left out of onHit here as well.
            if (this.type != 5 && this.type != 33) {
                GameWorld.onHit();
            }
        }
        else {
            // Non-kill hits read this.target, which must be set. Targets of types 92 to 96 give no
            // effect and no onHit.
            if (this.target.type >= 92 && this.target.type <= 96) {
                return;
            }
            EnemySprite.spawn(9, effectId, x >> 8, y >> 8, direction + 8 & 0xF, 0, 9437184);
            // onHit is skipped only for effect 120 with a target of type 87, 90 or 91. Example: a
            // kind-2 object hit by type 90 reports nothing, but hit by type 85 it reports.
            if (effectId == 121) {
                GameWorld.onHit();
            }
            else if (this.target.type == 85 || this.target.type == 89) {
                GameWorld.onHit();
            }
            else if (this.target.type != 91 && this.target.type != 87 && this.target.type != 90) {
                GameWorld.onHit();
            }
        }
    }

    /**
     * kind must be 0 or 1, because it indexes the two-entry priority array.
     */
    public final void spawnEffect(final int x, final int y, final int kind) {
        // Spawns on one call in four, using the shared effect tick, and only while fewer than 3
        // LevelData.liveDrops exist.
        if ((GameWorld.effectTick & 0x3) == 0x0) {
            // This return also skips the tick increment. The tick stays on a multiple of 4, so
            // each later call retries until the count falls below 3.
            if (LevelData.liveDrops >= 3) {
                return;
            }
            final int[] priorities = { 7340032, 9437184 };
            final int index = EnemySprite.spawn(8, 141, x >> 8, y >> 8, 8, 0, priorities[kind]);
            // The spawned sprite is linked after this object.
            linkTo(EnemySprite.sprites[index]);
        }
        // Pre-increment followed by modulo keeps the tick in 0 to 127: 127 becomes 128, then 0.
        GameWorld.effectTick = ++GameWorld.effectTick % 128;
    }

    /**
     * Before unlinking, a dead object (health 0 or less) sets stateFlags bit 0x400 on the sprite
     * linked after it. A living object only unlinks.
     */
    public final void deactivate() {
        if (linkNext != null && health <= 0) {
            linkNext.stateFlags |= 0x400;
        }
        unlink();
    }

    /**
     * Places spark 127 at a random point. An even side offsets right by up to half the spec width,
     * an odd side offsets left, and y spans the spec height centred on posY. Example, with width
     * 32, height 24 and non-negative random values: x runs from posX to posX plus 15, and y from
     * posY minus 12 to posY plus 11. A width below 2 or a height of 0 makes the modulo divide by
     * zero.
     */
    public final void spawnRandomSpark(final int amount, final int side) {
        if ((side & 0x1) == 0x0) {
            EnemySprite.spawn(9, 127, (this.posX >> 8) + GameWorld.random(1) % (LayoutSpecTable.specs[this.type][1] / 2), (this.posY >> 8) - LayoutSpecTable.specs[this.type][2] / 2 + GameWorld.random(1) % LayoutSpecTable.specs[this.type][2], 8, 0, 9437184);
        }
        else {
            EnemySprite.spawn(9, 127, (this.posX >> 8) - GameWorld.random(1) % (LayoutSpecTable.specs[this.type][1] / 2), (this.posY >> 8) - LayoutSpecTable.specs[this.type][2] / 2 + GameWorld.random(1) % LayoutSpecTable.specs[this.type][2], 8, 0, 9437184);
        }
    }

    /**
     * Fills every sample with the start point, so links hold still until pushTrail writes real
     * history. It must run before pushTrail or advanceTrail.
     */
    public final void initTrail(final int length, final int x, final int y, final int facing) {
        this.trail = new int[length][3];
        for (int i = 0; i < this.trail.length; ++i) {
            this.trail[i][0] = x;
            this.trail[i][1] = y;
            this.trail[i][2] = facing;
        }
        this.trailIndex = 0;
    }

    public final void pushTrail(final int x, final int y, final int facing) {
        this.trail[this.trailIndex][0] = x;
        this.trail[this.trailIndex][1] = y;
        this.trail[this.trailIndex][2] = facing;
        // The index moves down after each write. Example with length 8: a push writes slot 0 and
        // leaves 7, and the next writes 7 and leaves 6.
        --this.trailIndex;
        if (this.trailIndex < 0) {
            this.trailIndex = this.trail.length - 1;
        }
    }

    /**
     * Moves each link after this object to an older trail sample. Slot trailIndex + 1 holds the
     * newest sample, so the k-th link gets the sample from k * step pushes ago. Example with
     * length 8 and step 4: the first link reads 4 pushes back and the second 8. A third link would
     * read 12 back, which wraps to the same sample as the first.
     */
    public final void advanceTrail(final int step) {
        // Works on a local copy, so the field keeps pointing at the next write slot.
        int trailIndex = this.trailIndex;
        // A step of 0 or less moves nothing; a positive step needs linkNext to be non-null.
        if (step <= 0) {
            return;
        }
        Sprite link = this.linkNext;
        while (true) {
            trailIndex = (trailIndex + step) % this.trail.length;
            link.posX = this.trail[trailIndex][0];
            link.posY = this.trail[trailIndex][1];
            link.facing = this.trail[trailIndex][2];
            if (link.linkNext == null) {
                return;
            }
            link = link.linkNext;
        }
    }

    /**
     * Walks every link after this object, but not the object itself. which 0 edits flags and any
     * other value edits stateFlags; set 0 clears the mask bits and any other value sets them.
     * linkNext must be non-null.
     */
    public final void setChainFlags(final int which, final int set, final int mask) {
        Sprite link = this.linkNext;
        while (true) {
            if (which == 0) {
                if (set == 0) {
                    link.flags &= ~mask;
                }
                else {
                    link.flags |= mask;
                }
            }
            else if (set == 0) {
                link.stateFlags &= ~mask;
            }
            else {
                link.stateFlags |= mask;
            }
            if (link.linkNext == null) {
                return;
            }
            link = link.linkNext;
        }
    }

    /**
     * Call this before each spawnChain, which reads and advances the shared chainStep without
     * resetting it.
     */
    public static void resetChain() {
        SpriteObject.chainStep = 0;
    }

    /**
     * Spawns role-2 links of spriteType at the tail's pixel position, facing 8. Each link follows
     * the previous one and gets extras[chainStep] as its extraFlags. The loop spawns one link
     * before it tests the count. Example: after resetChain, count 3 spawns three links with
     * extras[0], extras[1] and extras[2], and leaves chainStep at 3.
     */
    public final void spawnChain(final int spriteType, final int count, final int[] extras) {
        SpriteObject tail = this;
        while (true) {
            final int slot = spawnObject(2, spriteType, tail.posX >> 8, tail.posY >> 8, 8, extras[SpriteObject.chainStep]);
            tail.linkTo(SpriteObject.objects[slot]);
            ++SpriteObject.chainStep;
            // Each link's priority is one below its predecessor's; a role-2 head at 8388608 gives
            // links at 8388607, 8388606 and so on.
            SpriteObject.objects[slot].priority = tail.priority - 1;
            if (SpriteObject.chainStep >= count) {
                break;
            }
            tail = SpriteObject.objects[slot];
        }
    }
}
