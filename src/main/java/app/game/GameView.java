/*
 * Draws and drives a falling-block game on a single Android view, switching between a start menu,
 * a level picker and a 10 by 20 game board according to the screen field. Key events enter through
 * handleKeyDown and handleKeyUp, which route by screen to the menu, level and game handlers. Those
 * handlers change shared fields such as selection, level, paused, exitDialogOpen, dialogChoice and
 * the held-key latches, then call invalidate, and onDraw renders whatever those fields describe.
 * Timing runs on the view's own queue: gravityTask, softDropTask and the pending MoveTask are
 * posted with postDelayed and removed with removeCallbacks on the pause, exit and detach paths.
 * The GameBoard in game is read for drawing, gets its score bumped on a soft-drop step, and is
 * moved through its tick, shiftPiece and rotatePiece methods.
 */
package app.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.alexcantini.blockstv.MainActivity;
import com.alexcantini.blockstv.R;

import java.util.List;

import text.TextPadding;
import util.LazyValue;

/**
 * Final subclass of View whose drawing all happens in onDraw; the standard onKeyDown and onKeyUp
 * are not overridden here, so key events reach the handlers only when a caller passes them to
 * handleKeyDown and handleKeyUp.
 */
public final class GameView extends View {
    // Non-standard key code handled like Back
    private static final int KEYCODE_ALT_BACK = 4095;

    /**
     * Read through ScreenState.ordinal by onDraw, handleKeyDown and handleNavigationInput; the
     * shown code only ever assigns 1, 2 or 3.
     */
    public int screen = 1; // 1 menú, 2 selector nivel, 3 juego
    /**
     * Flipped with 1 - selection, so it stays 0 or 1 as long as it starts there.
     */
    public int selection = 0;   // 0 Play, 1 Exit
    /**
     * Starting level for the picker and for restarts after game over; handleLevelInput's
     * wrap-around keeps it in 1 to 10, and choosing Play resets it to 6.
     */
    public int level = 6;

    /**
     * Palette for the draw methods: the panel, button and border colours feed drawPanel and
     * drawButton, and the text, muted and accent colours tint menu and HUD text.
     */
    public final int bgColor = Color.rgb(5, 9, 16);
    public final int panelColor = Color.rgb(12, 22, 36);
    public final int buttonColor = Color.rgb(17, 31, 49);
    public final int borderColor = Color.rgb(52, 105, 155);
    public final int accentColor = Color.rgb(43, 195, 255);
    public final int textColor = Color.rgb(235, 241, 248);
    public final int mutedTextColor = Color.rgb(148, 164, 184);

    /**
     * These three Paint objects are shared by every draw method. Each method therefore sets
     * colour, style and size before drawing. Methods that switch shapePaint to STROKE set it back
     * to FILL before they finish, because later fills such as the board background rely on that
     * style.
     */
    public final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Called with no arguments when Exit is confirmed on the start menu and when a back-type key
     * is pressed there; what it does is decided by whoever passed it in.
     */
    public final LazyAction listener;
    /**
     * Null until startGame runs and again after returnToMenu; every reader in this class checks
     * for null before use.
     */
    public GameBoard game = null;
    /**
     * paused and exitDialogOpen both keep gravity stopped. Opening the dialog always sets paused
     * as well, and closing it clears both flags.
     */
    public boolean paused = false;
    public boolean exitDialogOpen = false;
    /**
     * Reset to 0 each time the dialog opens, so Cancel is preselected.
     */
    public int dialogChoice = 0; // 0 Cancelar, 1 Salir
    /**
     * These are Runnables posted on this view's queue: gravityTask through scheduleGravity, and
     * softDropTask 35 ms after the down key's first press. Each is removed with removeCallbacks
     * before it is posted again, so at most one of each is queued.
     */
    public final GameTicker gravityTask = new GameTicker(0, this);
    public final GameTicker softDropTask = new GameTicker(1, this);
    /**
     * softDropHeld runs from the down key's first press until its key-up or clearInputState, and
     * while it is set scheduleGravity posts nothing. downPressed records that the down arrow
     * arrived with gameKey set, and it blocks that source's left and right moves.
     */
    public boolean softDropHeld = false;
    public boolean downPressed = false;

    /**
     * The single queued MoveTask for a delayed horizontal move. cancelRepeat removes it and nulls
     * the field, so a new press never leaves two queued.
     */
    public MoveTask pendingRepeat = null;

    /**
     * Uptime of the last first press of KEYCODE_ALT_BACK. The starting value of -1000 lets the
     * first BACK always pass the 500 ms check, because uptime is never negative and the gap is
     * therefore at least 1000 ms.
     */
    public long lastBackPress = -1000L;
    /**
     * Latches that make L2 and R2 act once per hold. startKeyHeld and backKeyHeld are set on the
     * first press and cleared on the matching key-up or in pauseGame. menuKeyHeld and pauseKeyHeld
     * are only read here as blockers and are reset in pauseGame.
     */
    public boolean menuKeyHeld = false;
    public boolean pauseKeyHeld = false;
    public boolean startKeyHeld = false;
    public boolean backKeyHeld = false;

    /**
     * Produced on first use through getHomeBitmap; drawStartMenu reads it on every start-menu and
     * level-picker frame.
     */
    public final LazyValue homeBitmap = new LazyValue(new LazyAction(this, 0));

