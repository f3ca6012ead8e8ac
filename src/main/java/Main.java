import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
    private GameCanvas gameScreen = new GameCanvas(this);
    private static Display display;

    public final void startApp() {
        // Back from pauseApp the canvas is still current: it is told that it shows again, since
        // setting it anew would also hide it (MicroEmulator queues a hideNotify after the show).
        if ((display = Display.getDisplay(this)).getCurrent() == this.gameScreen) {
            this.gameScreen.showNotify();
        } else {
            display.setCurrent(this.gameScreen);
        }
    }

    public final void pauseApp() {
        GameWorld.paused = true; // 일시중지
        GameCanvas.pressedKeys = 0; // 눌린
        GameCanvas.pendingKeys = 0; // 보류
        GameCanvas.stopMusic();
        GameCanvas.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {}
}
