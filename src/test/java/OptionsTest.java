/*
 * Works the options screen reached by DOWN, FIRE from the main menu: two on/off settings, editing
 * a profile, deleting profiles and quitting, and then checks what a restart keeps. Profiles are
 * made through createProfile before the screen opens, and results are read back from RICApp
 * getters, so each key press is checked both in the shown text and in the stored data. The first
 * test runs two application instances one after the other and sets Harness.app to null once each
 * has ended itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Options: music, pop-ups, editing and deleting profiles, quitting; leaving from the main menu. */
public class OptionsTest {

    @After
    public void tearDown() {
        Harness.stop();
    }

    private static void makeProfiles(String... names) {
        for (String name : names) {
            // The name is passed as bytes with its length. The ASCII names used here give one byte
            // per letter.
            Harness.app.createProfile(name.getBytes(), name.length());
        }
    }

    private static MenuController openOptions() {
        Harness.press(Harness.DOWN, Harness.FIRE);
        return (MenuController) Harness.waitForScreen(12304);
    }

    @Test
    public void optionsChangeTheSettingsAndProfilesAndQuitKeepsThem() {
        Harness.startAtMainMenu();
        RICApp app = Harness.app;
        makeProfiles("ann", "bob");
        MenuController options = openOptions();
        assertEquals("Off", Harness.text(options, 1001));
        // RIGHT turns the first setting from Off to On and sets app flag 1. FIRE on the second
        // setting, id 1002, leaves it Off with flag 8 cleared.
        Harness.press(Harness.RIGHT);
        assertEquals("On", Harness.text(options, 1001));
        assertTrue(app.hasFlag(1));
        Harness.press(Harness.DOWN, Harness.FIRE);
        assertEquals("Off", Harness.text(options, 1002));
        assertFalse("pop-ups off", app.hasFlag(8));

        // edit the second profile: its name, its style, its achievements
        app.setCurrentProfile(1);
        // Profile bits are set beforehand so that the reset step below has something to clear.
        app.setProfileBits(1 << 3);
        Harness.press(Harness.DOWN, Harness.FIRE);
        // Title 177 is the list of profiles to edit, and DOWN, FIRE picks the second one, bob.
        SlotContainer which = (SlotContainer) Harness.waitForScreen(24592);
        assertEquals(177, which.titleId);
        Harness.press(Harness.DOWN, Harness.FIRE);
        MenuScreen edit = (MenuScreen) Harness.waitForScreen(36880);
        assertEquals("bob", Harness.text(edit, 11));
        // Typed letters are appended to the existing name. DOWN, RIGHT, RIGHT moves to the style
        // row and steps it twice, from 0 to 2, and DOWN, FIRE opens the reset question titled 184.
        Harness.typeLetters("y");
        Harness.press(Harness.DOWN, Harness.RIGHT, Harness.RIGHT, Harness.DOWN, Harness.FIRE);
        SlotContainer reset = (SlotContainer) Harness.waitForScreen(24592);
        assertEquals(184, reset.titleId);
        // The second choice does the reset, as the next assertion shows, and returns to the edit
        // screen.
        Harness.press(Harness.DOWN, Harness.FIRE);
        Harness.waitForScreen(36880);
        assertFalse("the achievements are reset", app.hasProfileBits());
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(12304);
        // Only the first four bytes are compared, so whatever fills the rest of the stored name
        // has no effect on the check.
        assertEquals("boby", new String(app.getProfileName(1), 0, 4));
        app.setCurrentProfile(1);
        assertEquals(2, app.getPaddleStyle());

        // delete both profiles
        for (int n = 0; n < 2; n++) {
            Harness.press(Harness.DOWN, Harness.FIRE);
            assertEquals(180, ((SlotContainer) Harness.waitForScreen(24592)).titleId);
            Harness.press(Harness.FIRE);
            assertEquals(181, ((SlotContainer) Harness.waitForScreen(24592)).titleId);
            Harness.press(Harness.DOWN, Harness.FIRE);
            Harness.waitForScreen(12304);
            if (n == 0) {
                Harness.press(Harness.UP);
            }
        }
        // Slot 0 holding -1 means no profile is left, and the edit item is then drawn in the grey
        // variant of the default font.
        assertEquals(-1, app.getSlotValue(0));
        assertSame("edit is grey", app.getGreyFont(app.defaultFont), ((AnimatedObject) options.findEntityById(4)).font);

        // quit: the selection moved from the disabled item to it
        assertEquals(6, options.selection.state);
        // Quit asks under title 257, and its first choice ends the MIDlet. The wait checks both
        // destroyed and not running, so the game loop has stopped as well.
        Harness.press(Harness.FIRE);
        assertEquals(257, ((SlotContainer) Harness.waitForScreen(24592)).titleId);
        Harness.press(Harness.FIRE);
        Harness.waitFor("the MIDlet ended", () -> app.destroyed && !app.running);
        Harness.app = null;

        // restart builds a new RICApp over the same stored data, and flags 1 and 8 keep the values
        // set before quitting.
        RICApp second = Harness.restart();
        Harness.skipSplashes();
        Harness.waitForScreen(4112);
        assertTrue("the music setting is kept", second.hasFlag(1));
        assertFalse("the pop-up setting is kept", second.hasFlag(8));

        // leaving from the main menu: "no" stays, "yes" ends the MIDlet
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(16);
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(8208);
        // The right soft key on the main menu asks under title 14. Its second choice returns to
        // the menu, and on the second try its first choice ends the MIDlet.
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(14, ((SlotContainer) Harness.waitForScreen(24592)).titleId);
        Harness.press(Harness.DOWN, Harness.FIRE);
        Harness.waitForScreen(8208);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitForScreen(24592);
        Harness.press(Harness.FIRE);
        Harness.waitFor("the MIDlet ended", () -> second.destroyed && !second.running);
        Harness.app = null;
    }

