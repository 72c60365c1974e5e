/*
 * Plays cups and single races end to end by steering the shared game state. The helpers wait on
 * screenState (1 track map, 2 countdown, 3 racing, 4 finished, 5 race results, as the wait labels
 * name them) and write into carState to finish or crash at once. carState keeps seven cars per
 * field, the player first: x at 35 + car, y at 42 + car and the finishing place at 98 + car, which
 * stays -1 until that car finishes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Championship cups, single races and pausing a race. */
public class RaceTest extends GameTest {

    /** Presses the continue key until the condition holds (a message may have several pages). */
    static void continueUntil(String what, Condition condition) throws InterruptedException {
        // Up to ten presses, each made only while the condition still fails, so a condition
        // already met costs none; the final waitFor still fails with a message if ten pages were
        // not enough.
        for (int i = 0; i < 10 && !condition.holds(); i++) {
            press(SELECT);
        }
        waitFor(what, condition);
    }

    /** Waits through the countdown, then puts the player just past the finish line. */
    static void finishRace() throws InterruptedException {
        waitFor("the race", () -> GameScreen.screenState == 3);
        // 34600 is written as the player's x, the value the description calls just past the finish
        // line; the game's own loop then finishes the race.
        GameScreen.carState[35] = 34600;
        // messagePaged marks the finish message as being on screen, so the caller can page through
        // it next.
        waitFor("the finish", () -> GameScreen.screenState == 4 && GameScreen.messagePaged);
    }

    /**
     * Puts the player ahead of the others at tile 20, row 4 of the first track, and drives it up
     * into the wall above at full speed.
     */
    static void crashIntoTheWall() throws InterruptedException {
        // Done while the game thread sleeps, so the game sees the new position, tiles and speed
        // all at once rather than between writes.
        whileGameWaits(() -> {
            // 20 * 256 + 128 = 5248 puts x within tile 20, and 4 * 256 + 8 = 1032 puts y just
            // inside row 4; slots 63 and 70 get the same tile 20 and row 4.
            GameScreen.carState[35] = 20 * 256 + 128;
            GameScreen.carState[42] = 4 * 256 + 8;
            GameScreen.carState[63] = 20;
            GameScreen.carState[70] = 4;
            // Slot 28 at -16000 is the upward full-speed motion named in the description.
            GameScreen.carState[28] = -16000;
        });
    }

    static void startCup(boolean sound) throws InterruptedException {
        toRootMenu(sound);
        choose(1);
        // SELECT on the cup screen opens the first cup, the only one open on a fresh start.
        press(SELECT);
        waitFor("the track map", () -> GameScreen.inGame && GameScreen.screenState == 1);
    }

    /** The single race's result message for level 1 and that place, up to the score. */
    static void assertMessage(int id, String place) {
        // For level 1, %1 becomes "1" and %2 the place number with its suffix string; the
        // comparison stops at %3, the score, which differs from race to race.
        String text = GameScreen.strings[id].replace("%1", "1").replace("%2", place);
        assertEquals(text.substring(0, text.indexOf("%3")), GameScreen.textBody.substring(0, text.indexOf("%3")));
    }

    static void startSingleRace() throws InterruptedException {
        toRootMenu(false);
        // Item 17 of the root menu starts a single race, which shows a message before its
        // countdown.
        choose(17);
        waitFor("the first message", () -> GameScreen.inGame && GameScreen.messagePaged);
    }

    @Test
    public void aChampionshipWonOnAllThreeTracksWinsTheCup() throws Exception {
        startCup(false);
        for (int stage = 0; stage < 3; stage++) {
            assertEquals(stage, GameScreen.levelIndex);
            assertEquals(stage, GameScreen.stageIndex);
            press(SELECT);
            waitFor("the countdown", () -> GameScreen.screenState == 2);
            finishRace();
            // Slot 98 is the player's place, 1 here because no rival was moved past the line.
            assertEquals(1, GameScreen.carState[98]);
            continueUntil("the race results", () -> GameScreen.screenState == 5);
            assertEquals(0, GameScreen.raceOrder[0]);
            press(SELECT);
            assertEquals(6, GameScreen.screenState);
            assertEquals(0, GameScreen.championshipOrder[0]);
            // racePoints[21] grows by 6 for each won stage, to 6, 12 and then 18, the figure the
            // final text and options[8] also carry.
            assertEquals(6 * (stage + 1), GameScreen.racePoints[21]);
            if (stage < 2) {
                press(SELECT);
                waitFor("the next track", () -> GameScreen.screenState == 1);
            }
        }
        // No SELECT follows the third table, so the cup-won text is checked with its %3 replaced
        // by the 18 points.
        assertEquals(GameScreen.strings[92].replace("%3", "18"), GameScreen.textBody);
        press(SELECT);
        waitFor("the menus", () -> !GameScreen.inGame);
        // Back in the menus: menu 9 with index 1 selected, the win in options[5], the 18 points in
        // options[8], options[13] set, and cup 1 now open.
        assertEquals(9, GameScreen.menuStack[1]);
        assertEquals(1, GameScreen.options[5]);
        assertEquals(18, GameScreen.options[8]);
        assertEquals(1, GameScreen.options[13]);
        assertEquals(1, GameScreen.selectedIndex);
        assertEquals(0, CupTest.cupFlag(1));
    }

