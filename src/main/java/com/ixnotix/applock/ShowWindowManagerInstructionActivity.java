/*
 * Plays a scripted, non-interactive demonstration of turning the permission on, then closes
 * itself. Each step starts the next from an animation end listener or a delayed Handler post.
 * onCreate fades the hand in, then animateScrollToHand, animateHandToPermission, animateHandTap,
 * showPermissionOn, animatePermissionHand, showPopupWindowOn and finishRunnable run in that order,
 * ending in finish(). Targets are read from view positions when each step starts, so they follow
 * the laid-out layout. All touch input is swallowed for the whole run.
 */
package com.ixnotix.applock;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.dispatch.AppHelper;

/**
 * Runs as a title-less activity whose window has a transparent background and fills the screen.
 */
public class ShowWindowManagerInstructionActivity extends Activity {
    private ImageView instructionImage, popupOnImage, topImage, handImage, permissionHandImage, acceptHandImage, permissionBottomImage, endHandImage;
    private TextView gotoText;
    private LinearLayout popupLayout, mainLayout, permissionOnLayout;
    private FrameLayout permissionDialogLayout;
    private ScrollView scrollView;
    /**
     * Used only to schedule finishRunnable, so that a pending run can be removed before it is
     * posted again; the other steps create their own local Handlers.
     */
    private Handler handler = new Handler();
    /**
     * Last step: the popup slides down by its top offset while fading out over 250 ms. 100 ms
     * after the fade ends, it hides the dialog and shows the "on" images, then finishes after
     * another 1000 ms, for 1100 ms in total after the fade.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            ErrorLogger.logError("onAnimationEnd", "onAnimationEnd");
            AnimatorSet animatorSet = new AnimatorSet();
            final int[] location = new int[2];
            popupLayout.getLocationOnScreen(location);
            // Slide the popup down out of view
            final ObjectAnimator outAnimator = ObjectAnimator.ofFloat(popupLayout, "translationY", 0, popupLayout.getTop());
            // Animate the fade out
            final ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(popupLayout, "alpha", 1, 0);
            // Build the final animation set from the previous animations and start it going
            animatorSet.playTogether(outAnimator, fadeOutAnimator);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.setDuration(250);
            animatorSet.start();
            // The listener is attached after start(), but it still gets the end callback, because
            // the animation advances on later frames of this same thread.
            fadeOutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // INVISIBLE rather than GONE keeps the dialog's space in the layout
                            // while the final images are shown.
                            permissionDialogLayout.setVisibility(View.INVISIBLE);
                            topImage.setImageResource(R.drawable.applock_pro_top);
                            popupOnImage.setImageResource(R.drawable.applock_pro_bottom_on);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 1000);
                        }
                    }, 100);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

        }
    };

    /**
     * gotoText is the only view themed here; the null check covers a layout without that view.
     */
    private void applyTheme() {

        if (gotoText != null)
            gotoText.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
    }

