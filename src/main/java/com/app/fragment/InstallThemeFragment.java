/*
 * Shows the lock themes found among installed packages as a grid, with the app's own Default entry
 * first, and applies the one the user taps. A background task builds the list from the package
 * manager and swaps it into the adapter, and a broadcast can trigger that reload. A tap either
 * sends the user to the store listing, routes through the picture-lock setup screen, or saves the
 * theme directly. Saving a theme writes preferences, marks that entry installed and broadcasts
 * "Update_Change_Theme". The picture-lock path saves the new package first and waits for a reply
 * broadcast to commit the list change or restore the previous package.
 */
package com.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.adapter.ThemeListAdapter;
import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.model.ThemeCatalog;
import com.app.views.LoadingIndicator;
import com.ixnotix.applock.CreatePictureLockActivity;
import com.ixnotix.applock.R;

import java.util.ArrayList;
import java.util.List;

public class InstallThemeFragment extends Fragment {

    /* Member variables */
    private ArrayList<ThemeCatalog.ThemeEntry> themes = new ArrayList<ThemeCatalog.ThemeEntry>();
    /**
     * Registered in initViews and unregistered in onDestroyView, so each created view holds one
     * registration.
     */
    private RefreshThemeReceiver refreshReceiver;
    private ThemeChangeReceiver themeChangeReceiver;
    private GridView gridView;
    private ThemeListAdapter themeAdapter;
    private LoadingIndicator loadingIndicator;
    private String TAG = InstallThemeFragment.class.getSimpleName();