    /**
     * Clears alpha and the colour filter on bitmapPaint so the menu image is drawn unaltered, and
     * gives textPaint a bold sans-serif face. The view is made focusable and requests focus so key
     * events can reach it.
     */
    public GameView(final MainActivity context, final LazyAction listener) {
        super(context);
        this.listener = listener;
        this.bitmapPaint.setAlpha(255);
        this.bitmapPaint.setColorFilter(null);
        this.textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * Returns the baseline that puts the text's visual centre on centerY. Ascent is negative and
     * descent positive: with ascent -30 and descent 8 the half-sum is -11, so the baseline sits 11
     * px below centerY.
     */
    public static float centerTextVertically(final float centerY, final Paint paint) {
        final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return centerY - ((fontMetrics.ascent + fontMetrics.descent) / 2f);
    }
    /**
     * Leaves a game from any state. It stops queued input and gravity, drops the GameBoard, and
     * clears the pause and dialog flags. selection is untouched, so the menu highlight stays where
     * it was.
     */
    public final void returnToMenu() {
        this.clearInputState();
        this.removeCallbacks(this.gravityTask);
        this.screen = 1;
        this.game = null;
        this.paused = false;
        this.exitDialogOpen = false;
        this.invalidate();
    }
    /**
     * Back behaviour for the game screen, used by the controller's R2 key; on other screens it
     * does nothing. After game over it returns to the menu. Otherwise it toggles the exit dialog,
     * pausing and stopping gravity while the dialog is open and resuming gravity when it closes.
     * handleNavigationInput repeats the same steps for the back-type keys.
     */
    public final void handleBackAction() {
        if (this.screen != 3) {
            return;
        }

        if ((this.game != null) && this.game.gameOver) {
            this.returnToMenu();
            return;
        }

        if (this.exitDialogOpen) {
            this.exitDialogOpen = false;
            this.paused = false;
            // Gravity restarts only because paused and exitDialogOpen were cleared first, since
            // scheduleGravity posts only when isPlaying is true.
            this.scheduleGravity();
            this.invalidate();
        } else {
            this.paused = true;
            // Queued moves and soft drop are cleared so that nothing keeps running behind the
            // dialog.
            this.clearInputState();
            this.removeCallbacks(this.gravityTask);
            this.exitDialogOpen = true;
            this.dialogChoice = 0;
            this.invalidate();
        }
    }
    /**
     * Draws the home image stretched over the whole view, adds labels if needed, and outlines the
     * selected entry. Both entry boxes span 32.5% to 66.2% of the width. Play runs from 45.3% to
     * 60% of the height and Exit from 61.9% to 76.7%.
     */
    public final void drawStartMenu(final Canvas canvas) {
        // src covers the full bitmap, so the image is scaled to fill dst rather than cropped,
        // whatever its aspect ratio.
        final Rect src = new Rect(0, 0, getHomeBitmap().getWidth(), getHomeBitmap().getHeight());
        final Rect dst = new Rect(0, 0, getWidth(), getHeight());

        canvas.drawBitmap(this.getHomeBitmap(), src, dst, this.bitmapPaint);

        // When the ui_language string resource equals "it", no labels are drawn. For any other
        // value, the localized Play and Exit texts are painted over the image at 53.3% and 70.3%
        // of the height.
        if (!"it".equals(this.getResources().getString(R.string.ui_language))) {
            this.drawMenuLabel(canvas, this.getResources().getString(R.string.play), 0.533f);
            this.drawMenuLabel(canvas, this.getResources().getString(R.string.exit), 0.703f);
        }

        final RectF playRect = new RectF(
                getWidth() * 0.325f,
                getHeight() * 0.453f,
                getWidth() * 0.662f,
                getHeight() * 0.600f
        );

        final RectF exitRect = new RectF(
                getWidth() * 0.325f,
                getHeight() * 0.619f,
                getWidth() * 0.662f,
                getHeight() * 0.767f
        );

        final RectF activeRect = (this.selection == 0) ? playRect : exitRect;

        this.shapePaint.setStyle(Paint.Style.STROKE);
        // The outline is 0.6% of the view height but never under 4 px; at 1080 px high it is 6.48
        // px.
        this.shapePaint.setStrokeWidth(Math.max(4f, getHeight() * 0.006f));
        this.shapePaint.setColor(Color.WHITE);

        canvas.drawRoundRect(
                activeRect,
                getHeight() * 0.025f,
                getHeight() * 0.025f,
                this.shapePaint
        );

        // shapePaint goes back to FILL because the next user of the shared paint may not set the
        // style itself.
        this.shapePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Paints a dark rounded box centred on centerYPercent of the view height and draws text
     * centred inside it. The box is 9.2% of the height tall and spans 44.8% to 61.3% of the width.
     * For example, centerYPercent 0.533 gives a box from 48.7% to 57.9% of the height.
     */
    public final void drawMenuLabel(
            final Canvas canvas,
            final String text,
            final float centerYPercent
    ) {
        final RectF labelRect = new RectF(
                getWidth() * 0.448f,
                getHeight() * (centerYPercent - 0.046f),
                getWidth() * 0.613f,
                getHeight() * (centerYPercent + 0.046f)
        );

        this.shapePaint.setStyle(Paint.Style.FILL);
        this.shapePaint.setColor(Color.rgb(2, 5, 17));

        canvas.drawRoundRect(
                labelRect,
                getHeight() * 0.014f,
                getHeight() * 0.014f,
                this.shapePaint
        );

        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(getHeight() * 0.063f);
        this.textPaint.setColor(this.textColor);
        // The glow is set on the shared textPaint, so clearShadowLayer after drawing is needed to
        // keep it off all later text.
        this.textPaint.setShadowLayer(getHeight() * 0.009f, 0, 0, this.accentColor);

        canvas.drawText(
                text,
                labelRect.centerX(),
                centerTextVertically(labelRect.centerY(), this.textPaint),
                this.textPaint
        );

        this.textPaint.clearShadowLayer();
    }

    /**
     * Fills r with the panel colour, then traces a 2.2 px border in the border colour with the
     * same corner radius. It returns with shapePaint in FILL style.
     */
    public final void drawPanel(final Canvas c, final RectF r, final float radius) {
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(panelColor);
        c.drawRoundRect(r, radius, radius, shapePaint);

        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(2.2f);
        shapePaint.setColor(borderColor);
        c.drawRoundRect(r, radius, radius, shapePaint);
        shapePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The active button gets a lighter fill and a 4 px white border; inactive buttons get the
     * button colour and a 2 px border. The label size is 40% of the button height, and the
     * baseline uses the same centring formula as centerTextVertically. The alignment, size and
     * colour left on textPaint are the caller's to reset.
     */
    public final void drawButton(final Canvas c, final RectF r, final String label, final boolean active) {
        shapePaint.setColor(active ? Color.rgb(37, 76, 111) : buttonColor);
        shapePaint.setStyle(Paint.Style.FILL);
        c.drawRoundRect(r, 16, 16, shapePaint);
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(active ? 4f : 2f);
        shapePaint.setColor(active ? Color.WHITE : borderColor);
        c.drawRoundRect(r, 16, 16, shapePaint);
        shapePaint.setStyle(Paint.Style.FILL);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(r.height() * 0.40f);
        textPaint.setColor(textColor);
        final Paint.FontMetrics fm = textPaint.getFontMetrics();
        final float baseline = r.centerY() - (fm.ascent + fm.descent) / 2f;
        c.drawText(label, r.centerX(), baseline, textPaint);
    }
    /**
     * With nothing queued, this only sets the field to null again.
     */
    public final void cancelRepeat() {
        if (pendingRepeat != null) removeCallbacks(pendingRepeat);
        pendingRepeat = null;
    }
    /**
     * Draws one cell as a bevelled tile: a rounded square inset by pad, a lighter strip near its
     * top and a darker strip near its bottom. For size 40, pad is max(1.2, 1.8) = 1.8 and the
     * corner radius is 3.2. The light strip then runs from r.top + 3.2 to r.top + 7.2, and the
     * dark one from r.bottom - 6.4 to r.bottom - 3.2.
     */
    public final void drawBlock(
            final Canvas c,
            final float left,
            final float top,
            final float size,
            final int color
    ) {
        final float pad = Math.max(1.2f, size * 0.045f);
        final RectF r = new RectF(left + pad, top + pad, left + size - pad, top + size - pad);

        shapePaint.setColor(color);
        shapePaint.setStyle(Paint.Style.FILL);

        final float radius = size * 0.08f;
        c.drawRoundRect(r, radius, radius, shapePaint);

        // Each channel is scaled by 1.35 and capped at 255, so a red of 200 becomes 255 and a red
        // of 100 becomes 135. Color.rgb yields an opaque colour, so any alpha in color is dropped.
        final int lighter = Color.rgb(
                Math.min(255, (int) (Color.red(color) * 1.35f)),
                Math.min(255, (int) (Color.green(color) * 1.35f)),
                Math.min(255, (int) (Color.blue(color) * 1.35f))
        );

        shapePaint.setColor(lighter);
        c.drawRect(
                r.left + radius,
                r.top + radius,
                r.right - radius,
                r.top + (size * 0.18f),
                shapePaint
        );

        // Scaling by 0.63 cannot exceed 255, so no cap is needed here; 100 becomes 63.
        final int darker = Color.rgb(
                (int) (Color.red(color) * 0.63f),
                (int) (Color.green(color) * 0.63f),
                (int) (Color.blue(color) * 0.63f)
        );

        shapePaint.setColor(darker);
        c.drawRect(
                r.left + radius,
                r.bottom - (size * 0.16f),
                r.right - radius,
                r.bottom - radius,
                shapePaint
        );
    }
    /**
     * Renders the game screen in this order: background grid, board panel, pieces, left HUD, right
     * info column, then any pause, game-over or exit overlay. Drawing the overlays last puts them
     * over the board.
     */
    private void drawGame(final Canvas c) {
        final Paint hud = this.textPaint;
        final Paint p = this.shapePaint;
        final int gameTextColor = this.textColor;
        final int mutedColor = this.mutedTextColor;

        c.drawColor(this.bgColor);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1f);
        p.setColor(Color.argb(26, 80, 140, 190));

        // Grid spacing is 1/40 of the width but never below 24 px: a 1920 px width gives 48, and
        // 800 px gives 24.
        final float grid = Math.max(24f, (float) this.getWidth() / 40f);

        for (float x = 0; x < this.getWidth(); x += grid) {
            c.drawLine(x, 0, x, this.getHeight(), p);
        }

        for (float y = 0; y < this.getHeight(); y += grid) {
            c.drawLine(0, y, this.getWidth(), y, p);
        }

        p.setStyle(Paint.Style.FILL);

        final GameBoard gb = this.game;

        // Without a GameBoard, only the background grid is drawn.
        if (gb == null) {
            return;
        }

        // The horizontal layout uses width fractions: a 2.5% margin, a left HUD 21% wide, a right
        // column 23% wide against the right margin, and the board panel between them with 1.8%
        // gaps. At 1920 px wide the panel spans x 485.76 to 1395.84.
        final float outerLeft = this.getWidth() * 0.025f;
        final float hudWidth = this.getWidth() * 0.210f;

        final float centerLeft = outerLeft + hudWidth;

        final float rightHudWidth = this.getWidth() * 0.230f;

        final float rightHudLeft =
                this.getWidth() - outerLeft - rightHudWidth;

        // Every column runs from 4.5% to 95.5% of the view height.
        final float top = this.getHeight() * 0.045f;
        final float bottom = this.getHeight() * 0.955f;

        final float panelLeft = centerLeft + this.getWidth() * 0.018f;
        final float panelRight =
                this.getWidth() - outerLeft - rightHudWidth - this.getWidth() * 0.018f;
        final RectF panelRect =
                new RectF(
                        panelLeft,
                        top,
                        panelRight,
                        bottom
                );
        drawPanel(c, panelRect, 18f);

        final float pad = Math.min(this.getWidth(), this.getHeight()) * 0.012f;

        final RectF inner =
                new RectF(
                        panelRect.left + pad,
                        panelRect.top + pad,
                        panelRect.right - pad,
                        panelRect.bottom - pad
                );

        // Board is 10 columns by 20 rows
        final float cell = Math.min(
                inner.width() / 10f,
                inner.height() / 20f
        );

        // The cell size is the smaller of inner width / 10 and inner height / 20, so the whole
        // board always fits. At 1920 by 1080 the inner area is 884.16 by 956.88, giving
        // min(88.416, 47.844). The board is therefore height-bound at 478.44 by 956.88.
        final float boardWidth = cell * 10f;
        final float boardHeight = cell * 20f;

        // bx and by centre the board in the inner area, so any unused space is split equally on
        // both sides.
        final float bx =
                inner.centerX() - boardWidth / 2;

        final float by =
                inner.centerY() - boardHeight / 2;

        final RectF boardRect =
                new RectF(
                        bx,
                        by,
                        bx + boardWidth,
                        by + boardHeight
                );
        p.setColor(Color.rgb(2, 5, 9));
        c.drawRect(boardRect, p);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1f);
        p.setColor(Color.rgb(29, 40, 52));

        // Using <= draws 11 vertical and 21 horizontal lines, which includes the board's outer
        // edges.
        for (int gx = 0; gx <= 10; gx++) {
            final float x = boardRect.left + gx * cell;
            c.drawLine(
                    x,
                    boardRect.top,
                    x,
                    boardRect.bottom,
                    p
            );
        }

        for (int gy = 0; gy <= 20; gy++) {
            final float y = boardRect.top + gy * cell;

            c.drawLine(
                    boardRect.left,
                    y,
                    boardRect.right,
                    y,
                    p
            );
        }

        p.setStyle(Paint.Style.FILL);
        // board[y][x] holds 0 for an empty cell; any other value v is drawn with colour index v -
        // 1.
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 10; x++) {
                final int v = gb.board[y][x];
                if (v != 0) {
                    final int color = gb.colorFor(v - 1);
                    this.drawBlock(c, bx + x * cell, by + y * cell, cell, color);
                }
            }
        }
        final Piece piece = gb.currentPiece;
        // GameBoard.shapeOf gives the current piece's cells as row and column offsets, which are
        // added to the piece's x and y.
        final Cell[] pieceShape = GameBoard.shapeOf(gb);

