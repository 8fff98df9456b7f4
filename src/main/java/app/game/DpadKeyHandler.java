/*
 * Turns D-pad and remapped W/A/S/D key events into one logical direction at a time and replays it
 * to two sinks as synthetic key events. onKeyEvent records which keys are held for one device.
 * updateRepeat then picks a winning direction, releases the previous one through the up sink and
 * presses the new one through the down sink. Left and right repeat through a GameTicker on a
 * main-thread Handler, first after 250 ms and then every 100 ms, until a direction change or reset
 * removes it.
 */
package app.game;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class DpadKeyHandler {
    /**
     * Order matters: with no preferredKey, updateRepeat takes the first held key in this list.
     * Down beats up, up beats left, and left beats right.
     */
    public static final List DIRECTION_KEYS = KeyUtilsKt.asList(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT);
    public final KeySink keyDownSink;
    public final KeySink keyUpSink;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LinkedHashSet pressedKeys = new LinkedHashSet();
    public int deviceId = -1;
    public Integer activeKey = null;
    public Integer preferredKey = null;
    public int repeatCount = 0;
    /**
     * Kind 2 selects GameTicker's auto-repeat branch, which reads activeKey and repeatCount back
     * from this handler.
     */
    public final GameTicker repeatTask = new GameTicker(2, this);

    public DpadKeyHandler(KeySink downSink, KeySink upSink) {
        this.keyDownSink = downSink;
        this.keyUpSink = upSink;
    }

    public final boolean onKeyEvent(KeyEvent event) {
        int keyCode = KeyUtilsKt.mapKeyCode(event.getKeyCode());
        if (!DIRECTION_KEYS.contains(keyCode)) {
            return false;
        }
        // Only events from a game device, or keys that mapKeyCode changed (W/A/S/D), pass. A plain
        // keyboard arrow key returns false unhandled.
        if (!KeyUtilsKt.isGameKeyEvent(event) && keyCode == event.getKeyCode()) {
            return false;
        }
        int deviceId = event.getDeviceId();
        // reset runs before the new id is stored, so the release of the old active key still
        // carries the previous device's id.
        if (this.deviceId != deviceId) {
            reset();
            this.deviceId = deviceId;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            this.pressedKeys.add(keyCode);
        } else {
            this.pressedKeys.remove(keyCode);
        }
        updateRepeat();
        return true;
    }

    public final void reset() {
        this.handler.removeCallbacks(this.repeatTask);
        if (this.activeKey != null) {
            dispatchKey(this.activeKey, false, 0);
        }
        this.activeKey = null;
        this.preferredKey = null;
        this.pressedKeys.clear();
        this.repeatCount = 0;
        this.deviceId = -1;
    }

    public final void updateRepeat() {
        Integer targetKey;
        // Down wins over every other direction
        if (this.pressedKeys.contains(KeyEvent.KEYCODE_DPAD_DOWN) || ((targetKey = this.preferredKey) != null && targetKey == KeyEvent.KEYCODE_DPAD_DOWN)) {
            targetKey = KeyEvent.KEYCODE_DPAD_DOWN;
        } else {
            targetKey = this.preferredKey;
            if (targetKey == null) {
                Iterator it = DIRECTION_KEYS.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        targetKey = null;
                        break;
                    }
                    targetKey = (Integer) it.next();
                    if (this.pressedKeys.contains(targetKey)) {
                        break;
                    }
                }
            }
        }
        // When the target is unchanged, including both null, nothing is re-sent and a running
        // repeat keeps its count.
        if (Intrinsics.areEqual(targetKey, this.activeKey)) {
            return;
        }
        // The old repeat is removed first; otherwise it would keep firing on its old schedule for
        // the new active key. Example: holding left and then pressing up releases left, presses up
        // once and schedules no repeat.
        this.handler.removeCallbacks(this.repeatTask);
        if (this.activeKey != null) {
            dispatchKey(this.activeKey, false, 0);
        }
        this.activeKey = targetKey;
        this.repeatCount = 0;
        if (targetKey != null) {
            int keyValue = targetKey;
            dispatchKey(keyValue, true, 0);
            // Only left and right auto-repeat
            if (keyValue == KeyEvent.KEYCODE_DPAD_LEFT || keyValue == KeyEvent.KEYCODE_DPAD_RIGHT) {
                this.handler.postDelayed(this.repeatTask, 250L);
            }
        }
    }

    public final void dispatchKey(int keyCode, boolean isDown, int repeatCount) {
        long uptimeMillis = SystemClock.uptimeMillis();
        // Marked as a gamepad source from the tracked device id.
        KeyEvent keyEvent = new KeyEvent(uptimeMillis, uptimeMillis, isDown ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode, repeatCount, 0, this.deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD);
        (isDown ? this.keyDownSink : this.keyUpSink).accept(keyCode, keyEvent);
    }

    /**
     * Returns 0 when the value lies within the device's flat range for this axis and source. With
     * no device or range the flat is 0, so only an exact 0 maps to 0. Example: a flat of 0.1 turns
     * -0.08 into 0 and leaves 0.3 as is.
     */
    public static float getDeadzonedAxis(MotionEvent motionEvent, int axis) {
        float axisValue = motionEvent.getAxisValue(axis);
        InputDevice device = motionEvent.getDevice();
        InputDevice.MotionRange motionRange = device != null ? device.getMotionRange(axis, motionEvent.getSource()) : null;
        return Math.abs(axisValue) <= (motionRange != null ? motionRange.getFlat() : 0.0f) ? 0.0f : axisValue;
    }
}
