package com.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * While expanded, which is the default, it measures every row and reports the full height. It then
 * never scrolls itself and can sit inside a scrolling parent.
 */
public class ScrollableListview extends ListView {
    boolean expanded = true;

    public ScrollableListview(final Context context) {
        super(context);
    }

    public ScrollableListview(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableListview(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean getExpanded() {
        return expanded;
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (getExpanded()) {
            // Calculate entire height by providing a very large height hint.
            // But do not use the highest 2 bits of this integer; those are
            // reserved for the MeasureSpec mode.
            final int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                    MeasureSpec.AT_MOST);
            // Integer.MAX_VALUE >> 2 is 536870911, which fits in the size bits.
            super.onMeasure(widthMeasureSpec, expandSpec);
            final ViewGroup.LayoutParams layoutParams = getLayoutParams();
            // The full height is written back into the layout params, which must exist whenever
            // the view is expanded.
            layoutParams.height = getMeasuredHeight();
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setExpanded(final boolean expanded) {
        this.expanded = expanded;
    }
}