        for (final Cell block : pieceShape) {
            final int x = piece.x + block.column;
            final int y = piece.y + block.row;
            // Cells with y < 0 lie above the board and are skipped, so a piece still entering is
            // drawn only from row 0 down.
            if (y < 0) continue;
            final int color = gb.colorFor(piece.type);
            this.drawBlock(c, bx + x * cell, by + y * cell, cell, color);
        }
        final RectF hudRect =
                new RectF(
                        outerLeft,
                        top,
                        centerLeft,
                        bottom
                );
        // Four rows and three gaps share the HUD height: rowHeight = (h - 3 * gap) / 4, where the
        // gap is 1.8% of h. For h = 982.8 the gap is 17.69 and each row is about 232.43.
        final float rowGap = hudRect.height() * 0.018f;
        final float rowHeight =
                (hudRect.height() - rowGap * 3f) / 4f;

        final String[] hudLabels =
                new String[]{
                        this.getResources().getString(R.string.score),
                        this.getResources().getString(R.string.level),
                        this.getResources().getString(R.string.lines),
                        this.getResources().getString(R.string.next)
                };
        // TextPadding.padStart pads the level to 2 characters and the line count to 3. The empty
        // fourth entry keeps the arrays index-aligned with the labels.
        final String[] hudValues =
                new String[]{
                        String.valueOf(gb.score),
                        TextPadding.padStart(String.valueOf(gb.level), 2),
                        TextPadding.padStart(String.valueOf(gb.lines), 3),
                        ""
                };

