/*
 * Tests the first screens after launch, each starting at the sound question that launch waits for.
 * Each answers it with SOFT_LEFT for yes or SOFT_RIGHT for no, then follows the title intro to the
 * root menu. The continue key, the intro's own timeout and the host calling pauseApp and startApp
 * are all checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The start: sound question, title intro, and the phone pausing the game. */
public class TitleTest extends GameTest {

    @Test
    public void yesTurnsSoundOnAndStartsTheIntro() throws Exception {
        // The question is strings[30] with the label of item 9, entry 3 of its row, in place of
        // %1; sound stays off until yes.
        String label = GameScreen.strings[GameScreen.gameData[128 + 9 * 4 + 3]];
        assertEquals(GameScreen.strings[30].replace("%1", label), GameScreen.currentText);
        assertEquals(0, GameScreen.options[0]);
        press(SOFT_LEFT);
        waitFor("the intro", () -> GameScreen.titleShown && GameScreen.introStartTime != -1);
        // Yes turns sound on at volume 64, while no leaves both at 0.
        assertEquals(1, GameScreen.options[0]);
        assertEquals(64, GameScreen.options[2]);
    }

    @Test
    public void noKeepsSoundOffAndStartsTheIntro() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the intro", () -> GameScreen.titleShown && GameScreen.introStartTime != -1);
        assertFalse(GameScreen.textDialogOpen);
        assertEquals(0, GameScreen.options[0]);
        assertEquals(0, GameScreen.options[2]);
    }

    @Test
    public void continueKeyOpensTheRootMenu() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the intro", () -> GameScreen.titleShown);
        press(SELECT);
        waitFor("the root menu", () -> !GameScreen.titleScreen);
        assertEquals(0, GameScreen.menuDepth);
        assertEquals(0, GameScreen.menuStack[0]);
        assertEquals(0, GameScreen.menuType);
        assertEquals(GameScreen.strings[21], selectedLabel());
    }

    @Test
    public void theIntroEndsByItselfAfter28Seconds() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the intro", () -> GameScreen.introStartTime != -1);
        // Moving introStartTime back 27900 ms leaves 100 ms of the 28 seconds, so the title still
        // shows after 50 ms and the root menu follows soon after.
        GameScreen.introStartTime = GameScreen.frameTime - 27900;
        Thread.sleep(50);
        assertTrue(GameScreen.titleScreen);
        waitFor("the root menu", () -> !GameScreen.titleScreen && GameScreen.menuType == 0);
    }

    @Test
    public void pausingThePhoneStopsTheTuneAndLeavesTheTitle() throws Exception {
        press(SOFT_LEFT);
        waitFor("the title tune", () -> GameScreen.players[0].getState() == Player.STARTED);
        // pauseApp stops the title tune and sets hidden; startApp then lands on the root menu
        // instead of the title.
        GameScreen.host.pauseApp();
        assertTrue(GameScreen.hidden);
        assertNotEquals(Player.STARTED, GameScreen.players[0].getState());
        GameScreen.host.startApp();
        waitFor("the root menu", () -> !GameScreen.titleScreen && GameScreen.menuType == 0);
        assertFalse(GameScreen.hidden);
    }
}
