/*
 * Starts the game. The constructor stores the MIDlet in a static field so that other classes can
 * reach its Display, and startApp builds the game screen once and shows it on each start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    public static GameMIDlet instance = null;
    private GameScreen screen = null;

    public GameMIDlet() {
        GameMIDlet.instance = this;
    }

    protected final void startApp() {
        if (this.screen == null) {
            this.screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(this.screen);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
