/*
 * Starts the application from nothing and follows the first-run path: splash screens, the language
 * screen 4112, the sound prompt 16, and then the main menu 8208, before a restart that reuses what
 * was saved. String resource 83 is read before and after the language choice, showing that the
 * string table is swapped at once. The second test checks how the highlight moves over the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The start: splash screens, language choice, sound prompt, main menu; a second start. */
public class StartTest {

    @After
    public void tearDown() {
        Harness.stop();
    }

    @Test
    public void firstStartAsksTheLanguageAndTheSoundThenShowsTheMenuInThatLanguage() {
        RICApp app = Harness.start();
        assertTrue("the game loop runs", app.running);
        assertEquals("the English table is read at start", "Loading...", RICApp.getStringResource(83));
        assertEquals("no language saved yet", 0, app.getLanguage());
        Harness.skipSplashes();
        Harness.waitForScreen(4112);
        // DOWN, FIRE picks the second language entry, stored as language 2, and the string table
        // is reloaded at once, accented Latin-1 text included.
        Harness.press(Harness.DOWN, Harness.FIRE);
        Harness.waitForScreen(16);
        assertEquals("French is chosen and saved", 2, app.getLanguage());
        assertEquals("Chargement...", RICApp.getStringResource(83));
        assertEquals("Latin-1 texts read right", "Français", RICApp.getStringResource(2));
        // On the sound prompt the left soft key sets flag 1. On the second start the right soft
        // key leaves it cleared.
        Harness.press(Harness.LEFT_SOFT);
        MapLevel menu = (MapLevel) Harness.waitForScreen(8208);
        assertTrue("select turned the sound on", app.hasFlag(1));
        assertEquals("Jouer", Harness.text(menu, 1));

        // Because language 2 was saved, the second start skips the language screen and goes
        // straight to the sound prompt.
        RICApp second = Harness.restart();
        assertEquals("the language is kept", 2, second.getLanguage());
        Harness.skipSplashes();
        Harness.waitForScreen(16);
        Harness.press(Harness.RIGHT_SOFT);
        menu = (MapLevel) Harness.waitForScreen(8208);
        assertTrue("back turned the sound off", !second.hasFlag(1));
        assertEquals("Jouer", Harness.text(menu, 1));
    }

    @Test
    public void upAndDownMoveTheHighlightOverTheMainMenu() {
        Harness.start();
        Harness.skipSplashes();
        Harness.waitForScreen(4112);
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(16);
        Harness.press(Harness.FIRE);
        MapLevel menu = (MapLevel) Harness.waitForScreen(8208);
        assertNotNull(menu.selection);
        // The highlight starts on state 1, and two DOWNs reach 3. Three UPs go to 2, then 1, then
        // wrap to 4.
        assertEquals(1, menu.selection.state);
        Harness.press(Harness.DOWN, Harness.DOWN);
        assertEquals(3, menu.selection.state);
        Harness.press(Harness.UP, Harness.UP, Harness.UP);
        assertEquals("up from the first item wraps to the last shown one", 4, menu.selection.state);
    }
}
