/*
 * Blends one cell animation's position and radius between the stored start and end values on every
 * animator tick, then redraws the view; every field must be set before the animator starts.
 */
package com.app.patternview;

import android.animation.ValueAnimator;

class CellAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    PatternGridView.CellAnimation cellAnimation;
    float startX;
    float endX;
    float startY;
    float endY;
    float startRadius;
    float endRadius;
    PatternGridView view;

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Float values, as one built with ValueAnimator.ofFloat does;
        // any other value type fails this cast.
        float t = (Float) animation.getAnimatedValue();
        // Interpolates the cell's position and radius along the animation
        cellAnimation.x = startX * (1f - t) + endX * t;
        cellAnimation.y = startY * (1f - t) + endY * t;
        float cellRadius = view.cellSize / 2;
        // Radii are fractions of view.cellSize / 2: going from startRadius 0 to endRadius 1, t =
        // 0.5 gives 0.5 × cellSize / 2, a quarter of cellSize.
        cellAnimation.radius = (startRadius * (1f - t) + endRadius * t) * cellRadius;
        view.invalidate();
    }
}
