/*
 * Lists image paths from the launching intent in a selectable grid and moves the chosen files into
 * the photo vault directory. The selected paths go through a confirmation dialog whose callback
 * starts a background task. That task renames each file into the vault, records it in the vault
 * database and hands the old path to the media scanner. A shared counter of finished scans closes
 * the progress dialog and finishes the activity with RESULT_OK once every file has been scanned.
 */
package com.app.photovault;

import android.content.ContentValues;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class PhotoDetailAddVaultActivity extends BaseActivity {

    private String folderName = "";
    private FrameLayout titleBar;
    private TextView titleView;
    private ImageLoader imageLoader;
    private GridView gridView;
    private PhotoDetailVaultAdapter gridAdapter;
    private ImageView backButton;
    private TextView selectAllView, addToVaultView;
    /**
     * One grid item per path from the intent. Name and description both hold the full path, and
     * enabled is read as the selection flag.
     */
    private ArrayList<ItemOption> photoItems = new ArrayList<ItemOption>();
    private TreeSet<String> imagePaths = new TreeSet<String>();
    private DialogHelper fileMover;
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

            // selectAll receives the value stored by the previous click before the flag flips, so
            // the first click passes false and the second passes true.
            gridAdapter.selectAll(allSelected);
            if (allSelected) {
                allSelected = false;
            } else {
                allSelected = true;
            }
        }
    };


    private ArrayList<String> selectedPaths = new ArrayList<String>();
    View.OnClickListener addToVaultClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Rebuilt on each click from the items the adapter currently marks enabled. When
            // nothing is selected, no dialog appears.
            selectedPaths = new ArrayList<String>();
            for (int i = 0; i < gridAdapter.getPhotos().size(); i++) {
                if (gridAdapter.getPhotos().get(i).enabled) {
                    selectedPaths.add(gridAdapter.getPhotos().get(i).name);
                }
            }
            if (selectedPaths.size() > 0) {
                fileMover.showAddToVaultDialog(PhotoDetailAddVaultActivity.this, vaultCallback, selectedPaths);
            }
        }
    };

    /**
     * Only the move branch does any work here: it starts the background move with the paths the
     * dialog confirmed. The restore branch has no effect on this screen.
     */
    private MoveCallback vaultCallback = new MoveCallback() {

        @Override
        public void onMoveToVault(ArrayList<String> vaultPathList) {
            ErrorLogger.logError("AddtoVault", "VaultPathList size " + vaultPathList.size());
            new MoveFilesTask(vaultPathList).execute();
        }

        @Override
        public void onRestoreFromVault(ArrayList<String> vaultPathList) {
        }
    };

    /**
     * Callback contract between the dialog helper and both vault screens. This screen acts only on
     * onMoveToVault, and the restore screen acts only on onRestoreFromVault.
     */
    public static interface MoveCallback {
        public void onMoveToVault(ArrayList<String> vaultPathList);

        public void onRestoreFromVault(ArrayList<String> vaultPathList);
    }

    /**
     * Shows the progress dialog on the UI thread and then moves the files on a worker thread. The
     * task never closes the dialog itself; the last scan callback does.
     */
    private class MoveFilesTask extends AsyncTask<String, Integer, String> {
        private ArrayList<String> paths = new ArrayList<String>();

        private MoveFilesTask(ArrayList<String> vaultPathList) {
            this.paths = vaultPathList;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            AppUtils.showProgressDialog(PhotoDetailAddVaultActivity.this);
        }

        @Override
        protected String doInBackground(String... arrayOfString) {

            moveFiles(paths);
            return null;
        }
    }

    /**
     * totalCount is fixed before any scan is requested. scannedCount is atomic because scan
     * completions can arrive on other threads, which is also why finishing goes through
     * runOnUiThread.
     */
    private int totalCount = 0;
    private AtomicInteger scannedCount = new AtomicInteger();

    /**
     * Drops only the last extension, so "/a/b/photo.1.jpg" gives "photo.1". A name without a dot
     * makes lastIndexOf return -1, and substring then throws.
     */
    private String fileNameWithoutExtension(String fullName) {
        String fileName = fileName(fullName);
        return fileName.substring(0, fileName.lastIndexOf("."));
    }

    private void moveFile(String sourcePath, String targetPath, String fullSourcePath) {
        File sourceFile = new File(sourcePath);
        File targetFile = new File(targetPath);
        // Only an existing, non-empty source is renamed, and only a successful rename adds a vault
        // row, so a failed move leaves the database unchanged.
        if (sourceFile.exists() && sourceFile.length() > 0) {
            if (sourceFile.renameTo(targetFile)) {
                ContentValues contentValues = new ContentValues();
                // For "/sdcard/DCIM/Camera/a.jpg", the row stores the vault file name, "Camera" as
                // the folder and "/sdcard/DCIM/Camera/" as the original directory.
                contentValues.put(DbColumns.imageNameColumn, targetFile.getName());
                contentValues.put(DbColumns.folderNameColumn, parentFolderName(fullSourcePath));
                contentValues.put(DbColumns.originalPathColumn, parentPath(fullSourcePath));
                vaultDatabase.insert("local_photo_vault", contentValues);
            } else {
                ErrorLogger.logError("MoveFile", "Move file failed.");
            }
        } else {
            ErrorLogger.logError("MoveFile", "Move file failed.");
        }

        // The scan is requested whether or not the move worked, so every path counts toward
        // totalCount and the progress dialog can still close after a failure.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{sourceFile.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // Only the callback that brings the count to totalCount closes the dialog
                        // and returns RESULT_OK to the caller.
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

    private void moveFiles(ArrayList<String> vaultPathList) {
        // Runs on the worker thread, and setting totalCount before the first moveFile lets the
        // completion check see the full batch size.
        totalCount = vaultPathList.size();
        // One database connection serves the whole batch and is closed only after the export.
        vaultDatabase = new VaultDatabase(this);
        vaultDatabase.open();
        for (int i = 0; i < vaultPathList.size(); i++) {
            String imagePath = vaultPathList.get(i);
            // Rebuilds the source file from the directory part and the name part of the same path.
            File sourceFile = new File(parentPath(vaultPathList.get(i)) + File.separator + fileName(vaultPathList.get(i)));
            File destinationDirectory = new File(AppUtils.getPhotoVaultPath());
            if (!destinationDirectory.exists()) {
                destinationDirectory.mkdirs();
            }
            // Vault copies are stored without their extension, under the bare file name inside the
            // vault directory.
            String destinationPath = destinationDirectory.getAbsolutePath() + File.separator
                    + fileNameWithoutExtension(vaultPathList.get(i));
            File destinationFile = new File(destinationPath);
            // Avoids overwriting a vault file that has the same base name: if "photo" exists, the
            // loop tries "photo_1", then "photo_2", until it finds a free name.
            for (int n = 1; destinationFile.exists(); n++) {
                destinationFile = new File(destinationPath + "_" + n);
            }
            moveFile(sourceFile.getAbsolutePath(), destinationFile.getAbsolutePath(), imagePath);
        }
        AppUtils.exportDatabase("Applock", this);
        vaultDatabase.close();
    }

    /**
     * Returns the text after the last slash. A path with no slash comes back whole, because
     * lastIndexOf gives -1 and the substring starts at 0.
     */
    private String fileName(String path) {
        if (path.length() > 0) {
            return path.substring(path.lastIndexOf("/") + 1, path.length());
        } else {
            return "";
        }
    }

    /**
     * Returns the name of the directory that holds the file, so "/sdcard/DCIM/Camera/a.jpg" gives
     * "Camera". A non-empty path without a slash throws, because the substring end is -1.
     */
    private String parentFolderName(String path) {
        if (path.length() > 0) {
            String subFileName = path.substring(0, path.lastIndexOf("/"));
            return subFileName.substring(subFileName.lastIndexOf("/") + 1, subFileName.length());
        } else {
            return "";
        }
    }

    /**
     * Returns the directory part with its trailing slash, so "/sdcard/DCIM/Camera/a.jpg" gives
     * "/sdcard/DCIM/Camera/". A path with no slash gives an empty string.
     */
    private String parentPath(String path) {
        if (path.length() > 0) {
            return path.substring(0, path.lastIndexOf("/") + 1);
        } else {
            return "";
        }
    }

    /**
     * Wires the controls, fills the grid from the folderImages extra and sets the title from
     * folder_name. The extra is cast to TreeSet, so the caller must pass one.
     */
    private void initViews() {
        if (!((getIntent() != null) || (getIntent().hasExtra("folder_name")) || (getIntent().hasExtra("folderImages")))) {
            return;
        }
        else {
            imageLoader = AppUtils.getImageLoader(getApplicationContext());
            fileMover = new DialogHelper();

            selectAllView = (TextView) findViewById(R.id.txtselectall);
            selectAllView.setOnClickListener(selectAllClickListener);
            addToVaultView = (TextView) findViewById(R.id.txtaddtovault);
            addToVaultView.setOnClickListener(addToVaultClickListener);
            backButton = (ImageView) findViewById(R.id.imgback);
            backButton.setOnClickListener(backClickListener);
            imagePaths = (TreeSet<String>) getIntent().getSerializableExtra("folderImages");
            Iterator<String> itr = imagePaths.iterator();
            while (itr.hasNext()) {
                ItemOption itemOption = new ItemOption();
                itemOption.name = itr.next();
                itemOption.description = itemOption.name;
                itemOption.enabled = false;
                photoItems.add(itemOption);
            }
            // A TreeSet iterates in ascending path order, so the reversal shows the grid in
            // descending order.
            Collections.reverse(photoItems);
            gridView = (GridView) findViewById(R.id.gridview);
            gridAdapter = new PhotoDetailVaultAdapter(this, imageLoader);
            gridView.setAdapter(gridAdapter);
            gridAdapter.setPhotos(photoItems);
            gridView.setOnItemClickListener(itemClickListener);

            folderName = getIntent().getStringExtra("folder_name");
            titleView = (TextView) findViewById(R.id.txttitle);
            titleView.setText(folderName);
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
        setContentView(R.layout.photodetailaddvault);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the loader's memory and disk caches when the screen is destroyed. This relies on
        // initViews having created imageLoader.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();
    }

}