        for (int i = 0; i < 4; i++) {
            final RectF panelRowRect =
                    new RectF(
                            hudRect.left,
                            hudRect.top + i * (rowHeight + rowGap),
                            hudRect.right,
                            hudRect.top + i * (rowHeight + rowGap) + rowHeight
                    );

            this.drawPanel(c, panelRowRect, 16f);

            hud.setTextAlign(Paint.Align.CENTER);
            hud.setColor(gameTextColor);
            hud.setTextSize(rowHeight * 0.18f);
            c.drawText(
                    hudLabels[i],
                    panelRowRect.centerX(),
                    panelRowRect.top + rowHeight * 0.24f,
                    hud
            );

            // Rows 0 to 2 each show their value in a colour of its own: score in the accent
            // colour, level in green, lines in orange.
            if (i < 3) {
                hud.setTextSize(rowHeight * 0.34f);
                hud.setColor(
                        i == 0 ? this.accentColor :
                                i == 1 ? Color.rgb(105, 235, 63) :
                                        Color.rgb(255, 177, 36)
                );
                c.drawText(
                        hudValues[i],
                        panelRowRect.centerX(),
                        panelRowRect.top + rowHeight * 0.68f,
                        hud
                );
            } else {
                // The fourth row shows a preview of the next piece, built from the first entry of
                // shapeTable[nextType], instead of a text value. Its "" value is never drawn.
                final Cell[] next =
                        gb.shapeTable[gb.nextType][0];

                // Preview cells are 18% of the row's smaller side. previewLeft starts two cells
                // left of the row centre and previewTop a fifth of a cell above it. Each shape
                // cell is then offset from that point by its column and row.
                final float miniCell = Math.min(
                        panelRowRect.width(),
                        panelRowRect.height()
                ) * 0.18f;
                final float previewLeft = panelRowRect.centerX() - miniCell * 2f;

                final float previewTop = panelRowRect.centerY() - miniCell * 0.20f;

                for (final Cell block : next) {
                    this.drawBlock(
                            c,
                            previewLeft + block.column * miniCell,
                            previewTop + block.row * miniCell,
                            miniCell,
                            gb.colorFor(gb.nextType)
                    );
                }
            }
        }

        // The right column holds a title panel 20% tall, a level panel, and a controls panel
        // filling the rest, with 2% gaps between them.
        final RectF infoRect =
                new RectF(
                        rightHudLeft,
                        top,
                        this.getWidth() - outerLeft,
                        bottom
                );

        final float titleHeight = infoRect.height() * 0.200f;
        final float levelHeight = infoRect.height() * 0.150f;

        final float infoGap = infoRect.height() * 0.020f;

        final RectF titleRect =
                new RectF(
                        infoRect.left,
                        infoRect.top,
                        infoRect.right,
                        infoRect.top + titleHeight
                );

        this.drawPanel(c, titleRect, 16f);

        final float titleX = titleRect.centerX();
        final float titleY =
                titleRect.top + titleHeight * 0.18f;

        final float titleSize =
                titleHeight * 0.340f;

        final String titleText =
                "BLOCKSTV";

        // Letters take colours by i % 6, so in the eight-letter title the seventh and eighth
        // letters reuse the first two colours.
        final int[] titleColors =
                new int[]{
                        Color.rgb(34, 116, 255),
                        Color.rgb(255, 161, 28),
                        Color.rgb(255, 62, 55),
                        Color.rgb(41, 213, 94),
                        Color.rgb(34, 198, 245),
                        Color.rgb(194, 62, 255)
                };

        // The typeface is set again on the shared textPaint each frame; it is the same bold sans
        // serif the constructor sets.
        hud.setTypeface(
                Typeface.create(
                        Typeface.SANS_SERIF,
                        Typeface.BOLD
                )
        );

        hud.setTextSize(titleSize);
        hud.setTextAlign(Paint.Align.LEFT);

        // The title is laid out one glyph at a time so extra spacing can be added. The total width
        // is the sum of the glyph widths plus 6% of the text size for each of the seven gaps.
        // Drawing starts half that width to the left of the panel centre.
        final float letterSpacing =
                titleSize * 0.060f;

        final float[] letterWidths =
                new float[titleText.length()];

        float totalTitleWidth =
                0f;

        for (
                int i = 0;
                i < titleText.length();
                i++
        ) {
            letterWidths[i] =
                    hud.measureText(
                            String.valueOf(
                                    titleText.charAt(i)
                            )
                    );

            totalTitleWidth +=
                    letterWidths[i];
        }

        totalTitleWidth +=
                letterSpacing *
                        (titleText.length() - 1);

        float titleXPosition =
                titleX -
                        totalTitleWidth / 2f;

        // Each letter is drawn twice: first in black, 4 px right and 6 px down, as a shadow, then
        // in its own colour on top.
        for (
                int i = 0;
                i < titleText.length();
                i++
        ) {
            hud.setColor(
                    Color.BLACK
            );

            c.drawText(
                    String.valueOf(
                            titleText.charAt(i)
                    ),
                    titleXPosition + 4f,
                    titleY + titleSize + 6f,
                    hud
            );

            hud.setColor(
                    titleColors[
                            i % titleColors.length
                            ]
            );

            c.drawText(
                    String.valueOf(
                            titleText.charAt(i)
                    ),
                    titleXPosition,
                    titleY + titleSize,
                    hud
            );

            titleXPosition +=
                    letterWidths[i] +
                            letterSpacing;
        }

        // The level panel starts infoGap below the title but ends at titleRect.bottom +
        // levelHeight, so its actual height is levelHeight minus infoGap.
        final RectF currentLevelRect =
                new RectF(
                        infoRect.left,
                        titleRect.bottom + infoGap,
                        infoRect.right,
                        titleRect.bottom + levelHeight
                );

        this.drawPanel(c, currentLevelRect, 14f);

        hud.setTextAlign(Paint.Align.CENTER);
        hud.setTextSize(currentLevelRect.height() * 0.36f);
        hud.setColor(gameTextColor);
        // current_level is a format string, filled with the board's level padded to two
        // characters.
        c.drawText(
                this.getResources().getString(R.string.current_level, TextPadding.padStart(String.valueOf(gb.level), 2)),
                currentLevelRect.centerX(),
                currentLevelRect.centerY()
                        - (hud.getFontMetrics().ascent +
                        hud.getFontMetrics().descent) / 2f,
                hud
        );

        // The controls panel takes everything from below the level panel down to the bottom of the
        // column.
        final RectF hudControlsRect =
                new RectF(
                        infoRect.left,
                        currentLevelRect.bottom + infoGap,
                        infoRect.right,
                        infoRect.bottom
                );

        this.drawPanel(c, hudControlsRect, 16f);

        // Icons are centred at 19% of the panel width, action labels are left-aligned from 42%,
        // and row centres sit at the height fractions in controlYs.
        final float iconX =
                hudControlsRect.left +
                        hudControlsRect.width() * 0.19f;

        final float actionX =
                hudControlsRect.left +
                        hudControlsRect.width() * 0.42f;

        final float[] controlYs =
                new float[]{
                        0.16f,
                        0.34f,
                        0.52f,
                        0.70f,
                        0.87f
                };

        final String[] controlIcons =
                new String[]{
                        "↔",
                        "↓",
                        "↑",
                        "▶Ⅱ",
                        "EXIT"
                };

