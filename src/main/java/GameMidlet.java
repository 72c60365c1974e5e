/*
 * Binds the MIDlet lifecycle to one GameScreen kept in static fields: construction gets the
 * Display, builds the canvas and starts its game thread; startApp shows it and clears
 * GameScreen.hidden, pauseApp hides it and sets the flag, and destroyApp stops the game and nulls
 * both statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    public static Display display;
    public static GameScreen canvas;

    @Override
    public final void startApp() {
        // Setting the canvas that is already current would make the emulator hide it again
        // right after showing it, and the game would stay hidden after a pause.
        if (GameMidlet.display.getCurrent() != GameMidlet.canvas) {
            GameMidlet.display.setCurrent(GameMidlet.canvas);
        }
        GameScreen.hidden = false;
    }

    @Override
    public final void pauseApp() {
        if (GameMidlet.canvas != null) {
            GameMidlet.canvas.hideNotify();
        }
        notifyPaused();
        GameScreen.hidden = true;
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        if (GameMidlet.canvas != null) {
            GameScreen.stopGame();
        }
        GameMidlet.canvas = null;
        if (GameMidlet.display != null) {
            GameMidlet.display.setCurrent(null);
        }
        GameMidlet.display = null;
        notifyDestroyed();
    }

    public final void quit() {
        destroyApp(false);
    }

    public GameMidlet() {
        GameMidlet.display = Display.getDisplay(this);
        try {
            // If this constructor throws, canvas stays null and the thread never starts, a case
            // the null checks in pauseApp and destroyApp allow for.
            GameMidlet.canvas = new GameScreen(this);
            GameScreen.gameThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
