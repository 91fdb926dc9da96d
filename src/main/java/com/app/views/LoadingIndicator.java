/*
 * Shows a non-dimmed, title-less dialog with a transparent background that holds a spinning
 * progress wheel. The constructor builds the dialog and the wheel, run shows the dialog and starts
 * the spin, and dismissDialog closes it. The dialog and the wheel are shared fields, so run and
 * dismissDialog depend on the constructor having succeeded. Any failure is caught and printed, and
 * later calls catch their own exceptions.
 */
package com.app.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.ixnotix.applock.R;

public class LoadingIndicator extends Thread {
    private ProgressWheel pw;
    private Dialog dialog;
    private View contentView;

    /**
     * Exceptions from dismiss, including those from a dialog that was never created, are printed
     * and swallowed.
     */
    public void dismissDialog() {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LoadingIndicator(final Activity activity, final boolean isCancelable) {
        try {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCancelable(isCancelable);
            // Touches outside the dialog never close it; the back key can close it, but only when
            // isCancelable is true.
            dialog.setCanceledOnTouchOutside(false);

            contentView = activity.getLayoutInflater().inflate(R.layout.materialprogress, null);
            dialog.setContentView(contentView);
            pw = (ProgressWheel) contentView.findViewById(R.id.progress_wheel);
            pw.setSpinSpeed(0.5f);
            pw.setProgress(1);
            pw.setBarColor(AppUtils.getColorFromApp(activity, "bg_theme"));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        super.run();
        try {
            dialog.show();
            pw.spin();

        } catch (final Exception e) {
            e.printStackTrace();
            ErrorLogger.logError("", "run " + e.getMessage());
        }
    }
}