        final String[] controlActions =
                new String[]{
                        this.getResources().getString(R.string.move),
                        this.getResources().getString(R.string.soft_drop),
                        this.getResources().getString(R.string.rotate),
                        this.getResources().getString(R.string.pause_action),
                        this.getResources().getString(R.string.exit)
                };

        for (
                int i = 0;
                i < controlIcons.length;
                i++
        ) {
            final float rowY =
                    hudControlsRect.top +
                            hudControlsRect.height() * controlYs[i];

            // The last row is drawn as an outlined EXIT button sized from the panel; the other
            // rows draw controlIcons[i] as plain text.
            if (i == controlIcons.length - 1) {
                final float buttonWidth =
                        hudControlsRect.width() * 0.220f;

                final float buttonHeight =
                        hudControlsRect.height() * 0.075f;

                final RectF exitButton =
                        new RectF(
                                iconX - buttonWidth / 2f,
                                rowY - buttonHeight / 2f,
                                iconX + buttonWidth / 2f,
                                rowY + buttonHeight / 2f
                        );
                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.rgb(18, 31, 48));

                c.drawRoundRect(
                        exitButton,
                        buttonHeight * 0.20f,
                        buttonHeight * 0.20f,
                        p
                );

                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2f);
                p.setColor(Color.LTGRAY);

                c.drawRoundRect(
                        exitButton,
                        buttonHeight * 0.20f,
                        buttonHeight * 0.20f,
                        p
                );

                p.setStyle(Paint.Style.FILL);

                hud.setTextAlign(Paint.Align.CENTER);
                hud.setColor(Color.LTGRAY);
                hud.setTextSize(buttonHeight * 0.43f);

