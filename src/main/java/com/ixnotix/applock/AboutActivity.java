/*
 * Shows the about screen. On creation it inflates the layout, makes a one-time tracking call
 * labelled with the About string, and shows either the layered animated logo or the single static
 * icon, depending on AppConfig.animatedUi. It then writes the app's version name into the version
 * label.
 */
package com.ixnotix.applock;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.dispatch.AppHelper;

public class AboutActivity extends BaseActivity {


    private LinearLayout mainLayout;

    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutactivity);

        AppHelper.trackOnce(getActivity(), getString(com.ixnotix.applock.R.string.About));

        this.mainLayout = (LinearLayout) findViewById(R.id.ll_main);
        versionText = (TextView) findViewById(R.id.txtversion);

        // Each image view is null-checked before use, so a layout that lacks any of these ids is
        // tolerated instead of throwing.
        ImageView iv_splash_logotext = (ImageView) findViewById(R.id.iv_splash_logotext);
        ImageView iv_shield = (ImageView) findViewById(R.id.iv_shield);
        ImageView iv_splash_middle_blue = (ImageView) findViewById(R.id.iv_splash_middle_blue);
        ImageView iv_splash_icon = (ImageView) findViewById(R.id.iv_splash_icon);
        ImageView iv_rotating_image = (ImageView) findViewById(R.id.iv_rotating_image);
        ImageView iv_key_hole = (ImageView)findViewById(R.id.iv_key_hole);

        // The two branches are exact inverses: animated mode hides the static icon and shows the
        // five layered images, and static mode does the opposite.
        if(AppConfig.animatedUi) {
            if (iv_splash_icon != null) {
                iv_splash_icon.setVisibility(View.GONE);
            }
            if (iv_splash_logotext != null) {
                iv_splash_logotext.setVisibility(View.VISIBLE);
            }
            if (iv_shield != null) {
                iv_shield.setVisibility(View.VISIBLE);
            }
            if (iv_rotating_image != null) {
                iv_rotating_image.setVisibility(View.VISIBLE);
            }
            if (iv_splash_middle_blue != null) {
                iv_splash_middle_blue.setVisibility(View.VISIBLE);
            }
            if (iv_key_hole != null) {
                iv_key_hole.setVisibility(View.VISIBLE);
            }
        } else {
            if (iv_splash_icon != null) {
                iv_splash_icon.setVisibility(View.VISIBLE);
            }
            if (iv_splash_logotext != null) {
                iv_splash_logotext.setVisibility(View.GONE);
            }
            if (iv_shield != null) {
                iv_shield.setVisibility(View.GONE);
            }
            if (iv_rotating_image != null) {
                iv_rotating_image.setVisibility(View.GONE);
            }
            if (iv_splash_middle_blue != null) {
                iv_splash_middle_blue.setVisibility(View.GONE);
            }
            if (iv_key_hole != null) {
                iv_key_hole.setVisibility(View.GONE);
            }
        }
        // Unlike the images, the version label is not null-checked, so the layout must contain
        // txtversion. A version name of 2.1 gives the text "VERSION 2.1".
        versionText.setText("VERSION " + AppUtils.getAppVersionName(getActivity()));
    }
}
