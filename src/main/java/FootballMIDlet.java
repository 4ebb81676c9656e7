/*
 * Runs the match on the game canvas: the first start loads the data and builds the canvas, each
 * start shows it and starts its loop thread, and pause or destroy stops that loop.
 */
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the match on the game canvas.
 */
public final class FootballMIDlet extends MIDlet {
    private GameUtil canvas;

    protected void startApp() {
        // After a pause the same canvas is reused, so the data is loaded only once.
        if (this.canvas == null) {
            try {
                GameUtil.load(this);
            } catch (IOException e) {
                // startApp cannot throw a checked exception, so a failed load is rethrown
                // unchecked.
                throw new RuntimeException(e.toString());
            }
            this.canvas = new GameUtil(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.start();
    }

    protected void pauseApp() {
        this.canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.stop();
    }
}
