/*
 * Drives the running application with key presses through the Harness and checks the screen
 * reached by DOWN, DOWN, FIRE from the main menu, a scrolling text page under it, and a sequence
 * of pages. Each press is followed by waitForScreen, which blocks until a screen with the given
 * resource id is on top, so every assertion reads state only after the move has finished. tearDown
 * stops the harness after the test, so each test starts from a fresh application.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Help: the info menu, a text page that scrolls, a sequence of pages. */
public class HelpTest {

    @After
    public void tearDown() {
        Harness.stop();
    }

    @Test
    public void aTextPageScrollsAndClosesAndASequenceStepsBothWays() {
        Harness.startAtMainMenu();
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.FIRE);
        Actor help = (Actor) Harness.waitForScreen(16400);
        // Every id in helpPagesB must resolve to a loaded object, and negative entries are passed
        // over rather than looked up.
        for (int page : LookupTables.helpPagesB) {
            assertTrue("the pages are loaded", page < 0 || Harness.app.findObjectById(page) != null);
        }

        Harness.press(Harness.FIRE);
        ScrollPanel text = (ScrollPanel) Harness.waitForScreen(57360);
        assertEquals("Controls", Harness.text(text, 1111));
        Sprite more = text.findEntityById(4);
        Sprite above = text.findEntityById(5);
        // Flag 2 on the two marker sprites, ids 4 and 5, is what the test reads as shown. At the
        // top only the lower marker has it.
        assertTrue("the mark of more text below shows", more.hasFlag(2));
        assertFalse(above.hasFlag(2));
        // Holding for four seconds is long enough to reach the end. scrollOffset goes negative as
        // the text moves up and returns to exactly 0 at the top.
        Harness.hold(Harness.DOWN, 4000);
        assertTrue("scrolled down", text.scrollOffset < 0);
        assertFalse("at the end, no more below", more.hasFlag(2));
        assertTrue(above.hasFlag(2));
        Harness.hold(Harness.UP, 4000);
        assertEquals("back at the top", 0, text.scrollOffset);
        assertFalse(above.hasFlag(2));
        Harness.press(Harness.RIGHT_SOFT);
        // assertSame checks that the very same screen object comes back, not a rebuilt one.
        assertSame(help, Harness.waitForScreen(16400));

        // The sequence steps forward with DOWN or FIRE and back with UP, and CLEAR leaves it for
        // the same screen object as the soft key did above.
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.FIRE);
        assertEquals(LookupTables.helpPagesA[0], Harness.waitForScreen(LookupTables.helpPagesA[0]).resourceId);
        Harness.press(Harness.DOWN);
        Harness.waitForScreen(LookupTables.helpPagesA[1]);
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(LookupTables.helpPagesA[2]);
        Harness.press(Harness.UP);
        Harness.waitForScreen(LookupTables.helpPagesA[1]);
        Harness.press(Harness.CLEAR);
        assertSame(help, Harness.waitForScreen(16400));
    }
}
