/*
 * Holds a falling-block playing field: a grid of 20 rows by 10 columns, the current Piece, the
 * next piece type, score, lines and level. shiftPiece and rotatePiece move the piece only where
 * collides reports free space. tick either drops the piece one row, or locks it, clears full rows,
 * updates score and level and spawns the next piece. A spawn collision sets gameOver, after which
 * all three moves do nothing.
 */
package app.game;

import kotlin.random.Random;

public final class GameBoard {
    /**
     * Indexed by level - 1 to give the gravity delay in milliseconds, so level must stay within
     * 1..10.
     */
    public static final int[] DROP_DELAYS = {600, 515, 445, 380, 330, 285, 245, 210, 180, 155};
    /**
     * Each threshold the line count reaches adds one level; the nine entries give lines-based
     * levels 1 to 10.
     */
    public static final int[] LINE_THRESHOLDS = {11, 17, 25, 35, 37, 51, 65, 79, 93};
    public final int[] colorPalette;
    public Piece currentPiece;
    public int lines;
    public int nextType;
    public final Cell[][][] shapeTable;
    public final int startLevel;
    /**
     * Row 0 is the top. A cell holds 0 when empty, otherwise the locked piece's type plus 1.
     */
    public final int[][] board = new int[20][];
    public int score = 0;
    public int level;
    public boolean gameOver = false;

    public GameBoard(int startLevel) {
        this.startLevel = startLevel;
        for (int row = 0; row < 20; row++) {
            this.board[row] = new int[10];
        }
        // Start levels outside 1..10 are pulled into range; for example, 0 becomes 1 and 12
        // becomes 10.
        this.level = KeyUtilsKt.clamp(this.startLevel, 1, 10);
        this.colorPalette = new int[]{-14497806, -10966, -4965121, -12396468, -49851, -13408001, -27618};
        // Indexed by piece type 0..6 and then rotation 0..3. Each entry lists four offsets inside
        // a 4 by 4 box, which are added to the piece's x and y.
        this.shapeTable = new Cell[][][]{new Cell[][]{new Cell[]{new Cell(0, 1), new Cell(1, 1), new Cell(2, 1), new Cell(3, 1)}, new Cell[]{new Cell(2, 0), new Cell(2, 1), new Cell(2, 2), new Cell(2, 3)}, new Cell[]{new Cell(0, 2), new Cell(1, 2), new Cell(2, 2), new Cell(3, 2)}, new Cell[]{new Cell(1, 0), new Cell(1, 1), new Cell(1, 2), new Cell(1, 3)}}, new Cell[][]{new Cell[]{new Cell(1, 0), new Cell(2, 0), new Cell(1, 1), new Cell(2, 1)}, new Cell[]{new Cell(1, 0), new Cell(2, 0), new Cell(1, 1), new Cell(2, 1)}, new Cell[]{new Cell(1, 0), new Cell(2, 0), new Cell(1, 1), new Cell(2, 1)}, new Cell[]{new Cell(1, 0), new Cell(2, 0), new Cell(1, 1), new Cell(2, 1)}}, new Cell[][]{new Cell[]{new Cell(1, 0), new Cell(0, 1), new Cell(1, 1), new Cell(2, 1)}, new Cell[]{new Cell(1, 0), new Cell(1, 1), new Cell(2, 1), new Cell(1, 2)}, new Cell[]{new Cell(0, 1), new Cell(1, 1), new Cell(2, 1), new Cell(1, 2)}, new Cell[]{new Cell(1, 0), new Cell(0, 1), new Cell(1, 1), new Cell(1, 2)}}, new Cell[][]{new Cell[]{new Cell(1, 0), new Cell(2, 0), new Cell(0, 1), new Cell(1, 1)}, new Cell[]{new Cell(1, 0), new Cell(1, 1), new Cell(2, 1), new Cell(2, 2)}, new Cell[]{new Cell(1, 1), new Cell(2, 1), new Cell(0, 2), new Cell(1, 2)}, new Cell[]{new Cell(0, 0), new Cell(0, 1), new Cell(1, 1), new Cell(1, 2)}}, new Cell[][]{new Cell[]{new Cell(0, 0), new Cell(1, 0), new Cell(1, 1), new Cell(2, 1)}, new Cell[]{new Cell(2, 0), new Cell(1, 1), new Cell(2, 1), new Cell(1, 2)}, new Cell[]{new Cell(0, 1), new Cell(1, 1), new Cell(1, 2), new Cell(2, 2)}, new Cell[]{new Cell(1, 0), new Cell(0, 1), new Cell(1, 1), new Cell(0, 2)}}, new Cell[][]{new Cell[]{new Cell(0, 0), new Cell(0, 1), new Cell(1, 1), new Cell(2, 1)}, new Cell[]{new Cell(1, 0), new Cell(2, 0), new Cell(1, 1), new Cell(1, 2)}, new Cell[]{new Cell(0, 1), new Cell(1, 1), new Cell(2, 1), new Cell(2, 2)}, new Cell[]{new Cell(1, 0), new Cell(1, 1), new Cell(0, 2), new Cell(1, 2)}}, new Cell[][]{new Cell[]{new Cell(2, 0), new Cell(0, 1), new Cell(1, 1), new Cell(2, 1)}, new Cell[]{new Cell(1, 0), new Cell(1, 1), new Cell(1, 2), new Cell(2, 2)}, new Cell[]{new Cell(0, 1), new Cell(1, 1), new Cell(2, 1), new Cell(0, 2)}, new Cell[]{new Cell(0, 0), new Cell(1, 0), new Cell(1, 1), new Cell(1, 2)}}};
        Random random = Random.Default;
        this.currentPiece = new Piece(random.nextInt(7));
        this.nextType = random.nextInt(7);
    }

