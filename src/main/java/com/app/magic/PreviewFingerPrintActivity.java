/*
 * Simulates a fingerprint scanner as a preview screen: holding the finger image for half a second
 * sweeps a scanner line up to a target view and back, and when both sweeps finish the screen
 * enters a failed-scan state that clears itself after three seconds. The touch listener and the
 * animation callbacks talk through Handler messages 0, 1 and 3, so starting, stopping and
 * resetting a scan run in order on the main thread. The scanFailed flag and the two AnimatorSet
 * fields are the state they share. Long-pressing the message text stores a preference, sends a
 * broadcast and closes the screen.
 */
package com.app.magic;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.common.AppConfig;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.common.AppUtils;
import com.ixnotix.applock.BaseActivity;
import com.ixnotix.applock.R;

import it.sephiroth.android.library.tooltip.Tooltip;

public class PreviewFingerPrintActivity extends BaseActivity {

    private ImageView scannerLine, scanner;
    private TextView messageText;

    private Handler handler;
    private ImageView scannerLineTo;
    /**
     * Becomes true only when the return sweep finishes; while true, a press does not start a scan
     * and lifting keeps the wrong-finger icon, until message 3 runs resetScanner.
     */
    private Boolean scanFailed = false;
    /**
     * Each play call replaces its set, and the sets are kept only so clearAnimations can cancel
     * the run in progress.
     */
    private AnimatorSet scanAnimatorSet;
    private AnimatorSet resetAnimatorSet;


    /**
     * Wraps the upward sweep in a new set so clearAnimations can cancel it; the one-second
     * accelerate-decelerate timing is set on the set and applies to the single animator it plays.
     */
    private void playScanAnimation(ObjectAnimator scannerLineAnimator) {

        scanAnimatorSet = new AnimatorSet();
        scanAnimatorSet.play(scannerLineAnimator);
        scanAnimatorSet.setDuration(1000);
        scanAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        scanAnimatorSet.start();
    }

