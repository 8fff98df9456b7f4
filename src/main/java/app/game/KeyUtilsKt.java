/*
 * Static helpers for input and small utilities: clamping ints, remapping keyboard and generic
 * button codes, deciding whether a key event counts as gamepad input, building lists, scaling a
 * size for hash tables and boxing primitive classes. DpadKeyHandler maps a code first and then
 * asks isGameKeyEvent about the raw event.
 */
package app.game;

import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.reflect.KClass;

public abstract class KeyUtilsKt {
    /**
     * Bounds the value to minimum..maximum inclusive: clamp(12, 1, 10) is 10 and clamp(0, 1, 10)
     * is 1. An empty range throws before any comparison.
     */
    public static int clamp(int value, int minimum, int maximum) {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + '.');
        }
        if (value < minimum) {
            return minimum;
        }
        return value > maximum ? maximum : value;
    }

    /**
     * Returns the wrapper class for a primitive class (int gives Integer) and any other class
     * unchanged. The KClass must be a ClassBasedDeclarationContainer, or the cast throws.
     */
    public static final Class javaObjectType(KClass kClass) {
        Class cls = ((ClassBasedDeclarationContainer) kClass).getJClass();
        if (!cls.isPrimitive()) {
            return cls;
        }
        String name = cls.getName();
        // The switch uses the name's hash and then confirms with equals, so a name that only
        // shares a hash falls back to cls.
        switch (name.hashCode()) {
            case -1325958191:
                if (name.equals("double")) {
                    return Double.class;
                }
                return cls;
            case 104431:
                if (name.equals("int")) {
                    return Integer.class;
                }
                return cls;
            case 3039496:
                if (name.equals("byte")) {
                    return Byte.class;
                }
                return cls;
            case 3052374:
                if (name.equals("char")) {
                    return Character.class;
                }
                return cls;
            case 3327612:
                if (name.equals("long")) {
                    return Long.class;
                }
                return cls;
            case 3625364:
                if (name.equals("void")) {
                    return Void.class;
                }
                return cls;
            case 64711720:
                if (name.equals("boolean")) {
                    return Boolean.class;
                }
                return cls;
            case 97526364:
                if (name.equals("float")) {
                    return Float.class;
                }
                return cls;
            case 109413500:
                if (name.equals("short")) {
                    return Short.class;
                }
                return cls;
            default:
                return cls;
        }
    }

    public static boolean isGameKeyEvent(KeyEvent keyEvent) {
        // A gamepad or joystick flag on the event or on its device is enough; key code ranges are
        // checked only after both fail.
        if (!keyEvent.isFromSource(InputDevice.SOURCE_GAMEPAD) && !keyEvent.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
            InputDevice device = keyEvent.getDevice();
            if (!(device != null && device.supportsSource(InputDevice.SOURCE_GAMEPAD))) {
                if (!(device != null && device.supportsSource(InputDevice.SOURCE_JOYSTICK))) {
                    // Gamepad button key codes count even without a gamepad source
                    int keyCode = keyEvent.getKeyCode();
                    if (KeyEvent.KEYCODE_BUTTON_A <= keyCode && keyCode <= KeyEvent.KEYCODE_BUTTON_MODE) {
                        return true;
                    }
                    if (KeyEvent.KEYCODE_BUTTON_1 <= keyCode && keyCode <= KeyEvent.KEYCODE_BUTTON_16) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public static List asList(Object... items) {
        if (items.length <= 0) {
            // Empty input gives an empty list. Otherwise Arrays.asList returns a fixed-size list
            // backed by the array, so add or remove on it throws.
            return CollectionsKt.emptyList();
        }
        return Arrays.asList(items);
    }

    /**
     * Sizes 0 to 2 gain one. Sizes from 3 up to 2^30 become size / 0.75 + 1; for example, 6 gives
     * 9. Larger sizes give Integer.MAX_VALUE, and negative sizes come back unchanged.
     */
    public static int expandCapacity(int expectedSize) {
        if (expectedSize >= 0) {
            if (expectedSize < 3) {
                expectedSize++;
            } else if (expectedSize < 1073741824) {
                expectedSize = (int) ((expectedSize / 0.75f) + 1.0f);
            } else {
                expectedSize = Integer.MAX_VALUE;
            }
        }
        return expectedSize;
    }

    // Maps W/A/S/D and Escape to D-pad/back, and generic buttons 1-4 to gamepad buttons
    public static int mapKeyCode(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_A) {
            return KeyEvent.KEYCODE_DPAD_LEFT;
        }
        if (keyCode == KeyEvent.KEYCODE_D) {
            return KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        if (keyCode == KeyEvent.KEYCODE_S) {
            return KeyEvent.KEYCODE_DPAD_DOWN;
        }
        if (keyCode == KeyEvent.KEYCODE_W) {
            return KeyEvent.KEYCODE_DPAD_UP;
        }
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            return KeyEvent.KEYCODE_BACK;
        }
        // BUTTON_1..4 become BUTTON_A, B, X and Y. BUTTON_C is never produced.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_1:
                return KeyEvent.KEYCODE_BUTTON_A;
            case KeyEvent.KEYCODE_BUTTON_2:
                return KeyEvent.KEYCODE_BUTTON_B;
            case KeyEvent.KEYCODE_BUTTON_3:
                return KeyEvent.KEYCODE_BUTTON_X;
            case KeyEvent.KEYCODE_BUTTON_4:
                return KeyEvent.KEYCODE_BUTTON_Y;
            default:
                // Any other code passes through unchanged, including arrow keys and BUTTON_A
                // itself.
                return keyCode;
        }
    }
}
