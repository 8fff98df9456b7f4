/*
 * Pads strings for Java callers through Kotlin's padStart.
 */
package text;

import kotlin.text.StringsKt;

public final class TextPadding {
    /**
     * Pads text on the left with spaces up to length. A longer text is returned as it is.
     */
    public static String padStart(String text, int length) {
        // For example, 42 padded to 4 gains two leading spaces.
        return StringsKt.padStart(text, length, ' ');
    }
}
