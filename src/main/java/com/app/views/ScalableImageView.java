/*
 * Applies the same aspect-ratio sizing as ProportionalImageView to an ImageViewTouch, so the
 * view's height tracks the drawable's proportions while the rest of its behaviour comes from
 * ImageViewTouch.
 */
package com.app.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ScalableImageView extends ImageViewTouch {

    public ScalableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final Drawable d = getDrawable();

        if (d != null) {
            // Only the size of the width spec is used, whatever its mode.
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int intrinsicWidth = d.getIntrinsicWidth();

            if (intrinsicWidth > 0) {
                // A 1920x1080 drawable at width 1080 gives 1080 * 1080 / 1920 = 607.5, which is
                // truncated to 607.
                final int height = width * d.getIntrinsicHeight() / intrinsicWidth;
                setMeasuredDimension(width, height);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