                c.drawText(
                        "EXIT",
                        iconX,
                        centerTextVertically(
                                rowY,
                                hud
                        ),
                        hud
                );
            } else {
                hud.setTextAlign(Paint.Align.CENTER);
                hud.setColor(Color.LTGRAY);

                // The play/pause glyph in row 3 is drawn smaller than the arrow glyphs.
                hud.setTextSize(
                        hudControlsRect.height() *
                                (i == 3 ? 0.060f : 0.072f)
                );

                c.drawText(
                        controlIcons[i],
                        iconX,
                        centerTextVertically(
                                rowY,
                                hud
                        ),
                        hud
                );
            }
            hud.setTextAlign(Paint.Align.LEFT);
            hud.setColor(gameTextColor);

            // The soft-drop label in row 1 is sized smaller than the other action labels.
            hud.setTextSize(
                    hudControlsRect.height() *
                            (i == 1 ? 0.046f : 0.055f)
            );

            c.drawText(
                    controlActions[i],
                    actionX,
                    centerTextVertically(
                            rowY,
                            hud
                    ),
                    hud
            );
        }

        // The pause overlay is skipped while the exit dialog is open or the game is over, because
        // each of those draws an overlay of its own.
        if (this.paused && !this.exitDialogOpen && !gb.gameOver) {
            p.setColor(Color.argb(188, 0, 0, 0));
            c.drawRoundRect(panelRect, 18f, 18f, p);

            hud.setTextAlign(Paint.Align.CENTER);
            hud.setColor(gameTextColor);
            hud.setTextSize(this.getHeight() * 0.075f);
            c.drawText(
                    this.getResources().getString(R.string.pause),
                    panelRect.centerX(),
                    panelRect.centerY(),
                    hud
            );
            hud.setColor(mutedColor);
            hud.setTextSize(this.getHeight() * 0.028f);
            c.drawText(
                    this.getResources().getString(R.string.resume_hint),
                    panelRect.centerX(),
                    panelRect.centerY() + this.getHeight() * 0.070f,
                    hud
            );
        }


        // The game-over overlay is drawn whatever the value of paused.
        if (gb.gameOver) {
            p.setColor(Color.argb(205, 0, 0, 0));
            c.drawRoundRect(panelRect, 18f, 18f, p);

            hud.setTextAlign(Paint.Align.CENTER);
            hud.setColor(Color.rgb(255, 78, 78));
            hud.setTextSize(this.getHeight() * 0.065f);
            c.drawText(
                    this.getResources().getString(R.string.game_over),
                    panelRect.centerX(),
                    panelRect.centerY() - this.getHeight() * 0.020f,
                    hud
            );
            hud.setColor(gameTextColor);
            hud.setTextSize(this.getHeight() * 0.026f);
            c.drawText(
                    this.getResources().getString(R.string.new_game_hint),
                    panelRect.centerX(),
                    panelRect.centerY() + this.getHeight() * 0.060f,
                    hud
            );
        }

        // The dialog is drawn last, so it dims the whole view, HUD included, and sits above every
        // other overlay.
        if (this.exitDialogOpen) {
            p.setColor(Color.argb(180, 0, 0, 0));
            c.drawRect(0, 0, this.getWidth(), this.getHeight(), p);

            final float dialogWidth =
                    this.getWidth() * 0.460f;

            final float dialogHeight =
                    this.getHeight() * 0.340f;

            final RectF dialogRect =
                    new RectF(
                            this.getWidth() / 2f - dialogWidth / 2f,
                            this.getHeight() / 2f - dialogHeight / 2f,
                            this.getWidth() / 2f + dialogWidth / 2f,
                            this.getHeight() / 2f + dialogHeight / 2f
                    );

            this.drawPanel(c, dialogRect, 20f);

            hud.setTextAlign(Paint.Align.CENTER);
            hud.setColor(gameTextColor);
            hud.setTextSize(dialogHeight * 0.160f);
            c.drawText(
                    this.getResources().getString(R.string.exit_question),
                    dialogRect.centerX(),
                    dialogRect.top + dialogHeight * 0.280f,
                    hud
            );
            hud.setColor(mutedColor);
            hud.setTextSize(dialogHeight * 0.075f);
            c.drawText(
                    this.getResources().getString(R.string.exit_warning),
                    dialogRect.centerX(),
                    dialogRect.top + dialogHeight * 0.470f,
                    hud
            );

            // Two buttons and three gaps of 5% fill the dialog width: buttonWidth = (w - 3 * gap)
            // / 2, which gives each button 42.5% of the dialog width.
            final float buttonGap =
                    dialogWidth * 0.050f;

            final float buttonWidth =
                    (dialogWidth - buttonGap * 3f) / 2f;

            final float buttonHeight =
                    dialogHeight * 0.220f;

            final RectF cancelRect =
                    new RectF(
                            dialogRect.left + buttonGap,
                            dialogRect.top + dialogHeight * 0.630f,
                            dialogRect.left + buttonGap + buttonWidth,
                            dialogRect.top + dialogHeight * 0.630f + buttonHeight
                    );

            final RectF exitDialogRect =
                    new RectF(
                            dialogRect.left + buttonGap * 2f + buttonWidth,
                            dialogRect.top + dialogHeight * 0.630f,
                            dialogRect.left + buttonGap * 2f + buttonWidth * 2f,
                            dialogRect.top + dialogHeight * 0.630f + buttonHeight
                    );

            // The highlight follows dialogChoice: 0 marks Cancel and 1 marks Exit.
            this.drawButton(
                    c,
                    cancelRect,
                    this.getResources().getString(R.string.cancel),
                    this.dialogChoice == 0
            );

            this.drawButton(
                    c,
                    exitDialogRect,
                    this.getResources().getString(R.string.exit),
                    this.dialogChoice == 1
            );
        }
    }
    /**
     * Handles BACK, the alternate back code and Select on every screen. Only a first press acts;
     * repeats and other calls with down false return true, so they are consumed without effect.
     * Case 0 invokes the listener, case 1 returns to the menu, and case 2 repeats
     * handleBackAction's steps without its screen check.
     */
    private boolean handleNavigationInput(
            final boolean down
    ) {
        if (!down) {
            return true;
        }

        switch (ScreenState.ordinal(this.screen)) {
            case 0 -> {
                this.listener.invoke();
            }

            case 1 -> {
                this.screen = 1;
                this.invalidate();
            }

            case 2 -> {
                final GameBoard gameBoard = this.game;

                if ((gameBoard != null) && gameBoard.gameOver) {
                    this.returnToMenu();
                } else {
                    if (this.exitDialogOpen) {
                        this.exitDialogOpen = false;
                        this.paused = false;

                        this.scheduleGravity();
                        this.invalidate();
                    } else {
                        this.paused = true;

                        this.clearInputState();

                        this.removeCallbacks(this.gravityTask);

                        this.exitDialogOpen = true;
                        this.dialogChoice = 0;

                        this.invalidate();
                    }
                }
            }

            default -> {
            }
        }

        return true;
    }
    /**
     * Start-menu keys. Up and down flip between the two entries. Confirm either opens the level
     * picker at level 6 or invokes the listener. Repeats are consumed without action, and any
     * other key returns false so it stays unhandled.
     */
    private boolean handleMenuInput(
            final int keyCode,
            final boolean down
    ) {
        if (!down) {
            return true;
        }

        if (
                (keyCode == KeyEvent.KEYCODE_DPAD_UP) ||
                        (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        ) {
            this.selection = 1 - this.selection;
            this.invalidate();
            return true;
        }

        if (
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ||
                        (keyCode == KeyEvent.KEYCODE_ENTER) ||
                        (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
        ) {
            if (this.selection == 0) {
                this.level = 6;
                this.screen = 2;
            } else {
                this.listener.invoke();
            }

            this.invalidate();
            return true;
        }

        return false;
    }
    /**
     * Levels 1 to 10 are laid out as two rows of five. Left and right step by one and wrap between
     * 1 and 10. Up and down both switch rows by adding or subtracting 5, so either key turns 3
     * into 8 and 8 into 3. Confirm starts a game at the chosen level.
     */
    private boolean handleLevelInput(
            final int keyCode,
            final boolean down
    ) {
        if (!down) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT -> {
                this.level =
                        (this.level == 1) ? 10 : (this.level - 1);

                this.invalidate();
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_RIGHT -> {
                this.level =
                        (this.level == 10) ? 1 : (this.level + 1);

                this.invalidate();
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_UP -> {
                this.level =
                        (this.level > 5)
                                ? (this.level - 5)
                                : (this.level + 5);

                this.invalidate();
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN -> {
                this.level =
                        (this.level <= 5)
                                ? (this.level + 5)
                                : (this.level - 5);

                this.invalidate();
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                this.startGame(this.level);
                return true;
            }

            default -> {
                return false;
            }
        }
    }
    /**
     * Game-screen keys are checked in a fixed order: L2 and R2 with gameKey, the exit dialog, game
     * over, pause keys, confirm keys, the paused state, face buttons, then the D-pad. Because the
     * dialog and game-over branches return first, D-pad keys never move a piece while either is
     * shown. down means a first press, and gameKey is the flag from KeyUtilsKt.isGameKeyEvent.
     */
    private boolean handleGameInput(
            final int keyCode,
            final boolean gameKey,
            final boolean down
    ) {
        if (
                gameKey &&
                        (keyCode == KeyEvent.KEYCODE_BUTTON_L2)
        ) {
            // startKeyHeld makes L2 toggle pause only once per hold; handleKeyUp clears it on L2's
            // release. The toggle is skipped while menuKeyHeld is set, while the dialog is open,
            // or once the game is over.
            if (down && !this.startKeyHeld) {
                this.startKeyHeld = true;

                if (!this.menuKeyHeld) {
                    if (
                            !this.exitDialogOpen &&
                                    ((this.game == null) || !this.game.gameOver)
                    ) {
                        this.togglePause();
                    }
                }
            }

            return true;
        }

        if (
                gameKey &&
                        (keyCode == KeyEvent.KEYCODE_BUTTON_R2)
        ) {
            // backKeyHeld latches until R2 key-up. R2 opens or closes the exit dialog through
            // handleBackAction unless pauseKeyHeld is set.
            if (down && !this.backKeyHeld) {
                this.backKeyHeld = true;

                if (!this.pauseKeyHeld) {
                    this.handleBackAction();
                }
            }

            return true;
        }

        // While the dialog is open, every key is consumed. Key-ups and unmatched keys do nothing,
        // left and right flip the choice, and any confirm or face button carries the choice out.
        if (this.exitDialogOpen) {
            if (!down) {
                return true;
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT,
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    this.dialogChoice = 1 - this.dialogChoice;

                    this.invalidate();
                    return true;
                }

                case KeyEvent.KEYCODE_DPAD_CENTER,
                        KeyEvent.KEYCODE_ENTER,
                        KeyEvent.KEYCODE_NUMPAD_ENTER,
                        KeyEvent.KEYCODE_BUTTON_A,
                        KeyEvent.KEYCODE_BUTTON_B,
                        KeyEvent.KEYCODE_BUTTON_X,
                        KeyEvent.KEYCODE_BUTTON_Y -> {
                    if (this.dialogChoice == 1) {
                        this.returnToMenu();
                    } else {
                        this.exitDialogOpen = false;
                        this.paused = false;

                        this.scheduleGravity();
                        this.invalidate();
                    }

                    return true;
                }

                default -> {
                    return true;
                }
            }
        }

        final GameBoard gb = this.game;
        if (gb == null) {
            return true;
        }

        // After game over, only confirm and face buttons act. They restart at the view's level,
        // the one last picked, not at the board's level.
        if (gb.gameOver) {
            if (!down) {
                return true;
            }

            if (
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ||
                            (keyCode == KeyEvent.KEYCODE_ENTER) ||
                            (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) ||
                            (keyCode == KeyEvent.KEYCODE_BUTTON_A) ||
                            (keyCode == KeyEvent.KEYCODE_BUTTON_B) ||
                            (keyCode == KeyEvent.KEYCODE_BUTTON_X) ||
                            (keyCode == KeyEvent.KEYCODE_BUTTON_Y)
            ) {
                this.startGame(this.level);
            }

            return true;
        }

        // Media play, media pause, media play/pause and Start all toggle on a first press, so each
        // of them can pause and also resume.
        if (
                (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) ||
                        (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) ||
                        (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) ||
                        (keyCode == KeyEvent.KEYCODE_BUTTON_START)
        ) {
            if (down) {
                this.togglePause();
            }

            return true;
        }

        // During play, confirm keys are consumed so they have no effect.
        if (
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ||
                        (keyCode == KeyEvent.KEYCODE_ENTER) ||
                        (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
        ) {
            return true;
        }

        // While paused, all remaining keys are consumed, which blocks moves, rotation and soft
        // drop.
        if (this.paused) {
            return true;
        }

        // Face buttons rotate only when gameKey is set. Without it the method returns false,
        // leaving the event unhandled.
        if (
                (keyCode == KeyEvent.KEYCODE_BUTTON_A) ||
                        (keyCode == KeyEvent.KEYCODE_BUTTON_B) ||
                        (keyCode == KeyEvent.KEYCODE_BUTTON_X) ||
                        (keyCode == KeyEvent.KEYCODE_BUTTON_Y)
        ) {
            if (gameKey && down) {
                gb.rotatePiece();

                this.invalidate();
            }

            return gameKey;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (gameKey) {
                    // Horizontal moves from a game controller are ignored while its down arrow is
                    // held. downPressed is cleared on that key's key-up, or by clearInputState.
                    if (this.downPressed) {
                        return true;
                    }

                    // The previously queued move is dropped first, so only the newest press has
                    // one pending.
                    this.cancelRepeat();

                    // A first press queues a MoveTask for 40 ms later instead of moving at once,
                    // while auto-repeat events shift the piece immediately. The left and right
                    // key-ups are consumed in handleKeyUp without cancelling the queued task.
                    if (down) {
                        this.pendingRepeat =
                                new MoveTask(this, -1);

                        this.postDelayed(
                                this.pendingRepeat,
                                40
                        );
                    } else {
                        gb.shiftPiece(-1);

                        this.invalidate();
                    }
                } else {
                    // Without gameKey, every event, repeats included, shifts the piece one column.
                    gb.shiftPiece(-1);
                    this.invalidate();
                }

                return true;
            }

            case KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (gameKey) {
                    if (this.downPressed) {
                        return true;
                    }

                    this.cancelRepeat();

                    if (down) {
                        this.pendingRepeat =
                                new MoveTask(this, 1);

                        this.postDelayed(
                                this.pendingRepeat,
                                40
                        );
                    } else {
                        gb.shiftPiece(1);

                        this.invalidate();
                    }
                } else {
                    gb.shiftPiece(1);
                    this.invalidate();
                }

                return true;
            }

            case KeyEvent.KEYCODE_DPAD_UP -> {
                if (down) {
                    gb.rotatePiece();

                    this.invalidate();
                }

                return true;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN -> {
                // With gameKey this runs on every down-arrow event, repeats included, and blocks
                // that source's horizontal moves until the key-up.
                if (gameKey) {
                    this.downPressed = true;
                    this.cancelRepeat();
                }

                if (down) {
                    // Both timers are removed so the soft-drop step takes the place of gravity.
                    // Gravity is rescheduled from handleKeyUp when the down key is released.
                    this.softDropHeld = true;

                    this.removeCallbacks(this.softDropTask);
                    this.removeCallbacks(this.gravityTask);

                    // One immediate step; when tick reports true, the score gains one point.
                    if (gb.tick()) {
                        gb.score++;
                    }

                    this.invalidate();

                    // The repeating soft drop is queued only while the game goes on, so nothing is
                    // posted after a step that ends it.
                    if (!gb.gameOver) {
                        this.postDelayed(
                                this.softDropTask,
                                35
                        );
                    }
                }

                return true;
            }

            default -> {
                return false;
            }
        }
    }
    /**
     * Replaces any current board with a fresh one at the given level and resets pause, dialog and
     * input state. scheduleGravity has to come after screen, paused and exitDialogOpen are set,
     * because it posts only when isPlaying is true.
     */
    public final void startGame(final int selectedLevel) {
        this.level = selectedLevel;
        this.game = new GameBoard(selectedLevel);
        this.screen = 3;
        this.paused = false;
        this.exitDialogOpen = false;
        this.dialogChoice = 0;
        this.clearInputState();
        this.invalidate();

        this.scheduleGravity();
    }
    /**
     * True only on the game screen, with a board present and not over, and with neither pause nor
     * the dialog active. scheduleGravity and the down key's release both check it before
     * restarting gravity.
     */
    public final boolean isPlaying() {
        return ((this.screen == 3) && !this.paused && !this.exitDialogOpen && (this.game != null) && !this.game.gameOver);
    }

    /**
     * Removes any queued gravity first, so repeated calls leave a single task. The delay is
     * DROP_DELAYS[level - 1] for the board's level, so level 1 reads index 0 and the level must
     * stay within the table. Nothing is posted while soft drop is held.
     */
    public final void scheduleGravity() {
        this.removeCallbacks(this.gravityTask);

        final GameBoard gb = this.game;

        if (gb == null) {
            return;
        }

        if (this.isPlaying() && !this.softDropHeld && !gb.gameOver) {
            this.postDelayed(
                    this.gravityTask,
                    GameBoard.DROP_DELAYS[gb.level - 1]
            );
        }
    }
    /**
     * Pauses a running game through togglePause; in any other state it only clears input. It
     * always resets the four key latches, so a latch whose key-up never arrives cannot keep L2 or
     * R2 blocked.
     */
    public final void pauseGame() {

        if (this.isPlaying()) {
            this.togglePause();
        } else {
            this.clearInputState();
        }

        this.menuKeyHeld = false;
        this.pauseKeyHeld = false;
        this.startKeyHeld = false;
        this.backKeyHeld = false;
    }
    /**
     * Flips paused. Gravity is always removed and is reposted only on resume, and scheduleGravity
     * then checks isPlaying, so an open dialog or a finished game still keeps it stopped.
     */
    public final void togglePause() {

        this.paused = !this.paused;
        this.clearInputState();

        this.removeCallbacks(this.gravityTask);

        if (!this.paused) {
            this.scheduleGravity();
        }

        this.invalidate();
    }

    /**
     * Stops the effects of held keys: soft drop, the down-arrow block and any queued move. Gravity
     * is left untouched, so callers that need it stopped remove it themselves.
     */
    public final void clearInputState() {
        this.softDropHeld = false;
        this.downPressed = false;

        this.cancelRepeat();

        this.removeCallbacks(this.softDropTask);
    }

    /**
     * Removes the queued move, the soft-drop task and gravity so that none of them runs after the
     * view leaves its window.
     */
    @Override
    public final void onDetachedFromWindow() {
        this.clearInputState();
        this.removeCallbacks(this.gravityTask);

        super.onDetachedFromWindow();
    }

    /**
     * Entry point for key presses. down is true only for the first event of a press, when the
     * repeat count is 0, so handlers treat auto-repeats differently. Back-type keys and Select go
     * to handleNavigationInput on every screen, and all other keys are routed by screen.
     */
    public final boolean handleKeyDown(
            int keyCode,
            final KeyEvent event
    ) {
        // Outside the game, the face buttons confirm like the D-pad center
        if ((this.screen != 3) &&
                List.of(
                        KeyEvent.KEYCODE_BUTTON_A,
                        KeyEvent.KEYCODE_BUTTON_B,
                        KeyEvent.KEYCODE_BUTTON_X,
                        KeyEvent.KEYCODE_BUTTON_Y
                ).contains(keyCode)
        ) {
            keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
        }

        final boolean down =
                event.getRepeatCount() == 0;

        final boolean gameKey =
                KeyUtilsKt.isGameKeyEvent(event);

        // A BACK arriving within 500 ms of an ALT_BACK first press is consumed and ignored. For
        // example, ALT_BACK at uptime 10000 and BACK at 10300 differ by 300, so that BACK is
        // dropped.
        if (
                (keyCode == KeyEvent.KEYCODE_BACK) &&
                        ((SystemClock.uptimeMillis() - this.lastBackPress) < 500L)
        ) {
            return true;
        }

        if (
                (keyCode == KEYCODE_ALT_BACK) && down
        ) {
            this.lastBackPress =
                    SystemClock.uptimeMillis();
        }

        // ALT_BACK, BACK and Select share one handler, so during a game Select also opens or
        // closes the exit dialog.
        final boolean isNavigationKey =
                (keyCode == KEYCODE_ALT_BACK) ||
                        (keyCode == KeyEvent.KEYCODE_BACK) ||
                        (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT);

        if (isNavigationKey) {
            return this.handleNavigationInput(down);
        }

        switch (ScreenState.ordinal(this.screen)) {
            case 0 -> {
                return this.handleMenuInput(keyCode, down);
            }

            case 1 -> {
                return this.handleLevelInput(keyCode, down);
            }

            case 2 -> {
                return this.handleGameInput(keyCode, gameKey, down);
            }

            default -> {
                return false;
            }
        }
    }

    /**
     * Entry point for key releases, which end held states. Releasing down ends soft drop and, if
     * still playing, restarts gravity. Left and right are consumed, and L2 and R2 with gameKey
     * clear their latches. The final expression consumes media, Start, back-type and Select
     * releases; any other release returns false.
     */
    public final boolean handleKeyUp(
            final int keyCode,
            final KeyEvent event
    ) {
        final boolean gameKey =
                KeyUtilsKt.isGameKeyEvent(event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (gameKey) {
                    this.downPressed = false;
                }

                if (this.softDropHeld) {
                    this.softDropHeld = false;
                    this.removeCallbacks(this.softDropTask);

                    if (this.isPlaying()) {
                        final GameBoard gb = this.game;

                        if ((gb != null) && !gb.gameOver) {
                            this.scheduleGravity();
                        }
                    }
                }

                return true;
            }

            case KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                return true;
            }

            // Arrow-form switch cases do not fall through. Without gameKey this case ends and the
            // method reaches the final return, which is false for L2 and for R2 below.
            case KeyEvent.KEYCODE_BUTTON_L2 -> {
                if (gameKey) {
                    this.startKeyHeld = false;
                    return true;
                }
            }

            case KeyEvent.KEYCODE_BUTTON_R2 -> {
                if (gameKey) {
                    this.backKeyHeld = false;
                    return true;
                }
            }

            default -> {
            }
        }

        return ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) || (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) || (keyCode == KeyEvent.KEYCODE_BUTTON_START) || (keyCode == KEYCODE_ALT_BACK) || (keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT));
    }

    /**
     * Draws the screen chosen by ScreenState.ordinal(screen): case 0 the start menu, case 1 the
     * level picker over a dimmed start menu, and case 2 the game.
     */
    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        switch (ScreenState.ordinal(this.screen)) {

            case 0 -> {
                this.drawStartMenu(canvas);
            }

            case 1 -> {
                final Paint hud = this.textPaint;
                final Paint p = this.shapePaint;
                final int gameTextColor = this.textColor;
                final int mutedColor = this.mutedTextColor;

                this.drawStartMenu(canvas);

                p.setColor(Color.argb(180, 0, 0, 0));

                canvas.drawRect(
                        0,
                        0,
                        this.getWidth(),
                        this.getHeight(),
                        p
                );

                final float panelWidth =
                        this.getWidth() * 0.520f;

                final float panelHeight =
                        this.getHeight() * 0.500f;

                final RectF panelRect =
                        new RectF(
                                (this.getWidth() / 2f) - (panelWidth / 2f),
                                (this.getHeight() / 2f) - (panelHeight / 2f),
                                (this.getWidth() / 2f) + (panelWidth / 2f),
                                (this.getHeight() / 2f) + (panelHeight / 2f)
                        );

                this.drawPanel(canvas, panelRect, 22f);

                hud.setTextAlign(Paint.Align.CENTER);
                hud.setColor(gameTextColor);
                hud.setTextSize(panelHeight * 0.090f);

                canvas.drawText(
                        this.getResources().getString(R.string.starting_level),
                        panelRect.centerX(),
                        panelRect.top + panelHeight * 0.160f,
                        hud
                );

                hud.setColor(mutedColor);
                hud.setTextSize(panelHeight * 0.050f);

                canvas.drawText(
                        this.getResources().getString(R.string.level_hint),
                        panelRect.centerX(),
                        panelRect.top + panelHeight * 0.250f,
                        hud
                );

                // Ten buttons sit in two rows of five inside 8% side margins. Each is (w - 2 *
                // 0.08w - 4 * spacing) / 5 wide, with spacing at 1.8% of w, which comes to 15.36%
                // of the panel width.
                final float buttonSpacing =
                        panelWidth * 0.018f;

                final float buttonSize =
                        (panelWidth - (2f * (panelWidth * 0.080f)) - (4f * buttonSpacing)) / 5f;

                final float startX =
                        panelRect.left + (panelWidth * 0.080f);

                final float startY =
                        panelRect.top + (panelHeight * 0.360f);

                final float buttonHeight =
                        panelHeight * 0.180f;

                for (int value = 1; value <= 10; value++) {

                    // index, row and index % 5 place each value: value 7 has index 6, so it lands
                    // in row 1, column 1.
                    final int index = value - 1;

                    final int row = index / 5;

                    final float buttonX =
                            startX +
                                    ((index % 5) * (buttonSize + buttonSpacing));

                    final float buttonY =
                            startY +
                                    (row * (buttonHeight + buttonSpacing));

                    final RectF buttonRect =
                            new RectF(
                                    buttonX,
                                    buttonY,
                                    buttonX + buttonSize,
                                    buttonY + buttonHeight
                            );

                    // The highlighted button is the current level, the value the arrow keys
                    // change.
                    this.drawButton(
                            canvas,
                            buttonRect,
                            String.valueOf(value),
                            this.level == value
                    );
                }

                hud.setColor(mutedColor);
                hud.setTextSize(panelHeight * 0.045f);

                canvas.drawText(
                        this.getResources().getString(R.string.level_controls),
                        panelRect.centerX(),
                        panelRect.bottom - (panelHeight * 0.080f),
                        hud
                );
            }
            case 2 -> {
                this.drawGame(canvas);
            }
            default -> {
            }
        }
    }

    /**
     * Casts the lazily produced value to Bitmap; if the LazyValue yields any other type, the cast
     * throws ClassCastException.
     */
    private Bitmap getHomeBitmap() {
        return (Bitmap) homeBitmap.getValue();
    }

}
