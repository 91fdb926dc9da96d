// Stand-in for sephiroth74 android-target-tooltip (not served): a PopupWindow anchored above/below a view.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipViewImpl(context, builder);
    }

    public enum Gravity {
        TOP, BOTTOM
    }

    public interface TooltipView {
        void show();
    }

    public static final class ClosePolicy {
        boolean insideClose;
        boolean insideConsume;
        boolean outsideClose;
        boolean outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();
    }

    public static final class Builder {
        View anchor;
        Gravity gravity = Gravity.TOP;
        ClosePolicy closePolicy = new ClosePolicy();
        long closeDelay;
        long activateDelay;
        long showDelay;
        CharSequence text;
        int maxWidth = -1;
        boolean withArrow = true;
        boolean withOverlay;
        AnimationBuilder floatingAnimation;

        public Builder(int id) {
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            this.closePolicy = policy;
            this.closeDelay = milliseconds;
            return this;
        }

        public Builder activateDelay(long ms) {
            this.activateDelay = ms;
            return this;
        }

        public Builder showDelay(long ms) {
            this.showDelay = ms;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.withArrow = arrow;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            this.withOverlay = overlay;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            this.floatingAnimation = animation;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    private static final class TooltipViewImpl implements TooltipView {
        private static final int MAX_ATTACH_RETRIES = 50;

        private final Builder builder;
        private final PopupWindow popup;
        private final LinearLayout content;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private long shownAt;

        TooltipViewImpl(Context context, Builder builder) {
            this.builder = builder;
            float density = context.getResources().getDisplayMetrics().density;
            content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

            TextView textView = new TextView(context);
            textView.setText(builder.text);
            textView.setTextColor(Color.WHITE);
            int pad = (int) (8 * density);
            textView.setPadding(pad, pad, pad, pad);
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xE0333333);
            bg.setCornerRadius(4 * density);
            textView.setBackground(bg);

            TextView arrow = null;
            if (builder.withArrow) {
                arrow = new TextView(context);
                arrow.setTextColor(0xE0333333);
                arrow.setText(builder.gravity == Gravity.BOTTOM ? "\u25B2" : "\u25BC");
            }
            if (arrow != null && builder.gravity == Gravity.BOTTOM) {
                content.addView(arrow);
            }
            content.addView(textView);
            if (arrow != null && builder.gravity != Gravity.BOTTOM) {
                content.addView(arrow);
            }

            popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popup.setOutsideTouchable(builder.closePolicy.outsideClose);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return onPopupTouch(event);
                }
            });
        }

        private boolean onPopupTouch(MotionEvent event) {
            boolean active = SystemClock.uptimeMillis() - shownAt >= builder.activateDelay;
            ClosePolicy policy = builder.closePolicy;
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                if (active && policy.outsideClose) {
                    hide();
                }
                return policy.outsideConsume;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (active && policy.insideClose) {
                    hide();
                }
                return policy.insideConsume;
            }
            return false;
        }

        @Override
        public void show() {
            handler.postDelayed(new Runnable() {
                int retries;

                @Override
                public void run() {
                    if (popup.isShowing()) {
                        return;
                    }
                    View anchor = builder.anchor;
                    if (anchor == null) {
                        return;
                    }
                    if (anchor.getWindowToken() == null || anchor.getWidth() == 0) {
                        if (retries++ < MAX_ATTACH_RETRIES) {
                            handler.postDelayed(this, 100);
                        }
                        return;
                    }
                    showNow(anchor);
                }
            }, Math.max(0, builder.showDelay));
        }

        private void showNow(View anchor) {
            content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int w = content.getMeasuredWidth();
            int h = content.getMeasuredHeight();
            int xOff = (anchor.getWidth() - w) / 2;
            int yOff = builder.gravity == Gravity.TOP ? -(anchor.getHeight() + h) : 0;
            try {
                popup.showAsDropDown(anchor, xOff, yOff);
            } catch (RuntimeException e) {
                return;
            }
            shownAt = SystemClock.uptimeMillis();
            if (builder.closeDelay > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, builder.closeDelay);
            }
        }

        private void hide() {
            if (popup.isShowing()) {
                try {
                    popup.dismiss();
                } catch (RuntimeException ignored) {
                    // window already gone
                }
            }
        }
    }
}
