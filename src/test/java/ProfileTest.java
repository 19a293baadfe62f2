/*
 * Goes from the main menu's Play item through the profile list to the name entry and the new-game
 * screen, and then checks what a restart offers. Both tests use openNewProfile: FIRE opens the
 * profile list titled 136, and UP, FIRE picks the new-profile entry, which leads to the name entry
 * screen 32784. Names are typed letter by letter and read back from text id 11, so each check sees
 * the name as the screen shows it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Main menu, Play: the profiles, the name entry and the new-game screen. */
public class ProfileTest {

    @After
    public void tearDown() {
        Harness.stop();
    }

    /** From the main menu: Play, then "new profile". */
    static MenuScreen openNewProfile() {
        Harness.press(Harness.FIRE);
        SlotContainer profiles = (SlotContainer) Harness.waitForScreen(24592);
        assertEquals(136, profiles.titleId);
        Harness.press(Harness.UP, Harness.FIRE);
        return (MenuScreen) Harness.waitForScreen(32784);
    }

    @Test
    public void aNewProfileStartsAGameAndIsOfferedToContinueAfterARestart() {
        Harness.startAtMainMenu();
        RICApp app = Harness.app;
        MenuScreen entry = openNewProfile();
        Harness.typeLetters("abc");
        assertEquals("abc", Harness.text(entry, 11));
        // On the entry screen DOWN leaves the name field, RIGHT steps the paddle style from 0 to
        // 1, and DOWN, FIRE creates the profile and opens the new-game screen.
        Harness.press(Harness.DOWN, Harness.RIGHT, Harness.DOWN, Harness.FIRE);
        OptionsScene newGame = (OptionsScene) Harness.waitForScreen(28688);
        assertEquals("abc", new String(app.getCurrentProfileName(), 0, 3));
        assertEquals("the second paddle style", 1, app.getPaddleStyle());
        assertEquals("Normal", Harness.text(newGame, 1001));
        // RIGHT steps the difficulty from Normal to Hard, stored as 2. Text 1002 shows the name of
        // level index 0.
        Harness.press(Harness.RIGHT);
        assertEquals("Hard", Harness.text(newGame, 1001));
        assertEquals(2, app.getDifficulty());
        assertEquals("First Steps", Harness.text(newGame, 1002));
        Harness.press(Harness.FIRE);
        Harness.waitFor("the game", () -> Harness.top() instanceof PlayScreen);
        // Starting a game sets the top bit of the profile flags, read as a run in progress, and
        // the level index starts at 0.
        assertTrue("a run is in progress", app.hasProfileFlag(Integer.MIN_VALUE));
        assertEquals("it starts at level 1", 0, app.getCurrentLevel());

        // After the restart the saved language leads straight to screen 16. The profile list's
        // first key is compared by its first three characters only.
        Harness.restart();
        Harness.skipSplashes();
        Harness.waitForScreen(16);
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(8208);
        Harness.press(Harness.FIRE);
        SlotContainer profiles = (SlotContainer) Harness.waitForScreen(24592);
        assertEquals("abc", ((String) profiles.keys[0]).substring(0, 3));
        Harness.press(Harness.FIRE);
        SlotContainer resume = (SlotContainer) Harness.waitForScreen(24592);
        // Picking a profile with a run in progress asks under title 30, and its second choice goes
        // to the new-game screen.
        assertEquals("the run can be continued", 30, resume.titleId);
        Harness.press(Harness.DOWN, Harness.FIRE);
        Harness.waitForScreen(28688);
    }

    @Test
    public void aNameMustBeGivenAndUnusedAndHasAtMostSixLetters() {
        Harness.startAtMainMenu();
        MenuScreen entry = openNewProfile();
        // DOWN with no letters is refused with page 202 instead of moving on, and FIRE dismisses
        // the message back to the entry.
        Harness.press(Harness.DOWN);
        PairLayout message = (PairLayout) Harness.waitForScreen(53264);
        assertEquals("an empty name is refused", 202, message.pageId);
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(32784);
        // Of the eight typed letters only six are kept. Two right soft presses then drop the last
        // two, leaving abcd.
        Harness.typeLetters("abcdefgh");
        assertEquals("abcdef", Harness.text(entry, 11));
        Harness.press(Harness.RIGHT_SOFT, Harness.RIGHT_SOFT);
        assertEquals("the right soft key deletes", "abcd", Harness.text(entry, 11));
        // abcd is created by DOWN, DOWN, FIRE, and the right soft key backs out of the new-game
        // screen, so the second attempt below meets a name already in use.
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.FIRE);
        Harness.waitForScreen(28688);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitForScreen(8208);

        entry = openNewProfile();
        Harness.typeLetters("abcd");
        Harness.press(Harness.DOWN);
        message = (PairLayout) Harness.waitForScreen(53264);
        assertEquals("a name in use is refused", 203, message.pageId);
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(32784);
        // Four CLEARs remove the four letters. Leaving with an empty name creates nothing, so slot
        // 1 stays -1.
        Harness.press(Harness.CLEAR, Harness.CLEAR, Harness.CLEAR, Harness.CLEAR);
        assertEquals("", Harness.text(entry, 11));
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitForScreen(8208);
        assertEquals("back with an empty name made no profile", -1, Harness.app.getSlotValue(1));
    }
}
