/*
 * Checks the records pages, the high-score table, their reset and the cup-screen key code. It
 * drives the menus and reads the "4200" store directly through the MIDP RecordStore API. Values
 * written into options before a restart reach the pages because the exit saves them. The reset
 * test changes highScores in memory only, to show that "no" keeps it and "yes" restores the
 * defaults both in memory and in the store.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** High scores, cup records, their reset, and the code on the cup screen. */
public class RecordsTest extends GameTest {

    /**
     * Item 3 of the root menu opens the records list, and the chosen entry must be a text page,
     * menuType 1.
     */
    static void toRecordPage(int itemId) throws InterruptedException {
        toRootMenu(false);
        choose(3);
        choose(itemId);
        assertEquals(1, GameScreen.menuType);
    }

    static int savedTopScore() throws Exception {
        // false requires the store to exist already; record 1 begins with the top score, read as a
        // big-endian int, and the store is closed in finally even if the read fails.
        RecordStore store = RecordStore.openRecordStore("4200", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void theHighScoreTableStartsWithTheDefaults() throws Exception {
        toRecordPage(20);
        // Each row is "rank name", with its score in lineSubtexts: 10000 for the first row down to
        // 1000 for the tenth.
        assertEquals("1 " + GameScreen.strings[63], GameScreen.lineTexts[0]);
        assertEquals("10000", GameScreen.lineSubtexts[0]);
        assertEquals("7 " + GameScreen.strings[57], GameScreen.lineTexts[6]);
        assertEquals("8 " + GameScreen.strings[54], GameScreen.lineTexts[7]);
        assertEquals("10 " + GameScreen.strings[56], GameScreen.lineTexts[9]);
        assertEquals("1000", GameScreen.lineSubtexts[9]);
        assertEquals(10000, savedTopScore());
    }

    @Test
    public void aBeatenScoreTakesItsPlaceOnceForItsSeed() throws Exception {
        RaceTest.startSingleRace();
        int seed = GameScreen.seed;
        for (int level = 0; level < 3; level++) {
            RaceTest.continueUntil("the countdown", () -> !GameScreen.messagePaged);
            RaceTest.finishRace();
        }
        // Level 1 scored 1900..1999 under 2000; level 2 with the same seed, 2900..2999, moved
        // that row up instead of adding another.
        int rows = 0;
        for (int i = 0; i < 10; i++) {
            // Seeds sit at highScores[40 + row]; exactly one row carries this seed, row 8, between
            // 3000 at row 7 and 2000 at row 9.
            if (GameScreen.highScores[40 + i] == seed) {
                rows++;
            }
        }
        assertEquals(1, rows);
        assertEquals(seed, GameScreen.highScores[48]);
        assertEquals(3000, GameScreen.highScores[7]);
        assertEquals(2000, GameScreen.highScores[9]);
        Calendar now = Calendar.getInstance();
        // The date name is strings[27] with the year, the month (Calendar counts months from 0,
        // hence + 1) and the day; only the part before the first remaining % is compared.
        String date = GameScreen.strings[27].replace("%1", "" + now.get(Calendar.YEAR))
                .replace("%2", "" + (now.get(Calendar.MONTH) + 1)).replace("%3", "" + now.get(Calendar.DAY_OF_MONTH));
        assertEquals(date.substring(0, date.indexOf('%')), GameScreen.highScoreNames[8].substring(0, date.indexOf('%')));
    }

    @Test
    public void cupRecordsShowTheBestPointsAndTheirSum() throws Exception {
        GameScreen.options[8] = 18;
        GameScreen.options[9] = 12;
        restart();
        toRecordPage(21);
        // The last line of the page is the tail of strings[11] after its last separator character,
        // with 18, 12 and 0 filled in and their sum, 30.
        String text = GameScreen.strings[11].replace("%1", "18").replace("%2", "12").replace("%3", "0")
                .replace("%4", "30");
        assertEquals(text.substring(text.lastIndexOf('\u0015') + 1), GameScreen.lineSubtexts[GameScreen.lineCount - 1]);
    }

    @Test
    public void resetRecordsAsksThenRestoresTheDefaults() throws Exception {
        GameScreen.options[8] = 18;
        restart();
        toRecordPage(20);
        // Set in memory only, so "no" must leave it at 5 and "yes" must put back the default
        // 10000.
        GameScreen.highScores[0] = 5;
        press(SOFT_RIGHT);
        choose(7);
        // Item 7 asks with strings[30] around strings[9]; SOFT_RIGHT answers no and leaves the
        // options and scores as they were.
        assertEquals(GameScreen.strings[30].replace("%1", GameScreen.strings[9]), GameScreen.currentText);
        press(SOFT_RIGHT);
        assertEquals(18, GameScreen.options[8]);
        assertEquals(5, GameScreen.highScores[0]);
        choose(7);
        press(SELECT);
        assertEquals(0, GameScreen.options[8]);
        assertEquals(10000, GameScreen.highScores[0]);
        assertEquals(10000, savedTopScore());
    }

    @Test
    public void theCodeOnTheCupScreenOpensAllCups() throws Exception {
        CupTest.toCupScreen();
        // The first key sequence leaves cup 1 locked; "*#674#" then opens cups 1 and 2 and sets
        // options[7] to 1.
        for (char key : "*#167#4#".toCharArray()) {
            press(key);
        }
        assertEquals(1, CupTest.cupFlag(1));
        for (char key : "*#674#".toCharArray()) {
            press(key);
        }
        assertEquals(0, CupTest.cupFlag(1));
        assertEquals(0, CupTest.cupFlag(2));
        assertEquals(1, GameScreen.options[7]);
    }
}
