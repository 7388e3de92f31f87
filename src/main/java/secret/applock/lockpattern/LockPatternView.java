/*
 * Keeps the selected dots in the pattern list and the last touch point in touchX and touchY;
 * onTouchEvent updates both and onDraw paints from them. Dot centres are worked out on each call
 * from the view size, using a square grid of side min(width, height) centred in the view. The
 * owner calls clearPattern after each report to empty the grid.
 */
package secret.applock.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A 3x3 grid of dots, numbered 0 to 8 row by row. A drag joins the dots it passes; lifting the
 * finger reports them in order as a string such as "0125". In stealth mode the path is not drawn.
 */
public class LockPatternView extends View {

    public interface OnPatternListener {
        void onPatternDetected(String pattern);
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Integer> pattern = new ArrayList<>();
    private OnPatternListener listener;
    private boolean stealthMode;
    private boolean drawing;
    /**
     * drawing is true between finger down and up, and makes onDraw add the trailing line to the
     * finger.
     */
    private float touchX, touchY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.LTGRAY);
        selectedPaint.setColor(Color.rgb(0, 200, 160));
        linePaint.setColor(Color.rgb(0, 200, 160));
        linePaint.setStrokeWidth(12 * getResources().getDisplayMetrics().density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setInStealthMode(boolean stealthMode) {
        this.stealthMode = stealthMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        drawing = false;
        invalidate();
    }

    private float cellSize() {
        // Example: a 900x1200 view gives cells of 300, so the grid is 900 square and starts 150 px
        // down, and dot 4's centre is (450, 600).
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int cell) {
        return (getWidth() - 3 * cellSize()) / 2 + (cell % 3 + 0.5f) * cellSize();
    }

    private float centerY(int cell) {
        return (getHeight() - 3 * cellSize()) / 2 + (cell / 3 + 0.5f) * cellSize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            // ACTION_DOWN starts a new pattern and falls through to the move handling, so a dot
            // under the first touch joins at once.
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                drawing = true;
            case MotionEvent.ACTION_MOVE:
                // A dot joins when the finger comes within a third of a cell of its centre.
                for (int cell = 0; cell < 9; cell++) {
                    // Centres are a cell apart and the reach is a third of a cell, so at most one
                    // dot can join per event, and a dot already in the pattern is never added
                    // twice.
                    if (!pattern.contains(cell) && Math.hypot(touchX - centerX(cell), touchY - centerY(cell)) < cellSize() / 3)
                        pattern.add(cell);
                }
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                // A drag that touched no dot reports nothing. Each dot number is one digit, so
                // "0125" means dots 0, 1, 2 and 5.
                if (!pattern.isEmpty() && listener != null) {
                    StringBuilder drawn = new StringBuilder();
                    for (int cell : pattern)
                        drawn.append(cell);
                    listener.onPatternDetected(drawn.toString());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the pattern without reporting it.
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dot radius is a tenth of a cell, and selected dots are drawn 1.6 times larger.
        float radius = cellSize() / 10;
        if (!stealthMode) {
            for (int i = 1; i < pattern.size(); i++)
                canvas.drawLine(centerX(pattern.get(i - 1)), centerY(pattern.get(i - 1)), centerX(pattern.get(i)), centerY(pattern.get(i)), linePaint);
            if (drawing && !pattern.isEmpty())
                canvas.drawLine(centerX(pattern.get(pattern.size() - 1)), centerY(pattern.get(pattern.size() - 1)), touchX, touchY, linePaint);
        }
        for (int cell = 0; cell < 9; cell++) {
            // In stealth mode selected dots look like the others, so neither the lines nor the dot
            // sizes show the pattern.
            boolean shown = !stealthMode && pattern.contains(cell);
            canvas.drawCircle(centerX(cell), centerY(cell), shown ? radius * 1.6f : radius, shown ? selectedPaint : dotPaint);
        }
    }
}
