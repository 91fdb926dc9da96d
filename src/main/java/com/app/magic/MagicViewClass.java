package com.app.magic;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.ixnotix.applock.R;

public class MagicViewClass extends FrameLayout {
    private Context context;
    private FrameLayout container;
    private TextView fingerMsgView;
    private TextView stopMsgView;
    private MagicMaskCallback callback;
    private LinearLayout maskLayout;
    private Handler handler;

    private ImageView scannerLine;
    private ImageView scannerLineTo;
    private ImageView scannerView;

    private Boolean wrongFlag = false;

    private Animation crashAnimation;
    private LinearLayout kitKatLayout, lollipopLayout;
    private TextView stopMsgLollipopView;
    private View maskView;

    public MagicViewClass(Context context) {
        super(context);
    }

    private AnimatorSet scanAnimSet, wrongAnimSet;

    public MagicViewClass(Context context, FrameLayout container, MagicMaskCallback callback) {
        super(context);
        this.context = context;
        this.container = container;
        this.callback = callback;
        if (AppUtils.isMaskEnabled(context)) {
            initMask();
        }
    }

    /**
     * Plays the scan line animation.
     */
    private void playScanAnimation(ObjectAnimator anim) {

        scanAnimSet = new AnimatorSet();
        scanAnimSet.play(anim);
        scanAnimSet.setDuration(1000);
        scanAnimSet.setInterpolator(new AccelerateDecelerateInterpolator());
        scanAnimSet.start();
    }

    /**
     * Plays the scan line back; when isRepeat is set, the scan is shown as wrong once it ends.
     */
    private void playLoopAnimation(ObjectAnimator anim, boolean isRepeat) {
        wrongAnimSet = new AnimatorSet();
        wrongAnimSet.play(anim);
        wrongAnimSet.setDuration(1000);
        wrongAnimSet.setInterpolator(new AccelerateDecelerateInterpolator());
        wrongAnimSet.start();
        if (isRepeat)
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    scannerView.setImageResource(R.drawable.finger_wrong);
                    fingerMsgView.setText(context.getString(R.string.finger_print_wrong));
                    fingerMsgView.setTextColor(AppUtils.getColorCompat(context, R.color.photo_vault_bg));
                    wrongFlag = true;
                    scannerLine.setVisibility(View.INVISIBLE);
                    Message msg = new Message();
                    msg.what = 3;
                    handler.removeMessages(3);
                    handler.sendMessageDelayed(msg, 3000);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animation.removeAllListeners();
                    ObjectAnimator anim = ObjectAnimator.ofFloat(scannerLine, "translationY", 0f);
                    playLoopAnimation(anim, false);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

    }

