package com.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixnotix.applock.R;

/**
 * Small fingerprint icon shown on the lock screens; shows the state of the fingerprint scan.
 * 0 idle, 1 recognised, 2 not recognised (back to idle after 1.5 s), 3 locked out (stays).
 */
public class FingerPrintStateView extends ImageView {

    private static final int STATE_IDLE = 0;
    private static final int STATE_RECOGNISED = 1;
    private static final int STATE_NOT_RECOGNISED = 2;
    private static final int STATE_LOCKED_OUT = 3;

    private static final long WRONG_STATE_DURATION = 1500;

    private int state = STATE_IDLE;

    private final Runnable backToIdleRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_NOT_RECOGNISED) {
                setState(STATE_IDLE);
            }
        }
    };

    public FingerPrintStateView(Context context) {
        super(context);
        init();
    }

    public FingerPrintStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FingerPrintStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        state = STATE_IDLE;
        setImageResource(R.drawable.finger_off);
    }

    /**
     * Changes the shown fingerprint state.
     *
     * @param newState 0 idle, 1 recognised, 2 not recognised, 3 locked out
     */
    public void setState(int newState) {
        removeCallbacks(backToIdleRunnable);
        state = newState;
        switch (newState) {
            case STATE_RECOGNISED:
                setImageResource(R.drawable.finger_on);
                break;
            case STATE_NOT_RECOGNISED:
                setImageResource(R.drawable.finger_wrong);
                postDelayed(backToIdleRunnable, WRONG_STATE_DURATION);
                break;
            case STATE_LOCKED_OUT:
                setImageResource(R.drawable.finger_wrong);
                break;
            case STATE_IDLE:
            default:
                state = STATE_IDLE;
                setImageResource(R.drawable.finger_off);
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(backToIdleRunnable);
        if (state == STATE_NOT_RECOGNISED) {
            setState(STATE_IDLE);
        }
        super.onDetachedFromWindow();
    }
}
