/*
 * Stand-in for the PatternLockView library (com.andrognito.patternlockview): a 3x3 pattern lock view.
 * Touches become Dots (a dot is hit when the touch falls near its centre, well inside its cell),
 * reported to the listeners; the pattern is drawn as circles and lines coloured by the view mode.
 * Written from the callers in this app.
 */
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    /** View modes (colours): CORRECT while drawing or right, WRONG. */
    public static final class PatternViewMode {
        public static final int CORRECT = 0;
        /**
         * The library also defines AUTO_DRAW as 1 between CORRECT and WRONG; this stub has only
         * these two modes.
         */
        public static final int WRONG = 2;

        private PatternViewMode() {
        }
    }

    /** One of the 9 dots; the same instance for the same cell. */
    public static final class Dot {
        /**
         * The grid is fixed at 3x3 here, while the library takes its dot count from the view's
         * dotCount attribute.
         */
        private static final Dot[] DOTS = new Dot[9];

        static {
            for (int i = 0; i < 9; i++) DOTS[i] = new Dot(i / 3, i % 3);
        }

        private final int row;
        private final int column;

        private Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Dot of(int row, int column) {
            // No range check here: the library throws IllegalArgumentException for a row or column
            // out of range, while this stub returns another dot or throws
            // ArrayIndexOutOfBoundsException.
            return DOTS[row * 3 + column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        /** row * 3 + column. */
        public int getId() {
            return row * 3 + column;
        }
    }

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final List<Dot> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int viewMode = PatternViewMode.CORRECT;

    public PatternLockView(Context context) {
        super(context);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    /** Clears the pattern and tells the listeners. */
    public void clearPattern() {
        pattern.clear();
        viewMode = PatternViewMode.CORRECT;
        invalidate();
        for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onCleared();
    }

    public void setViewMode(int mode) {
        viewMode = mode;
        invalidate();
    }

    /** Shows the given pattern in the given mode (no listener calls). */
    public void setPattern(int mode, List<Dot> dots) {
        pattern.clear();
        if (dots != null) pattern.addAll(dots);
        setViewMode(mode);
    }

    public List<Dot> getPattern() {
        return new ArrayList<>(pattern);
    }

    /** The dot whose centre is within 0.3 of a cell of (x, y), or null. */
    private Dot hit(float x, float y) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        x -= getPaddingLeft();
        y -= getPaddingTop();
        if (w <= 0 || h <= 0 || x < 0 || y < 0 || x >= w || y >= h) return null;
        Dot dot = Dot.of((int) (y * 3 / h), (int) (x * 3 / w));
        float dx = x - cx(dot, w / 3) + getPaddingLeft(), dy = y - cy(dot, h / 3) + getPaddingTop();
        float r = Math.min(w, h) / 3 * 0.3f;
        return dx * dx + dy * dy <= r * r ? dot : null;
    }

    private void add(Dot dot) {
        if (dot == null || pattern.contains(dot)) return;
        pattern.add(dot);
        invalidate();
        for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onProgress(getPattern());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                viewMode = PatternViewMode.CORRECT;
                invalidate();
                for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onStarted();
                add(hit(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    add(hit(event.getHistoricalX(i), event.getHistoricalY(i)));
                }
                add(hit(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
                add(hit(event.getX(), event.getY()));
                if (pattern.isEmpty()) {
                    for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onCleared();
                } else {
                    for (PatternLockViewListener l : new ArrayList<>(listeners)) l.onComplete(getPattern());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) return;
        float cw = w / 3, ch = h / 3, r = Math.min(cw, ch) / 6;
        int color = viewMode == PatternViewMode.WRONG ? Color.RED : Color.rgb(0x21, 0x96, 0xF3);
        paint.setStrokeWidth(r / 2);
        paint.setColor(color);
        for (int i = 1; i < pattern.size(); i++) {
            Dot a = pattern.get(i - 1), b = pattern.get(i);
            canvas.drawLine(cx(a, cw), cy(a, ch), cx(b, cw), cy(b, ch), paint);
        }
        for (int i = 0; i < 9; i++) {
            Dot d = Dot.of(i / 3, i % 3);
            paint.setColor(pattern.contains(d) ? color : Color.LTGRAY);
            canvas.drawCircle(cx(d, cw), cy(d, ch), pattern.contains(d) ? r * 1.5f : r, paint);
        }
    }

    private float cx(Dot d, float cw) {
        return getPaddingLeft() + cw * d.getColumn() + cw / 2;
    }

    private float cy(Dot d, float ch) {
        return getPaddingTop() + ch * d.getRow() + ch / 2;
    }
}