    /**
     * Method to initialize mask view.
     */
    private void initMask() {
        if (AppUtils.getMaskMode(context).equals("1")) {
            maskView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mask_unfortunately_stopped, null);
            container.addView(maskView);
            kitKatLayout = (LinearLayout) maskView.findViewById(R.id.lnrkitkat);
            kitKatLayout.setVisibility(GONE);
            lollipopLayout = (LinearLayout) maskView.findViewById(R.id.lnrlollipop);
            lollipopLayout.setVisibility(GONE);
            startCrashAnimation();
            stopMsgView = (TextView) maskView.findViewById(R.id.txtstopmsg);
            stopMsgLollipopView = (TextView) maskView.findViewById(R.id.txtstopmsgafterlollipop);
            maskLayout = (LinearLayout) maskView.findViewById(R.id.lnrmask);
            stopMsgLollipopView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    maskLayout.setVisibility(View.GONE);
                    if (callback != null)
                        callback.onMaskDismissed();
                    return true;
                }
            });

            stopMsgView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    maskLayout.setVisibility(View.GONE);
                    if (callback != null)
                        callback.onMaskDismissed();
                    return true;
                }
            });

            TextView txtok = (TextView) maskView.findViewById(R.id.txtok);
            TextView txtokafterlollipop = (TextView) maskView.findViewById(R.id.txtokafterlollipop);
            txtokafterlollipop.setTextColor(AppUtils.getColorFromApp(context, "setting_txt_color"));
            txtokafterlollipop.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        context.sendBroadcast(new Intent("closeactivity"), AppConfig.PERMISSION_APP_BROADCAST);
                        callback.onCrashConfirmed();
                    }
                }
            });

            txtok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        context.sendBroadcast(new Intent("closeactivity"), AppConfig.PERMISSION_APP_BROADCAST);
                        callback.onCrashConfirmed();
                    }
                }
            });
        } else if (AppUtils.getMaskMode(context).equals("2")) {
            maskView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mask_finger_print, null);
            maskLayout = (LinearLayout) maskView.findViewById(R.id.lnrmask);
            container.addView(maskView);
            fingerMsgView = (TextView) maskView.findViewById(R.id.txtfingermsg);
            fingerMsgView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    maskLayout.setVisibility(View.GONE);
                    if (callback != null)
                        callback.onMaskDismissed();
                    return true;
                }
            });

            scannerLine = (ImageView) maskView.findViewById(R.id.imgscanner_line);
            scannerLineTo = (ImageView) maskView.findViewById(R.id.imgscanner_line_to);
            scannerView = (ImageView) maskView.findViewById(R.id.imgscanner);
            scannerView.setImageResource(R.drawable.finger_off);
            scannerView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!wrongFlag) {
                            wrongFlag = false;
                            scannerView.setImageResource(R.drawable.finger_on);
                            Message msg = new Message();
                            msg.what = 0;
                            handler.removeMessages(0);
                            handler.sendMessageDelayed(msg, 500);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (wrongFlag) {
                            scannerView.setImageResource(R.drawable.finger_wrong);
                        } else {
                            scannerView.setImageResource(R.drawable.finger_off);
                            fingerMsgView.setText(context.getString(R.string.hold_down_your_finger));
                        }
                        Message msg = new Message();
                        msg.what = 1;
                        handler.removeMessages(1);
                        handler.removeMessages(0);
                        handler.sendMessage(msg);
                    }
                    return true;
                }
            });
        }
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 0) {
                    fingerMsgView.setText(context.getString(R.string.Scanning));

                    int[] scannerLineToLocation = new int[2];
                    scannerLineTo.getLocationOnScreen(scannerLineToLocation);
                    int[] scannerLineLocation = new int[2];
                    scannerLine.getLocationOnScreen(scannerLineLocation);
                    int distance = (scannerLineLocation[1] - scannerLineToLocation[1]);
                    ErrorLogger.logError("distance", "distance " + distance);

                    ObjectAnimator anim1 = ObjectAnimator.ofFloat(scannerLine, "translationY", -distance);
                    anim1.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ObjectAnimator anim = ObjectAnimator.ofFloat(scannerLine, "translationY", 0f);
                            playLoopAnimation(anim, true);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            animation.removeAllListeners();
                            ObjectAnimator anim = ObjectAnimator.ofFloat(scannerLine, "translationY", 0f);
                            playLoopAnimation(anim, false);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    playScanAnimation(anim1);


                } else if (msg.what == 1) {
                    clearAnimations();
                } else if (msg.what == 3) {
                    resetScanner();
                }
                return true;
            }
        });
    }

    /**
     * Method to start crash animation.
     */
    private void startCrashAnimation() {
        crashAnimation = AnimationUtils.loadAnimation(context, R.anim.crash_anim);
        crashAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                kitKatLayout.clearAnimation();
                lollipopLayout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lollipopLayout.setVisibility(VISIBLE);
            lollipopLayout.startAnimation(crashAnimation);
        } else {
            kitKatLayout.setVisibility(VISIBLE);
            kitKatLayout.startAnimation(crashAnimation);
        }
    }

    /**
     * Method to clear all animation.
     */
    private void clearAnimations() {
        ErrorLogger.logError("ClearAnimation", "ClearAnimation");
        if (wrongAnimSet != null)
            wrongAnimSet.cancel();

        if (scanAnimSet != null) {
            scanAnimSet.cancel();
        }


    }

    /**
     * Method to reset scanner state.
     */
    public void resetScanner() {
        if (scannerView != null)
            scannerView.setImageResource(R.drawable.finger_off);

        if (scannerLine != null) {
            scannerLine.setImageResource(R.drawable.scanner_line);
            scannerLine.setVisibility(View.VISIBLE);
        }

        if (fingerMsgView != null) {
            fingerMsgView.setText(context.getString(R.string.please_scan_finger));
            fingerMsgView.setTextColor(AppUtils.getColorCompat(context, R.color.txt_white));
        }
        wrongFlag = false;
    }

    /**
     * Method to change message for locked application
     *
     * @param message text
     */
    public void showStoppedMessage(String message) {
        if (stopMsgView != null) {
            stopMsgView.setText(context.getString(R.string.app_stopped).replace("@replace", "" + message));
            startCrashAnimation();
        }


        if (stopMsgLollipopView != null) {
            stopMsgLollipopView.setText(context.getString(R.string.app_stopped).replace("@replace", "" + message));
            startCrashAnimation();
        }


    }

    public void showMask() {
        if (maskLayout != null)
            maskLayout.setVisibility(VISIBLE);
    }

    public void hideMask() {
        if (maskLayout != null)
            maskLayout.setVisibility(View.GONE);
    }
}
