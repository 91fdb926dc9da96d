package com.ixnotix.applock;

import android.content.Intent;
import android.os.Bundle;

/**
 * Opens LockActivity for this app's own package, then closes itself.
 */
public class LauncherActivity extends BaseActivity {


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dummydialog);

        startActivity(new Intent(getApplicationContext(), LockActivity.class).putExtra("pkg", getPackageName()));
        finish();
    }


}
