/*
 * Checks GameBoard's rules directly: collisions with walls, floor and filled cells, rotation with
 * kicks, row clearing and scoring, level changes and the end of the game. Each game gets a chosen
 * piece type so its cells are known. The board is indexed row first and is ten columns by twenty
 * rows.
 */
package app.game;

import static com.alexcantini.blockstv.GameHost.fill;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameBoardTest {
    static GameBoard board(int startLevel, int type) {
        // Replaces the current piece so the test knows its shape; position and rotation are
        // whatever Piece(type) starts with.
        GameBoard game = new GameBoard(startLevel);
        game.currentPiece = new Piece(type);
        return game;
    }

    @Test
    public void wallsFloorAndBlocksCollideButRowsAboveTheTopDoNot() {
        GameBoard game = board(1, 1); // O: columns 1 and 2, rows 0 and 1 of its box
        // At x -1 the O covers columns 0 and 1, while x -2 reaches column -1. At x 7 it reaches
        // column 9, while x 8 reaches column 10, so the board is ten columns wide.
        assertFalse(game.collides(-1, 0, 0));
        assertTrue(game.collides(-2, 0, 0));
        assertFalse(game.collides(7, 0, 0));
        assertTrue(game.collides(8, 0, 0));
        // At y 18 the O fills rows 18 and 19, while y 19 would need row 20 past the floor. At y -5
        // it lies wholly above the top and is still free.
        assertFalse(game.collides(3, 18, 0));
        assertTrue(game.collides(3, 19, 0));
        assertFalse(game.collides(3, -5, 0));
        // Row 5, column 4 is covered by the O at x 3, y 4 (columns 4 and 5, rows 4 and 5), but not
        // at x 5 (columns 6 and 7).
        game.board[5][4] = 3;
        assertTrue(game.collides(3, 4, 0));
        assertFalse(game.collides(5, 4, 0));
    }

    @Test
    public void rotationKicksOffTheWallOrStaysWhenNothingFits() {
        GameBoard game = board(1, 0); // I
        game.currentPiece.rotation = 1;
        game.currentPiece.x = -2; // upright in column 0
        // At x -2 the next rotation does not fit in place, so rotatePiece ends at x 0 and keeps
        // the new rotation 2.
        game.rotatePiece();
        assertEquals(2, game.currentPiece.rotation);
        assertEquals(0, game.currentPiece.x);

        game = board(1, 0);
        game.currentPiece.rotation = 1;
        fill(game, 2, 5);
        game.rotatePiece();
        assertEquals(1, game.currentPiece.rotation);
        assertEquals(3, game.currentPiece.x);
    }

    /** Locks an upright I in column 4, rows 16 to 19. */
    static void dropUprightI(GameBoard game) {
        game.currentPiece.rotation = 1;
        game.currentPiece.x = 2;
        game.currentPiece.y = 16;
        // The piece already touches the floor, so this one tick locks it and reports false.
        assertFalse(game.tick());
    }

    @Test
    public void clearsRowsApartAndScoresByTheTable() {
        GameBoard game = board(1, 0);
        // Rows 17 and 19 become complete while row 18 stays open at column 0, and two separate
        // rows score 200 at level 1. Row 18 drops one row to 19, and the I's top cell drops two
        // rows from 16 to 18, leaving row 17 empty.
        fill(game, 17, 4);
        fill(game, 18, 0, 4);
        fill(game, 19, 4);
        dropUprightI(game);
        assertEquals(200, game.score);
        assertEquals(2, game.lines);
        assertArrayEquals(new int[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1}, game.board[19]);
        assertArrayEquals(new int[]{0, 0, 0, 0, 1, 0, 0, 0, 0, 0}, game.board[18]);
        assertArrayEquals(new int[10], game.board[17]);

        int[] scores = {100, 200, 400, 800};
        // Filling the bottom 1 to 4 rows, each open only at column 4, lets the same drop clear
        // exactly that many rows.
        for (int rows = 1; rows <= 4; rows++) {
            game = board(1, 0);
            for (int row = 20 - rows; row < 20; row++) {
                fill(game, row, 4);
            }
            dropUprightI(game);
            assertEquals(scores[rows - 1], game.score);
        }
    }

    @Test
    public void levelFollowsLineThresholdsButNotBelowTheStart() {
        GameBoard game = board(1, 0);
        // Eleven lines from level 1 give level 2. Thirty-one lines from level 5 leave it at 5, and
        // 201 lines stop at level 10.
        game.lines = 10;
        fill(game, 19, 4);
        dropUprightI(game);
        assertEquals(2, game.level);

        game = board(5, 0);
        game.lines = 30;
        fill(game, 19, 4);
        dropUprightI(game);
        assertEquals(5, game.level);

        game = board(1, 0);
        game.lines = 200;
        fill(game, 19, 4);
        dropUprightI(game);
        assertEquals(10, game.level);
    }

    @Test
    public void gameEndsWhenTheNewPieceOverlaps() {
        GameBoard game = board(1, 0);
        // These cells block where the next piece appears, so the piece spawned after the lock
        // overlaps them and the game ends.
        game.board[1][3] = game.board[1][6] = 1;
        game.board[0][4] = game.board[0][5] = 1;
        dropUprightI(game);
        assertTrue(game.gameOver);
        Piece last = game.currentPiece;
        // After game over, tick does nothing and shifting is ignored, so the last piece stays at x
        // 3.
        assertFalse(game.tick());
        game.shiftPiece(1);
        assertSame(last, game.currentPiece);
        assertEquals(3, last.x);
    }
}
