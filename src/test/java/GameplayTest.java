/*
 * Each test drives a real RICApp through Harness in MicroEmulator by pressing keys and polling the
 * screens. The first test plays a new game, pauses it to destroy all but one of the bricks the
 * level needs, then checks that the level goes on until that last brick goes, that the tally and
 * next level follow, and that shared brick images are released. The second test loses the only
 * ball and checks the game-over screen and the high-score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Playing a level: launching, breaking bricks, clearing, losing the last ball. */
public class GameplayTest {

    @After
    public void tearDown() {
        // Waits for the game loop to stop, so that the next test's start() begins afresh.
        Harness.stop();
    }

    /** The bricks that must be broken to clear the level. */
    private static List<Piece> requiredBricks(PlayScreen game) {
        List<Piece> bricks = new ArrayList<Piece>();
        for (int i = 0; i < game.children.size; i++) {
            Sprite child = game.children.items[i];
            // A brick still counts when it collides with shots (category 1), carries flag 0x10000
            // and lacks flag 1, the mark Bumper sets on a spent shot.
            if ((child.collisionCategory & 1) != 0 && (child.flags & 0x10000) != 0 && (child.flags & 1) == 0) {
                bricks.add((Piece) child);
            }
        }
        return bricks;
    }

    /** Opens the pause menu, so that the game stands still. */
    private static void pauseGame() {
        // The right soft key opens screen 20496, which also serves as the game-over screen in the
        // second test.
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitForScreen(20496);
    }

    private static void resumeGame(PlayScreen game) {
        Harness.press(Harness.FIRE);
        assertSame(game, Harness.waitForScreen(game.resourceId));
    }

    @Test
    public void aLaunchedBallBreaksBricksAndAClearedLevelLeadsToTheNext() {
        Harness.startAtMainMenu();
        RICApp app = Harness.app;
        final PlayScreen game = Harness.playNewGame();
        final Sprite ball = Harness.find(game, 5332997, 0x2000);
        Harness.hold(Harness.FIRE, 300);
        assertTrue("the ball flies", ball.velocity > 0);
        Harness.waitFor("a brick broken", () -> game.score > 0);

        pauseGame();
        List<Piece> bricks = requiredBricks(game);
        // The kept brick's root is another sprite, so its images are shared and their release can
        // be checked once the level ends.
        Piece last = bricks.remove(bricks.size() - 1);
        Sprite shared = last.root;
        assertNotSame("a brick that shares its images", last, shared);
        for (Piece brick : bricks) {
            brick.destroy();
        }
        resumeGame(game);
        // With one brick left, 1.5 s of play must not bring up the tally.
        Harness.pause(1500);
        assertSame("one brick left: the level goes on", game, Harness.top());
        pauseGame();
        last.destroy();
        int score = game.score;
        resumeGame(game);
        ListPanel tally = (ListPanel) Harness.waitForScreen(49168);
        assertEquals("Level complete", new String(tally.slots[0].chars, 0, tally.slots[0].charCount));
        PlayScreen next = Harness.waitForGame();
        assertNotSame(game, next);
        assertEquals("the next level", 1, app.getCurrentLevel());
        // The tally adds at least 1000 to the score held when the last brick broke.
        assertTrue("the score and the tally carry over", next.score >= score + 1000);
        assertNull("the images of the level's bricks are let go", shared.frames[0]);
    }

    @Test
    public void losingTheLastBallEndsTheGameAndRecordsTheScore() {
        Harness.startAtMainMenu();
        RICApp app = Harness.app;
        // Level 0 with no spare balls, so losing the launched ball ends the game.
        PlayScreen game = Harness.continueRun(0, 0);
        game.score = 300;
        Harness.hold(Harness.FIRE, 300);
        Harness.hold(Harness.LEFT, 2000);
        SlotContainer over = (SlotContainer) Harness.waitForScreen(20496);
        assertEquals("game over", 12, over.titleId);
        // The profile's top bit, Integer.MIN_VALUE, marks a run in progress.
        assertTrue("the run is over", !app.hasProfileFlag(Integer.MIN_VALUE));
        assertEquals("the score is in the table", game.score, app.getHighScore(1, 0));
        assertEquals("ann", new String(app.getHighScoreName(1, 0), 0, 3));
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(45072);
    }
}
