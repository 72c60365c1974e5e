/*
 * Exercises the volume slider, the vibration toggle and the sound players. Player states are read
 * through the MMAPI players array, and System.out is captured because the vibrator calls print a
 * line there. Option values are checked across restarts to show they are saved on exit. Race tests
 * reuse RaceTest's helpers to reach the countdown, the crash and the finish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.media.Player;

import org.junit.Test;

/** The options menu, the sounds and the vibrator. */
public class SoundTest extends GameTest {

    static void toOptions(boolean sound) throws InterruptedException {
        toRootMenu(sound);
        choose(2);
        assertEquals(4, GameScreen.menuStack[1]);
    }

    static boolean playing(int sound) {
        // gameData[46 + sound] maps a sound number to its index in players; a player not yet
        // created counts as not playing.
        Player player = GameScreen.players[GameScreen.gameData[46 + sound]];
        return player != null && player.getState() == Player.STARTED;
    }

    static int playingCount() {
        int count = 0;
        // Counts the started players, so the race test can show that only one plays at each
        // checked moment.
        for (Player player : GameScreen.players) {
            if (player != null && player.getState() == Player.STARTED) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void theVolumeSliderStepsWrapsAndSwitches() throws Exception {
        toOptions(true);
        assertEquals(8, GameScreen.menuItemIds[GameScreen.selectedIndex]);
        // From 64 after yes, RIGHT wraps to 0 and turns sound off, and a second RIGHT gives 8 and
        // turns it on; two LEFTs go 8, 0 and then wrap to 64.
        press(RIGHT);
        assertEquals(0, GameScreen.options[2]);
        assertEquals(0, GameScreen.options[0]);
        press(RIGHT);
        assertEquals(8, GameScreen.options[2]);
        assertEquals(1, GameScreen.options[0]);
        press(LEFT);
        press(LEFT);
        assertEquals(64, GameScreen.options[2]);
        // '4' steps down like LEFT, from 64 to 56.
        press('4');
        assertEquals(56, GameScreen.options[2]);
        // SELECT turns sound off at volume 0, and SELECT again turns it back on at 64, not at the
        // earlier 56.
        press(SELECT);
        assertEquals(0, GameScreen.options[2]);
        assertEquals(0, GameScreen.options[0]);
        press(SELECT);
        assertEquals(64, GameScreen.options[2]);
        press(LEFT);
        press(LEFT);
        // Two LEFTs from 64 leave 48; after the restart, answering yes keeps the saved 48 rather
        // than 64.
        restart();
        press(SOFT_LEFT);
        assertEquals(48, GameScreen.options[2]);
        assertEquals(1, GameScreen.options[0]);
    }

    @Test
    public void theVibrationToggleVibratesWhenSwitchedOnAndIsKept() throws Exception {
        toOptions(false);
        press(DOWN);
        assertEquals(10, GameScreen.menuItemIds[GameScreen.selectedIndex]);
        assertEquals(1, GameScreen.options[1]);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The buffer flushes on every println, so the vibrator's line can be read at once; the
        // real stream is restored in finally even if an assert fails.
        System.setOut(new PrintStream(printed, true));
        try {
            press(SELECT);
            assertEquals(0, GameScreen.options[1]);
            // Turning vibration off prints nothing, and turning it on prints a start of 50 for 300
            // ms.
            assertEquals("", printed.toString());
            press(SELECT);
            assertEquals(1, GameScreen.options[1]);
            assertTrue(printed.toString().contains("vibra: start 50 for 300 ms"));
        } finally {
            System.setOut(out);
        }
        // A third SELECT turns it off again, and options[1] is still 0 after the restart, so the
        // toggle is saved.
        press(SELECT);
        restart();
        assertEquals(0, GameScreen.options[1]);
    }

    @Test
    public void yesStartsTheTitleTune() throws Exception {
        press(SOFT_LEFT);
        waitFor("the title tune", () -> playing(0));
    }

    @Test
    public void aRaceStartsItsSoundsOneAtATime() throws Exception {
        RaceTest.startCup(true);
        // With sound on, nothing plays on the track map; then the countdown beep 1, go 5, crash 9
        // and win 8 each play as the only started player.
        assertEquals(0, playingCount());
        press(SELECT);
        waitFor("the countdown beep", () -> playing(1));
        waitFor("go", () -> playing(5));
        assertEquals(1, playingCount());
        waitFor("the race", () -> GameScreen.screenState == 3);
        RaceTest.crashIntoTheWall();
        waitFor("the crash", () -> playing(9));
        assertEquals(1, playingCount());
        // Putting the player past the finish line, as finishRace does, starts sound 8.
        GameScreen.carState[35] = 34600;
        waitFor("the win", () -> playing(8));
        assertEquals(1, playingCount());
    }

    @Test
    public void withSoundOffNothingStarts() throws Exception {
        RaceTest.startCup(false);
        press(SELECT);
        waitFor("the race", () -> GameScreen.screenState == 3);
        // The players exist even with sound off, yet none is started.
        assertNotEquals(null, GameScreen.players[1]);
        assertEquals(0, playingCount());
    }
}
