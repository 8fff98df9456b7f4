/*
 * Plays the game end to end through GameHost, covering menus, level selection, gravity, moving,
 * rotating, soft drop, clearing, pausing, the exit dialog, game over, remapping and joystick
 * steering. State is read from the view's and board's fields, and draw renders single frames for
 * pixel checks. Timings rely on level 6, where a piece falls one row every 285 ms.
 */
package com.alexcantini.blockstv;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import app.game.GameBoard;
import app.game.Piece;

import org.junit.Test;

/** The game as played, each feature driven through MainActivity. */
public class MainActivityTest extends GameHost {
    /**
     * The colour the menu background shows at its corners and wherever no menu item is drawn.
     */
    static final int ART = Color.rgb(28, 62, 112);

    Bitmap draw() {
        // Exact measure and layout come first so the view draws at the full 1920x1080 size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1920, 1080);
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void opensOnTheStartMenuDrawnOverTheArt() {
        assertEquals(1, view.screen);
        Bitmap menu = draw();
        // The corners show the art, and the Play label sits on a dark panel outlined in white. The
        // same spot beside Exit gets the outline only after Down.
        assertEquals(ART, menu.getPixel(10, 10));
        assertEquals(ART, menu.getPixel(1910, 1070));
        assertEquals(Color.rgb(2, 5, 17), menu.getPixel(870, 576)); // behind the Play label
        assertEquals(Color.WHITE, menu.getPixel(624, 560)); // outline around Play
        assertEquals(ART, menu.getPixel(624, 740));
        press(KEYCODE_DPAD_DOWN);
        assertEquals(Color.WHITE, draw().getPixel(624, 740)); // now around Exit

        // Up returns the selection to Play so play can press centre twice. The cell drawn near the
        // top centre then has the O's colour.
        press(KEYCODE_DPAD_UP);
        GameBoard game = play();
        assertEquals(game.colorFor(1), draw().getPixel(917, 85)); // the O piece's cell (4, 0)
    }

    @Test
    public void startMenuFlipsAndPlayOpensTheSelectorAtSix() {
        // With two items, Up from Play wraps to Exit (1) and Down goes back to Play (0).
        press(KEYCODE_DPAD_UP);
        assertEquals(1, view.selection);
        press(KEYCODE_DPAD_DOWN);
        assertEquals(0, view.selection);
        // X confirms like centre, and the selector opens at 6 whatever level was set before.
        view.level = 2;
        press(KEYCODE_BUTTON_X);
        assertEquals(2, view.screen);
        assertEquals(6, view.level);
    }

    @Test
    public void exitOrBackOnTheStartMenuClosesTheActivity() {
        // Exit with Enter finishes the activity. launch then starts a new one, where Back on the
        // menu finishes it too.
        press(KEYCODE_DPAD_DOWN, KEYCODE_ENTER);
        assertTrue(activity.isFinishing());

        launch();
        press(KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void levelSelectorWrapsSwapsRowsStartsAndGoesBack() {
        // The selector opens at 6 and Left gives 5. Down adds a row of five for 10, Right from 10
        // wraps to 1, Left from 1 wraps to 10, and Up takes a row off for 5. Back returns to the
        // menu.
        press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_LEFT);
        assertEquals(5, view.level);
        press(KEYCODE_DPAD_DOWN);
        assertEquals(10, view.level);
        press(KEYCODE_DPAD_RIGHT);
        assertEquals(1, view.level);
        press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_UP);
        assertEquals(5, view.level);
        press(KEYCODE_BACK);
        assertEquals(1, view.screen);

        // Reopened, the selector is at 6 again. Right makes 7, and numpad Enter starts level 7.
        press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT, KEYCODE_NUMPAD_ENTER);
        assertEquals(3, view.screen);
        assertEquals(7, view.game.level);
    }

    @Test
    public void gravityDropsLocksAndSpawnsTheNextPiece() {
        GameBoard game = play();
        // After 284 ms the O is still at row 0, and the 285th millisecond drops it one row.
        idle(284);
        assertEquals(0, game.currentPiece.y);
        idle(1);
        assertEquals(1, game.currentPiece.y);

        // At row 18 the O rests on the floor, so the next gravity step locks it and spawns the
        // next piece at row 0. The locked cell holds 2 for this O of type 1.
        game.currentPiece.y = 18;
        int next = game.nextType;
        idle(285);
        assertEquals(2, game.board[19][4]);
        assertEquals(next, game.currentPiece.type);
        assertEquals(0, game.currentPiece.y);
    }

