/*
 * Holds the game's shared progress state (difficulty, level, score, lives, level timer, high
 * scores) in static fields and saves it in one 1024-byte record of the record store "Daimakai".
 * Every save and load goes through writeRecord and readRecord, which add 18 to the given offset.
 * The other methods therefore use a logical layout: progress byte at 5, best scores at 6 and 10,
 * unlock tables at 14 and 20, ten top scores from 38, and a 12-byte resume slot at 79 or 91 chosen
 * by difficulty. An instance adds a thread entry that saves a resume slot, plus resource loading.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class GameSave implements Runnable {
    private Class ownerClass = getClass(); // Class for resource loading
    /**
     * 0 or 1; selects the best-score entry, the record offsets and the resume slot.
     */
    protected static int difficulty; // Difficulty setting
    protected static int flags; // Saved progress (level << 3 | mode)
    protected static int level; // Chapter index
    protected static int mode = 0; // Scene/mode index
    protected static int selection = -1;
    protected static int phase;
    protected static boolean started = false;
    protected static boolean newRecord = false; // Set when the score enters the top list
    protected static int score = 0; // Player points
    protected static int lifeCount = 4; // Lives
    private static long lastTick = 0L; // Timer baseline
    protected static int timer = 0; // Level time in seconds
    protected static int tick = 0;
    /**
     * The value at [difficulty] indexes three-entry tables for time and lives, so it must be 0..2;
     * element 0 is stored in the resume slot.
     */
    protected static int[] difficultyFactors = { 1, 1 }; // Difficulty factors
    protected static int[] bestScores = new int[2]; // High scores
    protected static int[] topScores = new int[10]; // Top scores
    protected static int status = 0; // Status flag
    protected static int progressFlags = 0; // Checkpoint bits of the last readFlags()
    /**
     * Only row 2 is loaded, saved and unlocked; its first byte tells loadFullState that the stored
     * copy is valid.
     */
    protected static byte[][] patternsA = { { 0, 0, 1, 2, 0, 1 },
            { 0, 0, 1, 2, 0, 1 }, { 0, 0, 1, 2, 0, 1 } }; // Data table A
    protected static byte[][] patternsB = {
            { 0, 1, 2, 3, 4, 6, 1, 1, 0, 3, 4, 7, 2, 2, 6, 0, 0, 5 },
            { 0, 1, 2, 3, 4, 6, 1, 1, 0, 3, 4, 7, 2, 2, 6, 0, 0, 5 },
            { 0, 1, 2, 3, 4, 6, 1, 1, 0, 3, 4, 7, 2, 2, 6, 0, 0, 5 } }; // Data
                                                                        // table
                                                                        // B
    protected int idleCount = 0;
    protected int elapsed = 0;
    public int volume = 0;
    public int vibrate = 0;
    protected int lastKey = 0;
    protected int hold = 0;
    protected int repeat = 0;
    protected int scrollX = 0;
    protected int pending = 0;

    protected static void begin() {
        lastTick = System.currentTimeMillis();
        setTimerFromDifficulty();
        status = 0;
    }

    /**
     * For example, factor 1 gives 300 seconds, or 420 in mode 4 before phase 2.
     */
    protected static final void setTimerFromDifficulty() {
        timer = new int[] { 360, 300, 240 }[difficultyFactors[difficulty]];
        if (mode == 4 && phase < 2) {
            timer += 120;
        }
    }

    // Re-baselines the level timer after a pause so the paused time is not counted.
    protected static void resumeTimer() {
        lastTick = System.currentTimeMillis();
    }

    /**
     * Counts down at most one second per call, because lastTick is reset to now; a call after a
     * two-second gap still removes only one second. While bit 0 or 0x1000 of player.flags2 is set
     * it returns false and does not count.
     */
    protected static final boolean isTimeUp() {
        if ((GameWorld.player.flags2 & 1) != 0 || (GameWorld.player.flags2 & 0x1000) != 0) {
            return false;
        }
        if (lastTick <= System.currentTimeMillis() - 1000L) {
            lastTick = System.currentTimeMillis();
            if (timer > 0) {
                timer--;
            }
        }
        if (timer <= 0) {
            return true;
        }
        return false;
    }

    protected static final void addScore(int points) {
        // Clamps at 9999999, the seven-digit maximum, and raises the best score of the current
        // difficulty.
        if (score + points > 9999999) {
            score = 9999999;
        } else {
            score += points;
        }
        if (score > bestScores[difficulty]) {
            bestScores[difficulty] = score;
        }
    }

    protected static final void initLives() {
        // 8, 5 or 4 lives for factors 0, 1 and 2.
        lifeCount = new int[] { 8, 5, 4 }[difficultyFactors[difficulty]];
    }

    protected static final void incrementLives(int count) {
        // Adds one life, capped at 8.
        if (lifeCount + 1 > 8) {
            lifeCount = 8;
            return;
        }
        lifeCount++;
    }

    protected final void resetCounters() {
        idleCount = 0;
        pending = 0;
    }

    protected static final void saveFlags() {
        byte[] data = new byte[1];
        // Stored progress only rises. The level goes in the upper bits and the mode in the low
        // three, so level 2 with mode 3 gives 19.
        if (flags < (level << 3 | mode)) {
            flags = level << 3 | mode;
        }
        data[0] = (byte) GameSave.flags;
        writeRecord(5, data);
    }

    protected static final void saveBestScores() {
        byte[] data;
        // The best score for difficulty d is stored at 6 + 4d and rewritten only when the current
        // one is higher.
        int stored = readInt(data = readRecord(6 + (difficulty << 2), 4), 4);
        if (bestScores[difficulty] > stored) {
            writeInt(data, 4, bestScores[difficulty]);
            writeRecord(6 + (difficulty << 2), data);
        }
    }

    protected static final void insertScore() {
        int offset = 0;
        byte[] data = new byte[40];
        int[] pair = new int[2];
        int insertAt = 0;
        newRecord = false;
        int idx = 0;
        // Finds the first entry below the score. For example, with {50, 40, 30, 20} and score 35
        // it takes index 2, puts 35 there and keeps 30 in pair[0].
        while (idx < 10) {
            if (topScores[idx] >= score) {
                idx++;
                continue;
            }
            insertAt = idx;
            pair[0] = topScores[idx];
            topScores[idx] = score;
            newRecord = true;
            break;
        }
        // Pushes each later entry down one place. In the example, 20 is replaced by 30 and 20
        // moves on, so the last entry drops off. If nothing was inserted, every entry is at least
        // the score and nothing moves.
        for (int pos = insertAt; pos < 10; pos++) {
            if (topScores[pos] < score) {
                pair[1] = topScores[pos];
                topScores[pos] = pair[0];
                pair[0] = pair[1];
            }
        }
        for (int pos = 0; pos < 10; pos++) {
            // offset grows by 4 before each write, so entry i fills bytes 4i..4i+3 of the 40 bytes
            // stored at 38.
            writeInt(data, offset += 4, topScores[pos]);
        }
        writeRecord(38, data);
    }

    protected static final void markPatternUnlocked(int which) {
        // Setting byte 0 of row 2 to 1 makes loadFullState copy the stored row instead of keeping
        // the defaults.
        if (which == 0) {
            patternsA[2][0] = 1;
            writeRecord(14, patternsA[2]);
            return;
        }
        patternsB[2][0] = 1;
        writeRecord(20, patternsB[2]);
    }

    protected static final void loadFullState() {
        int offset = 0;
        // Reads 82 bytes from 5, covering the progress byte, both best scores, both tables and the
        // top list.
        byte[] data = readRecord(5, 9 + patternsA[0].length + patternsB[0].length + 49);
        offset++;
        flags = data[0];
        bestScores[0] = readInt(data, offset += 4);
        // A stored zero means never saved, so the default 50000 is used.
        if (bestScores[0] == 0) {
            bestScores[0] = 50000;
        }
        bestScores[1] = readInt(data, offset += 4);
        // A table is copied only when its stored first byte is nonzero; otherwise its bytes are
        // skipped and the defaults stay.
        if (data[offset] == 0) {
            offset += patternsA[0].length;
        } else {
            for (int i = 0; i < patternsA[0].length; i++) {
                patternsA[2][i] = data[offset++];
            }
        }
        if (data[offset] == 0) {
            offset += patternsB[0].length;
        } else {
            for (int i = 0; i < patternsB[0].length; i++) {
                patternsB[2][i] = data[offset++];
            }
        }
        for (int i = 0; i < 10; i++) {
            topScores[i] = readInt(data, offset += 4);
            if (topScores[i] == 0) {
                // Empty entries get 50000, 45000 and so on down to 5000.
                topScores[i] = 50000 - (i * 5000);
            }
        }
        tick = patternsA[2][4];
    }

    protected static final void loadBasicState() {
        byte[] data;
        // Same layout as the start of loadFullState: flag byte, then best scores ending at 5 and
        // 9.
        flags = (data = readRecord(5, 9))[0];
        bestScores[0] = readInt(data, 5);
        if (bestScores[0] == 0) {
            bestScores[0] = 50000;
        }
        bestScores[1] = readInt(data, 9);
    }

    /**
     * Slot layout: byte 0 is the state (0 clears the slot), then factor, level, mode, phase,
     * stage, attack mode and lives, with the score in bytes 8..11. Difficulty 0 uses 79; any other
     * uses 91.
     */
    protected static final synchronized void saveState(int state) {
        byte[] data;
        (data = new byte[12])[0] = (byte) state;
        if (state != 0) {
            data[1] = (byte) GameSave.difficultyFactors[0];
            data[2] = (byte) level;
            data[3] = (byte) mode;
            data[4] = (byte) phase;
            data[5] = (byte) GameWorld.stageNumber;
            data[6] = (byte) Character.attackMode;
            data[7] = (byte) lifeCount;
            writeInt(data, 12, score);
        }
        if (difficulty == 0) {
            writeRecord(79, data);
            return;
        }
        writeRecord(91, data);
    }

    protected final synchronized void startThread() {
        // Runs run on a new thread, so saving resume state 1 does not block the caller.
        new Thread(this).start();
    }

    public final synchronized void run() {
        saveState(1);
    }

    /**
     * Restores the slot written by saveState without checking its state byte, so a cleared slot
     * loads as zeros.
     */
    protected static final void loadState() {
        byte[] data;
        if (difficulty == 0) {
            data = readRecord(79, 12);
        } else {
            data = readRecord(91, 12);
        }
        difficultyFactors[0] = data[1];
        level = data[2];
        mode = data[3];
        phase = data[4];
        GameWorld.stageNumber = data[5];
        Character.attackMode = data[6];
        lifeCount = data[7];
        score = readInt(data, 12);
    }

    // Continue after game over: the next stage replays the saved checkpoint.
    protected static final void continueGame() {
        loadState();
        addScore(0);
    }

    protected static final int readFlags() {
        // One 24-byte read covers both slots. Bit 0 is set when the slot at 79 has a nonzero state
        // byte, bit 1 when the slot at 91 does.
        byte[] data = readRecord(79, 24);
        int result = 0;
        if (data[0] != 0) {
            result = 1;
        }
        if (data[12] != 0) {
            result |= 2;
        }
        progressFlags = result;
        return result;
    }

    // Writes a big-endian int into the four bytes ending at offset
    private static final void writeInt(byte[] data, int offset, int value) {
        data[offset - 4] = (byte) (value >>> 24);
        data[offset - 3] = (byte) (value >> 16);
        data[offset - 2] = (byte) (value >> 8);
        data[offset - 1] = (byte) value;
    }

    // Reads a big-endian int from the four bytes ending at offset
    private static final int readInt(byte[] data, int offset) {
        return 0
                | ((data[offset - 4] & 0xFF) << 24)
                | ((data[offset - 3] & 0xFF) << 16)
                | ((data[offset - 2] & 0xFF) << 8)
                | (data[offset - 1] & 0xFF);
    }

    /**
     * Reads each named resource fully into a byte array and prints its name. Any failure,
     * including a missing resource, whose stream is null, makes the whole call return null.
     */
    protected final synchronized byte[][] readResources(String[] names) {
        try {
            byte[][] result = new byte[names.length][];
            for (int i = 0; i < names.length; i++) {
                System.out.println(names[i]);
                InputStream resourceAsStream = ownerClass.getResourceAsStream(names[i]);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int b = resourceAsStream.read(); b != -1; b = resourceAsStream.read()) {
                    bytes.write(b);
                }
                result[i] = bytes.toByteArray();
                resourceAsStream.close();
            }
            return result;
        } catch (Exception err) {
            return null;
        }
    }

    private static synchronized boolean writeRecord(int offset, byte[] data) {
        try {
            RecordStore store;
            // Reads record 1, copies data over it at offset + 18 and writes the whole record back.
            // The store is opened without creation, and any exception is printed and returns
            // false.
            byte[] record = (store = RecordStore.openRecordStore("Daimakai", false)).getRecord(1);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, 1024);
            }
            System.arraycopy(data, 0, record, offset + 18, data.length);
            store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
            return true;
        } catch (Exception err) {
            System.out.println(new StringBuffer().append("write:").append(err).toString());
            return false;
        }
    }

    private static synchronized byte[] readRecord(int offset, int length) {
        try {
            byte[] data = new byte[1024];
            RecordStore store;
            // Creates the store and a zeroed 1024-byte record 1 on first use, so a fresh store
            // reads as zeros, which callers treat as defaults. Returns null on any exception.
            if ((store = RecordStore.openRecordStore("Daimakai", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, 1024);
            }
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            byte[] out = new byte[length];
            System.arraycopy(record, offset + 18, out, 0, length);
            System.gc();
            return out;
        } catch (Exception err) {
            System.out.println(new StringBuffer().append("read:").append(err).toString());
            return null;
        }
    }
}
