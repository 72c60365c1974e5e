/*
 * Checks which championship cups the cup screen opens. Each cup's flag is read straight from the
 * game's item table, and the screen is reached from the root menu through item 1. A won cup is set
 * up by writing options[5] before a restart, so the exit saves it and the relaunch reads it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The championship's cup screen. */
public class CupTest extends GameTest {

    /**
     * Entry 2 of the four-entry row for item 22 + cup, in rows starting at offset 128; cup 1 reads
     * gameData[128 + 23 * 4 + 2], that is gameData[222], and 0 means open.
     */
    static short cupFlag(int cup) {
        return GameScreen.gameData[128 + (22 + cup) * 4 + 2];
    }

    static void toCupScreen() throws InterruptedException {
        toRootMenu(false);
        choose(1);
        waitFor("the cup screen", () -> GameScreen.menuType == 2);
    }

    @Test
    public void aFreshStartOpensOnlyTheFirstCup() throws Exception {
        toCupScreen();
        assertEquals(0, cupFlag(0));
        assertEquals(1, cupFlag(1));
        assertEquals(1, cupFlag(2));
        assertEquals(GameScreen.strings[12].replace("%1", "0"), GameScreen.selectionText);
        // Up and down cycle the three cups.
        press(UP);
        assertEquals(1, GameScreen.selectedIndex);
        press(DOWN);
        press(DOWN);
        assertEquals(2, GameScreen.selectedIndex);
        press(SELECT);
        assertFalse(GameScreen.menuLocked);
        assertEquals(2, GameScreen.menuType);
    }

    @Test
    public void aWonCupOpensTheNextAfterARestart() throws Exception {
        GameScreen.options[5] = 1;
        restart();
        toCupScreen();
        assertEquals(0, cupFlag(0));
        assertEquals(0, cupFlag(1));
        assertEquals(1, cupFlag(2));
    }
}