    @Test
    public void deletingProfilesCompactsTheListAndTheLastOneDisablesEditAndDelete() {
        Harness.startAtMainMenu();
        RICApp app = Harness.app;
        makeProfiles("ann", "bob", "cid");
        MenuController options = openOptions();
        // Three DOWNs reach the delete item, and DOWN in the list picks the second profile, bob.
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.FIRE);
        Harness.waitForScreen(24592);
        Harness.press(Harness.DOWN, Harness.FIRE);
        Harness.waitForScreen(24592);
        Harness.press(Harness.DOWN, Harness.FIRE);
        Harness.waitForScreen(12304);
        // Slots hold profile indexes in list order. Deleting bob moves the later entry up and
        // frees the last slot, so [0, 1, 2] becomes [0, 2, -1].
        assertEquals("ann stays first", 0, app.getSlotValue(0));
        assertEquals("cid moves up", 2, app.getSlotValue(1));
        assertEquals(-1, app.getSlotValue(2));
        // ann is deleted directly, leaving cid alone, while the highlight still rests on the
        // delete item, state 5.
        app.deleteProfile(0);
        Sprite deleteItem = options.selection;
        assertEquals(5, deleteItem.state);
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(24592);
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(24592);
        Harness.press(Harness.DOWN, Harness.FIRE);
        Harness.waitForScreen(12304);
        // Deleting the last profile through the screen sets flag 0x10 on the delete item, moves
        // the selection off it and greys its label.
        assertEquals(-1, app.getSlotValue(0));
        assertTrue(deleteItem.hasFlag(0x10));
        assertNotSame("the selection left the disabled item", deleteItem, options.selection);
        AnimatedObject label = (AnimatedObject) options.findEntityById(5);
        assertSame("its label is grey", app.getGreyFont(app.defaultFont), label.font);
        // Reaching a state below 4 with two UPs means the disabled items, states 4 and 5, were
        // passed over.
        Harness.press(Harness.UP, Harness.UP);
        assertTrue("disabled items are skipped", options.selection.state < 4);
    }
}
