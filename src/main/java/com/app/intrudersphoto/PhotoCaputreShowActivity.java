/*
 * Shows captured photos in a grid. initViews gives the adapter an empty list, then LoadPhotosTask
 * shows a loading indicator, reads the items through AppUtils.getBackupPhotoItems on a worker
 * thread, and hands them to the adapter on the UI thread. Tapping a photo opens
 * ShowIntrudersPhotoActivity with its url and name, and the delete button removes the file and its
 * grid entry. After loading, the isIntruderPhotoAddedKey preference is reset to zero.
 */
package com.app.intrudersphoto;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.adapter.PhotoCaptureAdapter;
import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.common.PreferenceKeys;
import com.app.model.ImageList;
import com.app.views.LoadingIndicator;
import com.ixnotix.applock.BaseActivity;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class PhotoCaputreShowActivity extends BaseActivity {
    private GridView photoGrid;
    private TextView emptyText;
    private PhotoCaptureAdapter photoAdapter;
    /**
     * loadPhotos replaces this with a new list on the worker thread, so the adapter keeps the
     * empty list from initViews until publishPhotos passes it the new one.
     */
    private ArrayList<ImageList.ImageItem> photos = new ArrayList<>();
    private LoadingIndicator loader;
    private LinearLayout titleBar;
    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                // The tag must be an Integer position; this unboxing cast throws for any other
                // type.
                int position = (int) view.getTag();
                // The entry is removed from the adapter only when AppUtils.deleteFile reports
                // success, so a failed delete leaves the photo listed.
                if (AppUtils.deleteFile(photoAdapter.getPhotos().get(position).url)) {
                    photoAdapter.removePhoto(position);
                    updateEmptyState();
                }
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent photoDetail = new Intent(getActivity(), ShowIntrudersPhotoActivity.class);
            // Prefixing "" turns a null url or name into the text "null" instead of a null extra.
            photoDetail.putExtra("Url", "" + photoAdapter.getPhotos().get(position).url);
            photoDetail.putExtra("Name", "" + photoAdapter.getPhotos().get(position).name);
            startActivity(photoDetail);
        }
    };

    private void initViews() {
        loader = new LoadingIndicator(getActivity(), true);
        emptyText = (TextView) findViewById(R.id.txtNo_intruders_recorded);
        emptyText.setVisibility(View.GONE);
        photoGrid = (GridView) findViewById(R.id.gridview);
        photoGrid.setOnItemClickListener(itemClickListener);
        photoAdapter = new PhotoCaptureAdapter(getActivity(), deleteListener);
        photoGrid.setAdapter(photoAdapter);
        photoAdapter.setPhotos(photos);
        titleBar = (LinearLayout) findViewById(R.id.lay_title_bar);
        applyTheme();
        new LoadPhotosTask().execute();
    }

    private void applyTheme(){
        if (titleBar != null) {
            titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
    }

    private void loadPhotos() {
        photos = new ArrayList<>();
        photos.addAll(AppUtils.getBackupPhotoItems(true));
        ErrorLogger.logError("backgroundlist", "backgroundlist " + photos.size());
    }

    /**
     * The grid stays visible in both branches; only the empty-state text toggles, and it shows
     * when the adapter has no items.
     */
    public void updateEmptyState() {
        if (photoAdapter.getCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            photoGrid.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            photoGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * doInBackground delegates to loadPhotosInBackground and onPostExecute to publishPhotos. The
     * list is therefore built on a worker thread and applied to the adapter only on the UI thread.
     * The result string is always null.
     */
    public class LoadPhotosTask extends AsyncTask<String, Void, String> {
        protected String loadPhotosInBackground(String[] params) {
            loadPhotos();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            publishPhotos(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loader.run();
        }

        protected void publishPhotos(String result) {
            super.onPostExecute(result);
            photoAdapter.setPhotos(photos);
            updateEmptyState();
            // Dismisses the indicator that onPreExecute started, after the adapter has been
            // updated.
            loader.dismissDialog();
            // The flag is reset to zero only after the loaded list has been shown.
            AppUtils.savePreference(getActivity(), PreferenceKeys.isIntruderPhotoAddedKey, DefaultValues.stringZero);
        }

        @Override
        protected String doInBackground(String... strings) {
            return loadPhotosInBackground(strings);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_capture_show);
        initViews();
    }
}
