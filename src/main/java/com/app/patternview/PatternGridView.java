package com.app.patternview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.app.common.AppUtils;
import com.ixnotix.applock.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared drawing and touch implementation of the 3x3 pattern grid (AOSP LockPatternView style)
 * used by {@link ThemePatternView} and {@link DefaultPatternView}.
 * Cells are kept as indices (row * 3 + column) and handed out as {@link Cell}s;
 * the two public views keep their own DisplayMode and listener shape.
 */
abstract class PatternGridView extends View {

    /**
     * One cell of the grid; the 9 instances are cached, so patterns can be compared with equals.
     */
    public static class Cell {
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            if (row < 0 || row > 2) {
                throw new IllegalArgumentException("row must be in range 0-2");
            }
            if (column < 0 || column > 2) {
                throw new IllegalArgumentException("column must be in range 0-2");
            }
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    // ordinals of the views' DisplayMode; Animate (1) is drawn like Correct
    static final int MODE_CORRECT = 0;
    static final int MODE_WRONG = 2;

    private static final long CELL_ANIMATION_DURATION = 100;

    // part of a cell (per side) that counts as a hit around the cell centre
    private static final float HIT_FACTOR = 0.35f;
    // radii, as parts of the cell size
    private static final float DOT_RADIUS_FACTOR = 0.06f;
    private static final float TOUCHED_DOT_RADIUS_FACTOR = 0.14f;
    private static final float RING_RADIUS_FACTOR = 0.30f;
    private static final float PATH_WIDTH_FACTOR = 0.05f;
    private static final float ART_SIZE_FACTOR = 0.8f;

    /**
     * Animated line end and dot radius of a touched cell; updated by CellAnimationListener.
     */
    static class CellAnimation {
        float x;
        float y;
        float radius;
    }

    // size of one (square) cell, read by CellAnimationListener
    float cellSize;

    private float squareWidth;
    private float squareHeight;

    private final ArrayList<Integer> pattern = new ArrayList<Integer>(9);
    private final boolean[] patternDrawLookup = new boolean[9];
    private final CellAnimation[] cellAnimations = new CellAnimation[9];
    private final ValueAnimator[] cellAnimators = new ValueAnimator[9];

    private int displayMode = MODE_CORRECT;
    private boolean inputEnabled = true;
    private boolean patternEnabled = true;
    private boolean inStealthMode = false;
    private boolean patternInProgress = false;
    private float inProgressX = -1;
    private float inProgressY = -1;

    private Drawable dotDrawable;
    private Drawable dotTouchedDrawable;
    private Drawable dotWrongDrawable;
    private int lineColor;
    private int wrongColor;

    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path currentPath = new Path();

    PatternGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);

        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        dotPaint.setStyle(Paint.Style.FILL);
        ringPaint.setStyle(Paint.Style.STROKE);

