/*
 * Runs the app headless from the command line. It builds MainActivity under Robolectric, replays
 * the script token by token, then prints a one-line summary and can save a screenshot. Keys are
 * full remote presses and numbers advance the looper clock, so the script controls both the input
 * and the passage of time.
 */
package com.alexcantini.blockstv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import app.game.GameBoard;
import app.game.GameView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test: runs MainActivity under Robolectric, sends the keys in -Dkeys
 * (KeyEvent names without KEYCODE_, or milliseconds of play), prints the game's state and draws
 * the view at 1920x1080 to the PNG named by -Dpng.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Trimming first keeps leading spaces from making an empty token, and an unset or blank
        // property yields one empty token, which is skipped. For example, DPAD_CENTER DPAD_CENTER
        // 1000 starts a level 6 game and lets it fall three rows at 285 ms each.
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            // Tokens made only of digits are pauses in milliseconds, and anything else is taken as
            // a key name.
            if (key.matches("\\d+")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(key)));
            } else if (!key.isEmpty()) {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
                // Each name is a whole remote press, down then up with no time between, through
                // the same dispatch as real input.
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0,
                            KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
                }
            }
        }
        GameView view = activity.view;
        GameBoard game = view.game;
        // Without a game, on the menu or selector, only the selected level is printed. isFinishing
        // marks an Exit or Back that closed the activity.
        System.out.println("screen " + view.screen + (game == null ? ", level " + view.level
                : ", level " + game.level + ", score " + game.score + ", lines " + game.lines
                + ", piece " + game.currentPiece + ", game over " + game.gameOver)
                + (activity.isFinishing() ? ", finished" : ""));
        String png = System.getProperty("png");
        if (png != null) {
            // The view is measured and laid out at exactly 1920x1080, so it draws at the PNG's
            // size.
            view.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1920, 1080);
            Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // The quality value 100 is ignored for lossless PNG, and the stream is closed even if
            // compressing fails.
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("drawn to " + png);
        }
    }
}