    /* Event listeners */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // The three branches run in order: store update for an outdated theme, the picture-lock
        // confirmation, and otherwise a direct apply.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            // The position indexes the same list the adapter was given, and entry 0 is always
            // Default, whose id is the empty string.
            final String packageName = themes.get(position).id;
            // The length check keeps the Default entry out of the outdated-theme test, so tapping
            // Default never offers a store update.
            if (packageName.length() > 0 && AppUtils.isOldThemeInstalled(getActivity(), packageName)) {
                new MaterialDialog.Builder(AppUtils.getThemeWrapper(getActivity()))
                        .title(getString(R.string.Update_Theme_title))
                        .content(getString(R.string.Update_Theme_msg))
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                try {
                                    dialog.dismiss();
                                    // Opens the store listing for the theme package; an exception
                                    // here, such as no activity handling the market URI, is caught
                                    // and printed.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }).build().show();
            } else if (!AppUtils.getStringPref(getActivity(), PreferenceKeys.themePackageNameKey, "").equals(packageName) && AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1").equals("3")) {

                // Reached when the tapped theme differs from the saved one and the lock type
                // preference is "3", which the code pairs with the picture screenshot and
                // picture-lock setup.
                new MaterialDialog.Builder(AppUtils.getThemeWrapper(getActivity()))
                        .title(getString(R.string.Theme_title_theme))
                        .content(getString(R.string.Theme_msg_theme)).positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                try {
                                    dialog.dismiss();
                                    Intent pictureLockIntent = new Intent(getActivity(), CreatePictureLockActivity.class);
                                    // Both the new and the current package travel as extras, so
                                    // the setup screen can reply with whichever one the receiver
                                    // should save.
                                    pictureLockIntent.putExtra("NewThemeChangepkg", "" + packageName);
                                    pictureLockIntent.putExtra("OldThemeChangepkg", "" + AppUtils.getStringPref(getActivity(), PreferenceKeys.themePackageNameKey, ""));
                                    // The new package is saved before the setup screen opens; if
                                    // the reply broadcast carries change=false,
                                    // ThemeChangeReceiver writes the old package back.
                                    AppUtils.savePreference(getActivity(), PreferenceKeys.themePackageNameKey, packageName);
                                    startActivity(pictureLockIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }).build().show();
            } else {
                // Tapping the entry that is already installed does nothing, so a repeated tap
                // sends no second broadcast and writes no preferences.
                if (!themes.get(position).installed) {
                    themes.get(position).installed = true;
                    AppUtils.savePreference(getActivity(), PreferenceKeys.themePackageNameKey, packageName);
                    // Choosing a new theme also resets the background preferences, flags a
                    // background change and sets the random background mode to "2".
                    AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemePerfectKey, "");
                    AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemeChangePerfectKey, true);
                    AppUtils.savePreference(getActivity(), PreferenceKeys.randomBackgroundKey, "2");
                    // Exactly one entry ends up marked installed; for example, tapping position 2
                    // in a list of 4 leaves only index 2 true.
                    for (int i = 0; i < themes.size(); i++) {
                        if (i == position)
                            themes.get(i).installed = true;
                        else
                            themes.get(i).installed = false;
                    }

                    // Only receivers holding the app's broadcast permission get the theme-change
                    // notice.
                    getActivity().sendBroadcast(new Intent("Update_Change_Theme"), AppConfig.PERMISSION_APP_BROADCAST);

                    //Refresh UI
                    themeAdapter.setThemes(themes);
                    // Reads the preference back and logs it, which confirms what was actually
                    // stored.
                    ErrorLogger.logError("THEME_PACKAGE_NAME", "THEME_PACKAGE_NAME " + AppUtils.getStringPref(getActivity(), PreferenceKeys.themePackageNameKey, ""));

                }
            }
        }
    };

    /* Methods */
    private void initViews(View view) {
        // Starting from an empty list makes the first loadIfEmpty call start a load.
        themes = new ArrayList<ThemeCatalog.ThemeEntry>();
        loadingIndicator = new LoadingIndicator(getActivity(), true);
        themeChangeReceiver = new ThemeChangeReceiver();
        // Replies from the picture-lock setup arrive here under the action
        // "UpdateChangeThemeForPicture".
        getActivity().registerReceiver(themeChangeReceiver, new IntentFilter("UpdateChangeThemeForPicture"), AppConfig.PERMISSION_APP_BROADCAST, null);

        gridView = (GridView) view.findViewById(R.id.gridview);
        gridView.setOnItemClickListener(itemClickListener);
        themeAdapter = new ThemeListAdapter(getActivity());
        gridView.setAdapter(themeAdapter);
        // The adapter starts out with the empty list until LoadThemesTask replaces it.
        themeAdapter.setThemes(themes);

        refreshReceiver = new RefreshThemeReceiver();
        getActivity().registerReceiver(refreshReceiver, new IntentFilter("Refresh_Theme"), AppConfig.PERMISSION_APP_BROADCAST, null);
    }

    /**
     * Runs on the task's background thread, scans every installed application and returns the
     * matching themes with Default inserted at index 0.
     */
    private ArrayList<ThemeCatalog.ThemeEntry> loadThemes(Context context) {
        ArrayList<ThemeCatalog.ThemeEntry> loaded = new ArrayList<ThemeCatalog.ThemeEntry>();

        final PackageManager pm = context.getPackageManager();
        //get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        for (ApplicationInfo packageInfo : packages) {
            // A package must pass the theme check and must not be on the ignore check to be
            // listed.
            if (AppUtils.isThemePackage(context, packageInfo.packageName) && !AppUtils.isIgnoredThemePackage(context, packageInfo.packageName)) {
                ThemeCatalog catalog = new ThemeCatalog();
                ThemeCatalog.ThemeEntry e = catalog.new ThemeEntry();
                // The label loses its suffix, so "Blue AppLock Theme" becomes "Blue".
                e.name = packageInfo.loadLabel(context.getPackageManager()).toString().replace(" AppLock Theme", "");
                e.id = packageInfo.packageName;
                // The entry is marked installed when its package equals the saved theme package.
                if (AppUtils.getSavedThemePackage(context).equals(e.id)) {
                    e.installed = true;
                } else {
                    e.installed = false;
                }

                // The preview image matches the current lock type (default "1", the pattern
                // screenshot); a value outside "0" to "4" leaves the icon unassigned.
                String lockType = AppUtils.getStringPref(context, PreferenceKeys.lockTypeKey, "1");
                if (lockType.equals("0")) {
                    e.icon = AppUtils.getPackageDrawable(context, e.id, "screenshot_pin");
                } else if (lockType.equals("1")) {
                    e.icon = AppUtils.getPackageDrawable(context, e.id, "screenshot_pattern");
                } else if (lockType.equals("2")) {
                    e.icon = AppUtils.getPackageDrawable(context, e.id, "screenshot_password");
                } else if (lockType.equals("3")) {
                    e.icon = AppUtils.getPackageDrawable(context, e.id, "screenshot_picture");
                } else if (lockType.equals("4")) {
                    e.icon = AppUtils.getPackageDrawable(context, e.id, "screenshot_draw");
                }
                loaded.add(e);
            }

        }

        // Default uses the app's own package for its preview image and counts as installed when
        // the saved theme package is the empty string.
        ThemeCatalog catalog = new ThemeCatalog();
        ThemeCatalog.ThemeEntry e = catalog.new ThemeEntry();
        e.name = "Default";
        e.id = "";
        if (AppUtils.getSavedThemePackage(context).equals(e.id)) {
            e.installed = true;
        } else {
            e.installed = false;
        }
        String lockType = AppUtils.getStringPref(context, PreferenceKeys.lockTypeKey, "1");
        if (lockType.equals("0")) {
            e.icon = AppUtils.getPackageDrawable(context, context.getPackageName(), "screenshot_pin");
        } else if (lockType.equals("1")) {
            e.icon = AppUtils.getPackageDrawable(context, context.getPackageName(), "screenshot_pattern");
        } else if (lockType.equals("2")) {
            e.icon = AppUtils.getPackageDrawable(context, context.getPackageName(), "screenshot_password");
        } else if (lockType.equals("3")) {
            e.icon = AppUtils.getPackageDrawable(context, context.getPackageName(), "screenshot_picture");
        } else if (lockType.equals("4")) {
            e.icon = AppUtils.getPackageDrawable(context, context.getPackageName(), "screenshot_draw");
        }

        // Because Default is always added, a finished load never yields an empty list, so
        // loadIfEmpty will not reload afterwards.
        loaded.add(0, e);
        return loaded;
    }

    /**
     * Lets the host trigger the first load lazily; calls made while a load is still running start
     * another task.
     */
    public void loadIfEmpty() {
        if (themes.size() == 0) {
            new LoadThemesTask().execute();
        }
    }

    /**
     * Receives the picture-lock setup result and either commits the new theme across preferences,
     * the list and the adapter, or restores the old package.
     */
    private class ThemeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "change" extra counts as true, so the new theme is committed.
            if (intent.getBooleanExtra("change", true)) {
                AppUtils.savePreference(getActivity(), PreferenceKeys.themePackageNameKey, intent.getStringExtra("NewThemeChangepkg"));
                AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemePerfectKey, "");
                AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemeChangePerfectKey, true);
                for (int i = 0; i < themes.size(); i++) {
                    if (themes.get(i).id.equals(intent.getStringExtra("NewThemeChangepkg"))) {
                        themes.get(i).installed = true;
                    } else {
                        themes.get(i).installed = false;
                    }
                }
                getActivity().sendBroadcast(new Intent("Update_Change_Theme"), AppConfig.PERMISSION_APP_BROADCAST);
                //Refresh UI
                themeAdapter.setThemes(themes);
            } else {
                // Only the preference is restored; the list marks are left as they were.
                AppUtils.savePreference(getActivity(), PreferenceKeys.themePackageNameKey, intent.getStringExtra("OldThemeChangepkg"));
            }
        }
    }

    /**
     * Reloads on every "Refresh_Theme" broadcast, even when the list already has entries.
     */
    private class RefreshThemeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            new LoadThemesTask().execute();
        }
    }

    /**
     * Shows the loading indicator, builds the list off the UI thread, then swaps it in and
     * dismisses the indicator.
     */
    public class LoadThemesTask extends AsyncTask<String, Object, String> {
        private Context context;
        private ArrayList<ThemeCatalog.ThemeEntry> loaded;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The context is taken on the UI thread before the background step needs it.
            context = getActivity();
            loadingIndicator.run();
        }

        @Override
        protected String doInBackground(String... params) {
            loaded = loadThemes(context);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            publishResult(s);
        }

        protected void publishResult(String s) {
            super.onPostExecute(s);
            // The field gets a new list rather than a filled copy, so the click listener and
            // receivers index into the freshly loaded entries.
            themes = loaded;
            themeAdapter.setThemes(themes);
            loadingIndicator.dismissDialog();
        }
    }

    /* Overriden methods */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with no parent, so the grid layout's root layout parameters are not resolved
        // against a container.
        View view = inflater.inflate(R.layout.fragment_install, null);

        initViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Both receivers are unregistered together; if the first call throws, the second is
            // skipped and the exception is only printed.
            getActivity().unregisterReceiver(refreshReceiver);
            getActivity().unregisterReceiver(themeChangeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