        for (int i = 0; i < 9; i++) {
            cellAnimations[i] = new CellAnimation();
        }
    }

    /* ---------------- hooks of the public views ---------------- */

    abstract void notifyPatternStarted();

    abstract void notifyCellAdded();

    abstract void notifyPatternDetected();

    abstract void notifyPatternCleared();

    ValueAnimator.AnimatorUpdateListener createCellAnimationListener(CellAnimation cellAnimation,
                                                                     float startX, float endX,
                                                                     float startY, float endY,
                                                                     float startRadius, float endRadius) {
        CellAnimationListener listener = new CellAnimationListener();
        listener.cellAnimation = cellAnimation;
        listener.startX = startX;
        listener.endX = endX;
        listener.startY = startY;
        listener.endY = endY;
        listener.startRadius = startRadius;
        listener.endRadius = endRadius;
        listener.view = this;
        return listener;
    }

    /* ---------------- state shared by both views ---------------- */

    List<Cell> getPattern() {
        List<Cell> cells = new ArrayList<Cell>(pattern.size());
        for (int index : pattern) {
            cells.add(Cell.of(index / 3, index % 3));
        }
        return cells;
    }

    void setMode(int mode) {
        displayMode = mode;
        invalidate();
    }

    /**
     * Clears the drawn cells, goes back to the normal display mode and tells the listener.
     */
    void clearCells() {
        resetPattern();
        notifyPatternCleared();
    }

    private void resetPattern() {
        cancelCellAnimations();
        pattern.clear();
        clearPatternDrawLookup();
        displayMode = MODE_CORRECT;
        patternInProgress = false;
        invalidate();
    }

    private void clearPatternDrawLookup() {
        for (int i = 0; i < 9; i++) {
            patternDrawLookup[i] = false;
        }
    }

    private void cancelCellAnimations() {
        for (int i = 0; i < 9; i++) {
            if (cellAnimators[i] != null) {
                cellAnimators[i].cancel();
                cellAnimators[i] = null;
            }
        }
    }

    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }

    public void setPatternEnabled(boolean patternEnabled) {
        this.patternEnabled = patternEnabled;
        if (!patternEnabled && patternInProgress) {
            resetPattern();
        }
        invalidate();
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    /**
     * Sets the art of the cells (null = painted circles) and the path colours.
     */
    void setCellArt(Drawable dot, Drawable dotTouched, Drawable dotWrong, int lineColor, int wrongColor) {
        this.dotDrawable = dot;
        this.dotTouchedDrawable = dotTouched;
        this.dotWrongDrawable = dotWrong;
        this.lineColor = lineColor;
        this.wrongColor = wrongColor;
        invalidate();
    }

    /**
     * Colour {@code name} of {@code pkg} when its resources define it, else the given default.
     */
    static int resolveColor(Context context, String pkg, String name, int defaultColor) {
        Integer color = null;
        if (pkg != null && pkg.length() > 0) {
            color = colorOf(context, pkg, name);
        }
        return color != null ? color : defaultColor;
    }

    private static Integer colorOf(Context context, String pkg, String name) {
        try {
            Resources resources = context.getPackageManager().getResourcesForApplication(pkg);
            if (resources.getIdentifier(name, "color", pkg) != 0) {
                return AppUtils.getColorFromApp(context, pkg, name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static int defaultLineColor(Context context) {
        return context.getResources().getColor(R.color.pattern_line);
    }

    static int defaultWrongColor(Context context) {
        return context.getResources().getColor(R.color.pattern_line_wrong);
    }

    /* ---------------- measuring ---------------- */

    @Override
    protected int getSuggestedMinimumWidth() {
        return (int) (3 * 64 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return (int) (3 * 64 * getResources().getDisplayMetrics().density);
    }

    private int resolveMeasured(int measureSpec, int desired) {
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                return desired;
            case MeasureSpec.AT_MOST:
                return specSize;
            case MeasureSpec.EXACTLY:
            default:
                return specSize;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveMeasured(widthMeasureSpec, getSuggestedMinimumWidth());
        int height = resolveMeasured(heightMeasureSpec, getSuggestedMinimumHeight());
        // square unless both sizes are fixed by the parent
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY
                || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                height = Math.min(width, height);
            } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                width = Math.min(width, height);
            } else {
                width = height = Math.min(width, height);
            }
        }
        setMeasuredDimension(width, height);
        updateCellSizes(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateCellSizes(w, h);
    }

    private void updateCellSizes(int width, int height) {
        squareWidth = (width - getPaddingLeft() - getPaddingRight()) / 3.0f;
        squareHeight = (height - getPaddingTop() - getPaddingBottom()) / 3.0f;
        cellSize = Math.min(squareWidth, squareHeight);
        float density = getResources().getDisplayMetrics().density;
        pathPaint.setStrokeWidth(Math.max(3 * density, cellSize * PATH_WIDTH_FACTOR));
        ringPaint.setStrokeWidth(Math.max(1.5f * density, cellSize * PATH_WIDTH_FACTOR / 2));
    }

    private void ensureCellSizes() {
        if (squareWidth <= 0 || squareHeight <= 0) {
            updateCellSizes(getWidth(), getHeight());
        }
    }

    private float getCenterXForColumn(int column) {
        return getPaddingLeft() + column * squareWidth + squareWidth / 2f;
    }

    private float getCenterYForRow(int row) {
        return getPaddingTop() + row * squareHeight + squareHeight / 2f;
    }

    /* ---------------- touch ---------------- */

    private int getRowHit(float y) {
        float hitSize = squareHeight * HIT_FACTOR;
        for (int row = 0; row < 3; row++) {
            if (Math.abs(y - getCenterYForRow(row)) <= hitSize) {
                return row;
            }
        }
        return -1;
    }

    private int getColumnHit(float x) {
        float hitSize = squareWidth * HIT_FACTOR;
        for (int column = 0; column < 3; column++) {
            if (Math.abs(x - getCenterXForColumn(column)) <= hitSize) {
                return column;
            }
        }
        return -1;
    }

    private int checkForNewHit(float x, float y) {
        int row = getRowHit(y);
        if (row < 0) {
            return -1;
        }
        int column = getColumnHit(x);
        if (column < 0) {
            return -1;
        }
        int index = row * 3 + column;
        return patternDrawLookup[index] ? -1 : index;
    }

    /**
     * Adds the cell under (x, y) to the pattern, plus a skipped cell lying exactly between it and the last one.
     *
     * @return the index of the added cell, or -1
     */
    private int detectAndAddHit(float x, float y) {
        int index = checkForNewHit(x, y);
        if (index < 0) {
            return -1;
        }
        if (!pattern.isEmpty()) {
            int last = pattern.get(pattern.size() - 1);
            int dRow = index / 3 - last / 3;
            int dColumn = index % 3 - last % 3;
            if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
                int between = (last / 3 + dRow / 2) * 3 + (last % 3 + dColumn / 2);
                if (between != last && between != index && !patternDrawLookup[between]) {
                    addCellToPattern(between);
                }
            }
        }
        addCellToPattern(index);
        return index;
    }

    private void addCellToPattern(int index) {
        if (pattern.isEmpty()) {
            patternInProgress = true;
            displayMode = MODE_CORRECT;
            notifyPatternStarted();
        }
        patternDrawLookup[index] = true;
        pattern.add(index);
        if (!inStealthMode) {
            startCellAnimation(index);
        }
        notifyCellAdded();
    }

    private void startCellAnimation(int index) {
        float endX = getCenterXForColumn(index % 3);
        float endY = getCenterYForRow(index / 3);
        float startX = endX;
        float startY = endY;
        if (pattern.size() > 1) {
            int previous = pattern.get(pattern.size() - 2);
            startX = getCenterXForColumn(previous % 3);
            startY = getCenterYForRow(previous / 3);
        }
        CellAnimation cellAnimation = cellAnimations[index];
        float startRadius = TOUCHED_DOT_RADIUS_FACTOR;
        float endRadius = TOUCHED_DOT_RADIUS_FACTOR * 2;
        cellAnimation.x = startX;
        cellAnimation.y = startY;
        cellAnimation.radius = startRadius * cellSize / 2;

        if (cellAnimators[index] != null) {
            cellAnimators[index].cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(CELL_ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(createCellAnimationListener(cellAnimation, startX, endX, startY, endY, startRadius, endRadius));
        cellAnimators[index] = animator;
        animator.start();
    }

    private boolean isAnimating(int index) {
        return cellAnimators[index] != null && cellAnimators[index].isRunning();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !patternEnabled || !isEnabled()) {
            return false;
        }
        ensureCellSizes();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handleActionDown(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                handleActionMove(event);
                return true;
            case MotionEvent.ACTION_UP:
                handleActionUp(event);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (patternInProgress) {
                    resetPattern();
                    notifyPatternCleared();
                }
                return true;
            default:
                return false;
        }
    }

    private void handleActionDown(MotionEvent event) {
        resetPattern();
        float x = event.getX();
        float y = event.getY();
        int hit = detectAndAddHit(x, y);
        if (hit < 0) {
            patternInProgress = false;
        }
        inProgressX = x;
        inProgressY = y;
        invalidate();
    }

    private void handleActionMove(MotionEvent event) {
        int historySize = event.getHistorySize();
        for (int i = 0; i < historySize + 1; i++) {
            float x = i < historySize ? event.getHistoricalX(i) : event.getX();
            float y = i < historySize ? event.getHistoricalY(i) : event.getY();
            detectAndAddHit(x, y);
            inProgressX = x;
            inProgressY = y;
        }
        invalidate();
    }

    private void handleActionUp(MotionEvent event) {
        handleActionMove(event);
        if (patternInProgress && !pattern.isEmpty()) {
            patternInProgress = false;
            notifyPatternDetected();
            invalidate();
        }
    }

    /* ---------------- drawing ---------------- */

    @Override
    protected void onDraw(Canvas canvas) {
        ensureCellSizes();
        int count = pattern.size();

        boolean showTouched = !inStealthMode;
        boolean wrong = displayMode == MODE_WRONG;
        int color = wrong ? wrongColor : lineColor;

        // the path between touched cells
        if (showTouched && count > 0) {
            pathPaint.setColor(color);
            currentPath.rewind();
            boolean anyCircles = false;
            for (int i = 0; i < count; i++) {
                int index = pattern.get(i);
                if (!patternDrawLookup[index]) {
                    break;
                }
                anyCircles = true;
                float centerX = getCenterXForColumn(index % 3);
                float centerY = getCenterYForRow(index / 3);
                if (i == 0) {
                    currentPath.moveTo(centerX, centerY);
                } else if (isAnimating(index)) {
                    currentPath.lineTo(cellAnimations[index].x, cellAnimations[index].y);
                } else {
                    currentPath.lineTo(centerX, centerY);
                }
            }
            if (patternInProgress && anyCircles && inProgressX >= 0) {
                currentPath.lineTo(inProgressX, inProgressY);
            }
            canvas.drawPath(currentPath, pathPaint);
        }

        // the cells
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                int index = row * 3 + column;
                boolean touched = showTouched && patternDrawLookup[index];
                drawCell(canvas, index, getCenterXForColumn(column), getCenterYForRow(row), touched, wrong, color);
            }
        }
    }

    private void drawCell(Canvas canvas, int index, float centerX, float centerY, boolean touched, boolean wrong, int color) {
        Drawable art;
        if (!touched) {
            art = dotDrawable;
        } else if (wrong) {
            art = dotWrongDrawable != null ? dotWrongDrawable : dotTouchedDrawable;
        } else {
            art = dotTouchedDrawable;
        }

        if (art != null) {
            float maxSize = cellSize * ART_SIZE_FACTOR;
            int intrinsicWidth = art.getIntrinsicWidth();
            int intrinsicHeight = art.getIntrinsicHeight();
            float width = intrinsicWidth > 0 ? intrinsicWidth : maxSize;
            float height = intrinsicHeight > 0 ? intrinsicHeight : maxSize;
            float scale = Math.min(1f, Math.min(maxSize / width, maxSize / height));
            if (touched && isAnimating(index) && cellSize > 0) {
                // grow the touched art with the dot animation
                scale *= Math.min(1f, cellAnimations[index].radius / (TOUCHED_DOT_RADIUS_FACTOR * cellSize));
            }
            int halfWidth = (int) (width * scale / 2);
            int halfHeight = (int) (height * scale / 2);
            art.setBounds((int) centerX - halfWidth, (int) centerY - halfHeight, (int) centerX + halfWidth, (int) centerY + halfHeight);
            art.draw(canvas);
            return;
        }

        if (touched) {
            float radius = isAnimating(index) ? cellAnimations[index].radius : TOUCHED_DOT_RADIUS_FACTOR * cellSize;
            dotPaint.setColor(color);
            canvas.drawCircle(centerX, centerY, radius, dotPaint);
            ringPaint.setColor(color);
            canvas.drawCircle(centerX, centerY, RING_RADIUS_FACTOR * cellSize, ringPaint);
        } else {
            dotPaint.setColor(lineColor);
            canvas.drawCircle(centerX, centerY, DOT_RADIUS_FACTOR * cellSize, dotPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelCellAnimations();
        super.onDetachedFromWindow();
    }
}
