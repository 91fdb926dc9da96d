/*
 * Transparent host activity that reads the "aname" and "pname" extras from its launching intent
 * and passes them to DialogHelper to show the app-added dialog.
 */
package com.ixnotix.applock;

import android.os.Bundle;

import com.app.common.ErrorLogger;
import com.app.dialog.DialogHelper;

public class NewInstallAppLockDialogActivity extends BaseActivity {
    private String tag = NewInstallAppLockDialogActivity.class.getSimpleName();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dummydialog);
        // A transparent window background makes the dialog appear over the previous screen.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (getIntent() != null) {
            String aname = getIntent().getStringExtra("aname");
            String pname = getIntent().getStringExtra("pname");
            ErrorLogger.logError(tag, "aname " + aname);
            DialogHelper dialogHelper = new DialogHelper();
            dialogHelper.showAppAddedDialog(this, aname, pname);
        }

    }

}