    /**
     * Plays the sweep back to translationY 0 over one second and stores it in resetAnimatorSet;
     * with handleOnScanFailed true, finishing the return shows the failure, while a cancel only
     * starts another plain return.
     */
    private void playResetAnimation(final ObjectAnimator scannerLineAnimator, boolean handleOnScanFailed) {
        resetAnimatorSet = new AnimatorSet();
        resetAnimatorSet.play(scannerLineAnimator);
        resetAnimatorSet.setDuration(1000);
        resetAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        resetAnimatorSet.start();


        if (handleOnScanFailed) {
            scannerLineAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    scanner.setImageResource(R.drawable.finger_wrong);
                    messageText.setText(getString(R.string.finger_print_wrong));
                    messageText.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.photo_vault_bg));
                    // Marking the failure here makes the touch listener ignore presses; the line
                    // stays hidden until resetScanner shows it again.
                    scanFailed = true;
                    scannerLine.setVisibility(View.INVISIBLE);
                    Message msg = new Message();
                    msg.what = 3;
                    // Any pending reset is dropped first, so only one three-second timer is queued
                    // even if this callback runs more than once.
                    handler.removeMessages(3);
                    handler.sendMessageDelayed(msg, 3000);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Listeners are dropped before the plain return starts, so this animator no
                    // longer reports to the failure path.
                    animation.removeAllListeners();
                    ObjectAnimator scannerLineAnimator = ObjectAnimator.ofFloat(scannerLine, "translationY", 0);
                    playResetAnimation(scannerLineAnimator, false);

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }


    /**
     * Anchors a tooltip above the view when isTop is true and below it otherwise; both branches
     * use id 101, close on a tap inside or outside, and report any exception to ErrorLogger
     * instead of throwing it.
     */
    private void showToolTip(View v, String text, boolean isTop) {

        if (isTop) {
            try {
                Tooltip.make(PreviewFingerPrintActivity.this, new Tooltip
                                .Builder(101).anchor(v, Tooltip.Gravity.TOP)
                                .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true,
                                        false), 10000000L).activateDelay(500L).showDelay(300L).text(text)
                                .maxWidth(AppUtils.dpToPxRounded(285)).withArrow(true).withOverlay(false).floatingAnimation(Tooltip
                                        .AnimationBuilder.DEFAULT)
                                .build()).show();
            } catch (Exception e) {
                ErrorLogger.reportException(PreviewFingerPrintActivity.this, "ShowToolTip", e);
            }
        } else {

            try {
                Tooltip.make(PreviewFingerPrintActivity.this, new Tooltip
                                .Builder(101).anchor(v, Tooltip.Gravity.BOTTOM)
                                .closePolicy(new Tooltip.ClosePolicy().insidePolicy(true, false).outsidePolicy(true,
                                        false), 10000000L).activateDelay(500L).showDelay(300L).text(text)
                                .maxWidth(AppUtils.dpToPxRounded(285)).withArrow(true).withOverlay(false).floatingAnimation(Tooltip
                                        .AnimationBuilder.DEFAULT)
                                .build()).show();
            } catch (Exception e) {
                ErrorLogger.reportException(PreviewFingerPrintActivity.this, "ShowToolTip", e);
            }
        }
    }

    private void initViews() {
        messageText = findViewById(R.id.txtfingermsg);
        // A long press is the way out of the preview: it stores stringOne under
        // maskFingerTooltipShowKey, sends updateFingerAppLied restricted to
        // AppConfig.PERMISSION_APP_BROADCAST, and finishes the activity.
        messageText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppUtils.savePreference(getActivity(), PreferenceKeys.maskFingerTooltipShowKey, DefaultValues.stringOne);
                sendBroadcast(new Intent("updateFingerAppLied"), AppConfig.PERMISSION_APP_BROADCAST);
                finish();
                return true;
            }
        });
        showToolTip(messageText, getString(R.string.dismiss_mask_tool_tip), true);


        scannerLine = findViewById(R.id.imgscanner_line);
        scannerLineTo = findViewById(R.id.imgscanner_line_to);

        scanner = findViewById(R.id.imgscanner);
        if (scanner != null)
            scanner.setImageResource(R.drawable.finger_off);

        showToolTip(scannerLine, getString(R.string.finger_print_tool_tip), false);

        // Returning true consumes the down event, so the up event of the same press also reaches
        // this listener.
        scanner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // A press during the failed state is ignored; otherwise the scan message is
                    // delayed 500 ms, so a tap shorter than that is cancelled by the up branch
                    // before any sweep starts.
                    if (!scanFailed) {
                        scanFailed = false;
                        scanner.setImageResource(R.drawable.finger_on);
                        Message msg = new Message();
                        msg.what = 0;
                        handler.removeMessages(0);
                        handler.sendMessageDelayed(msg, 500);

                    }


                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    // On lift the icon shows the outcome so far: wrong after a failure, otherwise
                    // off with the hold-down prompt restored.
                    if (scanFailed)
                        scanner.setImageResource(R.drawable.finger_wrong);
                    else {
                        scanner.setImageResource(R.drawable.finger_off);
                        messageText.setText(getString(R.string.hold_down_your_finger));
                    }

                    // Removing a pending 0 stops a scan that has not started yet; message 1 then
                    // cancels any sweep that is running.
                    Message msg = new Message();
                    msg.what = 1;
                    handler.removeMessages(1);
                    handler.removeMessages(0);
                    handler.sendMessage(msg);
                }

                return true;
            }
        });


        // 0: start scanning, 1: finger lifted, 3: reset after a failed scan
        handler = new Handler(new Handler.Callback() {
            // The handler is assigned after the listeners that use it; touch events are only
            // dispatched after onCreate returns, so they find it set.
            @Override
            public boolean handleMessage(Message message) {

                if (message.what == 0) {
                    messageText.setText(getString(R.string.Scanning));


                    int[] scannerLineToLocation = new int[2];
                    scannerLineTo.getLocationOnScreen(scannerLineToLocation);
                    int[] scannerLineLocation = new int[2];
                    scannerLine.getLocationOnScreen(scannerLineLocation);

                    // Screen y of the line minus that of the target: a line at y 900 and a target
                    // at y 600 give 300, and the animator moves the line to translationY -300, up
                    // onto the target.
                    int distance = scannerLineLocation[1] - scannerLineToLocation[1];

                    ErrorLogger.logError("distance", "distance " + distance);
                    ObjectAnimator scannerLineAnimator = ObjectAnimator.ofFloat(scannerLine, "translationY", -distance);
                    scannerLineAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // An upward sweep that finishes always leads into the return sweep
                            // with failure handling, so an uninterrupted scan ends as a wrong
                            // fingerprint.
                            ObjectAnimator scannerLineAnimator = ObjectAnimator.ofFloat(scannerLine, "translationY", 0);
                            playResetAnimation(scannerLineAnimator, true);

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // Lifting the finger cancels the set; listeners are dropped so this
                            // animator no longer reports, and the line glides back without marking
                            // a failure.
                            animation.removeAllListeners();
                            ObjectAnimator scannerLineAnimator = ObjectAnimator.ofFloat(scannerLine, "translationY", 0);
                            playResetAnimation(scannerLineAnimator, false);

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    playScanAnimation(scannerLineAnimator);
                } else if (message.what == 1) {
                    clearAnimations();
                } else if (message.what == 3) {
                    resetScanner();
                }

                return true;
            }

        });
    }

    /**
     * Cancelling a running scan or failure-handling return reaches that animator's cancel callback
     * and starts a plain return, while cancelling a plain return leaves the line where it stopped.
     */
    private void clearAnimations() {

        ErrorLogger.logError("ClearAnimation", "ClearAnimation");
        if (resetAnimatorSet != null) {
            resetAnimatorSet.cancel();
        }
        if (scanAnimatorSet != null) {
            scanAnimatorSet.cancel();
        }

    }


    /**
     * Restores the idle look after a failed scan: off icon, scanner line shown again, prompt text
     * in the txt_white color, and scanFailed cleared so the next press can start a scan; null
     * checks let it run even when a view is missing.
     */
    public void resetScanner() {
        if (scanner != null)
            scanner.setImageResource(R.drawable.finger_off);

        if (scannerLine != null) {
            scannerLine.setImageResource(R.drawable.scanner_line);
            scannerLine.setVisibility(View.VISIBLE);
        }

        if (messageText != null) {
            messageText.setText(getString(R.string.please_scan_finger));
            messageText.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.txt_white));
        }

        scanFailed = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_finger_print);
        // initViews must follow setContentView because each findViewById in it reads this layout.
        initViews();

    }
}
