/*
 * Checks the key helpers that MainActivity and the handler depend on: clamping, the remapping of
 * letters, Escape and numbered buttons, and the check for whether an event counts as game input.
 */
package app.game;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.view.InputDevice;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyUtilsKtTest {
    @Test
    public void clampLimitsAndThrowsOnAnEmptyRange() {
        // Values outside the range go to its nearer end. A minimum above the maximum throws
        // IllegalArgumentException.
        assertEquals(1, KeyUtilsKt.clamp(0, 1, 10));
        assertEquals(10, KeyUtilsKt.clamp(12, 1, 10));
        assertThrows(IllegalArgumentException.class, () -> KeyUtilsKt.clamp(5, 3, 2));
    }

    @Test
    public void mapKeyCodeTurnsLettersEscapeAndNumberedButtons() {
        // W, A, S and D become the four directions, Escape becomes Back, and BUTTON_1 to BUTTON_4
        // become A, B, X and Y. BUTTON_5 and a direction come back unchanged.
        int[][] pairs = {{KEYCODE_W, KEYCODE_DPAD_UP}, {KEYCODE_A, KEYCODE_DPAD_LEFT}, {KEYCODE_S, KEYCODE_DPAD_DOWN},
                {KEYCODE_D, KEYCODE_DPAD_RIGHT}, {KEYCODE_ESCAPE, KEYCODE_BACK}, {KEYCODE_BUTTON_1, KEYCODE_BUTTON_A},
                {KEYCODE_BUTTON_2, KEYCODE_BUTTON_B}, {KEYCODE_BUTTON_3, KEYCODE_BUTTON_X},
                {KEYCODE_BUTTON_4, KEYCODE_BUTTON_Y}, {KEYCODE_BUTTON_5, KEYCODE_BUTTON_5},
                {KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT}};
        for (int[] pair : pairs) {
            assertEquals(pair[1], KeyUtilsKt.mapKeyCode(pair[0]));
        }
    }

    static boolean game(int code, int source) {
        // The events carry device -1 and differ only in code and source.
        return KeyUtilsKt.isGameKeyEvent(new KeyEvent(0, 0, ACTION_DOWN, code, 0, 0, -1, 0, 0, source));
    }

    @Test
    public void gameKeysComeFromAGamepadSourceOrCarryAButtonCode() {
        // A gamepad or joystick source counts for any code. From a keyboard source only button
        // codes count, such as BUTTON_A, BUTTON_MODE and BUTTON_1 to BUTTON_16, and both range
        // ends are checked one step outside.
        assertTrue(game(KEYCODE_DPAD_LEFT, InputDevice.SOURCE_GAMEPAD));
        assertTrue(game(KEYCODE_DPAD_LEFT, InputDevice.SOURCE_JOYSTICK));
        assertFalse(game(KEYCODE_DPAD_LEFT, InputDevice.SOURCE_KEYBOARD));
        assertTrue(game(KEYCODE_BUTTON_A, InputDevice.SOURCE_KEYBOARD));
        assertTrue(game(KEYCODE_BUTTON_MODE, InputDevice.SOURCE_KEYBOARD));
        assertFalse(game(KEYCODE_ESCAPE, InputDevice.SOURCE_KEYBOARD));
        assertTrue(game(KEYCODE_BUTTON_16, InputDevice.SOURCE_KEYBOARD));
        assertFalse(game(KEYCODE_BUTTON_16 + 1, InputDevice.SOURCE_KEYBOARD));
        assertFalse(game(KEYCODE_BUTTON_1 - 1, InputDevice.SOURCE_KEYBOARD));
    }
}
