package com.app.patternview;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

/**
 * 3x3 pattern grid of the default (unthemed) pattern lock, DefaultPatternLockView.
 * Drawn as painted circles in the own package's pattern_line / pattern_line_wrong colours.
 */
public class DefaultPatternView extends PatternGridView {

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

        /** A cell was added to the pattern being drawn. */
        void onPatternCellAdded(List<Cell> pattern);

        /** The user lifted the finger after drawing at least one cell. */
        void onPatternDetected(List<Cell> pattern);

        /** The pattern was cleared. */
        void onPatternCleared();
    }

    private PatternListener patternListener;

    public DefaultPatternView(Context context, AttributeSet attrs) {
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
    public void resetPattern() {
        clearCells();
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
