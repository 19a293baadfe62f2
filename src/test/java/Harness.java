import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs RICApp in MicroEmulator with no display, loaded by the test's own class
 * loader, and presses its keys through {@link GameView}.
 */
final class Harness {

    /**
     * Negative key codes as GameView receives them for the arrow, fire, soft and clear keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    /** The game's saved data of the last start, kept for the next. */
    private static RecordStoreManager saved;

    static RICApp app;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet with an empty record store. */
    static RICApp start() {
        saved = null;
        return restart();
    }

    /** Stops a running MIDlet and starts it again with the saved data of the last start. */
    static RICApp restart() {
        stop();
        // With the system class loader, RICApp.instance is the same static field the test reads.
        Headless.main(new String[] { "--usesystemclassloader", "RICApp" });
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        // On the first start the emulator's fresh store is kept; later starts get the earlier one
        // back.
        if (saved == null) {
            saved = emulator.getRecordStoreManager();
        } else {
            emulator.setRecordStoreManager(saved);
        }
        waitFor("the MIDlet started", new Condition() {
            public boolean holds() {
                return RICApp.instance != null && RICApp.instance.initialized;
            }
        });
        app = RICApp.instance;
        return app;
    }

    /** Ends the MIDlet as the phone would and waits for its loop to stop. */
    static void stop() {
        if (app != null) {
            // app is cleared before ending, so a failed destroyApp is not retried by the next
            // stop().
            final RICApp ending = app;
            app = null;
            try {
                ending.destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            ending.notifyDestroyed();
            waitFor("the game loop ended", new Condition() {
                public boolean holds() {
                    return !ending.running;
                }
            });
            // The emulator gets a further 300 ms after the loop ends, before another start.
            pause(300);
        }
    }

    /** Starts the game afresh and goes through the language (English) and sound prompts to the main menu. */
    static MapLevel startAtMainMenu() {
        start();
        skipSplashes();
        waitForScreen(4112);
        press(FIRE);
        waitForScreen(16);
        press(RIGHT_SOFT);
        return (MapLevel) waitForScreen(8208);
    }

    /**
     * From the main menu: makes the profile "ann" (pop-ups off), then Play,
     * the profile and the new-game screen's select; returns the game once it runs.
     */
    static PlayScreen playNewGame() {
        app.createProfile("ann".getBytes(), 3);
        // Flag 8 cleared turns pop-ups off, so they do not cover the screens awaited below.
        app.clearFlag(8);
        press(FIRE);
        waitForScreen(24592);
        press(FIRE);
        waitForScreen(28688);
        press(FIRE);
        return waitForGame();
    }

    /**
     * From the main menu: makes the profile "ann" (pop-ups off) with a run in
     * progress at level {@code level} (0 the first) and {@code spareBalls}
     * balls in reserve, then continues it; returns the game once it runs.
     */
    static PlayScreen continueRun(int level, int spareBalls) {
        app.createProfile("ann".getBytes(), 3);
        app.clearFlag(8);
        app.startRun(level);
        app.setLives(spareBalls);
        press(FIRE);
        waitForScreen(24592);
        press(FIRE);
        SlotContainer dialog = (SlotContainer) waitForScreen(24592);
        if (dialog.titleId != 30) {
            throw new AssertionError("no run to continue");
        }
        press(FIRE);
        return waitForGame();
    }

    /** Waits for the game to be loaded and on top, then skips the level's intro. */
    static PlayScreen waitForGame() {
        // The game counts as ready only with no focus object, no objects pending and no transition
        // queued.
        waitFor("the game", () -> top() instanceof PlayScreen && app.focusObject == null
                && app.pendingObjects.size == 0 && app.pendingTransition == 0);
        pause(300);
        // FIRE skips the level's intro.
        press(FIRE);
        return (PlayScreen) top();
    }

    /** The first child of {@code screen} made from the resource {@code resourceId} with all of {@code flags}. */
    static Sprite find(WidgetGroup screen, int resourceId, int flags) {
        for (int i = 0; i < screen.children.size; i++) {
            Sprite child = screen.children.items[i];
            if (child.resourceId == resourceId && (child.flags & flags) == flags) {
                return child;
            }
        }
        return null;
    }

    /** Types {@code letters} (a-z) on the keypad by multi-tap. */
    static void typeLetters(String letters) {
        for (int i = 0; i < letters.length(); i++) {
            for (int key = 2; key <= 9; key++) {
                // The letter's index in the key's labels is the number of extra taps: index 2
                // needs 3 presses.
                int at = new String(app.keyLabels[key]).indexOf(letters.charAt(i));
                if (at >= 0) {
                    for (int n = 0; n <= at; n++) {
                        press(Canvas.KEY_NUM0 + key);
                    }
                }
            }
            // The pause outlasts the 1000-unit tap timer, so the next letter starts fresh even on
            // the same key.
            pause(1100);
        }
    }

    /** Presses and releases the key {@code keyCode}. */
    static void press(int keyCode) {
        app.view.keyPressed(keyCode);
        // The key stays down for 60 ms so the game loop sees the press before the release.
        pause(60);
        app.view.keyReleased(keyCode);
        pause(60);
    }

    /** Holds the key {@code keyCode} down for {@code ms} milliseconds. */
    static void hold(int keyCode, int ms) {
        app.view.keyPressed(keyCode);
        pause(ms);
        app.view.keyReleased(keyCode);
        pause(60);
    }

    /** Presses the keys {@code keyCodes} one after the other. */
    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
        }
    }

    /** The screen on top of the scene stack, or null. */
    static WidgetGroup top() {
        return app.getTopObject();
    }

    /** Waits until the screen with resource id {@code resourceId} is on top and loaded. */
    static WidgetGroup waitForScreen(final int resourceId) {
        waitFor("screen " + resourceId, new Condition() {
            public boolean holds() {
                WidgetGroup top = top();
                // Unlike waitForGame(), this also waits for waitingObjects to empty.
                return top != null && top.resourceId == resourceId && app.focusObject == null
                        && app.pendingObjects.size == 0 && app.waitingObjects.size == 0 && app.pendingTransition == 0;
            }
        });
        pause(150);
        return top();
    }

    /** Skips the splash screens with FIRE and waits for the first screen after them. */
    static void skipSplashes() {
        waitFor("the splash screens", new Condition() {
            public boolean holds() {
                // FIRE is pressed on every poll until a screen appears or takes focus.
                app.view.keyPressed(FIRE);
                app.view.keyReleased(FIRE);
                pause(50);
                return top() != null || app.focusObject != null;
            }
        });
    }

    /** The text that the label with {@code state} on {@code screen} shows. */
    static String text(MapLevel screen, int state) {
        AnimatedObject label = (AnimatedObject) screen.findEntityById(state);
        return label.chars == null ? "" : new String(label.chars, 0, label.charCount);
    }

    static void waitFor(String what, Condition condition) {
        // Any wait fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
