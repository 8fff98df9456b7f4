/*
 * Lets DpadKeyHandler deliver its keys to any receiver; MainActivity passes GameView's key
 * methods.
 */
package app.game;

import android.view.KeyEvent;

/**
 * Receives the synthetic key presses and releases that DpadKeyHandler sends.
 */
public interface KeySink {
    void accept(Integer keyCode, KeyEvent event);
}
