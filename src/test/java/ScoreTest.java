/*
 * Ends runs both through play and by calling finishRun directly, then reads the score board and
 * the saved record to check that tables are kept per difficulty, sorted high to low and cut at ten
 * entries. The difficulty set before each finishRun picks the table it enters, and LEFT and RIGHT
 * on the board switch the table shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** High scores: four tables by difficulty, filled by the ends of games. */
public class ScoreTest {

    @After
    public void tearDown() {
        Harness.stop();
    }

    @Test
    public void finishedGamesEnterTheTableOfTheirDifficultyInOrder() throws Exception {
        Harness.startAtMainMenu();
        RICApp app = Harness.app;
        PlayScreen game = Harness.playNewGame();
        game.score = 500;
        // Typing 5673 during play brings screen 20496 with title 12, which the test takes as game
        // over.
        Harness.type("5673");
        SlotContainer over = (SlotContainer) Harness.waitForScreen(20496);
        assertEquals("game over", 12, over.titleId);
        Harness.press(Harness.FIRE);
        ScoreBoard board = (ScoreBoard) Harness.waitForScreen(45072);
        assertEquals("the table of the profile's difficulty", "Normal", Harness.text(board, 50));
        assertEquals("ann", Harness.text(board, 100));
        assertEquals("500", Harness.text(board, 101));
        assertEquals("0:00:0", Harness.text(board, 102).substring(0, 6));
        app.saveGame();
        byte[] kept = RecordStore.openRecordStore("ric.sav", false).getRecord(1);
        // The offset reads one byte of record 1 in ric.sav: past the first 29 bytes, at the
        // 17-byte entry for table 1, row 0, byte 16. For (1 * 10 + 0) * 17 + 16 that gives 29 +
        // 186 = 215.
        assertEquals("the entry keeps the level it reached (the first)", 0, kept[29 + (1 * 10 + 0) * 17 + 16]);

        // 3723000 ms is 3723 s, which is 1 h, 2 min and 3 s, shown as 1:02:03. 900, 500 and 200
        // sort into Normal, while 700 goes alone into table 3, Expert.
        app.finishRun(900, 3723000);
        app.finishRun(200, 0);
        app.setDifficulty(3);
        app.finishRun(700, 0);
        app.setDifficulty(1);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitForScreen(8208);
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.FIRE);
        board = (ScoreBoard) Harness.waitForScreen(45072);
        assertEquals("900|500|200", Harness.text(board, 101));
        assertEquals("1:02:03", Harness.text(board, 102).substring(0, 7));
        Harness.press(Harness.RIGHT, Harness.RIGHT);
        assertEquals("Expert", Harness.text(board, 50));
        assertEquals("700", Harness.text(board, 101));
        Harness.press(Harness.LEFT, Harness.LEFT, Harness.LEFT);
        assertEquals("Easy", Harness.text(board, 50));
        assertEquals("an empty table", "", Harness.text(board, 101));

        // Runs scoring 1000 to 7000 fill Normal to ten entries. 150 is then below the tenth entry,
        // 200, and is refused, while 250 enters, pushes 200 out and sits last at rank 9.
        for (int score = 1000; score < 8000; score += 1000) {
            assertTrue(app.finishRun(score, 0));
        }
        assertFalse("below the tenth", app.finishRun(150, 0));
        assertTrue(app.finishRun(250, 0));
        assertEquals("the lowest fell out", 250, app.getHighScore(1, 9));
    }
}
