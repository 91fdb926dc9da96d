package com.ixnotix.applock;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.receiver.AppLockService;

// explains why AppLock needs usage access (to see the app in front) and opens the system setting
public class UsageAccessActivity extends BaseActivity {

    private String tag = UsageAccessActivity.class.getSimpleName();
    private LinearLayout titleBar;
    private TextView gotoButton;

    View.OnClickListener gotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            } catch (Exception e) {
                ErrorLogger.logError(tag, "usage access settings not found " + e.getMessage());
            }
        }
    };

    private void applyTheme() {
        if (titleBar != null) {
            titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
        if (gotoButton != null) {
            gotoButton.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usageaccess);
        titleBar = (LinearLayout) findViewById(R.id.lay_title_bar);
        gotoButton = (TextView) findViewById(R.id.txtgoto);
        if (gotoButton != null) {
            gotoButton.setOnClickListener(gotoClickListener);
        }
        applyTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppUtils.isUsageAccessGranted(this)) {
            AppLockService.startForegroundPoll();
            finish();
        }
    }
}
