package com.app.fragment;

import com.ixnotix.applock.ChangePasswordActivity;
import com.ixnotix.applock.CreatePasswordActivity;
import com.ixnotix.applock.LockTypeActivity;
import com.ixnotix.applock.R;

//this class contains password lock theme info
public class PasswordLockFragment extends LockTypeFragment {

    public PasswordLockFragment() {
        super("2", "screenshot_password", "updatePasswordApplied", R.string.set_password, R.string.change_password,
                CreatePasswordActivity.class, ChangePasswordActivity.class);
    }

    @Override
    protected void refreshOtherLocks(LockTypeActivity activity) {
        activity.refreshPatternLock();
        activity.refreshPinLock();
        activity.refreshPictureLock();
        activity.refreshPaintLock();
    }
}
