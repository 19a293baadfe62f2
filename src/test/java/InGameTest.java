/*
 * Plays through in-game situations: the pause menu and its items, drops caught by the paddle, an
 * achievement pop-up, typed debug codes, the run after the last level, and a teleporter pair. Most
 * tests first open the pause menu with the right soft key so the game stands still, then change
 * PlayScreen fields or call its methods directly, and then resume with FIRE and wait for the
 * effect. pauseMenu waits for screen 20496 and also checks title 17, because the same screen type
 * is used with other titles, such as 14 for the end-game question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** In the game: the pause menu, capsules and the laser, achievements, debug codes, the end. */
public class InGameTest {

    @After
    public void tearDown() {
        Harness.stop();
    }

    private static SlotContainer pauseMenu() {
        SlotContainer menu = (SlotContainer) Harness.waitForScreen(20496);
        assertEquals(17, menu.titleId);
        return menu;
    }

    @Test
    public void thePauseMenuResumesOpensOptionsAndHelpAndLeavesTheGame() {
        Harness.startAtMainMenu();
        RICApp app = Harness.app;
        PlayScreen game = Harness.playNewGame();
        Harness.press(Harness.RIGHT_SOFT);
        pauseMenu();
        Harness.press(Harness.FIRE);
        // Resuming must bring back the same PlayScreen instance, so the running game was not
        // rebuilt.
        assertSame("resume", game, Harness.waitForScreen(game.resourceId));

        // hideNotify alone brings up the pause menu. showNotify is called before pressing keys, so
        // input and painting go on as normal.
        app.view.hideNotify();
        pauseMenu();
        app.view.showNotify();
        Harness.press(Harness.DOWN, Harness.FIRE);
        MenuController options = (MenuController) Harness.waitForScreen(12304);
        // The options screen opened from a game lacks entity 4, the item OptionsTest uses to edit
        // profiles.
        assertNull("no profile editing during a game", options.findEntityById(4));
        Harness.press(Harness.RIGHT_SOFT);
        pauseMenu();
        Harness.press(Harness.DOWN, Harness.FIRE);
        Harness.waitForScreen(16400);
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(57360);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitForScreen(16400);
        Harness.press(Harness.RIGHT_SOFT);
        pauseMenu();
        Harness.press(Harness.DOWN, Harness.FIRE);
        Harness.waitForScreen(8208);
        // Leaving for the main menu keeps the profile flag Integer.MIN_VALUE, the top bit of the
        // profile flags, which ProfileTest reads as a run in progress.
        assertTrue("the run goes on", app.hasProfileFlag(Integer.MIN_VALUE));

        // Three FIREs pass two screens of id 24592, the profile list and then the continue
        // question, and lead back into the game.
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(24592);
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(24592);
        Harness.press(Harness.FIRE);
        game = Harness.waitForGame();
        // The score is set by hand so that the high-score check below has a known value: after
        // ending the game, getHighScore(1, 0) must read exactly 400.
        game.score = 400;
        Harness.press(Harness.RIGHT_SOFT);
        pauseMenu();
        // UP, FIRE picks the item that asks to end the game, on the same screen type with title
        // 14, and FIRE confirms it.
        Harness.press(Harness.UP, Harness.FIRE);
        assertEquals("end the game?", 14, ((SlotContainer) Harness.waitForScreen(20496)).titleId);
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(45072);
        assertEquals(400, app.getHighScore(1, 0));
    }

    @Test
    public void caughtCapsulesGiveTheirBonusAndTheLaserBreaksBricks() {
        Harness.startAtMainMenu();
        PlayScreen game = Harness.playNewGame();
        Sprite paddle = Harness.find(game, 3579911, 0);
        Harness.press(Harness.RIGHT_SOFT);
        pauseMenu();
        // Both drops are placed at the paddle's x above its top edge, the second 60 units higher
        // in 12-bit fixed point, while the game is paused, so they fall only after resuming. The
        // waits below expect a wide paddle (frame 1) and a cannon with flag 2.
        game.spawnDrop(6, 1 << 9, paddle.posX, paddle.boundTop - 8192);
        game.spawnDrop(6, 1 << 13, paddle.posX, paddle.boundTop - 61440);
        Harness.press(Harness.FIRE);
        Harness.waitFor("the wide paddle", () -> paddle.frameIndex == 1);
        final Sprite cannon = Harness.find(game, 2199562, 0);
        Harness.waitFor("the laser", () -> cannon.hasFlag(2));
        int score = game.score;
        // With the laser on, FIRE shoots. A shot is looked up by id -80 with flags 2 | 0x100, and
        // a hit brick shows as a rise in score.
        Harness.press(Harness.FIRE);
        Harness.pause(300);
        assertNotNull("a shot flies", Harness.find(game, -80, 2 | 0x100));
        Harness.waitFor("a brick shot", () -> game.score > score);
    }

