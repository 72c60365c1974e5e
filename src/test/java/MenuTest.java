/*
 * Drives the root menu, the options list, the help and about text pages and the exit question with
 * key presses, then asserts on the menu stack, selection and scroll fields the game keeps in
 * static state. Most tests reach the root menu with sound off. The exit test answers yes to sound,
 * so the volume of 64 is the value written to "ropt" and read back by a fresh launch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menus, their text pages and the exit question. */
public class MenuTest extends GameTest {

    @Test
    public void upAndDownWrapAroundAndSkipGreyItems() throws Exception {
        toRootMenu(false);
        press(UP);
        // UP from index 0 wraps to the last item, itemCount - 1, and DOWN from there wraps back to
        // 0.
        assertEquals(GameScreen.itemCount - 1, GameScreen.selectedIndex);
        press(DOWN);
        assertEquals(0, GameScreen.selectedIndex);
        choose(2);
        assertEquals(4, GameScreen.menuStack[1]);
        // Options: volume, vibration, then item 16, which the code keeps grey.
        assertEquals(1, GameScreen.gameData[128 + 16 * 4 + 2]);
        // With volume selected, the first DOWN reaches vibration and the second skips grey item 16
        // and wraps to 0; UP from 0 also skips it and lands on 1.
        press(DOWN);
        press(DOWN);
        assertEquals(0, GameScreen.selectedIndex);
        press(UP);
        assertEquals(1, GameScreen.selectedIndex);
    }

    @Test
    public void backReturnsToTheOldSelection() throws Exception {
        toRootMenu(false);
        choose(3);
        assertEquals(1, GameScreen.menuDepth);
        assertEquals(6, GameScreen.menuStack[1]);
        press(SOFT_RIGHT);
        assertEquals(0, GameScreen.menuDepth);
        // SOFT_RIGHT pops back to depth 0 and restores the selection on the item that opened menu
        // 6, whose label is strings[5].
        assertEquals(GameScreen.strings[5], selectedLabel());
    }

    @Test
    public void helpScrollsToItsEnd() throws Exception {
        toRootMenu(false);
        choose(4);
        assertEquals(1, GameScreen.menuType);
        assertTrue(GameScreen.maxScroll > 0);
        press(UP);
        assertEquals(0, GameScreen.textScroll);
        // Pressing DOWN maxScroll + 1 times shows that the scroll stops at maxScroll instead of
        // going past it.
        for (int i = 0; i <= GameScreen.maxScroll; i++) {
            press(DOWN);
        }
        assertEquals(GameScreen.maxScroll, GameScreen.textScroll);
        press(UP);
        assertEquals(GameScreen.maxScroll - 1, GameScreen.textScroll);
    }

    @Test
    public void aboutEndsWithTheVersion() throws Exception {
        toRootMenu(false);
        choose(6);
        assertEquals(3, GameScreen.menuStack[1]);
        assertEquals(GameScreen.strings[2], GameScreen.lineTexts[GameScreen.lineCount - 1]);
    }

    @Test
    public void backAtTheRootAsksBeforeExitingAndNoStays() throws Exception {
        toRootMenu(false);
        press(SOFT_RIGHT);
        assertTrue(GameScreen.textDialogOpen);
        assertEquals(GameScreen.strings[30].replace("%1", GameScreen.strings[7]), GameScreen.currentText);
        press(SOFT_RIGHT);
        assertFalse(GameScreen.textDialogOpen);
        assertEquals(0, GameScreen.menuDepth);
        assertNotNull(GameMidlet.canvas);
    }

    @Test
    public void yesToExitEndsTheMidletAndSavesTheOptions() throws Exception {
        toRootMenu(true);
        Thread thread = GameScreen.gameThread;
        choose(5);
        assertTrue(GameScreen.textDialogOpen);
        // The press goes straight to the canvas, with no release and no wait on the key queue,
        // because the game thread is expected to end on it; join then checks that it ended within
        // 5 seconds.
        whileGameWaits(() -> GameScreen.instance.keyPressed(SELECT));
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNull(GameMidlet.canvas);
        launch();
        // The volume chosen by "yes" was saved in "ropt" on the way out.
        assertEquals(64, GameScreen.savedVolume);
    }
}
