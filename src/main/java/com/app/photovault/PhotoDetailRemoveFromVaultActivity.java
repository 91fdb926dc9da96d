/*
 * Lists photos held in the vault for one folder and moves the chosen ones back to the folder's
 * original directory. The intent supplies the vault file names, the folder title and the restore
 * directory. The selected paths go through a confirmation dialog whose restore callback starts a
 * background task. Each file is renamed back with a .jpg suffix, its vault row is deleted, and the
 * new location is passed to the media scanner. When the last scan reports back, the progress
 * dialog closes and the activity finishes with RESULT_OK.
 */
package com.app.photovault;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.adapter.PhotoDetailVaultAdapter;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.database.DbColumns;
import com.app.database.VaultDatabase;
import com.app.dialog.DialogHelper;
import com.app.model.ItemOption;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixnotix.applock.BaseActivity;
import com.ixnotix.applock.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class PhotoDetailRemoveFromVaultActivity extends BaseActivity {

    private String folderName = "";
    private FrameLayout titleBar;
    private TextView titleView;
    private ImageLoader imageLoader;
    private GridView gridView;
    private PhotoDetailVaultAdapter gridAdapter;
    private ImageView backButton;
    private TreeSet<String> imagePaths = new TreeSet<>();
    private TextView selectAllView, removeFromVaultView;
    private DialogHelper fileMover;
    private String tag = PhotoDetailRemoveFromVaultActivity.class.getSimpleName();
    /**
     * Restore target from the OriginalImagePath extra. It is created in initViews if missing, and
     * every restored file goes into it.
     */
    private String originalPath = "";
    /**
     * Grid items, where name holds the full vault path and description holds the bare vault file
     * name from the intent.
     */
    private ArrayList<ItemOption> photoItems = new ArrayList<ItemOption>();
    private VaultDatabase vaultDatabase;

    View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            gridAdapter.toggleSelection(position);
        }
    };
    private boolean allSelected = false;
    View.OnClickListener selectAllClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // selectAll gets the value saved by the previous click before the flag flips, starting
            // with false.
            gridAdapter.selectAll(allSelected);
            if (allSelected) {
                allSelected = false;
            } else {
                allSelected = true;
            }
        }
    };

    private ArrayList<String> selectedPaths = new ArrayList<String>();
    View.OnClickListener removeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The selection flags are read from the adapter, but the paths are taken from
            // photoItems at the same index. This assumes the adapter keeps items in the order
            // setPhotos received them.
            selectedPaths = new ArrayList<String>();
            for (int i = 0; i < gridAdapter.getPhotos().size(); i++) {
                if (gridAdapter.getPhotos().get(i).enabled) {
                    selectedPaths.add(photoItems.get(i).name);
                }
            }
            if (selectedPaths.size() > 0) {
                fileMover.showRemoveFromVaultDialog(PhotoDetailRemoveFromVaultActivity.this, vaultCallback, selectedPaths);
            }
        }
    };

    /**
     * Reuses the add screen's callback type. Only the restore branch acts, and it starts the
     * background task with the confirmed vault paths.
     */
    private PhotoDetailAddVaultActivity.MoveCallback vaultCallback = new PhotoDetailAddVaultActivity.MoveCallback() {

        @Override
        public void onMoveToVault(ArrayList<String> vaultPathList) {

        }

        @Override
        public void onRestoreFromVault(ArrayList<String> vaultPathList) {
            new RestoreFilesTask(vaultPathList).execute();
        }
    };

    /**
     * Shows the progress dialog and then restores files on a worker thread. The final scan
     * callback closes the dialog, not onPostExecute.
     */
    private class RestoreFilesTask extends AsyncTask<String, Integer, String> {
        private ArrayList<String> paths = new ArrayList<String>();

        private RestoreFilesTask(ArrayList<String> vaultPathList) {
            this.paths = vaultPathList;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            AppUtils.showProgressDialog(PhotoDetailRemoveFromVaultActivity.this);
        }

        @Override
        protected String doInBackground(String... strings) {

            removeFiles(paths);
            return null;
        }
    }

    private int totalCount = 0;
    private AtomicInteger scannedCount = new AtomicInteger();

    /**
     * The restored name is the vault name plus ".jpg", so vault file "photo_1" comes back as
     * "photo_1.jpg".
     */
    private String toVaultFileName(String fullname) {
        return fileName(fullname) + ".jpg";
    }

    private void moveFile(String sourcePath, String destPath, String fullname) {
        File sourceFile = new File(sourcePath);
        File destFile = new File(destPath);
        // Only an existing, non-empty vault file is renamed, and its vault row is deleted only
        // after a successful rename, so a failed move keeps its record.
        if (sourceFile.exists() && sourceFile.length() > 0) {
            if (sourceFile.renameTo(destFile)) {
                // Drop the vault record of the restored photo
                String whereClause = DbColumns.imageNameColumn + " == '" + fileName(fullname).replace("'", "''") + "'";
                // The match is by vault file name only. Single quotes are doubled so that a name
                // such as "it's" stays one SQL string literal.
                vaultDatabase.delete("local_photo_vault", whereClause);
            } else {
                ErrorLogger.logError("MoveFile", "Move file failed.");
            }
        } else {
            ErrorLogger.logError("MoveFile", "Move file failed.");
        }

        // The restored location is scanned even after a failed move, so every path still counts
        // toward totalCount.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{destFile.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // The scan that brings the count to totalCount closes the dialog and
                        // finishes the screen. runOnUiThread moves that work onto the UI thread.
                        if (scannedCount.incrementAndGet() == totalCount) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ErrorLogger.logError("scan", "file was scanned seccessfully:");
                                    AppUtils.dismissProgressDialog();
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                        }
                    }
                });
    }

    private void removeFiles(ArrayList<String> vaultPathlist) {
        // Runs on the worker thread with one database connection for the whole batch, and
        // totalCount is fixed before the first scan is requested.
        totalCount = vaultPathlist.size();
        vaultDatabase = new VaultDatabase(this);
        vaultDatabase.open();
        ErrorLogger.logError("AddtoVault", "VaultPathList size " + vaultPathlist.size());
        for (int i = 0; i < vaultPathlist.size(); i++) {
            String imagePath = vaultPathlist.get(i);
            // The vault path and file name are joined with no separator, so getPhotoVaultPath must
            // end with one. initViews builds its item paths the same way.
            File sourceFile = new File(AppUtils.getPhotoVaultPath() + fileName(vaultPathlist.get(i)));
            // Every selected file goes to the same originalPath directory, which is created here
            // if it does not exist yet.
            File destinationDirectory = new File(originalPath);
            if (!destinationDirectory.exists()) {
                destinationDirectory.mkdirs();
            }
            File destinationFile = new File(destinationDirectory.getAbsolutePath() + File.separator
                    + toVaultFileName(vaultPathlist.get(i)));
            moveFile(sourceFile.getAbsolutePath(), destinationFile.getAbsolutePath(), imagePath);
        }
        AppUtils.exportDatabase("Applock", this);
        vaultDatabase.close();
    }

    /**
     * Returns the text after the last slash, or the whole path when it has no slash. Empty input
     * gives an empty result.
     */
    private String fileName(String path) {
        if (path.length() > 0) {
            return path.substring(path.lastIndexOf("/") + 1, path.length());
        } else {
            return "";
        }
    }

    /**
     * Fills the grid from the folderImages set of vault names and reads the folderName title and
     * the OriginalImagePath restore directory from the intent.
     */
    private void initViews() {
        if (!((getIntent() != null) || (getIntent().hasExtra("folderName")) || (getIntent().hasExtra("folderImages"))
                || (getIntent().hasExtra("OriginalImagePath")))) {
            return;
        }  else {
            imageLoader = AppUtils.getImageLoader(getApplicationContext());
            fileMover = new DialogHelper();
            imagePaths = new TreeSet<String>();

            folderName = getIntent().getStringExtra("folderName");
            imagePaths = (TreeSet<String>) getIntent().getSerializableExtra("folderImages");
            Iterator<String> itr = imagePaths.iterator();
            while (itr.hasNext()) {
                ItemOption itemOption = new ItemOption();
                String imageName = itr.next();
                // The grid loads the file from the vault directory, while the bare name is kept as
                // the description.
                itemOption.name = AppUtils.getPhotoVaultPath() + imageName;
                itemOption.description = imageName;
                itemOption.enabled = false;
                photoItems.add(itemOption);
            }
            originalPath = getIntent().getStringExtra("OriginalImagePath");
            // The OriginalImagePath extra must be present, since length() is called on it. An
            // empty path skips creating the directory.
            if (originalPath.length() > 0) {
                File file = new File(originalPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }

            selectAllView = (TextView) findViewById(R.id.txtselectall);
            // Each of the four controls is null-checked, so the layout may leave any of them out.
            // The grid below is not checked.
            if (selectAllView != null) {
                selectAllView.setOnClickListener(selectAllClickListener);
            }

            removeFromVaultView = (TextView) findViewById(R.id.txtremovetovault);
            if (removeFromVaultView != null) {
                removeFromVaultView.setOnClickListener(removeClickListener);
            }
            titleView = (TextView) findViewById(R.id.txttitle);
            if (titleView != null) {
                titleView.setText(folderName);
            }
            backButton = (ImageView) findViewById(R.id.imgback);
            if (backButton != null) {
                backButton.setOnClickListener(backClickListener);
            }

            gridView = (GridView) findViewById(R.id.gridview);
            gridAdapter = new PhotoDetailVaultAdapter(this, imageLoader);
            gridView.setAdapter(gridAdapter);
            gridAdapter.setPhotos(photoItems);
            gridView.setOnItemClickListener(itemClickListener);
            titleBar = (FrameLayout) findViewById(R.id.frm_title_bar);
            applyTitleBarTheme();
        }
    }

    private void applyTitleBarTheme() {
        if (titleBar != null) {
            titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photodetailremovevault);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the loader's memory and disk caches on destroy. imageLoader is set only inside
        // initViews.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();
    }

}
