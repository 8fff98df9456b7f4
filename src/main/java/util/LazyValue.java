/*
 * Adapts a LazyAction to Kotlin's lazy delegate.
 */
package util;

import app.game.LazyAction;
import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Runs the action on the first getValue() only and returns that same result afterwards.
 */
public final class LazyValue {
    private final Lazy<Object> value;

    public LazyValue(LazyAction action) {
        // The default lazy mode is synchronized, so concurrent first reads still run the action
        // once.
        this.value = LazyKt.lazy(action::invoke);
    }

    public final Object getValue() {
        return this.value.getValue();
    }
}
