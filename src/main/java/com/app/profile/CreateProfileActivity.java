/*
 * Lets the user name a lock profile and pick which launchable apps belong to it, then hands the
 * choice back to the calling activity as a result instead of saving it. onCreate reads the
 * caller's extras (existing name, id, comma-separated preselected packages and the names already
 * taken), wires the buttons and starts LoadAppsTask, which builds the sorted app list off the UI
 * thread and fills the adapter. Row taps, the select-all button and SelectAllTask keep the
 * allSelected flag and its icon in step with the adapter. The done and delete buttons finish the
 * activity with RESULT_OK and extras describing either a save or a delete.
 */
package com.app.profile;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.adapter.SimpleAppListAdapter;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.model.AppEntry;
import com.ixnotix.applock.BaseActivity;
import com.ixnotix.applock.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CreateProfileActivity extends BaseActivity {

    private ListView appList;
    private EditText titleEdit;
    private TextView loadingText;
    /**
     * Names already used by other profiles, replaced in onCreate by the profilenamecheck extra
     * when present; if that extra is absent the list stays empty and no name clash is ever
     * reported.
     */
    private ArrayList<String> profileNames = new ArrayList<String>();
    /**
     * Asks for confirmation, then returns the profile's original name and id, taken from the
     * launching intent rather than the edited title, together with a delete marker, so the caller
     * removes the profile instead of saving it.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            new MaterialDialog.Builder(AppUtils.getThemeWrapper(getActivity())).title(getString(R.string.delete_profile_dialog_title)).content(getString(R.string.delete_profile_dialog_msg)).positiveText(R.string.yes).negativeText(R.string.no).callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    try {
                        Intent result = new Intent();
                        result.putExtra("ProfileName", getIntent().getStringExtra("Profile"));
                        result.putExtra("delete", "deleteprofile");
                        result.putExtra("id", getIntent().getStringExtra("id"));
                        setResult(RESULT_OK, result);
                        finish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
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
        }
    };
    /**
     * Validates the form and returns the profile. Checks run in order: empty trimmed title, no app
     * selected, then a case-insensitive clash with profileNames; the first failure shows a toast
     * and keeps the activity open.
     */
    View.OnClickListener doneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Joins the package names of selected entries, in adapter order, with commas and no
            // trailing separator; e.g. selecting a and c out of a, b, c gives "a,c".
            String packageString = "";

            for (int j = 0; j < adapter.getCount(); j++) {

                if (adapter.getAppList().get(j).selected) {
                    if (packageString.length() > 0) {
                        packageString = packageString + "," + adapter.getAppList().get(j).packageName;
                    } else {
                        packageString = adapter.getAppList().get(j).packageName;
                    }
                }
            }
            if (titleEdit.getText().toString().trim().length() == 0) {
                AppUtils.showToast(getActivity(), R.string.enter_profile_name);
            } else if (packageString.length() == 0) {
                AppUtils.showToast(getActivity(), R.string.select_lock_for_profile);
            } else {

                // When editing, keeping the original name (ignoring case) skips the clash check,
                // because that name is itself in profileNames; renaming to any other taken name is
                // refused.
                if (getIntent().hasExtra("Profile")) {
                    if (!titleEdit.getText().toString().trim().equalsIgnoreCase(getIntent().getStringExtra("Profile"))) {
                        for (int i = 0; i < profileNames.size(); i++) {
                            if (profileNames.get(i).equalsIgnoreCase("" + titleEdit.getText().toString().trim())) {
                                AppUtils.showToast(getActivity(), R.string.profile_alredy_taken);
                                return;
                            }
                        }
                    }
                } else {
                    // A new profile may not reuse any existing name, compared ignoring case.
                    for (int i = 0; i < profileNames.size(); i++) {
                        if (profileNames.get(i).equalsIgnoreCase("" + titleEdit.getText().toString().trim())) {
                            AppUtils.showToast(getActivity(), R.string.profile_alredy_taken);
                            return;
                        }
                    }
                }

                Intent result = new Intent();
                result.putExtra("ProfileName", titleEdit.getText().toString().trim());
                result.putExtra("PackageNameString", packageString);
                // The id is passed back unchanged; getStringExtra gives null when the caller
                // supplied none, as for a new profile.
                result.putExtra("id", getIntent().getStringExtra("id"));

                setResult(RESULT_OK, result);
                finish();
            }
        }
    };

    /**
     * Toggles the tapped row, then recomputes allSelected from the whole list before refreshing
     * the select-all icon, which reads that flag.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
            adapter.toggleApp(pos);
            updateAllSelectedState();
            updateSelectAllIcon();
        }
    };

    private SimpleAppListAdapter adapter;
    private ImageView doneButton, deleteButton, selectAllButton;
    private LinearLayout titleBar;
    /**
     * True when every listed app is selected; chooses the select-all icon and whether
     * SelectAllTask selects or clears everything.
     */
    private boolean allSelected = false;
    /**
     * Set while SelectAllTask runs so repeated taps on select-all don't start overlapping toggles.
     */
    private boolean busy = false;
    /**
     * Stays true until LoadAppsTask finishes, blocking select-all while the list is still empty.
     */
    private boolean appsLoading = true;

    /**
     * Keeps only apps for which the package manager returns a launch intent; an app whose lookup
     * throws is logged and left out instead of aborting the scan.
     */
    private List<ApplicationInfo> filterLaunchableApps(List<ApplicationInfo> apps) {
        ArrayList<ApplicationInfo> filteredApps = new ArrayList<ApplicationInfo>();

        for (ApplicationInfo app : apps) {

            try {

                Intent i = getPackageManager().getLaunchIntentForPackage(app.packageName);
                if (i != null)
                    filteredApps.add(app);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return filteredApps;
    }

    /**
     * While loading, select-all is made INVISIBLE so it keeps its place in the layout, whereas the
     * loading text is set GONE afterwards and frees its space.
     */
    private void showProgress(boolean show) {

        if (show) {
            loadingText.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.INVISIBLE);
        } else {
            loadingText.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the theme colour and drawables looked up by name through AppUtils, then refreshes
     * the select-all icon and redraws the list only when it already has entries.
     */
    private void refreshViews() {

        if (titleBar != null)
            titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        if (doneButton != null)
            doneButton.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "btn_check_floating"));
        updateSelectAllIcon();

        if (adapter != null && adapter.getAppList().size() != 0)
            adapter.notifyDataSetChanged();
    }

    /**
     * Runs on LoadAppsTask's background thread. Loads installed apps, removes unwanted packages,
     * marks those named in the pkglist extra, then returns selected entries first and unselected
     * ones after, each group ordered by label ignoring case. Also sets allSelected when nothing is
     * left unselected.
     */
    private ArrayList<AppEntry> buildSortedAppList() {

        ArrayList<AppEntry> appsList = loadInstalledApps();
        ArrayList<String> preselectedApps = getPreselectedPackages();

        // Remove this app and, on Lollipop and later, Settings from the list
        for (int i = 0; i < appsList.size(); i++) {

            if (appsList.get(i).packageName.equals(getActivity().getPackageName())) {
                appsList.remove(i);
                // Steps back after a removal so the element shifted into index i is still
                // examined.
                i--;
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if(appsList.get(i).packageName.equals("com.android.settings"))
                {
                    appsList.remove(i);
                    i--;
                }
            }
        }
        // Marked preselcted apps
        if (preselectedApps.size() > 0) {

            // Compares every app against every preselected package; a package listed twice just
            // sets selected again.
            for (int i = 0; i < appsList.size(); i++) {

                for (int j = 0; j < preselectedApps.size(); j++) {
                    if (appsList.get(i).packageName.equals(preselectedApps.get(j))) {
                        appsList.get(i).selected = true;
                    }
                }
            }
        }


        ArrayList<AppEntry> sorted = new ArrayList<AppEntry>();

        // Select treatment:
        ArrayList<AppEntry> selected = new ArrayList<AppEntry>();
        // Unselect treatment:
        ArrayList<AppEntry> unselected = new ArrayList<AppEntry>();

        for (int i = 0; i < appsList.size(); i++) {

            if (appsList.get(i).selected) {
                // Insertion order here has no effect, since both groups are sorted right after.
                selected.add(0, appsList.get(i));
            } else {
                unselected.add(appsList.get(i));
            }
        }
        Collections.sort(selected, new Comparator<AppEntry>() {
            public int compare(AppEntry first, AppEntry second) {
                return first.label.compareToIgnoreCase(second.label);
            }
        });

        Collections.sort(unselected, new Comparator<AppEntry>() {
            public int compare(AppEntry first, AppEntry second) {
                return first.label.compareToIgnoreCase(second.label);
            }

        });

        // Selected apps first, then unselected
        sorted.addAll(unselected);
        // Inserting selected at index 0 puts it ahead of the unselected block; e.g. selected
        // [Mail] and unselected [Camera, Zoo] give [Mail, Camera, Zoo].
        sorted.addAll(0, selected);
        // An empty unselected group also covers an empty app list, which leaves allSelected true.
        if (unselected.size() == 0) {
            allSelected = true;
        }
        return sorted;
    }

    /**
     * Splits the pkglist extra on commas and skips empty pieces, so "a,,b" yields [a, b]; an entry
     * equal to com.android.documentsui (ignoring case) is stored as
     * com.android.providers.downloads.ui instead. Returns an empty list when the extra is absent.
     */
    private ArrayList<String> getPreselectedPackages() {
        ArrayList<String> preselectedApps = new ArrayList<String>();
        if (getIntent().hasExtra("pkglist")) {
            String pkgList = getIntent().getStringExtra("pkglist");
            String[] preSelectedStringList = pkgList.split(",");
            if (preSelectedStringList.length > 0) {
                for (int i = 0; i < preSelectedStringList.length; i++) {

                    if (preSelectedStringList[i].length() > 0) {

                        if(preSelectedStringList[i].equalsIgnoreCase("com.android.documentsui"))
                            preSelectedStringList[i] = "com.android.providers.downloads.ui";
                        preselectedApps.add(preSelectedStringList[i]);
                    }
                }
            }
        }
        return preselectedApps;
    }

    /**
     * Builds an entry with label, package and icon for each launchable app, skipping packages
     * AppUtils reports as theme packages. An exception stops the loop but still returns the
     * entries gathered so far.
     */
    private ArrayList<AppEntry> loadInstalledApps() {

        ArrayList<AppEntry> appsList = null;
        try {

            appsList = new ArrayList<AppEntry>();

            List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            apps = filterLaunchableApps(apps);//we are checking weather app can launch or not

            for (int i = 0; i < apps.size(); i++) {
                ApplicationInfo appInfo = apps.get(i);
                AppEntry entry = new AppEntry();
                entry.label = appInfo.loadLabel(getPackageManager()).toString();
                entry.packageName = appInfo.packageName;
                entry.icon = appInfo.loadIcon(getPackageManager());
                if (!AppUtils.isThemePackage(getActivity(), appInfo.packageName))
                    appsList.add(entry);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return appsList;
    }


    /**
     * The off drawable is shown while everything is selected, since the next tap clears all;
     * otherwise the on drawable.
     */
    private void updateSelectAllIcon() {
        if (selectAllButton != null) {
            if (allSelected)
                selectAllButton.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "ic_lockgroup_off"));
            else
                selectAllButton.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "ic_lockgroup_on"));
        }
    }

    /**
     * Sets allSelected false at the first unselected entry and true if every entry is selected; an
     * empty list leaves the flag unchanged.
     */
    public void updateAllSelectedState() {

        for (int i = 0; i < adapter.getAppList().size(); i++) {
            if (!adapter.getAppList().get(i).selected) {
                allSelected = false;
                break;
            } else {
                allSelected = true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_profile_activity);
        doneButton = (ImageView) findViewById(R.id.imgdone);
        if (doneButton != null)
            doneButton.setOnClickListener(doneClickListener);
        deleteButton = (ImageView) findViewById(R.id.imgdelete);
        if (deleteButton != null)
            deleteButton.setOnClickListener(deleteClickListener);
        appList = (ListView) findViewById(R.id.lstapp);
        titleEdit = (EditText) findViewById(R.id.edttitle);

        // A Profile extra means an existing profile is being edited; without it the delete button
        // is hidden because there is nothing to remove.
        if (getIntent().hasExtra("Profile")) {
            titleEdit.setText(getIntent().getStringExtra("Profile"));
            // The guest profile can't be deleted or renamed: delete is hidden and the title is
            // disabled with its background removed, via setBackground from Jelly Bean on and
            // setBackgroundDrawable below it.
            if (getIntent().getStringExtra("Profile").equalsIgnoreCase(getString(R.string.guest))) {
                deleteButton.setVisibility(View.GONE);
                titleEdit.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    titleEdit.setBackground(null);
                else
                    titleEdit.setBackgroundDrawable(null);
            }
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        if (getIntent().hasExtra("profilenamecheck")) {

            profileNames = getIntent().getStringArrayListExtra("profilenamecheck");
        }
        for (int i = 0; i < profileNames.size(); i++) {
            ErrorLogger.logError("profilenamelist", "profilenamelist " + profileNames.get(i));
        }
        loadingText = (TextView) findViewById(R.id.txtloading);
        selectAllButton = (ImageView) findViewById(R.id.imgselectall);
        if (selectAllButton != null)
            selectAllButton.setOnClickListener(selectAllClickListener);
        appList.setOnItemClickListener(itemClickListener);
        // The adapter starts empty; LoadAppsTask fills it later, and the loading text stays up
        // until then.
        adapter = new SimpleAppListAdapter(getActivity());
        appList.setAdapter(adapter);
        adapter.setApps(adapter.getAppList());
        showProgress(true);
        titleBar = (LinearLayout) findViewById(R.id.lay_title_bar);
        refreshViews();
        new LoadAppsTask().execute();
    }

    View.OnClickListener selectAllClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Ignored until apps are loaded and while a previous toggle is still running.
            if (!appsLoading && !busy)
                new SelectAllTask().execute();
        }
    };

    /**
     * If buildSortedAppList throws, appsList keeps its empty initial value and the adapter is
     * given an empty list.
     */
    private class LoadAppsTask extends AsyncTask<String, String, String> {
        private ArrayList<AppEntry> appsList = new ArrayList<AppEntry>();

        @Override
        protected String doInBackground(String... params) {

            try {
                appsList = buildSortedAppList();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {
            onLoadDone(result);
        }

        /**
         * Runs on the UI thread: fills the adapter, clears appsLoading so select-all is accepted,
         * and swaps the loading text for the select-all button.
         */
        protected void onLoadDone(String result) {
            super.onPostExecute(result);

            if (appsList != null) {
                adapter.setApps(appsList);
            }
            appsLoading = false;
            updateSelectAllIcon();
            showProgress(false);
        }
    }

    /**
     * Selects or clears every app behind a progress dialog, with busy set for the whole run.
     */
    public class SelectAllTask extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppUtils.showProgressDialog(getActivity());
            busy = true;
        }

        @Override
        protected String doInBackground(String... params) {
            return toggleAll(params);
        }

        /**
         * The adapter change is posted to the UI thread because views may only be touched there.
         * It is queued before onPostExecute, so it reads allSelected before onToggleDone flips it:
         * with allSelected true, everything is cleared and the flag then becomes false.
         */
        protected String toggleAll(String... params) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (allSelected)
                        adapter.selectAll(false);
                    else
                        adapter.selectAll(true);
                }
            });
            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            onToggleDone(result);
        }

        protected void onToggleDone(String result) {
            super.onPostExecute(result);

            // Flips the flag instead of recomputing it, matching the opposite state selectAll was
            // just given.
            allSelected = !allSelected;
            busy = false;
            updateSelectAllIcon();
            AppUtils.dismissProgressDialog();
        }


    }


}
