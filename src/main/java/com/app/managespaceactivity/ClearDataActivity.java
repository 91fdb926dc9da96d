package com.app.managespaceactivity;

import android.app.Activity;
import android.os.Bundle;

import com.app.common.AppUtils;
import com.app.dialog.DialogHelper;
import com.ixnotix.applock.R;

/**
 * Asks "delete app data?" after the lock was solved on ManageSpaceActivity (Settings → Manage space).
 * OK clears all data of the app; closing the dialog any other way just closes this screen.
 */
public class ClearDataActivity extends Activity {

    /**
     * Told when the user confirmed the clear-data dialog.
     */
    public interface ClearDataCallback {
        void onClearConfirmed();
    }

    private DialogHelper dialogHelper;

    private final ClearDataCallback clearDataCallback = new ClearDataCallback() {
        @Override
        public void onClearConfirmed() {
            AppUtils.clearAppData(ClearDataActivity.this);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dummydialog);

        dialogHelper = new DialogHelper();
        dialogHelper.showClearDataDialog(this, clearDataCallback);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // the dialog (shown before this window) was closed without confirming
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        if (dialogHelper != null) {
            dialogHelper.dismissDialog();
        }
        super.onDestroy();
    }
}
