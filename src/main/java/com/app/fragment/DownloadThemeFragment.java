/*
 * Lists downloadable themes from a remote catalog and shows only those that match a filter mode
 * saved in preferences and are not installed or ignored. Tapping one opens its store page.
 * initViews records installed apps and the saved mode, registers a receiver for "Refresh_Theme"
 * and calls loadThemes. ThemeResponseHandler stores the raw JSON array in themeData and builds the
 * visible list through filterThemes, and onFinish hands that list to the adapter. A refresh
 * broadcast clears the list so loadThemes fetches again.
 */
package com.app.fragment;

import cz.msebera.android.httpclient.Header;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.app.common.AppConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.app.adapter.ThemeAdapter;
import com.app.common.ApiUrls;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.model.ThemeCatalog;
import com.app.views.LoadingIndicator;
import com.ixnotix.applock.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadThemeFragment extends Fragment {

    private GridView gridView;
    private AsyncHttpClient httpClient;
    private ThemeAdapter adapter;
    /**
     * Cleared and refilled by filterThemes. An empty list is what lets loadThemes start a request.
     */
    private ArrayList<ThemeCatalog.ThemeEntry> themes = new ArrayList<>();
    private String tag = DownloadThemeFragment.class.getSimpleName();
    private List<ApplicationInfo> installedApps = new ArrayList<>();
    private RefreshReceiver refreshReceiver;
    /**
     * Raw "data" array from the last successful response, kept so filterThemes can rebuild the
     * list without a new request.
     */
    private JSONArray themeData = new JSONArray();

    private LoadingIndicator progressIndicator;
    /**
     * Package names of installed apps that AppUtils reports as theme packages. It is built in
     * onSuccess, and filterThemes needs it set before it runs.
     */
    private ArrayList<String> installedPackages;
    /**
     * Mode from preferences, defaulting to "1", which filterThemes maps to "pattern".
     */
    private String savedFilter;
    private TextView emptyMessage;

    /**
     * Opens the store details page for the theme id at the tapped position. If no app handles the
     * intent, the exception is caught and printed.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("market://details?id=" + themes.get(position).id)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void initViews(View v) {

        // Read once per view creation, so apps installed later are seen only after the view is
        // recreated.
        installedApps = getActivity().getPackageManager().getInstalledApplications(0);
        savedFilter = AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1");
        themes = new ArrayList<>();

        emptyMessage = (TextView) v.findViewById(R.id.txtnothememsg);
        emptyMessage.setVisibility(View.GONE);
        gridView = (GridView) v.findViewById(R.id.gridview);
        adapter = new ThemeAdapter(getActivity());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(onItemClickListener);
        adapter.setThemes(themes);
        progressIndicator = new LoadingIndicator(getActivity(), true);
        refreshReceiver = new RefreshReceiver();
        // Only broadcasts from senders holding the app permission reach the receiver. It is
        // unregistered in onDestroyView.
        getActivity().registerReceiver(refreshReceiver, new IntentFilter("Refresh_Theme"), AppConfig.PERMISSION_APP_BROADCAST, null);
        loadThemes();
    }

    /**
     * Does nothing while themes holds entries, so a refresh must clear the list first. Any earlier
     * request is cancelled before the new GET starts.
     */
    public void loadThemes() {

        ErrorLogger.logError("LoadInitialData", "LoadInitialData");

        if (themes.size() == 0) {
            if (AppUtils.isNetworkConnected(getActivity())) {
                if (httpClient != null) {
                    httpClient.cancelRequests(getActivity(), true);
                }
                httpClient = new AsyncHttpClient();
                httpClient.get(getActivity(), ApiUrls.getDownloadThemeUrl(), new ThemeResponseHandler());
            } else {
                emptyMessage.setText(getString(R.string.check_internet_connection_download_theme));
                emptyMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds themes from themeData, keeping entries whose type matches the mode and whose id is
     * neither an installed theme package nor ignored. Modes "0" to "4" map to pin, pattern,
     * password, picture and paint. Any other mode leaves the filter empty, so only entries with
     * type "" pass. With update false, the caller sets the adapter itself.
     */
    public void filterThemes(String mode, boolean update) {

        themes.clear();
        adapter.setThemes(themes);
        String filter = "";
        if (mode.equals("0")) {
            filter = "pin";
        } else if (mode.equals("1")) {
            filter = "pattern";
        } else if (mode.equals("2")) {
            filter = "password";
        } else if (mode.equals("3")) {
            filter = "picture";
        } else if (mode.equals("4")) {
            filter = "paint";
        }
        try {
            // A missing key in any entry throws JSONException and ends the loop, keeping the
            // entries added before it.
            for (int i = 0; i < themeData.length(); i++) {
                ThemeCatalog tmp = new ThemeCatalog();
                ThemeCatalog.ThemeEntry entry = tmp.new ThemeEntry();
                entry.imageUrl = themeData.getJSONObject(i).getString("image");
                entry.name = themeData.getJSONObject(i).getString("name");
                entry.id = themeData.getJSONObject(i).getString("id");
                entry.type = themeData.getJSONObject(i).getString("type");
                if (!installedPackages.contains(entry.id) && entry.type.equals(filter) && !AppUtils.isIgnoredThemePackage(getActivity(), entry.id)){
                    themes.add(entry);
                }else{
                    ErrorLogger.logError(tag,"1");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (update)
            adapter.setThemes(themes);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_download, null);
        initViews(v);
        return v;
    }

    private boolean destroyed = false;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            getActivity().unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            try {
                destroyed = true;
                if (httpClient != null) {
                    httpClient.cancelRequests(getActivity(), true);
                    httpClient = null;
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class ThemeResponseHandler extends AsyncHttpResponseHandler {


        @Override
        public void onStart() {
            super.onStart();
            ErrorLogger.logError("onStart", "onStart");
            progressIndicator.run();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            try {
                ErrorLogger.logError(tag, "1");
                String response = new String(responseBody, "UTF-8");
                ErrorLogger.logError(tag, "2");
                if(response.length()>0) {
                    ErrorLogger.logError(tag, "3 "+response);
                    try {
                        // A detached fragment keeps the previous themeData and list. onFinish
                        // still runs.
                        if (getActivity() == null)
                            return;
                        installedPackages = new ArrayList<>();
                        for (ApplicationInfo appInfo : installedApps) {
                            if (AppUtils.isThemePackage(getActivity(), appInfo.packageName)) {
                                installedPackages.add(appInfo.packageName);
                            }
                        }

                        JSONObject jsonObject = new JSONObject(response);
                        themeData = jsonObject.getJSONArray("data");
                        // update is false because onFinish passes themes to the adapter after both
                        // success and failure.
                        filterThemes(savedFilter, false);


                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    ErrorLogger.logError(tag, "4");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Only logs. onFinish dismisses the indicator and shows the empty message.
            ErrorLogger.logError(tag, "arg3 " + error.getMessage());
        }

        @Override
        public void onFinish() {
            super.onFinish();
            adapter.setThemes(themes);
            ErrorLogger.logError("onFinish", "onFinish");
            progressIndicator.dismissDialog();
            // Empty after a failure, an empty catalog, or when every entry was filtered out.
            if (themes.size() == 0) {

                emptyMessage.setText(R.string.no_theme_msg);
                emptyMessage.setVisibility(View.VISIBLE);

            } else {
                emptyMessage.setVisibility(View.GONE);
            }
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing first is what lets loadThemes pass its empty-list check and fetch again.
            themes.clear();
            loadThemes();
        }
    }
}
