package com.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.app.adapter.BackgroundDeleteAdapter;
import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.model.ImageList;
import com.app.views.LoadingIndicator;
import com.ixnotix.applock.R;
import com.ixnotix.applock.ShowBackgroundPaintActivity;
import com.ixnotix.applock.ShowBackgroundPasswordActivity;
import com.ixnotix.applock.ShowBackgroundPatternActivity;
import com.ixnotix.applock.ShowBackgroundPictureActivity;
import com.ixnotix.applock.ShowBackgroundPinActivity;

import java.util.ArrayList;

//this class lists the downloaded / gallery backgrounds saved on the device
public class InstallBackgroundFragment extends Fragment {

    /* Member variables */
    private GridView gridView;
    private TextView emptyMessage;
    private BackgroundDeleteAdapter adapter;
    private LoadingIndicator loadingIndicator;
    private RefreshReceiver refreshReceiver;
    private String TAG = InstallBackgroundFragment.class.getSimpleName();

    /* Event listeners */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String path = adapter.getItemAt(position).url;
            String lockType = AppUtils.getStringPref(getActivity(), PreferenceKeys.lockTypeKey, "1");
            Intent intent = null;
            if (lockType.equals("1")) {
                intent = new Intent(getActivity(), ShowBackgroundPatternActivity.class);
            } else if (lockType.equals("0")) {
                intent = new Intent(getActivity(), ShowBackgroundPinActivity.class);
            } else if (lockType.equals("2")) {
                intent = new Intent(getActivity(), ShowBackgroundPasswordActivity.class);
            } else if (lockType.equals("3")) {
                intent = new Intent(getActivity(), ShowBackgroundPictureActivity.class);
            } else if (lockType.equals("4")) {
                intent = new Intent(getActivity(), ShowBackgroundPaintActivity.class);
            }
            if (intent != null) {
                intent.putExtra("file", path);
                startActivity(intent);
            }
        }
    };

    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int position = (Integer) v.getTag();
                String path = adapter.getItemAt(position).url;
                AppUtils.deleteFile(path);
                adapter.removeItem(position);
                if (path.equals(AppUtils.getStringPref(getActivity(), PreferenceKeys.backgroundThemePerfectKey, ""))) {
                    AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemePerfectKey, "");
                    AppUtils.savePreference(getActivity(), PreferenceKeys.backgroundThemeChangePerfectKey, true);
                }
                updateEmptyMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /* Methods */
    private void initViews(View view) {
        loadingIndicator = new LoadingIndicator(getActivity(), true);
        emptyMessage = (TextView) view.findViewById(R.id.txtnothememsg);
        emptyMessage.setVisibility(View.GONE);

        gridView = (GridView) view.findViewById(R.id.gridview);
        gridView.setOnItemClickListener(itemClickListener);
        adapter = new BackgroundDeleteAdapter(getActivity(), deleteClickListener);
        gridView.setAdapter(adapter);

        refreshReceiver = new RefreshReceiver();
        getActivity().registerReceiver(refreshReceiver, new IntentFilter("refresh"), AppConfig.PERMISSION_APP_BROADCAST, null);
    }

    private void updateEmptyMessage() {
        if (adapter.getCount() == 0) {
            emptyMessage.setText(getString(R.string.no_background_msg));
            emptyMessage.setVisibility(View.VISIBLE);
        } else {
            emptyMessage.setVisibility(View.GONE);
        }
    }

    public void loadBackgroundsIfEmpty() {
        if (adapter != null && adapter.getCount() == 0) {
            new LoadBackgroundsTask().execute();
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            new LoadBackgroundsTask().execute();
        }
    }

    private class LoadBackgroundsTask extends AsyncTask<Void, Void, ArrayList<ImageList.ImageItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingIndicator.run();
        }

        @Override
        protected ArrayList<ImageList.ImageItem> doInBackground(Void... params) {
            return AppUtils.getVaultPhotoItems();
        }

        @Override
        protected void onPostExecute(ArrayList<ImageList.ImageItem> backgrounds) {
            publishResult(backgrounds);
        }

        protected void publishResult(ArrayList<ImageList.ImageItem> backgrounds) {
            super.onPostExecute(backgrounds);
            loadingIndicator.dismissDialog();
            if (getActivity() == null) {
                ErrorLogger.logError(TAG, "fragment detached");
                return;
            }
            adapter.setItems(backgrounds);
            updateEmptyMessage();
        }
    }

    /* Overriden methods */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, null);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            getActivity().unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
