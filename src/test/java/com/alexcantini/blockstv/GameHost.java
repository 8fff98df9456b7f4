/*
 * Base for tests that play the whole app. It launches MainActivity through Robolectric before each
 * test and pushes key events into dispatchKeyEvent, so they take the same path as real input. Time
 * passes only through idle, which advances the paused main looper so gravity and repeats run.
 */
package com.alexcantini.blockstv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import app.game.GameBoard;
import app.game.GameView;
import app.game.Piece;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts MainActivity as the host does and sends it keys: from a remote (keyboard source, no
 * device) or from a gamepad (device 5).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameHost {
    static final int REMOTE = InputDevice.SOURCE_KEYBOARD;
    static final int PAD = InputDevice.SOURCE_GAMEPAD;

    ActivityController<MainActivity> controller;
    MainActivity activity;
    GameView view;

    @Before
    public void launch() {
        // setup takes the activity through creation to resume, so onCreate has already built the
        // view and the handler.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.view;
    }

    boolean send(int action, int code, int source, int repeat) {
        // The device id matters because the handler resets when it changes, so mixing pad and
        // remote keys switches devices.
        int device = (source == PAD) ? 5 : KeyCharacterMap.VIRTUAL_KEYBOARD;
        return activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat, 0, device, 0, 0, source));
    }

    /**
     * Each press is a down then an up with no time between, so nothing timed runs in the middle of
     * a press.
     */
    void pressOn(int source, int... codes) {
        for (int code : codes) {
            send(KeyEvent.ACTION_DOWN, code, source, 0);
            send(KeyEvent.ACTION_UP, code, source, 0);
        }
    }

    void press(int... codes) {
        pressOn(REMOTE, codes);
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Play, then OK at level 6, with an O piece (columns 4 and 5 at x 3) falling. */
    GameBoard play() {
        // The first centre picks Play on the start menu, and the second confirms the level the
        // selector opens on.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        // Replacing the spawned piece gives every caller the same known shape and starting place.
        view.game.currentPiece = new Piece(1);
        return view.game;
    }

    /** Fills a row but for the given columns. */
    public static void fill(GameBoard game, int row, int... gaps) {
        // Marks all ten columns with 1, then clears the gaps.
        for (int column = 0; column < 10; column++) {
            game.board[row][column] = 1;
        }
        for (int gap : gaps) {
            game.board[row][gap] = 0;
        }
    }
}
