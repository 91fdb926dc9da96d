package com.app.fragment;

import com.ixnotix.applock.ChangePaintLockActivity;
import com.ixnotix.applock.CreatePaintLockActivity;
import com.ixnotix.applock.LockTypeActivity;
import com.ixnotix.applock.R;

//this class contains paint (gesture) lock theme info
public class PaintLockFragment extends LockTypeFragment {

    public PaintLockFragment() {
        super("4", "screenshot_draw", "updatePaintApplied", R.string.set_paint, R.string.change_paint,
                CreatePaintLockActivity.class, ChangePaintLockActivity.class);
    }

    @Override
    protected void refreshOtherLocks(LockTypeActivity activity) {
        activity.refreshPatternLock();
        activity.refreshPinLock();
        activity.refreshPasswordLock();
        activity.refreshPictureLock();
    }
}