    @Test
    public void aWonCupAsksForTheDifficulty() throws Exception {
        // Setting options[5] before the restart makes the relaunch see a won cup, so the first cup
        // first offers difficulty menu 10, and its second entry gives difficulty 1.
        GameScreen.options[5] = 1;
        restart();
        CupTest.toCupScreen();
        press(SELECT);
        assertEquals(10, GameScreen.menuStack[2]);
        press(DOWN);
        press(SELECT);
        waitFor("the track map", () -> GameScreen.inGame && GameScreen.screenState == 1);
        assertEquals(1, GameScreen.difficulty);
    }

    @Test
    public void theCountdownLeadsIntoARaceThatTheCarsDrive() throws Exception {
        startCup(false);
        press(SELECT);
        // The countdown text steps through strings 78, 79 and 80 before racing starts.
        waitFor("ready", () -> GameScreen.strings[78].equals(GameScreen.textBody));
        waitFor("set", () -> GameScreen.strings[79].equals(GameScreen.textBody));
        waitFor("go", () -> GameScreen.strings[80].equals(GameScreen.textBody));
        waitFor("the race", () -> GameScreen.screenState == 3);
        int[] start = GameScreen.carState.clone();
        // '6' and '2' are held together for a second; the player's x must then have grown and its
        // y shrunk.
        send('6', true);
        send('2', true);
        Thread.sleep(1000);
        send('6', false);
        send('2', false);
        assertTrue(GameScreen.carState[35] > start[35]);
        assertTrue(GameScreen.carState[42] < start[42]);
        // Cars 1 to 6 use x slots 36 to 41, and each must have moved forward by itself.
        for (int car = 1; car < 7; car++) {
            assertTrue(GameScreen.carState[35 + car] > start[35 + car]);
        }
        assertTrue(GameScreen.lastPosition >= 0 && GameScreen.lastPosition < 7);
        // A car put on top of the player bumps it away.
        GameScreen.carState[36] = GameScreen.carState[35];
        GameScreen.carState[43] = GameScreen.carState[42] + 10;
        waitFor("the bump", () -> Math.abs(GameScreen.carState[43] - GameScreen.carState[42]) >= 96
                || Math.abs(GameScreen.carState[36] - GameScreen.carState[35]) >= 160);
    }

    @Test
    public void aFastCarCrashesOnAWallAndComesBack() throws Exception {
        startCup(false);
        press(SELECT);
        waitFor("the race", () -> GameScreen.screenState == 3);
        crashIntoTheWall();
        // Slot 91 is 5 during the crash; once it changes, slots 77 and 84 must equal the player's
        // x and y, the point it was put back to.
        waitFor("the crash", () -> GameScreen.carState[91] == 5);
        waitFor("the way back", () -> GameScreen.carState[91] != 5);
        assertEquals(GameScreen.carState[77], GameScreen.carState[35]);
        assertEquals(GameScreen.carState[84], GameScreen.carState[42]);
    }

    @Test
    public void aSingleRaceInTheTopThreeGoesOnToTheNextLevel() throws Exception {
        startSingleRace();
        // A fresh single race opens on message 85, sets options[12] to 1 and keeps the seed's low
        // byte minus 128 in options[17], so a low byte of 200 gives 72.
        assertEquals(GameScreen.strings[85], GameScreen.textBody);
        assertEquals(1, GameScreen.options[12]);
        int seed = GameScreen.seed;
        assertEquals(seed & 0xff, GameScreen.options[17] + 128);
        continueUntil("the countdown", () -> !GameScreen.messagePaged);
        finishRace();
        // A win shows message 86 with place "1" and suffix strings[81]; going on leads into level
        // index 1's countdown and raises options[12] to 2.
        assertMessage(86, "1" + GameScreen.strings[81]);
        continueUntil("the next level", () -> GameScreen.levelIndex == 1 && GameScreen.screenState == 2);
        assertEquals(2, GameScreen.options[12]);
    }

