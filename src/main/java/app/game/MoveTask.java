/*
 * A posted runnable that shifts the current piece sideways by delta once and then redraws the
 * GameView.
 */
package app.game;

public final class MoveTask implements Runnable {
    public final int delta;
    public final GameView view;

    public MoveTask(GameView gameView, int delta) {
        this.view = gameView;
        this.delta = delta;
    }

    @Override
    public final void run() {
        // Cleared first, so the view sees no pending move even when this one is skipped.
        this.view.pendingRepeat = null;
        if (this.view.downPressed || !this.view.isPlaying()) {
            return;
        }
        GameBoard gameBoard = this.view.game;
        if (gameBoard != null) {
            gameBoard.shiftPiece(this.delta);
        }
        this.view.invalidate();
    }
}