    public static Cell[] shapeOf(GameBoard gameBoard) {
        Piece piece = gameBoard.currentPiece;
        return gameBoard.shapeTable[piece.type][piece.rotation & 3];
    }

    // Tests the current piece's type at the given position and rotation
    public final boolean collides(int x, int y, int rotation) {
        // Only the side and bottom edges block. Cells with a negative row sit above the field and
        // pass, so a piece may stick out of the top.
        for (Cell cell : this.shapeTable[this.currentPiece.type][rotation & 3]) {
            int column = cell.column + x;
            int row = cell.row + y;
            if (column < 0 || column >= 10 || row >= 20) {
                return true;
            }
            if (row >= 0 && this.board[row][column] != 0) {
                return true;
            }
        }
        return false;
    }

    public final int colorFor(int type) {
        // Types beyond the palette get its first or last color instead of throwing.
        return this.colorPalette[KeyUtilsKt.clamp(type, 0, this.colorPalette.length - 1)];
    }

    public final void shiftPiece(int delta) {
        if (this.gameOver) {
            return;
        }
        Piece piece = this.currentPiece;
        int newX = piece.x + delta;
        if (collides(newX, piece.y, piece.rotation)) {
            return;
        }
        this.currentPiece.x = newX;
    }

    public final void rotatePiece() {
        if (this.gameOver) {
            return;
        }
        int newRotation = (this.currentPiece.rotation + 1) & 3;
        // Wall kicks: try the rotation in place, then shifted sideways
        for (int offset : new int[]{0, -1, 1, -2, 2}) {
            Piece piece = this.currentPiece;
            if (!collides(piece.x + offset, piece.y, newRotation)) {
                piece.x += offset;
                piece.rotation = newRotation;
                return;
            }
        }
    }

    /**
     * Returns true only when the piece moved down a row. False means it locked or the game was
     * already over.
     */
    public final boolean tick() {
        boolean rowFull;
        if (this.gameOver) {
            return false;
        }
        Piece piece = this.currentPiece;
        if (!collides(piece.x, piece.y + 1, piece.rotation)) {
            this.currentPiece.y++;
            return true;
        }
        // Lock the piece into the board
        for (Cell cell : shapeOf(this)) {
            Piece landed = this.currentPiece;
            int column = landed.x + cell.column;
            int row = landed.y + cell.row;
            // Cells still above row 0 when the piece locks are discarded.
            if (row >= 0 && row < 20 && column >= 0 && column < 10) {
                this.board[row][column] = landed.type + 1;
            }
        }
        // Rows are scanned from the bottom. After a full row is removed, the same index is checked
        // again because the row above has just moved into it.
        int rowIndex = 19;
        int cleared = 0;
        while (true) {
            if (rowIndex < 0) {
                rowFull = false;
                break;
            }
            int col = 0;
            while (true) {
                if (col >= 10) {
                    rowFull = true;
                    break;
                }
                if (this.board[rowIndex][col] == 0) {
                    rowFull = false;
                    break;
                }
                col++;
            }
            if (rowFull) {
                for (int shifted = rowIndex; shifted > 0; shifted--) {
                    // Each row is cloned so that no two board rows share one array.
                    this.board[shifted] = this.board[shifted - 1].clone();
                }
                this.board[0] = new int[10];
                cleared++;
            } else {
                rowIndex--;
            }
        }
        if (cleared > 0) {
            this.lines += cleared;
            // One, two and three rows score 100, 200 and 400; any larger count scores 800.
            this.score += cleared != 1 ? cleared != 2 ? cleared != 3 ? 800 : 400 : 200 : 100;
            int reached = 0;
            while (reached < LINE_THRESHOLDS.length && this.lines >= LINE_THRESHOLDS[reached]) {
                reached++;
            }
            int linesLevel = reached + 1;
            // The level never falls below the clamped start level. Example: 20 lines pass 11 and
            // 17 but not 25, giving linesLevel 3, so with start level 5 the level stays 5.
            this.level = Math.max(KeyUtilsKt.clamp(this.startLevel, 1, 10), linesLevel <= 10 ? linesLevel : 10);
        }
        this.currentPiece = new Piece(this.nextType);
        this.nextType = Random.Default.nextInt(7);
        Piece spawned = this.currentPiece;
        // The new piece stays current even when it collides; gameOver then blocks further moves.
        if (collides(spawned.x, spawned.y, spawned.rotation)) {
            this.gameOver = true;
        }
        return false;
    }
}
