// The game loop: repaints the game screen at a steady pace while not paused.
public final class MrAn implements Runnable {
    /**
     * The pause between frames gives about ten repaint requests a second while the loop is not
     * paused.
     */
    private static final long FRAME_MILLIS = 100L;
    public static Thread gameThread = null;
    private GameScreen screen = null;
    /**
     * It is volatile because the command handler and the form's thread call pause and resume while
     * run reads the flag every frame.
     */
    volatile boolean paused = false;

    public MrAn(GameScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        while (true) {
            if (!this.paused) {
                // When paused, the loop keeps sleeping instead of exiting, so resume takes effect
                // within one frame.
                this.screen.repaint();
            }
            try {
                Thread.sleep(FRAME_MILLIS);
            }
            catch (InterruptedException err) {
                err.printStackTrace();
            }
        }
    }

    public final void pause() {
        this.paused = true;
    }

    public final void resume() {
        this.paused = false;
    }
}
