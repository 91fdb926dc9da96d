package com.app.magic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.common.AppUtils;
import com.ixnotix.applock.BaseActivity;
import com.ixnotix.applock.R;

public class PreviewStoppedActivity extends BaseActivity {


    private TextView messageView;
    private TextView afterLollipopMessageView;
    private LinearLayout kitKatLayout;
    private LinearLayout lollipopLayout;

    private void showToolTip(View v, String text, boolean isTop) {
        if (isTop) {
            try {
                it.sephiroth.android.library.a_2.a(PreviewStoppedActivity.this, new it.sephiroth.android.library.a_2
                                .b(101).a(v, it.sephiroth.android.library.a_2.e.TOP)
                                .a(new it.sephiroth.android.library.a_2.d().a(true, false).b(true,
                                        false), 10000000L).a(500L).b(300L).a(text)
                                .a(AppUtils.dpToPxRounded(285)).b(true).a(false).a(it
                                        .sephiroth.android.library.a_2.a_3.e)
                                .a()).a();
            } catch (Exception e) {
                ErrorLogger.reportException(PreviewStoppedActivity.this, "ShowToolTip", e);
            }
        } else {

            try {
                it.sephiroth.android.library.a_2.a(PreviewStoppedActivity.this, new it.sephiroth.android.library.a_2
                                .b(101).a(v, it.sephiroth.android.library.a_2.e.BOTTOM)
                                .a(new it.sephiroth.android.library.a_2.d().a(true, false).b(true,
                                        false), 10000000L).a(500L).b(300L).a(text)
                                .a(AppUtils.dpToPxRounded(285)).b(true).a(false).a(it
                                        .sephiroth.android.library.a_2.a_3.e)
                                .a()).a();
            } catch (Exception e) {
                ErrorLogger.reportException(PreviewStoppedActivity.this, "ShowToolTip", e);
            }
        }
    }

    private void initViews() {
        kitKatLayout = findViewById(R.id.lnrkitkat);
        kitKatLayout.setVisibility(View.GONE);
        lollipopLayout = findViewById(R.id.lnrlollipop);
        lollipopLayout.setVisibility(View.GONE);

        messageView = findViewById(R.id.txtstopmsg);
        messageView.setText(getString(R.string.app_stopped).replace("@replace", "" + getString(R.string.app_name)));
        afterLollipopMessageView = findViewById(R.id.txtstopmsgafterlollipop);
        afterLollipopMessageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppUtils.savePreference(getActivity2(), PreferenceKeys.maskStopTooltipShowKey, DefaultValues.stringOne);
                sendBroadcast(new Intent("updateStopAppLied"));
                finish();

                return true;
            }
        });
        messageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppUtils.savePreference(getActivity2(), PreferenceKeys.maskStopTooltipShowKey, DefaultValues.stringOne);
                sendBroadcast(new Intent("updateStopAppLied"));
                finish();

                return true;
            }
        });
        TextView okButtonAfterLollipop = findViewById(R.id.txtokafterlollipop);
        TextView buttonOk = findViewById(R.id.txtok);
        if (okButtonAfterLollipop != null)
            okButtonAfterLollipop.setTextColor(AppUtils.getColorFromApp(getActivity2(), "setting_txt_color"));

        okButtonAfterLollipop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    showToolTip(afterLollipopMessageView, getString(R.string.dismiss_mask_tool_tip), true);
                } else {
                    showToolTip(messageView, getString(R.string.dismiss_mask_tool_tip), true);
                }
            }
        });
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    showToolTip(afterLollipopMessageView, getString(R.string.dismiss_mask_tool_tip), true);
                } else {
                    showToolTip(messageView, getString(R.string.dismiss_mask_tool_tip), true);
                }
            }
        });

        if (android.os.Build.VERSION.SDK_INT >= 21) {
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
        setContentView(R.layout.preview_stop);
        initViews();
    }
}
