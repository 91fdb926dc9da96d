/*
 * Hosts a two-tab pager of background fragments with "download" and "downloaded" titles, plus two
 * buttons. The "more" button opens a dialog for the random background setting, and the gallery
 * button imports a picture. onCreate inflates the layout and calls setupViews, which wires the
 * listeners, builds the custom tab views and picks the starting tab from the network state. Page
 * changes are handled after a short delay, and the second tab's fragment is found by its tag. A
 * picked gallery image is scaled, saved as a JPEG in the external background folder, and announced
 * with a permission-guarded "refresh" broadcast.
 */
package com.ixnotix.applock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.adapter.BackgroundPagerAdapter;
import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.BitmapLoader;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.common.UriUtils;
import com.app.dispatch.AppHelper;
import com.app.fragment.InstallBackgroundFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class BackgroundThemeActivity extends BaseActivity {

    private String tag = BackgroundThemeActivity.class.getSimpleName();
    private ArrayList<String> tabTitles = new ArrayList<>();
    private ViewPager viewPager;
    private TabLayout tabLayout;

    private ImageView moreButton;
    private ImageView galleryButton;

    private BackgroundPagerAdapter pagerAdapter;

    private Toolbar toolbar;

    /**
     * When the stored lock type is "3" (the default is "1" if unset), the dialog only shows a
     * message with an OK button. Otherwise it offers a single-choice list, preselected from the
     * stored random background setting.
     */
    View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.title(R.string.random_back);
            String lockType = AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1");
            if(lockType.equals("3")) {
                // Both callbacks only dismiss the dialog; any exception from dismissing is printed
                // and ignored.
                builder.content(R.string.not_applied_to_picture).positiveText(R.string.ok).callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            dialog.dismiss();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        try {
                            dialog.dismiss();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                builder.items(R.array.random_back_items);
                // getting the bg theme settings
                builder.itemsCallbackSingleChoice(Integer.parseInt(AppUtils.getRandomBackgroundSetting(getActivity())), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence charSequence) {
                        ErrorLogger.logError("which", "which " + which);
                        // Each index is saved as the same digit string. Choosing 2 also sets
                        // backgroundThemeChangePerfectKey to true. Any index outside 0 to 2 saves
                        // nothing.
                        if (which == 0) {
                            AppUtils.savePreference(getActivity(), PreferenceKeys.randomBackgroundKey, "0");
                        } else if (which == 1) {
                            AppUtils.savePreference(getActivity(), PreferenceKeys.randomBackgroundKey, "1");
                        } else if (which == 2) {
                            AppUtils.savePreference(getActivity(), PreferenceKeys.randomBackgroundKey, "2");
                            AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemeChangePerfectKey, true);
                        }
                        return true;
                    }
                });
            }
            builder.show();
        }
    };

    /**
     * Opens a picker for any image type. The result comes back to onActivityResult under request
     * code 109, which must match the case handled there.
     */
    View.OnClickListener galleryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 109);
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(final int position) {
            onPageChanged(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Runs 150 ms after the page change. Page 1 shows the "more" button and asks that page's
     * fragment to load its backgrounds if it has none. The fragment is looked up by the tag
     * "android:switcher:<pager id>:<position>"; if nothing is registered under that tag, it only
     * logs and skips loading. Every other page hides the button.
     */
    private void onPageChanged(final int position) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (position == 1) {
                    moreButton.setVisibility(View.VISIBLE);
                    InstallBackgroundFragment frag = (InstallBackgroundFragment) getSupportFragmentManager()
                            .findFragmentByTag("android:switcher:" + R.id.pager_theme + ":" + position);
                    if (frag != null) {
                        frag.loadBackgroundsIfEmpty();
                    } else {
                        ErrorLogger.logError("InstallBackgroundFragment", "InstallBackgroundFragment null");
                    }
                } else {
                    moreButton.setVisibility(View.INVISIBLE);
                }
            }
        }, 150L);
    }

    /**
     * The folder is created if it is missing. The file is named after the current time in
     * milliseconds, so two saves in the same millisecond write the same name, and the later one
     * deletes the earlier file first.
     */
    private void saveBitmap(Bitmap bitmap) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + AppConfig.backgroundFolder);
        if(!file.exists()) {
            file.mkdirs();
        }
        File file1 = new File(Environment.getExternalStorageDirectory() + File.separator + AppConfig.backgroundFolder + File.separator + new Date().getTime() + ".jpg");
        if(file1.exists()) {
            file1.delete();
        }
        FileOutputStream fileOutputStream = new FileOutputStream(file1);
        try {
            // Saves at JPEG quality 90. A false return from compress becomes an IOException, and
            // the finally block closes the stream on both success and failure.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)) {
                throw new IOException("Cannot save " + file1);
            }
            fileOutputStream.flush();
        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * Tints the tab bar and toolbar with the "bg_theme" color and swaps the gallery button's
     * drawable, each looked up by name. An exception is printed, and it skips whichever of these
     * steps are still pending.
     */
    private void applyThemeColors() {
        try {
            if (tabLayout != null) {
                tabLayout.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
            }
            if (toolbar != null) {
                toolbar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
            }
            if (galleryButton != null) {
                galleryButton.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "btn_gallery_floating"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tab titles must be added before the adapter is built, because the adapter receives this
     * list. Setting the offscreen limit to the page count keeps every page alive, so the second
     * tab's fragment can exist before it is shown.
     */
    private void setupViews() {
        updateBannerAd();
        AppHelper.trackOnce(getActivity(), getString(R.string.backgrounds));
        tabTitles.add(getString(R.string.download));
        tabTitles.add(getString(R.string.downloaded));
        moreButton = (ImageView) findViewById(R.id.imgmore);
        moreButton.setOnClickListener(moreClickListener);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);

        viewPager = (ViewPager) findViewById(R.id.pager_theme);
        pagerAdapter = new BackgroundPagerAdapter(getSupportFragmentManager(), tabTitles);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setOnPageChangeListener(pageChangeListener);
        tabLayout.setupWithViewPager(viewPager);

        // Each custom tab view gets a minimum width of half the screen. On a 1080 px wide display,
        // each of the two tabs is at least 540 px, so together they span the width.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            LinearLayout v = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_layout, tabLayout, false);
            TextView textView = (TextView) v.findViewById(R.id.tab_title);
            textView.setMinWidth(width / 2);
            textView.setText(tab.getText());
            tab.setCustomView(v);
        }
        galleryButton = (ImageView) findViewById(R.id.imggallery);
        galleryButton.setOnClickListener(galleryClickListener);
       // When online, it starts on the first tab with the "more" button hidden. When offline, it
       // switches to the second tab with the button shown. The tab selection is posted so it runs
       // after the current setup finishes.
       if (AppUtils.isNetworkConnected(getActivity())) {
            viewPager.setCurrentItem(0, true);
            moreButton.setVisibility(View.INVISIBLE);
            ErrorLogger.logError("pager_theme", "0");
        } else {
            ErrorLogger.logError("pager_theme", "1");
           new Handler().post(new Runnable() {
               @Override
               public void run() {
                   tabLayout.getTabAt(1).select();
               }
           });
            viewPager.setCurrentItem(1, true);
            moreButton.setVisibility(View.VISIBLE);
        }
        // Runs last, after every view it tints has been found.
        applyThemeColors();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 109:
                if (resultCode == BackgroundThemeActivity.RESULT_OK) {
                    if (data != null) {
                        Uri selected = data.getData();
                        String uriString = UriUtils.getPathFromUri(getActivity(), selected);
                        File file = new File(uriString);
                        if (file != null && file.exists()) {
                            ErrorLogger.logError("Gallery", "getAbsolutePath" + file.getAbsolutePath());
                            try {
                                // Any exception from loading, saving or broadcasting is caught
                                // here and shown as the failure toast, so the activity stays open.
                                Bitmap scaledBmp = BitmapLoader.getInstance().loadScaledBitmap(getActivity(), uriString);
                                saveBitmap(scaledBmp);
                                // Only receivers holding AppConfig.PERMISSION_APP_BROADCAST get
                                // this "refresh" notice.
                                sendBroadcast(new Intent("refresh"), AppConfig.PERMISSION_APP_BROADCAST);
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppUtils.showToast(getActivity(), R.string.failed_to_load);
                            }
                        } else {
                            AppUtils.showToast(getActivity(), R.string.failed_to_load);
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    ErrorLogger.logError(tag, "Gallery Cancel");
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, because every findViewById there depends on
        // it.
        setContentView(R.layout.backgroundthemeactivity);
        setupViews();
    }
}
