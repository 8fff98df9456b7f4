/*
 * Mutable state of the falling piece: its type, its rotation and the top-left corner of its shape
 * box on the board. A new piece starts at column 3, row 0, rotation 0.
 */
package app.game;

public final class Piece {
    public int rotation;
    public final int type;
    public int x;
    public int y;

    public Piece(int type) {
        this.type = type;
        this.rotation = 0;
        this.x = 3;
        this.y = 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Piece)) {
            return false;
        }
        Piece piece = (Piece) obj;
        if (this.type != piece.type) {
            return false;
        }
        if (this.rotation != piece.rotation) {
            return false;
        }
        if (this.x != piece.x) {
            return false;
        }
        return this.y == piece.y;
    }

    @Override
    public final int hashCode() {
        // Equality and the hash cover all four fields, so a Piece's hash changes whenever it moves
        // or rotates.
        return (((((this.type * 31) + this.rotation) * 31) + this.x) * 31) + this.y;
    }

    @Override
    public final String toString() {
        return "Piece(type=" + this.type + ", rotation=" + this.rotation + ", x=" + this.x + ", y=" + this.y + ")";
    }
}
