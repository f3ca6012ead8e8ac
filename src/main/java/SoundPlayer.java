/*
 * Plays sounds listed by file name, with MIDI music on midiPlayer and .wav or .awb samples on
 * wavPlayer. The static state chooses between starting players already held in clipPlayers (states
 * 0, 1, 5) and creating a player from the resource file on each play (states 6, 7). The
 * constructor sets state 6. Players and state are static, so every instance shares them; play and
 * stopMusic are synchronized on the instance.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class SoundPlayer {
    /**
     * Indexed like soundFiles; read only in states 0, 1 and 5.
     */
    private static Player[] clipPlayers;
    private static Player midiPlayer;
    private static Player wavPlayer;
    private static int state;
    private static String[] soundFiles;
    /**
     * Index of the sample currently loaded into wavPlayer in states 6 and 7, or -1 when none is
     * loaded.
     */
    private int currentIndex = -1;

    /**
     * Every file name must contain a '.', or the substring calls in loadSound and play throw.
     */
    SoundPlayer(int i, String filenames[]) {
        state = 6;
        soundFiles = filenames;
    }

    /**
     * Looks up "/" plus the name on the class path and picks the MIME type from the extension. On
     * an exception or an unknown extension, the player fields keep their previous value.
     */
    private void loadSound(int index) {
        String ext = soundFiles[index].substring(soundFiles[index].lastIndexOf('.'))
                .toLowerCase();
        try {
            if (ext.equals(".mid")) {
                midiPlayer = Manager.createPlayer(getClass()
                        .getResourceAsStream(
                                (new StringBuffer()).append("/")
                                        .append(soundFiles[index]).toString()),
                        "audio/midi");
                return;
            }
            if (ext.equals(".wav")) {
                wavPlayer = Manager.createPlayer(getClass()
                        .getResourceAsStream(
                                (new StringBuffer()).append("/")
                                        .append(soundFiles[index]).toString()),
                        "audio/x-wav");
                return;
            }
            if (ext.equals(".awb")) {
                wavPlayer = Manager.createPlayer(getClass()
                        .getResourceAsStream(
                                (new StringBuffer()).append("/")
                                        .append(soundFiles[index]).toString()),
                        "audio/amr-wb");
                return;
            }
            System.out.println("No this type of sound!!");
            return;
        } catch (IOException e) {
            return;
        } catch (MediaException e) {
            return;
        }
    }

    // synchronized: the emulator's thread (hideNotify, showNotify, pauseApp, startApp) and the
    // game thread both stop and play the music, one at a time
    final synchronized void play(int index, int loopCount) {
        // A negative index means no sound.
        if (index < 0)
            return;
        boolean isSample = false;
        String ext = soundFiles[index].substring(soundFiles[index].lastIndexOf('.'))
                .toLowerCase();
        if (ext.equals(".wav") || ext.equals(".awb"))
            isSample = true;
        // Music replaces the current music; samples play over it.
        if (!isSample)
            stopMusic();
        try {
            switch (state) {
            case 0:
            case 1:
            case 5:
                // In MMAPI, setLoopCount(0) is rejected and -1 loops without end, so 0 here means
                // endless looping.
                if (loopCount == 0)
                    loopCount = -1;
                if (isSample) {
                    // Sounds 9 to 12 are skipped while any sample is still playing.
                    if (index < 13 && index > 8 && wavPlayer != null
                            && wavPlayer.getState() == Player.STARTED)
                        break;
                    releaseWavPlayer();
                    wavPlayer = clipPlayers[index];
                    wavPlayer.setLoopCount(loopCount);
                    wavPlayer.start();
                } else {
                    midiPlayer = clipPlayers[index];
                    midiPlayer.setLoopCount(loopCount);
                    midiPlayer.start();
                }
                break;

            case 6:
            case 7:
                if (loopCount == 0)
                    loopCount = -1;
                if (isSample) {
                    // An .awb sample never interrupts a playing sample.
                    if (ext.equals(".awb") && wavPlayer != null
                            && wavPlayer.getState() == Player.STARTED)
                        break;
                    if (index < 13 && index > 8 && wavPlayer != null
                            && wavPlayer.getState() == Player.STARTED)
                        break;
                    // Replaying the same sample reuses the loaded player. stopMusic resets
                    // currentIndex, so the next play loads the file again.
                    if (index != currentIndex)
                    {
                        releaseWavPlayer();
                        loadSound(index);
                    }
                    // If loading failed, the exception is caught below and printed with state and
                    // index.
                    wavPlayer.setLoopCount(loopCount);
                    wavPlayer.start();
                    currentIndex = index;
                } else {
                    // Music is loaded again from its file on every play.
                    loadSound(index);
                    midiPlayer.setLoopCount(loopCount);
                    midiPlayer.start();
                }
                break;

            default:
                break;
            }
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("state:")
                    .append(state).append(" no:").append(index).append(" Bug:")
                    .append(e).toString());
        }
    }

    /**
     * In states 6 and 7 the player is also closed, because it is created again on the next load.
     */
    private static void releaseWavPlayer() {
        switch (state) {
        case 0:
        case 1:
        case 5:
            try {
                if (wavPlayer != null) {
                    wavPlayer.stop();
                    wavPlayer.deallocate();
                    wavPlayer = null;
                }
            } catch (MediaException e) {
                //do nothing
            }
            return;

        case 6:
        case 7:
            try {
                if (wavPlayer != null) {
                    wavPlayer.stop();
                    wavPlayer.deallocate();
                    wavPlayer.close();
                    wavPlayer = null;
                }
            } catch (MediaException e) {
                //do nothing
            }
            return;

        default:
            return;
        }
    }

    final synchronized void stopMusic() {
        currentIndex = -1;
        switch (state) {
        case 0:
        case 1:
        case 5:
            try {
                if (midiPlayer != null) {
                    midiPlayer.stop();
                    midiPlayer.deallocate();
                    midiPlayer = null;
                }
            } catch (MediaException e) {
                //do nothing
            }
            return;

        case 6:
        case 7:
            try {
                // a player that reached its end closes itself (the emulator's does, from its own thread),
                // before this check or between it and stop(), which then throws: either way it is skipped
                if (midiPlayer != null && midiPlayer.getState() != Player.CLOSED) {
                    midiPlayer.stop();
                    midiPlayer.deallocate();
                    midiPlayer.close();
                    midiPlayer = null;
                }
            } catch (MediaException e) {
              //do nothing
            } catch (IllegalStateException e) {
              //closed meanwhile, as above
            }
            return;

        default:
            return;
        }
    }
}
