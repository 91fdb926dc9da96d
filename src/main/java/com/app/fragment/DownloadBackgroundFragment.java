/*
 * Shows a paged grid of downloadable background images from a remote API and saves a tapped image
 * as a jpg on external storage. initViews reads the screen size and the names of jpgs already
 * saved, then loadImages posts a request whose ImagesResponseHandler turns the JSON "data" array
 * into adapter items. Scrolling to the bottom requests the next page, guarded by the loading and
 * endReached flags shared with the handler. A tap runs ImageDownloadTask, which writes the file,
 * shows progress in a dialog and then removes the item from the grid.
 */
package com.app.fragment;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.app.adapter.BackgroundImageAdapter;
import com.app.common.ApiUrls;
import com.app.common.AppConfig;
import com.app.common.AppUtils;
import com.app.common.DefaultValues;
import com.app.common.ErrorLogger;
import com.app.model.ImageList;
import com.app.views.LoadingIndicator;
import com.ixnotix.applock.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadBackgroundFragment extends Fragment implements AbsListView.OnScrollListener {

    private GridView gridView;

    private BackgroundImageAdapter adapter;
    private AsyncHttpClient httpClient;

    private MaterialDialog progressDialog;
    private String tag=DownloadBackgroundFragment.class.getSimpleName();
    private LoadingIndicator progressIndicator;
    private TextView emptyMessage;
    /**
     * Comma-separated ids sent as "except". It starts from the saved jpg names and grows with
     * every item id received, so it only gets longer while the fragment lives.
     */
    private String exceptIds = "";
    /**
     * Fallback sizes used until initViews reads the real display metrics. They feed the width and
     * height in each image URL.
     */
    private int screenHeight = 1280;
    private int screenWidth = 720;
    private NestedScrollView scrollView;

    /**
     * Passes the tapped item's full-size url as the task parameter, and the position so the item
     * can be removed after a successful save.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            new ImageDownloadTask(position, adapter.getItemAt(position)).execute(new String[]{adapter.getItemAt(position).url});

        }
    };

    /**
     * Must run before loadImages, since the request and the no-network message use emptyMessage,
     * adapter and exceptIds set here.
     */
    private void initViews(View v){

        scrollView = (NestedScrollView) v.findViewById(R.id.nestedScrollView);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        emptyMessage = (TextView) v.findViewById(R.id.txtnothememsg);
        emptyMessage.setVisibility(View.GONE);
        gridView = (GridView) v.findViewById(R.id.gridview);
        adapter = new BackgroundImageAdapter(getActivity());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(onItemClickListener);
        gridView.setOnScrollListener(this);
        progressIndicator = new LoadingIndicator(getActivity(), true);
        // The folder is only read here. ImageDownloadTask creates it on the first save.
        File tempFile = new File(Environment.getExternalStorageDirectory() + File.separator + AppConfig.backgroundFolder);
        if (tempFile.exists()) {
            exceptIds = AppUtils.getJpgNamesCsv(tempFile.getAbsolutePath());
        }
        ErrorLogger.logError("exceptString", "exceptString " + exceptIds);

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // diff is 0 only when the bottom of the last child lines up with the bottom of the
                // visible area, which means the scroll view is at its end.
                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                int diff = (view.getBottom() - (scrollView.getHeight() + scrollView
                        .getScrollY()));

                if (diff == 0) {
                    int count = gridView.getCount();

                    ErrorLogger.logError("OnScrollListener", "getLastVisiblePosition()=" + gridView.getLastVisiblePosition()+" count="+count);
                    // Example: count 10 and last visible position 9 give 10 - 9 - 1 = 0, so the
                    // next page loads. loading must be true, as set by the previous onFinish, and
                    // endReached must be false.
                    if (count > 0 && loading && !endReached && (count - gridView.getLastVisiblePosition() - 1) == 0) {
                        // Cleared before the request so further scroll events cannot start a
                        // second one until onFinish sets it true again.
                        loading = false;
                        loadImages();
                    }
                }
            }
        });

        // The first load runs while loading is false, so scroll events cannot trigger another load
        // until this request finishes.
        loadImages();
    }

    /**
     * page counts full pages received and is sent as "start". loading is true when a
     * scroll-triggered load is allowed. endReached is set once a response holds other than 10
     * items.
     */
    private int page = 0;
    private boolean loading = false;
    private boolean endReached = false;

    /**
     * Any running request is cancelled before a new client is made, so this fragment has at most
     * one page request in flight. Without a network connection no request starts, so onFinish does
     * not run and loading keeps its value.
     */
    public void loadImages() {

        if (AppUtils.isNetworkConnected(getActivity())) {
            if (httpClient != null) {
                httpClient.cancelRequests(getActivity(), true);
            }
            httpClient = new AsyncHttpClient();
            httpClient.setTimeout(DefaultValues.timeoutMillis);
            RequestParams params = new RequestParams();
            params.put("id", AppConfig.tokenValue + "");
            params.put("start", "" + page);
            params.put("except", exceptIds);
            // Page size. The handler compares the result length with the same 10 to decide whether
            // more pages exist.
            params.put("len", "10");
            ErrorLogger.logError(tag, "params " + params.toString());
            httpClient.post(getActivity(), ApiUrls.getUpdateDataUrl() + "awimages", params, new ImagesResponseHandler());
        }else{
            emptyMessage.setText(getString(R.string.check_internet_connection_download_background));
            emptyMessage.setVisibility(View.VISIBLE);
        }
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_download, null);
        initViews(v);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (httpClient != null) {
                httpClient.cancelRequests(getActivity(), true);
                httpClient = null;
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    public class ImagesResponseHandler extends AsyncHttpResponseHandler {


        @Override
        public void onStart() {
            super.onStart();
            ErrorLogger.logError("onStart", "onStart");
                // Shows the loading indicator for every page request, including scroll-triggered
                // ones.
                progressIndicator.run();


        }


        @Override

        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {

                String response = new String(responseBody, "UTF-8");
                ErrorLogger.logError("response", "response " + response+ " statusCode "+statusCode);

                // An empty body adds nothing. onFinish still runs and updates the empty message.
                if(response.length()>0) {
                    try {

                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray arr = jsonObject.getJSONArray("data");
                        ArrayList<ImageList.ImageItem> imageList = new ArrayList<>();
                        // Exactly 10 items means another page may exist. Any other count,
                        // including 0, marks the end, so no further scroll loads start.
                        if(arr.length()==10)
                        {
                            page++;
                        }else{
                            endReached = true;
                        }
                        // Skips building items when the fragment is detached, although page and
                        // endReached were already updated above.
                        if (getActivity() != null){


                            for (int i = 0; i < arr.length(); i++) {
                                ImageList list = new ImageList();
                                ImageList.ImageItem item = list.new ImageItem();
                                item.id = arr.getJSONObject(i).getString("id");
                                item.name = arr.getJSONObject(i).getString("name");

                                // The full-size URL asks for the image at screen size and the
                                // thumbnail at one third of the screen width with height 0. For a
                                // 720x1280 screen that gives 720x1280 and 240x0.
                                String temp_url_grid = ApiUrls.getUpdateDataUrl()+"awfile/" + AppConfig.tokenValue + item.id+"1234567890/" + screenWidth + "x" + screenHeight + "/center/wallpaper.jpg";
                                String temp_url_thumb = ApiUrls.getUpdateDataUrl()+"awfile/" + AppConfig.tokenValue + item.id+"1234567890/" + screenWidth/3 + "x0/center/wallpaper.jpg";
                                ErrorLogger.logError(tag, "temp_url_grid " + temp_url_grid);
                                item.url = temp_url_grid;
                                item.thumbnailUrl = temp_url_thumb;
                                // Each received id is appended so later requests exclude it too.
                                if (exceptIds.length() > 0) {
                                    exceptIds = exceptIds + "," + item.id;
                                } else {
                                    exceptIds = item.id;
                                }
                                imageList.add(item);

                            }
                            // page was already incremented above, so setItems replaces the grid
                            // only when the response had fewer than 10 items and page is still 0.
                            // A first response of 10 items sets page to 1 and is appended with
                            // addItems.
                            if(page==0) {
                                adapter.setItems(imageList);
                            }else{
                                adapter.addItems(imageList);
                            }
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            ErrorLogger.logError(tag, "arg3 " + error.getMessage());
            // onFinish dismisses the indicator as well after a failure.
            progressIndicator.dismissDialog();
        }

        @Override
        public void onFinish() {
            super.onFinish();

                progressIndicator.dismissDialog();



            // Runs after both success and failure, so the empty message reflects whatever the
            // adapter holds.
            if (adapter.getCount() == 0) {

                emptyMessage.setText(R.string.no_back_msg);
                emptyMessage.setVisibility(View.VISIBLE);


            } else {
                emptyMessage.setVisibility(View.GONE);

            }

            // Re-enables scroll loading. It is set even when endReached is true, but the scroll
            // check still tests endReached.
            loading = true;

        }
    }


    /**
     * Downloads one image on a background thread into the background folder, named after the image
     * id, and updates a modal progress dialog on the UI thread.
     */
    class ImageDownloadTask extends AsyncTask<String, String, String> {

        /**
         * Stays -1 only if never set. The click listener always passes the grid position, which is
         * later used to remove the item.
         */
        private int position = -1;
        private ImageList.ImageItem image;
        File file;

        public ImageDownloadTask(int position, ImageList.ImageItem image) {
            this.position = position;
            this.image = image;

        }

        /**
         * Returns the URL on success and null on any exception, which onDownloadComplete treats as
         * a failure. The content length comes from the first connection, while the bytes are read
         * through a second stream from url.openStream.
         */
        protected String downloadImage(String... params) {
            try {
                URL url = new URL(params[0]);

                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                file = new File(Environment.getExternalStorageDirectory() + File.separator + AppConfig.backgroundFolder);
                if (!file.exists()) {
                    file.mkdirs();
                }
                String baseDir = file.getCanonicalPath();
                File target = new File(Environment.getExternalStorageDirectory() + File.separator + AppConfig.backgroundFolder + File.separator + image.id + ".jpg");
                // The canonical target path must lie inside the folder, so an id containing
                // segments such as "../" is rejected with an IOException before any file is
                // opened.
                if (!target.getCanonicalPath().startsWith(baseDir + File.separator)) {
                    input.close();
                    throw new IOException("Invalid image id: " + image.id);
                }
                file = target;
                OutputStream output = new FileOutputStream(file.getAbsolutePath());

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {
                        // Percentage of bytes read. For example, 512 of 2048 bytes gives 512 * 100
                        // / 2048 = 25. When the length is unknown (-1) or 0, no progress is
                        // published.
                        publishProgress(new String[]{"" + (int) (total * 100 / fileLength)});
                    }
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                return params[0];
            } catch (Exception e) {
                ErrorLogger.logError("Error: ", e.getMessage());
            }

            return null;
        }

        /**
         * Runs on the UI thread. It dismisses the dialog opened in onPreExecute before checking
         * the result.
         */
        protected void onDownloadComplete(String downloadedUrl) {
            try {
                progressDialog.dismiss();
                if (downloadedUrl == null) {
                    AppUtils.showToast(getActivity(), R.string.failed_to_load);
                    return;
                }
                // Sends "refresh" only to receivers holding the app permission, then registers the
                // file with the media scanner and drops the item from the grid.
                getActivity().sendBroadcast(new Intent("refresh"), AppConfig.PERMISSION_APP_BROADCAST);
                AppUtils.showToast(getActivity(), R.string.image_download_success);
                if (position >= 0) {
                    MediaScannerConnection.scanFile(getActivity(),
                            new String[]{file.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                    adapter.removeItem(position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * progress[0] is the integer percentage string sent by publishProgress.
         */
        protected void updateProgress(String... progress) {
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadImage(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onDownloadComplete(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so it stays until onDownloadComplete dismisses it.
            // progress(false, 100) gives a determinate bar from 0 to 100.
            progressDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.download_img)
                    .cancelable(false)
                    .content(R.string.please_wait)
                    .progress(false, 100)
                    .show();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            updateProgress(progress);
        }

    }

    /**
     * Paging is driven by the scroll view listener in initViews, not by these grid callbacks,
     * which do nothing.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }



}
