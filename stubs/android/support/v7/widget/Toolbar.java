// Stand-in for appcompat-v7 Toolbar (not served): a FrameLayout keeping its XML children.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class Toolbar extends FrameLayout {
    private ImageButton navButton;

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNavigationOnClickListener(View.OnClickListener listener) {
        if (navButton == null) {
            navButton = new ImageButton(getContext());
            navButton.setImageResource(android.R.drawable.ic_menu_sort_by_size);
            navButton.setBackgroundColor(0);
            navButton.setContentDescription("Navigate up");
            addView(navButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));
        }
        navButton.setOnClickListener(listener);
    }
}
