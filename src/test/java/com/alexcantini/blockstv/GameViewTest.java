/*
 * Each test starts a level 6 game through play, drives keys through the activity and reads the
 * view's flags. Looper time is advanced only where a timed window matters.
 */
package com.alexcantini.blockstv;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import app.game.GameBoard;
import app.game.Piece;

import org.junit.Test;

/** GameView's branches for Back, the trigger latches, pause and confirm. */
public class GameViewTest extends GameHost {
    /**
     * A raw key code that, in play, opens the exit dialog like Back.
     */
    static final int ALT_BACK = 4095;

    @Test
    public void backWithin500MsOfAltBackIsDropped() {
        play();
        press(ALT_BACK);
        assertTrue(view.exitDialogOpen);
        // A Back straight after ALT_BACK is ignored and the dialog stays open. After 500 ms of
        // looper time the same Back closes it.
        press(KEYCODE_BACK);
        assertTrue(view.exitDialogOpen);
        idle(500);
        press(KEYCODE_BACK);
        assertFalse(view.exitDialogOpen);
    }

    @Test
    public void triggersActOncePerPressUntilReleased() {
        play();
        send(ACTION_DOWN, KEYCODE_BUTTON_L2, PAD, 0);
        // The second down has repeat count 1, so only the first one toggles. A fresh press after
        // the release toggles back.
        send(ACTION_DOWN, KEYCODE_BUTTON_L2, PAD, 1);
        assertTrue(view.paused);
        send(ACTION_UP, KEYCODE_BUTTON_L2, PAD, 0);
        pressOn(PAD, KEYCODE_BUTTON_L2);
        assertFalse(view.paused);

        send(ACTION_DOWN, KEYCODE_BUTTON_R2, PAD, 0);
        send(ACTION_DOWN, KEYCODE_BUTTON_R2, PAD, 1);
        assertTrue(view.exitDialogOpen);
        send(ACTION_UP, KEYCODE_BUTTON_R2, PAD, 0);
        pressOn(PAD, KEYCODE_BUTTON_R2);
        assertFalse(view.exitDialogOpen);
    }

    @Test
    public void pausedGameIgnoresMoves() {
        GameBoard game = play();
        // The game is paused first, then left, up, down and gamepad A are pressed. The piece still
        // equals a fresh O and nothing is scored.
        press(KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN);
        pressOn(PAD, KEYCODE_BUTTON_A);
        assertEquals(new Piece(1), game.currentPiece);
        assertEquals(0, game.score);
    }

    @Test
    public void confirmDuringPlayIsConsumed() {
        GameBoard game = play();
        // Centre returns true in play, yet moves nothing and opens nothing.
        assertTrue(send(ACTION_DOWN, KEYCODE_DPAD_CENTER, REMOTE, 0));
        assertEquals(new Piece(1), game.currentPiece);
        assertFalse(view.paused || view.exitDialogOpen);
    }
}
