/*
 * A Runnable shared by three self-repeating jobs chosen by kind: gravity and soft drop for a
 * GameView, and D-pad auto-repeat for a DpadKeyHandler. Each run does one step and posts itself
 * again only while its conditions still hold. Once a loop stops, it runs again only if it is
 * posted anew.
 */
package app.game;

import android.view.KeyEvent;

public final class GameTicker implements Runnable {
    // 0: gravity tick, 1: soft drop, any other value: D-pad auto-repeat
    public final int kind;
    /**
     * Cast by kind to GameView or DpadKeyHandler, so a mismatched pair throws ClassCastException.
     */
    public final Object target;

    public GameTicker(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                GameView view = (GameView) this.target;
                GameBoard game = view.game;
                // While soft drop is held, this run neither ticks nor reposts, so the gravity loop
                // ends.
                if (game != null && view.isPlaying() && !view.softDropHeld && !game.gameOver) {
                    game.tick();
                    view.invalidate();
                    if (!game.gameOver && view.isPlaying()) {
                        // The delay shrinks with level: level 1 waits 600 ms and level 10 waits
                        // 155 ms.
                        view.postDelayed(this, GameBoard.DROP_DELAYS[game.level - 1]);
                    }
                }
                return;
            }
            case 1: {
                GameView view = (GameView) this.target;
                if (view.isPlaying() && view.softDropHeld) {
                    GameBoard game = view.game;
                    if (game != null) {
                        if (!game.gameOver) {
                            // Each row moved by a soft drop scores a point
                            if (game.tick()) {
                                game.score++;
                            }
                            view.invalidate();
                        }
                        if (!game.gameOver && view.softDropHeld && view.isPlaying()) {
                            view.postDelayed(this, 35L);
                        }
                    }
                }
                return;
            }
            default: {
                DpadKeyHandler keyHandler = (DpadKeyHandler) this.target;
                Integer activeKey = keyHandler.activeKey;
                if (activeKey != null) {
                    int keyCode = activeKey;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // repeatCount rises by one each run, so repeated events carry 1, 2, 3 and
                        // so on. The task reposts on the handler's own Handler, so its
                        // removeCallbacks cancels it.
                        keyHandler.dispatchKey(keyCode, true, ++keyHandler.repeatCount);
                        keyHandler.handler.postDelayed(this, 100L);
                    }
                }
                return;
            }
        }
    }
}
