/*
 * Shows a preview of an app-stopped message with the app name inserted, using one of two layouts
 * chosen by whether the device runs Lollipop or later. Tooltips point at the message, which closes
 * the preview on a long press, and at the OK button, which only shows the dismiss hint again. A
 * long press on either message view stores a preference, sends a broadcast and finishes the
 * activity.
 */
package com.app.magic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.common.AppConfig;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.common.AppUtils;
import com.ixnotix.applock.BaseActivity;
import com.ixnotix.applock.R;

import it.sephiroth.android.library.tooltip.Tooltip;

public class PreviewStoppedActivity extends BaseActivity {


    private TextView messageView;
    private TextView afterLollipopMessageView;
    private LinearLayout kitKatLayout;
    private LinearLayout lollipopLayout;

    /**
     * Same helper as in the fingerprint preview: TOP or BOTTOM anchor chosen by isTop, id 101,
     * closes on a tap inside or outside, and exceptions are reported to ErrorLogger rather than
     * thrown.
     */
    private void showToolTip(View v, String text, boolean isTop) {
        if (isTop) {
            try {
                Tooltip.make(PreviewStoppedActivity.this, new Tooltip
                                .Builder(101).anchor(v, Tooltip.Gravity.TOP)
                                .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true,
                                        false), 10000000L).activateDelay(500L).showDelay(300L).text(text)
                                .maxWidth(AppUtils.dpToPxRounded(285)).withArrow(true).withOverlay(false).floatingAnimation(Tooltip
                                        .AnimationBuilder.DEFAULT)
                                .build()).show();
            } catch (Exception e) {
                ErrorLogger.reportException(PreviewStoppedActivity.this, "ShowToolTip", e);
            }
        } else {

            try {
                Tooltip.make(PreviewStoppedActivity.this, new Tooltip
                                .Builder(101).anchor(v, Tooltip.Gravity.BOTTOM)
                                .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true,
                                        false), 10000000L).activateDelay(500L).showDelay(300L).text(text)
                                .maxWidth(AppUtils.dpToPxRounded(285)).withArrow(true).withOverlay(false).floatingAnimation(Tooltip
                                        .AnimationBuilder.DEFAULT)
                                .build()).show();
            } catch (Exception e) {
                ErrorLogger.reportException(PreviewStoppedActivity.this, "ShowToolTip", e);
            }
        }
    }

    private void initViews() {
        // Both layouts start hidden; the version check at the end makes exactly one of them
        // visible.
        kitKatLayout = findViewById(R.id.lnrkitkat);
        kitKatLayout.setVisibility(View.GONE);
        lollipopLayout = findViewById(R.id.lnrlollipop);
        lollipopLayout.setVisibility(View.GONE);

        messageView = findViewById(R.id.txtstopmsg);
        // Every "@replace" in the app_stopped string becomes the app name; both message views get
        // the same text, since either may be the one shown.
        messageView.setText(getString(R.string.app_stopped).replace("@replace", "" + getString(R.string.app_name)));
        afterLollipopMessageView = findViewById(R.id.txtstopmsgafterlollipop);
        afterLollipopMessageView.setText(getString(R.string.app_stopped).replace("@replace", "" + getString(R.string.app_name)));
        // Either message view does the same on a long press: store stringOne under
        // maskStopTooltipShowKey, send updateStopAppLied restricted to
        // AppConfig.PERMISSION_APP_BROADCAST, and close the preview.
        afterLollipopMessageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppUtils.savePreference(getActivity(), PreferenceKeys.maskStopTooltipShowKey, DefaultValues.stringOne);
                sendBroadcast(new Intent("updateStopAppLied"), AppConfig.PERMISSION_APP_BROADCAST);
                finish();

                return true;
            }
        });
        messageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppUtils.savePreference(getActivity(), PreferenceKeys.maskStopTooltipShowKey, DefaultValues.stringOne);
                sendBroadcast(new Intent("updateStopAppLied"), AppConfig.PERMISSION_APP_BROADCAST);
                finish();

                return true;
            }
        });
        TextView okButtonAfterLollipop = findViewById(R.id.txtokafterlollipop);
        TextView buttonOk = findViewById(R.id.txtok);
        // The button text color is looked up from the app by the name setting_txt_color.
        if (okButtonAfterLollipop != null)
            okButtonAfterLollipop.setTextColor(AppUtils.getColorFromApp(getActivity(), "setting_txt_color"));

        // Neither OK button closes the preview; each re-shows the dismiss hint over the message
        // view of the layout in use, picked by the same version check as below.
        okButtonAfterLollipop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    showToolTip(afterLollipopMessageView, getString(R.string.dismiss_mask_tool_tip), true);
                } else {
                    showToolTip(messageView, getString(R.string.dismiss_mask_tool_tip), true);
                }
            }
        });
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    showToolTip(afterLollipopMessageView, getString(R.string.dismiss_mask_tool_tip), true);
                } else {
                    showToolTip(messageView, getString(R.string.dismiss_mask_tool_tip), true);
                }
            }
        });

        // Lollipop and later use the lollipop layout and its views, older versions the KitKat one;
        // each shows the dismiss hint above its message and the OK hint below its button.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            lollipopLayout.setVisibility(View.VISIBLE);
            showToolTip(afterLollipopMessageView, getString(R.string.dismiss_mask_tool_tip), true);
            showToolTip(okButtonAfterLollipop, getString(R.string.dialog_ok_tool_tip), false);
        } else {
            kitKatLayout.setVisibility(View.VISIBLE);
            showToolTip(messageView, getString(R.string.dismiss_mask_tool_tip), true);
            showToolTip(buttonOk, getString(R.string.dialog_ok_tool_tip), false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run first because initViews looks up its views in preview_stop.
        setContentView(R.layout.preview_stop);
        initViews();
    }
}
