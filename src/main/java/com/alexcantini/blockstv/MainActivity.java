/*
 * Hosts the GameView and routes all input into it. Gamepad directions and keyboard letters go
 * first to a DpadKeyHandler, which then calls the view's handleKeyDown and handleKeyUp itself.
 * Other keys reach the view directly after mapKeyCode. Joystick motion only sets the handler's
 * preferred direction and never calls the view. The handler is built after the view, because its
 * sinks are the view's methods.
 */
package com.alexcantini.blockstv;

import android.app.Activity;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.game.DpadKeyHandler;
import app.game.GameView;
import app.game.KeyUtilsKt;
import app.game.LazyAction;

/**
 * The start: shows the GameView and feeds it every key and joystick input.
 */
public class MainActivity extends Activity {
    public GameView view;
    public DpadKeyHandler dpad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.view = new GameView(this, new LazyAction(this, 1));
        setContentView(this.view);
        // KeySink returns nothing, so the booleans from handleKeyDown and handleKeyUp are dropped
        // on this path.
        this.dpad = new DpadKeyHandler(this.view::handleKeyDown, this.view::handleKeyUp);
    }

    /**
     * Directions go through the DpadKeyHandler first. Any other key goes to the view under its
     * mapped code, and what the view leaves unhandled gets the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A true result means the handler has taken the event and will deliver it itself, so it
        // must not reach the view a second time here.
        if (this.dpad.onKeyEvent(event)) {
            return true;
        }
        // For example, Escape arrives as Back and gamepad BUTTON_1 arrives as BUTTON_A, while a
        // code with no mapping passes unchanged.
        int keyCode = KeyUtilsKt.mapKeyCode(event.getKeyCode());
        // Any action other than ACTION_DOWN counts as a release.
        boolean handled = (event.getAction() == KeyEvent.ACTION_DOWN)
                ? this.view.handleKeyDown(keyCode, event)
                : this.view.handleKeyUp(keyCode, event);
        return handled || super.dispatchKeyEvent(event);
    }

    /**
     * The hat, or the left stick while the hat is centred, becomes the handler's preferred
     * direction once it is pushed past half-way, so it steers like the D-pad.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) || (event.getAction() != MotionEvent.ACTION_MOVE)) {
            return super.onGenericMotionEvent(event);
        }
        float x = DpadKeyHandler.getDeadzonedAxis(event, MotionEvent.AXIS_HAT_X);
        float y = DpadKeyHandler.getDeadzonedAxis(event, MotionEvent.AXIS_HAT_Y);
        // The hat takes priority, and the stick is read only when both hat values are zero after
        // the deadzone, so a hat at 1 with the stick at -0.9 steers right.
        if ((x == 0f) && (y == 0f)) {
            x = DpadKeyHandler.getDeadzonedAxis(event, MotionEvent.AXIS_X);
            y = DpadKeyHandler.getDeadzonedAxis(event, MotionEvent.AXIS_Y);
        }
        Integer direction = null;
        // Horizontal wins only when it is strictly larger, so an equal diagonal counts as up or
        // down. Below the threshold the direction stays null, which clears the active direction.
        if (Math.max(Math.abs(x), Math.abs(y)) > 0.5f) {
            if (Math.abs(x) > Math.abs(y)) {
                direction = (x < 0f) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
            } else {
                direction = (y < 0f) ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN;
            }
        }
        // Input from a new device first clears whatever the previous device held, then the handler
        // follows this device.
        if (this.dpad.deviceId != event.getDeviceId()) {
            this.dpad.reset();
            this.dpad.deviceId = event.getDeviceId();
        }
        // This is set on every move event, even an unchanged one, and updateRepeat then brings the
        // handler's active key in line with it.
        this.dpad.preferredKey = direction;
        this.dpad.updateRepeat();
        // Joystick moves are always consumed, including those below the threshold.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the app pauses play and drops every held direction, so none is still active on
        // return.
        this.view.pauseGame();
        this.dpad.reset();
    }
}
