/*
 * Drives DpadKeyHandler with hand-built key events and records what it sends to its two sinks as
 * strings. Each test can then compare the exact order of presses and releases. Timed repeats are
 * checked by advancing Robolectric's main looper clock instead of waiting.
 */
package app.game;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DpadKeyHandlerTest {
    final List<String> sent = new ArrayList<>();
    /**
     * Down events record their repeat count, so the first repeat of Left shows as down 21 1.
     */
    final DpadKeyHandler handler = new DpadKeyHandler(
            (code, event) -> sent.add("down " + code + " " + event.getRepeatCount()),
            (code, event) -> sent.add("up " + code));

    boolean key(int action, int code, int device, int source) {
        // The arguments are downTime, eventTime, action, code, repeat, metaState, deviceId,
        // scancode, flags and source, and only action, code, device and source vary here.
        return handler.onKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, device, 0, 0, source));
    }

    void hold(int code, int device) {
        key(ACTION_DOWN, code, device, InputDevice.SOURCE_GAMEPAD);
    }

    void release(int code) {
        // Releases always come from device 1, the device these tests hold keys on.
        key(ACTION_UP, code, 1, InputDevice.SOURCE_GAMEPAD);
    }

    void idle(long millis) {
        // The main looper is paused under Robolectric, so posted repeats run only when this
        // advances its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void downWinsOverTheOtherHeldDirections() {
        // Left (21) is sent first. Holding Down releases Left in favour of Down (20), and
        // releasing Down hands control back to Left, which is pressed again at repeat 0.
        hold(KEYCODE_DPAD_LEFT, 1);
        hold(KEYCODE_DPAD_DOWN, 1);
        release(KEYCODE_DPAD_DOWN);
        assertEquals(List.of("down 21 0", "up 21", "down 20 0", "up 20", "down 21 0"), sent);
    }

    @Test
    public void firstHeldKeyInListOrderIsActive() {
        // Up takes over from the earlier Right, so the press order does not decide. Once Up is
        // released, Right is active again.
        hold(KEYCODE_DPAD_RIGHT, 1);
        hold(KEYCODE_DPAD_UP, 1);
        assertEquals(Integer.valueOf(KEYCODE_DPAD_UP), handler.activeKey);
        release(KEYCODE_DPAD_UP);
        assertEquals(Integer.valueOf(KEYCODE_DPAD_RIGHT), handler.activeKey);
    }

    @Test
    public void anotherDeviceReleasesTheOldKeyFirst() {
        // A key from device 2 first releases device 1's Left, and afterwards the handler holds
        // only device 2's Right.
        hold(KEYCODE_DPAD_LEFT, 1);
        hold(KEYCODE_DPAD_RIGHT, 2);
        assertEquals(List.of("down 21 0", "up 21", "down 22 0"), sent);
        assertEquals(2, handler.deviceId);
        assertEquals(List.of(KEYCODE_DPAD_RIGHT), new ArrayList<>(handler.pressedKeys));
    }

    @Test
    public void onlyLeftAndRightRepeat() {
        hold(KEYCODE_DPAD_LEFT, 1);
        // Nothing repeats by 249 ms. By 450 ms three repeats have come, at 250, 350 and 450 ms: a
        // 250 ms delay, then one every 100 ms.
        idle(249);
        assertEquals(List.of("down 21 0"), sent);
        idle(201);
        assertEquals(List.of("down 21 0", "down 21 1", "down 21 2", "down 21 3"), sent);
        release(KEYCODE_DPAD_LEFT);
        hold(KEYCODE_DPAD_UP, 1);
        // Up is pressed once and, even when held a full second, never repeats.
        idle(1000);
        assertEquals(List.of("up 21", "down 19 0"), sent.subList(4, sent.size()));
    }

    @Test
    public void keyboardArrowsAreRefusedButLettersTaken() {
        // Arrows from a keyboard source and face buttons from a gamepad are refused and not
        // forwarded. The keyboard letter A is taken and sent as Left (21).
        assertFalse(key(ACTION_DOWN, KEYCODE_DPAD_LEFT, -1, InputDevice.SOURCE_KEYBOARD));
        assertFalse(key(ACTION_DOWN, KEYCODE_BUTTON_A, 1, InputDevice.SOURCE_GAMEPAD));
        assertTrue(sent.isEmpty());
        assertTrue(key(ACTION_DOWN, KEYCODE_A, -1, InputDevice.SOURCE_KEYBOARD));
        assertEquals(List.of("down 21 0"), sent);
    }
}
