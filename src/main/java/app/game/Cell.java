/*
 * Immutable column and row pair used as shape offsets. Equality and the hash depend only on both
 * coordinates, so equal cells hash alike.
 */
package app.game;

public final class Cell {
    public final int column;
    public final int row;

    public Cell(int column, int row) {
        this.column = column;
        this.row = row;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Cell)) {
            return false;
        }
        Cell cell = (Cell) obj;
        if (this.column != cell.column) {
            return false;
        }
        return this.row == cell.row;
    }

    @Override
    public final int hashCode() {
        // Example: Cell(2, 1) hashes to 2 * 31 + 1 = 63.
        return (this.column * 31) + this.row;
    }

    @Override
    public final String toString() {
        // The column prints as x and the row as y.
        return "Cell(x=" + this.column + ", y=" + this.row + ')';
    }
}