    @Test
    public void aSingleRaceBelowThirdEndsAtTheHighScores() throws Exception {
        startSingleRace();
        continueUntil("the countdown", () -> !GameScreen.messagePaged);
        waitFor("the race", () -> GameScreen.screenState == 3);
        // Rivals 1 to 3 are moved past the line one at a time, each awaited in its place slot, so
        // the player can finish no better than fourth.
        for (int car = 1; car <= 3; car++) {
            GameScreen.carState[35 + car] = 34600;
            int passed = car;
            waitFor("a rival's finish", () -> GameScreen.carState[98 + passed] != -1);
        }
        finishRace();
        // Fourth place gets message 87 with suffix strings[84], returns to menu 5 and resets
        // options[12] to 0.
        assertEquals(4, GameScreen.carState[98]);
        assertMessage(87, "4" + GameScreen.strings[84]);
        continueUntil("the menus", () -> !GameScreen.inGame);
        assertEquals(5, GameScreen.menuStack[1]);
        assertEquals(0, GameScreen.options[12]);
    }

    @Test
    public void aLeftSingleRaceCanBeContinuedWithItsSeed() throws Exception {
        startSingleRace();
        continueUntil("the countdown", () -> !GameScreen.messagePaged);
        int seed = GameScreen.seed;
        // SOFT_RIGHT in the race opens in-game menu 2; item 12 asks a question, and SELECT
        // confirms leaving for the root menu.
        press(SOFT_RIGHT);
        assertEquals(2, GameScreen.menuStack[0]);
        choose(12);
        assertTrue(GameScreen.textDialogOpen);
        press(SELECT);
        waitFor("the root menu", () -> !GameScreen.gameStarted && GameScreen.menuStack[0] == 0);
        // Item 0 now heads the root menu, and a new race asks first.
        assertEquals(0, GameScreen.menuItemIds[0]);
        choose(17);
        // Item 17 now asks first (strings[24]); SOFT_RIGHT declines, and choose then walks down to
        // item 0, which resumes with message 98, the same seed and level index 0.
        assertEquals(GameScreen.strings[24], GameScreen.currentText);
        press(SOFT_RIGHT);
        press(UP);
        choose(0);
        waitFor("the message", () -> GameScreen.inGame && GameScreen.messagePaged);
        assertEquals(GameScreen.strings[98], GameScreen.textBody);
        assertEquals(seed, GameScreen.seed);
        assertEquals(0, GameScreen.levelIndex);
    }

    @Test
    public void pausingARaceOpensItsMenuAndResumeGoesOn() throws Exception {
        startCup(false);
        press(SELECT);
        waitFor("the race", () -> GameScreen.screenState == 3 && !GameScreen.messageOpen);
        press(SOFT_RIGHT);
        assertFalse(GameScreen.inGame);
        assertEquals(2, GameScreen.menuStack[0]);
        // The pause menu's title id is read as the entry after the one that gameData[116 + 2]
        // picks in the table at 56.
        assertEquals(GameScreen.gameData[56 + GameScreen.gameData[116 + 2] + 1], GameScreen.menuTitleId);
        choose(11);
        waitFor("the message", () -> GameScreen.inGame && GameScreen.messagePaged);
        assertEquals(GameScreen.strings[98], GameScreen.textBody);
        // raceClock must stay still for 300 ms while message 98 is up, and must move again once
        // SELECT dismisses it.
        int time = GameScreen.raceClock;
        Thread.sleep(300);
        assertEquals(time, GameScreen.raceClock);
        press(SELECT);
        waitFor("the race going on", () -> GameScreen.raceClock > time);
        // Calling pauseApp as the phone would also leaves the race for menu 2, and startApp clears
        // hidden.
        GameScreen.host.pauseApp();
        assertFalse(GameScreen.inGame);
        assertEquals(2, GameScreen.menuStack[0]);
        GameScreen.host.startApp();
        assertFalse(GameScreen.hidden);
    }

    @Test
    public void loadsAfterAMenuActionShowTheTips() throws Exception {
        // options[11] is 0 on wiped stores and becomes 1 once the cup's load screen has shown tip
        // strings[65].
        assertEquals(0, GameScreen.options[11]);
        startCup(false);
        assertEquals(1, GameScreen.options[11]);
        assertEquals(GameScreen.strings[65], GameScreen.textBody);
    }
}
