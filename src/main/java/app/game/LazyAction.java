/*
 * Wraps two deferred jobs behind one invoke method. It casts its KeyEvent.Callback target to the
 * type the job needs and returns the result as an Object.
 */
package app.game;

import android.graphics.BitmapFactory;
import android.view.KeyEvent;

import com.alexcantini.blockstv.MainActivity;
import com.alexcantini.blockstv.R;

import kotlin.Unit;

public final class LazyAction {
    // 0 loads the home screen bitmap, any other value closes the activity
    public final int kind;
    public final KeyEvent.Callback target;

    public LazyAction(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.target = callback;
    }

    public final Object invoke() {
        switch (this.kind) {
            case 0:
                GameView gameView = (GameView) this.target;
                // A new bitmap is decoded on every call, so callers wanting a single copy must
                // keep the result.
                return BitmapFactory.decodeResource(gameView.getResources(), R.drawable.home_screen);
            default:
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.finish();
                // Unit is returned so this branch still yields a value.
                return Unit.INSTANCE;
        }
    }
}
