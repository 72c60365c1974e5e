import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet before each test in the headless emulator and drives it through
 * GameScreen.instance.keyPressed/keyReleased. Record stores are files under a temporary home, so
 * they outlive a restart and are wiped before each test.
 */
public abstract class GameTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    static final File HOME;

    static {
        try {
            HOME = Files.createTempDirectory("phone").toFile();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("user.home", HOME.getPath());
    }

    @Before
    public void startFresh() throws Exception {
        wipe(new File(HOME, ".microemulator"));
        launch();
    }

    @After
    public void stop() throws Exception {
        Thread thread = GameScreen.gameThread;
        if (GameMidlet.canvas != null) {
            GameScreen.host.quit();
        }
        if (thread != null) {
            thread.join(10000);
        }
    }

    static void wipe(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                wipe(child);
            }
        }
        file.delete();
    }

    /** Starts the MIDlet as the phone does and waits for the sound question on the title. */
    static void launch() throws Exception {
        // As a new class load would: no sound players (the previous MIDlet's were closed), no
        // game started from the menus yet, no frame asked for.
        GameScreen.soundReady = false;
        GameScreen.tipsEnabled = false;
        GameScreen.repaintRequested = false;
        GameScreen previous = GameScreen.instance;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMidlet"});
        // showNotify clears the keys before the canvas counts as shown.
        waitFor("the sound question", () -> GameScreen.instance != previous && GameScreen.instance.isShown()
                && GameScreen.titleScreen && GameScreen.textDialogOpen);
        // The run loop clears them once more before its first frame: '1', which the question
        // ignores, is held once the loop takes keys.
        for (int i = 0; i < 20 && !GameScreen.keyDown['1' + 50]; i++) {
            send('1', true);
        }
        send('1', false);
    }

    /** Ends the MIDlet through its own exit and starts it again on the same record stores. */
    static void restart() throws Exception {
        Thread thread = GameScreen.gameThread;
        GameScreen.host.quit();
        thread.join(10000);
        launch();
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Runs the action on the emulator's event thread, as the phone runs key events, once the game
     * thread sleeps (waiting for that very thread to paint, or idle), so that the game sees all
     * of it at once.
     */
    static void whileGameWaits(Runnable action) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        GameMidlet.display.callSerially(() -> {
            Thread game = GameScreen.gameThread;
            long end = System.currentTimeMillis() + 2000;
            while (game != null && game.getState() != Thread.State.WAITING
                    && game.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            action.run();
            done.countDown();
        });
        done.await();
    }

    /** Hands a key event to the canvas and waits until the game has taken it. */
    static void send(int keyCode, boolean down) throws InterruptedException {
        whileGameWaits(() -> {
            if (down) {
                GameScreen.instance.keyPressed(keyCode);
            } else {
                GameScreen.instance.keyReleased(keyCode);
            }
        });
        waitFor("the key event", () -> GameScreen.keyQueueSize == 0);
    }

    static void press(int keyCode) throws InterruptedException {
        send(keyCode, true);
        send(keyCode, false);
    }

    /** Answers the sound question and leaves the intro for the root menu. */
    static void toRootMenu(boolean sound) throws InterruptedException {
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the intro", () -> GameScreen.titleShown);
        press(SELECT);
        waitFor("the root menu", () -> !GameScreen.titleScreen && GameScreen.menuDepth == 0);
    }

    /** The label of the selected list item. */
    static String selectedLabel() {
        return GameScreen.strings[GameScreen.gameData[128 + GameScreen.menuItemIds[GameScreen.selectedIndex] * 4 + 3]];
    }

    /** Moves down to the item with this id and selects it. */
    static void choose(int itemId) throws InterruptedException {
        for (int i = 0; i < 8 && GameScreen.menuItemIds[GameScreen.selectedIndex] != itemId; i++) {
            press(DOWN);
        }
        press(SELECT);
    }
}