    @Test
    public void remoteMovesEveryKeyDownAndGamepadAfterDelayWithRepeat() {
        Piece piece = play().currentPiece;
        // Remote arrows bypass the handler and move on every down, repeats included: 3 to 2 to 1.
        // Three more Lefts stop at -1, where the O reaches column 0.
        press(KEYCODE_DPAD_LEFT);
        send(ACTION_DOWN, KEYCODE_DPAD_LEFT, REMOTE, 1);
        assertEquals(1, piece.x);
        press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT);
        assertEquals(-1, piece.x); // the wall

        // A gamepad Right does nothing at once. It steps after 40 ms, again at 250 ms, then every
        // 100 ms, and stops on release.
        send(ACTION_DOWN, KEYCODE_DPAD_RIGHT, PAD, 0);
        assertEquals(-1, piece.x);
        idle(40);
        assertEquals(0, piece.x);
        idle(210);
        assertEquals(1, piece.x);
        idle(100);
        assertEquals(2, piece.x);
        send(ACTION_UP, KEYCODE_DPAD_RIGHT, PAD, 0);
        idle(300);
        assertEquals(2, piece.x);
    }

    @Test
    public void upFromAnySourceAndGamepadFaceButtonsRotate() {
        Piece piece = play().currentPiece = new Piece(2);
        // Remote Up rotates at once. Gamepad Up goes through the handler and takes effect only
        // once the looper runs, so the test idles 1 ms. The Y face button rotates directly.
        press(KEYCODE_DPAD_UP);
        assertEquals(1, piece.rotation);
        pressOn(PAD, KEYCODE_DPAD_UP);
        idle(1);
        assertEquals(2, piece.rotation);
        pressOn(PAD, KEYCODE_BUTTON_Y);
        assertEquals(3, piece.rotation);
    }

    @Test
    public void heldSoftDropScoresARowEvery35MsAndHoldsGravity() {
        GameBoard game = play();
        // Holding soft drop moves one row at once and one more every 35 ms, so 105 ms reaches row
        // 4 with 4 points, one per row.
        send(ACTION_DOWN, KEYCODE_DPAD_DOWN, REMOTE, 0);
        assertEquals(1, game.currentPiece.y);
        idle(105);
        assertEquals(4, game.currentPiece.y);
        assertEquals(4, game.score);
        // After the release, gravity waits its full 285 ms again, and that fall scores nothing.
        send(ACTION_UP, KEYCODE_DPAD_DOWN, REMOTE, 0);
        idle(284);
        assertEquals(4, game.currentPiece.y);
        idle(1);
        assertEquals(5, game.currentPiece.y);
        assertEquals(4, game.score);
    }

    @Test
    public void fullRowsClearScoreAndRaiseTheLevel() {
        GameBoard game = play();
        // The O fills columns 4 and 5 of both rows, clearing two lines for 200 points. Reaching 51
        // lines raises the game from 6 to 7, and row 19 is empty after the clear.
        game.lines = 49;
        fill(game, 18, 4, 5);
        fill(game, 19, 4, 5);
        game.currentPiece.y = 18;
        idle(285);
        assertEquals(200, game.score);
        assertEquals(51, game.lines);
        assertEquals(7, game.level);
        assertEquals(0, game.board[19][0]);
    }

    @Test
    public void pauseKeysAndLeavingTheAppPause() {
        GameBoard game = play();
        // Play/pause stops gravity for a whole second, and after resuming one step takes the usual
        // 285 ms.
        press(KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(view.paused);
        idle(1000);
        assertEquals(0, game.currentPiece.y);
        press(KEYCODE_MEDIA_PLAY_PAUSE);
        idle(285);
        assertEquals(1, game.currentPiece.y);

        // The gamepad's L2 toggles pause as well, and pausing the activity pauses the game through
        // onPause.
        pressOn(PAD, KEYCODE_BUTTON_L2);
        assertTrue(view.paused);
        pressOn(PAD, KEYCODE_BUTTON_L2);
        assertFalse(view.paused);

        controller.pause();
        assertTrue(view.paused);
    }

    @Test
    public void exitDialogCancelsOrLeavesForTheMenu() {
        GameBoard game = play();
        // Back opens the dialog and pauses. Right moves the choice to 1, while Left and centre
        // keep playing. Escape, mapped to Back, opens the dialog and Back closes it. Select with
        // Right and centre leaves for the menu and drops the game.
        press(KEYCODE_BACK);
        assertTrue(view.exitDialogOpen && view.paused);
        idle(1000);
        assertEquals(0, game.currentPiece.y);
        press(KEYCODE_DPAD_RIGHT);
        assertEquals(1, view.dialogChoice);
        press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER);
        assertFalse(view.exitDialogOpen || view.paused);

        press(KEYCODE_ESCAPE);
        assertTrue(view.exitDialogOpen);
        press(KEYCODE_BACK);
        assertFalse(view.exitDialogOpen || view.paused);

        press(KEYCODE_BUTTON_SELECT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        assertEquals(1, view.screen);
        assertNull(view.game);
    }

    void endGame(GameBoard game) {
        // Filling columns 3 to 6 of the top two rows makes the next spawned piece overlap, so
        // locking the O ends the game.
        for (int column = 3; column <= 6; column++) {
            game.board[0][column] = game.board[1][column] = 1;
        }
        game.currentPiece.y = 18;
        idle(285);
        assertTrue(game.gameOver);
    }

    @Test
    public void gameOverStartsAgainAtTheSameLevelOrGoesBack() {
        GameBoard game = play();
        endGame(game);
        // After game over, Left changes nothing and centre starts a new game at the same level 6.
        // Back then goes to the menu.
        press(KEYCODE_DPAD_LEFT);
        assertSame(game, view.game);
        press(KEYCODE_DPAD_CENTER);
        assertNotSame(game, view.game);
        assertEquals(6, view.game.level);
        assertFalse(view.game.gameOver);

        endGame(view.game);
        press(KEYCODE_BACK);
        assertEquals(1, view.screen);
    }

    @Test
    public void keyboardLettersAndGamepadButtonsStandForTheDpadAndFaceButtons() {
        GameBoard game = play();
        // The remote letter D goes through the handler like a gamepad arrow, so its first step
        // comes after 40 ms and the next at 250 ms.
        send(ACTION_DOWN, KEYCODE_D, REMOTE, 0);
        idle(40);
        assertEquals(4, game.currentPiece.x);
        idle(210);
        assertEquals(5, game.currentPiece.x);
        send(ACTION_UP, KEYCODE_D, REMOTE, 0);

        game.currentPiece = new Piece(2);
        // W and the gamepad's BUTTON_1 each rotate once.
        press(KEYCODE_W);
        pressOn(PAD, KEYCODE_BUTTON_1);
        assertEquals(2, game.currentPiece.rotation);

        // Down wins over Left on the pad and holds soft drop. The letter A then comes from another
        // device, which releases the pad's keys, ends soft drop and makes Left active.
        send(ACTION_DOWN, KEYCODE_DPAD_LEFT, PAD, 0);
        send(ACTION_DOWN, KEYCODE_DPAD_DOWN, PAD, 0);
        assertEquals(Integer.valueOf(KEYCODE_DPAD_DOWN), activity.dpad.activeKey);
        assertTrue(view.softDropHeld);
        send(ACTION_DOWN, KEYCODE_A, REMOTE, 0);
        assertFalse(view.softDropHeld);
        assertEquals(Integer.valueOf(KEYCODE_DPAD_LEFT), activity.dpad.activeKey);
    }

    /**
     * Builds one joystick move from device 7 with only HAT_X and X set, so HAT_Y and Y stay 0.
     */
    static MotionEvent stick(float hatX, float x) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void joystickSteersLikeTheDpad() {
        Piece piece = play().currentPiece;
        // The stick at -0.9 with the hat centred steers left, from 3 to 2 after 40 ms. At 0.3 it
        // is under half-way, so the active key clears and the piece stays put for 500 ms. With the
        // hat at 1 the hat wins and steers right, back to 3.
        activity.dispatchGenericMotionEvent(stick(0f, -0.9f));
        idle(40);
        assertEquals(2, piece.x);
        activity.dispatchGenericMotionEvent(stick(0f, 0.3f));
        assertNull(activity.dpad.activeKey);
        idle(500);
        assertEquals(2, piece.x);

        activity.dispatchGenericMotionEvent(stick(1f, -0.9f));
        idle(40);
        assertEquals(3, piece.x);
    }
}
