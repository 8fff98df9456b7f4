/*
 * Turns GameView's one-based screen numbers into zero-based switch cases and rejects anything
 * outside one to three.
 */
package app.game;

/**
 * The screens GameView switches on, in order: 1 start menu, 2 level selector, 3 game.
 */
public final class ScreenState {
    /**
     * Gives the case number 0, 1 or 2 for screens 1, 2 and 3, and -1 for any other number.
     */
    public static int ordinal(int screen) {
        return (screen >= 1 && screen <= 3) ? screen - 1 : -1;
    }
}
