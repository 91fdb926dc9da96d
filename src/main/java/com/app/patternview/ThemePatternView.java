package com.app.patternview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.app.common.AppUtils;

import java.util.List;

/**
 * 3x3 pattern grid whose cell art and colours come from a theme package (see {@link #loadTheme(Context, String)}).
 * Used by the create/change pattern screens and by ThemePatternLockView.
 */
public class ThemePatternView extends PatternGridView {

    /**
     * How the drawn pattern is shown: normal, replayed, or as wrong (red).
     */
    public enum DisplayMode {
        Correct,
        Animate,
        Wrong
    }

    /**
     * Told about the pattern being drawn.
     */
    public interface PatternListener {
        /** A new pattern has begun (first cell touched). */
        void onPatternStart();

        /** The pattern was cleared. */
        void onPatternCleared();

        /** A cell was added to the pattern being drawn. */
        void onPatternCellAdded(List<Cell> pattern);

        /** The user lifted the finger after drawing at least one cell. */
        void onPatternDetected(List<Cell> pattern);
    }

    private PatternListener patternListener;

    public ThemePatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCellArt(null, null, null, defaultLineColor(context), defaultWrongColor(context));
    }

    public void setOnPatternListener(PatternListener listener) {
        this.patternListener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        setMode(displayMode.ordinal());
    }

    /**
     * Clears the pattern, shows the normal mode and calls onPatternCleared.
     */
    public void clearPattern() {
        clearCells();
    }

    /**
     * Loads the cell art ({@code pattern_dot}, {@code pattern_dot_touched}, {@code pattern_dot_wrong}) and the path colours
     * ({@code pattern_line}, {@code pattern_line_wrong}) from {@code pkg}; colours it lacks come from the own package.
     * Missing art is drawn as painted circles.
     */
    public void loadTheme(Context context, String pkg) {
        Drawable dot = null;
        Drawable dotTouched = null;
        Drawable dotWrong = null;
        if (pkg != null && pkg.length() > 0) {
            dot = AppUtils.getPackageDrawable(context, pkg, "pattern_dot");
            dotTouched = AppUtils.getPackageDrawable(context, pkg, "pattern_dot_touched");
            dotWrong = AppUtils.getPackageDrawable(context, pkg, "pattern_dot_wrong");
        }
        int lineColor = resolveColor(context, pkg, "pattern_line", defaultLineColor(context));
        int wrongColor = resolveColor(context, pkg, "pattern_line_wrong", defaultWrongColor(context));
        setCellArt(dot, dotTouched, dotWrong, lineColor, wrongColor);
    }

    @Override
    void notifyPatternStarted() {
        if (patternListener != null) {
            patternListener.onPatternStart();
        }
    }

    @Override
    void notifyCellAdded() {
        if (patternListener != null) {
            patternListener.onPatternCellAdded(getPattern());
        }
    }

    @Override
    void notifyPatternDetected() {
        if (patternListener != null) {
            patternListener.onPatternDetected(getPattern());
        }
    }

    @Override
    void notifyPatternCleared() {
        if (patternListener != null) {
            patternListener.onPatternCleared();
        }
    }
}