    /**
     * Scrolls the ScrollView from 0 down to the bottom of instructionImage while moving the hand,
     * both over the same 1000 ms. The hand's target y is the end-hand marker's screen y minus half
     * its height; for example, a screen y of 900 and a height of 120 give a y of 840.
     */
    private void animateScrollToHand() {
        final int[] location = new int[2];
        endHandImage.getLocationOnScreen(location);

        // Move the hand down to the end hand position
        final ObjectAnimator outHandAnimator = ObjectAnimator.ofFloat(handImage, "y", (location[1] - (endHandImage.getHeight() / 2)));

        /*
            Scroll To down
         */

        final int[] scrollLocation = new int[2];
        instructionImage.getLocationOnScreen(scrollLocation);

        // scrollY is an int property, so ofInt is used and the animator drives setScrollY on the
        // ScrollView.
        final ObjectAnimator scrollAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", 0, instructionImage.getBottom());

        scrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Any view Animation left on the hand or the scroll view is dropped before the
                // next step moves the hand again.
                handImage.clearAnimation();
                scrollView.clearAnimation();
                animateHandToPermission();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // Build the final animation set from the previous animations and start it going
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scrollAnimator, outHandAnimator);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(1000);
        animatorSet.start();

    }

    // Consume all touches while the demonstration plays
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Moves the hand over 1000 ms to a y equal to the permission image's top, minus half its
     * height, minus 100 dp. For example, with a top of 1200, a height of 80 and 100 dp = 200 px,
     * the target is 1200 - 40 - 200 = 960.
     */
    private void animateHandToPermission() {
        int[] location = new int[2];
        permissionBottomImage.getLocationOnScreen(location);
        // Move the hand up onto the permission switch
        final ObjectAnimator outHandAnimator = ObjectAnimator.ofFloat(handImage, "y", (permissionBottomImage.getTop() - (permissionBottomImage.getHeight() / 2)) - AppUtils.dpToPx(100));

        outHandAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Only after the hand arrives does the tap effect start, so the tap plays on the
                // switch.
                animateHandTap();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // Build the final animation set from the previous animations and start it going
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(outHandAnimator);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(1000);
        animatorSet.start();
    }

    /**
     * Returns this so that calls written for a shared getActivity() style work here too.
     */
    private Activity getActivity() {
        return this;
    }

    /**
     * Fakes a tap: zoom_out plays, then the image switches to the pressed hand, and 200 ms later
     * zoom_in plays. 150 ms into zoom_in the image goes back to the normal hand. When zoom_in
     * ends, the main layout slides off to the left while fading, and then showPermissionOn runs.
     */
    private void animateHandTap() {
        Animation animation1 = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The pressed image appears at the end of the shrink, which gives the look of a
                // finger pressing down.
                handImage.setImageResource(R.drawable.hand_touch_click);

                final Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
                animation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handImage.setImageResource(R.drawable.hand_touch);
                            }
                        }, 150);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        AnimatorSet animatorSet = new AnimatorSet();
                        int[] location = new int[2];
                        mainLayout.getLocationOnScreen(location);
                        // Animate the translation of the view from its original out to the left side of the screen
                        final ObjectAnimator outAnimator = ObjectAnimator.ofFloat(mainLayout, "translationX", 0, -mainLayout.getRight());
                        final ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(mainLayout, "alpha", 1, 0);
                        // Build the final animation set from the previous animations and start it going
                        animatorSet.playTogether(outAnimator, fadeOutAnimator);
                        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                        animatorSet.setDuration(500);
                        animatorSet.start();
                        // The slide and the fade share the same 500 ms, so waiting on the slide
                        // also means the fade is done.
                        outAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                showPermissionOn();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handImage.startAnimation(animation2);
                    }
                }, 200);


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        handImage.startAnimation(animation1);

    }

    /**
     * Reveals the permission-on layout, sliding it in from the right by its right offset while
     * fading it in over 500 ms. Once the fade ends, it waits 1500 ms before animatePermissionHand.
     */
    private void showPermissionOn() {

        permissionOnLayout.setVisibility(View.VISIBLE);
        // The header switches back to the first screen's top image for this part of the
        // demonstration.
        topImage.setImageResource(R.drawable.applock_pro_top);
        AnimatorSet animatorSet = new AnimatorSet();
        final int[] location = new int[2];
        permissionOnLayout.getLocationOnScreen(location);
        // Slide the view in from the right
        final ObjectAnimator outAnimator = ObjectAnimator.ofFloat(permissionOnLayout, "translationX", permissionOnLayout.getRight(), 0);

        // Animate the fade in
        final ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(permissionOnLayout, "alpha", 0, 1);

        // Build the final animation set from the previous animations and start it going
        animatorSet.playTogether(outAnimator, fadeOutAnimator);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(500);
        animatorSet.start();
        fadeOutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animatePermissionHand();
                    }
                }, (1500));
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Fades the permission hand in over 500 ms, then repeats the same tap effect as
     * animateHandTap. 250 ms after zoom_in ends, it hides the hand and moves on to
     * showPopupWindowOn.
     */
    private void animatePermissionHand() {

        ObjectAnimator animator = ObjectAnimator.ofFloat(permissionHandImage, "alpha", 0f, 1f);

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

                // Visibility is set when the fade starts, at alpha 0, so the hand never flashes at
                // full opacity before fading in.
                permissionHandImage.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                final Animation animation1 = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);
                animation1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        permissionHandImage.setImageResource(R.drawable.hand_touch_click);

                        final Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
                        animation2.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        permissionHandImage.setImageResource(R.drawable.hand_touch);
                                    }
                                }, 150);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Drops any view Animation still attached, so the hidden
                                        // hand and layout do not keep a finished zoom applied when
                                        // they are shown again.
                                        permissionOnLayout.clearAnimation();
                                        permissionHandImage.clearAnimation();

                                        permissionHandImage.setVisibility(View.GONE);
                                        showPopupWindowOn();
                                    }
                                }, 250);

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                permissionHandImage.startAnimation(animation2);
                            }
                        }, 200);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // The tap starts only after the fade-in has finished, so the hand is fully visible
                // when it "presses".
                permissionHandImage.startAnimation(animation1);

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.setDuration(500);
        AnimatorSet set = new AnimatorSet();
        set.play(animator);
        set.start();
    }

    /**
     * Shows the permission dialog and its header, and slides the popup up from its top offset to 0
     * while fading it in over 500 ms. When the slide ends, the accept hand fades in after a 250 ms
     * start delay, plays the tap effect, and then hands off to finishRunnable.
     */
    private void showPopupWindowOn() {
        permissionDialogLayout.setVisibility(View.VISIBLE);
        topImage.setImageResource(R.drawable.popup_top_hdr);

        AnimatorSet animatorSet = new AnimatorSet();
        final int[] location = new int[2];
        popupLayout.getLocationOnScreen(location);

        // Slide the popup up into place
        final ObjectAnimator outAnimator = ObjectAnimator.ofFloat(popupLayout, "translationY", popupLayout.getTop(), 0);

        // Animate the fade in
        final ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(popupLayout, "alpha", 0, 1);

        // Build the final animation set from the previous animations and start it going
        animatorSet.playTogether(outAnimator, fadeOutAnimator);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(500);
        animatorSet.start();


        outAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                /*
                    ACCEPT
                 */
                ObjectAnimator animator_accept = ObjectAnimator.ofFloat(acceptHandImage, "alpha", 0f, 1f);
                animator_accept.setInterpolator(new AccelerateDecelerateInterpolator());
                animator_accept.setDuration(500);

                AnimatorSet set1 = new AnimatorSet();
                // The start delay belongs to the set, so the hand stays invisible for 250 ms after
                // the popup settles and only then starts to fade in.
                set1.setStartDelay(250);
                set1.play(animator_accept);
                set1.start();

                animator_accept.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Made visible at the start of its fade, as with the other hands, so it
                        // rises from alpha 0.
                        acceptHandImage.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                        final Animation animation1 = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out);
                        animation1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                acceptHandImage.setImageResource(R.drawable.hand_touch_click);

                                final Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
                                animation2.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                acceptHandImage.setImageResource(R.drawable.hand_touch);
                                            }
                                        }, 150);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {

                                        // The hand is hidden before the popup slides away, so it
                                        // does not ride along with the closing animation.
                                        acceptHandImage.clearAnimation();
                                        acceptHandImage.setVisibility(View.INVISIBLE);
                                        // Removing first leaves at most one finishRunnable
                                        // pending, even if this end callback fires more than once.
                                        handler.removeCallbacks(finishRunnable);
                                        handler.postDelayed(finishRunnable, 250);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        acceptHandImage.startAnimation(animation2);
                                    }
                                }, 200);


                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        acceptHandImage.startAnimation(animation1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });


            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView; calling it afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.showwindowmanagerinstruction);
        // Records an analytics event tagged with the device brand, model and OS release.
        AppHelper.trackWithParams(this, getString(R.string.show_window_manager), "Brand Name:" + AppUtils.getBrandAndModel(this), "Version:" + Build.VERSION.RELEASE);
        // A transparent window background together with a match-parent window size gives the
        // full-screen, unframed look.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        instructionImage = (ImageView) findViewById(R.id.imginstruction);
        topImage = (ImageView) findViewById(R.id.imgtop);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        mainLayout = (LinearLayout) findViewById(R.id.lnrmain);
        popupLayout = (LinearLayout) findViewById(R.id.lnrpopup);
        permissionDialogLayout = (FrameLayout) findViewById(R.id.lnrpermissionondialog);
        // Stays invisible until showPopupWindowOn reveals it, then goes back to invisible in
        // finishRunnable.
        permissionDialogLayout.setVisibility(View.INVISIBLE);
        permissionOnLayout = (LinearLayout) findViewById(R.id.lnrpermissionon);
        // Stays invisible until showPermissionOn slides it in.
        permissionOnLayout.setVisibility(View.INVISIBLE);
        acceptHandImage = (ImageView) findViewById(R.id.imgaccepthand);
        popupOnImage = (ImageView) findViewById(R.id.imgpopupwindowon);
        permissionHandImage = (ImageView) findViewById(R.id.imghandpermission);
        handImage = (ImageView) findViewById(R.id.imghand);
        // Kept invisible until its fade-in starts, so it does not show at its layout position
        // before the demonstration begins.
        handImage.setVisibility(View.INVISIBLE);
        permissionBottomImage = (ImageView) findViewById(R.id.imgpermissionbottom);
        endHandImage = (ImageView) findViewById(R.id.imgendhand);

        // Starts the whole chain. The post runs 200 ms after onCreate, then the fade waits a
        // further 500 ms start delay and lasts 500 ms, so the hand is fully shown about 1200 ms
        // after onCreate and the scroll begins.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animator = ObjectAnimator.ofFloat(handImage, "alpha", 0f, 1f);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        handImage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Chains into the scroll only after the hand is fully visible.
                        animateScrollToHand();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                animator.setDuration(500);

                AnimatorSet set = new AnimatorSet();
                set.setInterpolator(new AccelerateDecelerateInterpolator());
                set.setStartDelay(500);
                set.play(animator);
                set.start();
            }
        }, 200);

        // Bound after the chain is scheduled; the first animation step does not use gotoText, so
        // binding it here is enough for applyTheme.
        gotoText = (TextView) findViewById(R.id.txtgoto);

        applyTheme();
    }
}