    @Test
    public void anAchievementShowsItsPopUpOnceAProfile() {
        Harness.startAtMainMenu();
        RICApp app = Harness.app;
        PlayScreen game = Harness.playNewGame();
        // Flag 8 is the pop-up setting, as OptionsTest reads it. collectStar while paused earns
        // the achievement whose pop-up, page 151, shows on resume.
        app.setFlag(8);
        Harness.press(Harness.RIGHT_SOFT);
        pauseMenu();
        game.collectStar();
        Harness.press(Harness.FIRE);
        PairLayout popUp = (PairLayout) Harness.waitForScreen(53264);
        assertEquals(151, popUp.pageId);
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(game.resourceId);
        Harness.press(Harness.RIGHT_SOFT);
        pauseMenu();
        game.collectStar();
        Harness.press(Harness.FIRE);
        // A second star gives no pop-up, so after 1.5 seconds the game is still the top screen.
        Harness.pause(1500);
        assertSame("not shown again", game, Harness.top());
    }

    @Test
    public void debugCodesShowTheFrameRateAndSkipToTheNextLevel() {
        Harness.startAtMainMenu();
        RICApp app = Harness.app;
        PlayScreen game = Harness.playNewGame();
        // Codes are typed as digits during play. 2005 toggles debugFlags[0] each time it is typed,
        // and 6398 moves to level index 1, after which waitForGame waits for that level to be
        // running.
        Harness.type("2005");
        Harness.waitFor("the frame counter", () -> RICApp.debugFlags[0]);
        Harness.type("2005");
        Harness.waitFor("no frame counter", () -> !RICApp.debugFlags[0]);
        Harness.type("6398");
        Harness.waitFor("the next level", () -> app.getCurrentLevel() == 1);
        Harness.waitForGame();
    }

    @Test
    public void afterTheLastLevelTheEndingShowsAndTheRunStartsOver() {
        Harness.startAtMainMenu();
        RICApp app = Harness.app;
        // The run continues at level index 79. Typing 4946 leads to screen 49168, the same screen
        // a cleared level reaches in RulesTest, and then on to the ending.
        PlayScreen game = Harness.continueRun(79, 2);
        game.score = 5000;
        Harness.type("4946");
        Harness.waitForScreen(49168);
        ScrollPanel ending = (ScrollPanel) Harness.waitForScreen(65552);
        assertEquals("ann", Harness.text(ending, 1));
        // Level index 0 here shows that finishing the run reset the level, while the score table
        // still takes the run's result.
        assertEquals("the run starts over", 0, app.getCurrentLevel());
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(45072);
        // The table holds at least 6000, so the score grew by at least 1000 beyond the 5000 set
        // above before it was entered.
        assertTrue(app.getHighScore(1, 0) >= 6000);
    }

    @Test
    public void aTeleporterSendsTheBallToItsTwin() {
        Harness.startAtMainMenu();
        PlayScreen game = Harness.continueRun(20, 2);
        Harness.press(Harness.RIGHT_SOFT);
        pauseMenu();
        Sprite entrance = Harness.find(game, 1794061, 0);
        // Either twin may be found first. The one with category 0x400 is taken as the entrance,
        // and each twin's owner field points to the other.
        entrance = entrance.collisionCategory == 0x400 ? entrance : entrance.owner;
        Sprite exit = entrance.owner;
        assertSame("the twins know each other", entrance, exit.owner);
        assertEquals(entrance.state, exit.state);
        Ship ball = (Ship) Harness.find(game, 5332997, 0x2000);
        // Flag 0x4000 is cleared and a speed is set on the ball. No update runs afterwards, so
        // setPosition onto the entrance is itself what moves the ball to the exit's exact x and y.
        ball.flags &= ~0x4000;
        ball.velocity = game.baseSpeed;
        ball.setPosition(entrance.posX, entrance.posY, ball.posZ);
        assertTrue(ball.overlaps(entrance));
        assertEquals(exit.posX, ball.posX);
        assertEquals(exit.posY, ball.posY);
    }
}
