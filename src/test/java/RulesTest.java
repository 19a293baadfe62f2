/*
 * Checks game rules by acting on a paused PlayScreen directly: the ball is placed and updated by
 * hand, bricks are added and hit through takeHit, and a clear is set up by destroying bricks.
 * pausedGame starts a new game and opens the pause menu, so nothing moves except what a test
 * calls. Positions and headings use fixed point with 12 fraction bits, as the atan2Fixed check
 * shows: 4096 is one unit, n << 12 is n units, and 3217 is a quarter of pi.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The rules a level rests on: walls reflect the ball, bricks take hits and score, the level-clear rule. */
public class RulesTest {

    @After
    public void tearDown() {
        Harness.stop();
    }

    /** A game standing still behind its pause menu. */
    private static PlayScreen pausedGame() {
        Harness.startAtMainMenu();
        PlayScreen game = Harness.playNewGame();
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitForScreen(20496);
        return game;
    }

    private static Piece brick(PlayScreen game, int resourceId) {
        // The brick is built outside any level data. Category 1 marks it as a brick, which the
        // clear test also selects on, and it is placed 88 units right of and 100 units below the
        // area's top-left corner.
        Piece brick = new Piece(resourceId, -1, -1);
        brick.collisionCategory = 1;
        brick.initialize(0);
        game.addChild(brick);
        brick.setPosition(game.areaLeft + (88 << 12), game.areaTop + (100 << 12), 0);
        return brick;
    }

    @Test
    public void theWallsOfThePlayAreaReflectTheBall() {
        PlayScreen game = pausedGame();
        Ship ball = (Ship) Harness.find(game, 5332997, 0x2000);
        ball.velocity = game.baseSpeed;
        int middle = game.areaTop + game.areaHeight / 2;
        // Each case puts the ball one unit from a wall and heading into it: the left wall with x
        // heading -4096, the right wall with +4096, and the top wall with y heading -4096.
        int[][] cases = {
            { game.areaLeft + 4096, middle, -4096, 0 },
            { game.areaRight - 4096, middle, 4096, 0 },
            { game.areaLeft + game.areaWidth / 2, game.areaTop + 4096, 0, -4096 },
        };
        for (int[] c : cases) {
            ball.setPosition(c[0], c[1], ball.posZ);
            ball.direction[0] = c[2];
            ball.direction[1] = c[3];
            // After one update of 20, the dot product of the new and old headings is negative if
            // the ball turned back. It is computed in long so that products of fixed-point values
            // cannot overflow int.
            ball.update(20);
            int radius = ball.sizeX >> 1;
            assertTrue("turned back", (long) ball.direction[0] * c[2] + (long) ball.direction[1] * c[3] < 0);
            assertTrue("inside the area", ball.posX >= game.areaLeft + radius && ball.posX <= game.areaRight - radius
                    && ball.posY >= game.areaTop + radius);
        }
        // the pushes of corners and polygon edges are steered by the angles of the headings
        assertEquals("a diagonal heading is at a quarter of pi", 3217, Sprite.atan2Fixed(4096, 4096), 2);
    }

    @Test
    public void bricksTakeTheirHitsAndScoreTheirPoints() {
        PlayScreen game = pausedGame();
        int score = game.score;
        Piece plain = brick(game, 1028134);
        // takeHit returns true when the brick breaks. Ball hits pass 10 as the first argument, and
        // the steel and cage checks below also pass -1.
        assertTrue("one ball hit breaks a plain brick", plain.takeHit(10, 0, -4096));
        assertEquals(score + 1, game.score);

        Piece grey = brick(game, 1892394);
        // The grey brick takes three hits: two crack it to frame 2 with no points, and the third
        // breaks it and adds 5, taking the score from score + 1 to score + 6.
        assertTrue(!grey.takeHit(10, 0, -4096) && !grey.takeHit(10, 0, -4096));
        assertEquals("cracked twice", 2, grey.frameIndex);
        assertEquals("no points before it breaks", score + 1, game.score);
        assertTrue(grey.takeHit(10, 0, -4096));
        assertEquals(score + 6, game.score);

        Piece steel = brick(game, 1642544);
        assertTrue("steel never breaks", !steel.takeHit(10, 0, -4096) && !steel.takeHit(-1, 0, -4096));
        Piece cage = brick(game, 6426930);
        assertTrue("a cage opens only to a key", !cage.takeHit(-1, 0, -4096));
        assertEquals(score + 6, game.score);
    }

    @Test
    public void aLevelIsClearedWhenOnlyBricksThatNeedNotBreakAreLeft() {
        PlayScreen game = pausedGame();
        brick(game, 2297899);
        brick(game, 1146917);
        brick(game, 1642544);
        // Every child with category bit 1 and flag 0x10000 is destroyed. What stays are bricks
        // without that flag, which the clear rule ignores, so resuming reaches screen 49168.
        for (int i = 0; i < game.children.size; i++) {
            Sprite child = game.children.items[i];
            if ((child.collisionCategory & 1) != 0 && (child.flags & 0x10000) != 0) {
                ((Piece) child).destroy();
            }
        }
        Harness.press(Harness.FIRE);
        Harness.waitForScreen(49168);
    }
}
