/*
 * Shows the saved lock profiles from the local_lock_app_list_profile table and lets the user
 * activate, edit, add or delete them. LoadProfilesTask clears the profile and name lists on the UI
 * thread, refills them from the database in the background and rebinds the adapter. Row taps and
 * the add button open CreateProfileActivity with request code 101, passing the taken names for its
 * duplicate check; onActivityResult writes the returned save or delete to the database and
 * reloads. Activating a profile, or editing the active one, broadcasts its package list under the
 * app's broadcast permission.
 */
package com.app.profile;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.app.adapter.ProfileLockAdapter;
import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.PreferenceKeys;
import com.app.database.DbColumns;
import com.app.database.LockDatabase;
import com.app.model.ThemeDetails;
import com.app.views.LoadingIndicator;
import com.ixnotix.applock.BaseActivity;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class LockProfileList extends BaseActivity {
    /**
     * Rows from the profile table; the full package list is held in imageUrl and the shortened
     * display list in type. Replaced with a fresh list on each reload.
     */
    private ArrayList<ThemeDetails> profiles = new ArrayList<ThemeDetails>();
    private ListView profileList;
    private ImageView addButton;
    private ProfileLockAdapter profileAdapter;
    private LoadingIndicator loadingDialog;
    private LinearLayout titleBar;
    /**
     * Profile names in load order, handed to CreateProfileActivity so it can refuse a name already
     * in use.
     */
    private ArrayList<String> profileNames = new ArrayList<String>();
    /**
     * Handles each row's default button, whose tag holds the row position. Picking a profile that
     * isn't already active stores its id as active, broadcasts its full package list and closes
     * the list; tapping the active one does nothing.
     */
    View.OnClickListener setDefaultClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                int position = (Integer) v.getTag();

                if (!AppUtils.getStringPref(getActivity(), PreferenceKeys.whichProfileActivateKey, "").equals(profiles.get(position).id)) {
                    AppUtils.savePreference(getActivity(),
                            PreferenceKeys.whichProfileActivateKey,
                            profiles.get(position).id);
                    String packageNames = profiles.get(position).imageUrl;

                    sendBroadcast(new Intent("updateProfile").putExtra("profilepkg", packageNames), AppConfig.PERMISSION_APP_BROADCAST);
                    finish();
                }

            }
        }
    };
    /**
     * Opens the tapped profile for editing with its name, full package list and id, which
     * CreateProfileActivity uses for preselection and returns unchanged.
     */
    AdapterView.OnItemClickListener profileItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {

            Intent dataIntent = new Intent(getActivity(),
                    CreateProfileActivity.class);
            dataIntent.putExtra("Profile", profiles.get(pos).name);
            dataIntent.putExtra("pkglist", "" + profiles.get(pos).imageUrl);
            dataIntent.putExtra("id", profiles.get(pos).id);
            dataIntent.putStringArrayListExtra("profilenamecheck", profileNames);
            startActivityForResult(dataIntent, 101);
        }
    };
    /**
     * Opens an empty form: without Profile or id extras CreateProfileActivity treats it as a new
     * profile.
     */
    View.OnClickListener addProfileClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent dataIntent = new Intent(getActivity(),
                    CreateProfileActivity.class);
            dataIntent.putStringArrayListExtra("profilenamecheck", profileNames);
            startActivityForResult(dataIntent, 101);
        }
    };

    private void applyTheme() {
        if (titleBar != null)
            titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        if (addButton != null)
            addButton.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "btn_plus_floating"));
    }

    /**
     * Runs on LoadProfilesTask's background thread, appending each row to profiles and its name to
     * profileNames, both emptied in onPreExecute. A null or empty cursor adds nothing.
     */
    private void loadProfilesFromDb() {
        LockDatabase db = new LockDatabase(getActivity());
        db.open();
        Cursor cursor = db
                .query("local_lock_app_list_profile");

        if ((cursor != null) && (cursor.getCount() > 0)) {
            while (cursor.moveToNext()) {
                ThemeDetails app = new ThemeDetails();
                app.id = cursor.getString(cursor.getColumnIndex(DbColumns.idColumn));
                app.name = cursor.getString(cursor
                        .getColumnIndex(DbColumns.profileNameColumn));
                app.type = cursor.getString(cursor
                        .getColumnIndex(DbColumns.displayPackageNameColumn));
                app.imageUrl = cursor
                        .getString(cursor
                                .getColumnIndex(DbColumns.packageNameStringColumn));
                profiles.add(app);
                profileNames.add(app.name);
            }
        }
        if (cursor != null)
            cursor.close();
        db.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from CreateProfileActivity (request 101) that ended with RESULT_OK are
        // applied; leaving that screen any other way changes nothing.
        if (resultCode == RESULT_OK && requestCode == 101) {
            LockDatabase db = new LockDatabase(getActivity());
            db.open();
            ContentValues contentValues;
            String where;
            if (!data.hasExtra("delete")) {
                String id = data.getStringExtra("id");
                String profilename = data.getStringExtra("ProfileName");
                String packageNameString = data.getStringExtra("PackageNameString");
                String[] packageList = packageNameString.split(",");
                String imagePackageString = "";
                // Keeps the first nine packages (indices 0 through 8) for the display column; e.g.
                // twelve packages give a display string of the first nine, while the full list is
                // stored unchanged.
                for (int i = 0; i < packageList.length; i++) {
                    if (i <= 8) {
                        if (imagePackageString.length() == 0) {
                            imagePackageString = packageList[i];
                        } else {
                            imagePackageString = imagePackageString + "," + packageList[i];
                        }
                    }
                }
                // Quotes are doubled so the value stays a single SQL literal
                where = DbColumns.idColumn + " == '" + (id == null ? null : id.replace("'", "''")) + "'";
                Cursor cursor = db
                        .queryWithSelection("local_lock_app_list_profile", where);

                // A row with this id is updated in place; when no row matches, the profile is
                // inserted as a new row.
                if (cursor.getCount() > 0) {

                    contentValues = new ContentValues();
                    contentValues.put(DbColumns.profileNameColumn, profilename);
                    contentValues.put(DbColumns.packageNameStringColumn, packageNameString);
                    contentValues.put(DbColumns.displayPackageNameColumn, imagePackageString);
                    db.update("local_lock_app_list_profile", where,
                            contentValues);
                    // If the edited profile is the active one, its new package list is broadcast
                    // right away so receivers see the change.
                    if (AppUtils.getStringPref(getActivity(), PreferenceKeys.whichProfileActivateKey, "").equalsIgnoreCase(id))

                    {
                        sendBroadcast(new Intent("updateProfile").putExtra("profilepkg", packageNameString), AppConfig.PERMISSION_APP_BROADCAST);
                    }
                } else {
                    contentValues = new ContentValues();
                    contentValues.put(DbColumns.profileNameColumn, profilename);
                    contentValues.put(DbColumns.packageNameStringColumn, packageNameString);
                    contentValues.put(DbColumns.displayPackageNameColumn, imagePackageString);
                    db.insert("local_lock_app_list_profile", contentValues);
                }
                cursor.close();
            } else if (data.hasExtra("delete")) {
                String name = data.getStringExtra("ProfileName");
                String id = data.getStringExtra("id");
                // Deleting the active profile first clears the active-profile preference, leaving
                // no profile active.
                if (AppUtils.getStringPref(getActivity(), PreferenceKeys.whichProfileActivateKey, "").equals(id))

                {

                    AppUtils.savePreference(getActivity(),
                            PreferenceKeys.whichProfileActivateKey, "");

                }
                // Quotes are doubled so the value stays a single SQL literal
                where = DbColumns.profileNameColumn + " == '" + (name == null ? null : name.replace("'", "''")) + "'";
                // Deletion matches rows by profile name, whereas updates match by id.
                db.delete("local_lock_app_list_profile", where);
            }
            db.close();
            // Reloads from the database so the list and the names used for duplicate checks
            // reflect the change.
            new LoadProfilesTask().execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_profile_list);
        addButton = (ImageView) findViewById(R.id.imgaddprofile);
        addButton.setOnClickListener(addProfileClickListener);

        profileList = (ListView) findViewById(R.id.lstprofile);
        profileAdapter = new ProfileLockAdapter(getActivity(), setDefaultClickListener);
        profileList.setAdapter(profileAdapter);
        profileAdapter.setProfiles(profiles);
        profileList.setOnItemClickListener(profileItemClickListener);
        loadingDialog = new LoadingIndicator(getActivity(), true);
        // This list is replaced again when LoadProfilesTask's onPreExecute assigns fresh lists and
        // rebinds the adapter.
        profiles = new ArrayList<ThemeDetails>();
        titleBar = (LinearLayout) findViewById(R.id.lay_title_bar);
        applyTheme();
        new LoadProfilesTask().execute();
    }

    // AsyncTask class to fetch previous lock details
    private class LoadProfilesTask extends AsyncTask<String, String, String> {

        protected String loadProfilesInBackground(String... params) {
            loadProfilesFromDb();
            return null;
        }

        /**
         * Back on the UI thread: hides the loading indicator and binds the filled list.
         */
        protected void onLoadDone(String result) {
            super.onPostExecute(result);
            loadingDialog.dismissDialog();
            profileAdapter.setProfiles(profiles);
        }

        @Override
        protected String doInBackground(String... params) {
            return loadProfilesInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onLoadDone(result);
        }

        /**
         * Fresh lists are created on the UI thread before the background load, so reloads don't
         * append to the previous rows or repeat names.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            profiles = new ArrayList<ThemeDetails>();
            profileNames = new ArrayList<String>();
            profileAdapter.setProfiles(profiles);
            loadingDialog.run();
        }

    }
}
