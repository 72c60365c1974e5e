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
        // As a new class load would: no sound players (the previous MIDlet's were closed), and
        // no game started from the menus yet.
        GameScreen.soundReady = false;
        GameScreen.bonusEnabled = false;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMidlet"});
        // showNotify and the run loop each clear the keys once before the first frame.
        waitFor("the sound question", () -> GameScreen.instance != null && GameScreen.instance.isShown()
                && GameScreen.titleScreen && GameScreen.textDialogOpen);
        int frame = GameScreen.frameCounter;
        waitFor("the game loop", () -> GameScreen.frameCounter > frame + 2 && GameScreen.frameReady);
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
     * Hands a key event to the canvas from the emulator's event thread, as the phone does, once
     * the game thread sleeps (waiting for that very thread to paint, or idle): the game reads
     * and then clears its key queue without a lock, and an event in between would be lost. Then
     * waits until the game has taken the event.
     */
    static void send(int keyCode, boolean down) throws InterruptedException {
        CountDownLatch sent = new CountDownLatch(1);
        GameMidlet.display.callSerially(() -> {
            Thread game = GameScreen.gameThread;
            long end = System.currentTimeMillis() + 2000;
            while (game != null && game.getState() != Thread.State.WAITING
                    && game.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            if (down) {
                GameScreen.instance.keyPressed(keyCode);
            } else {
                GameScreen.instance.keyReleased(keyCode);
            }
            sent.countDown();
        });
        sent.await();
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
