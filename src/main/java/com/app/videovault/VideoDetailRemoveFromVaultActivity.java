/*
 * Shows the videos stored in one vault folder and moves selected ones back to their original
 * directory, deleting their rows from local_video_vault. The intent supplies the folder name, the
 * vault file names and the original directory. LoadVaultVideosTask builds thumbnails from the
 * vault copies into videoItems, which the grid adapter displays. The remove button gathers the
 * selected vault paths and opens a confirmation dialog whose restore callback starts
 * MoveFromVaultTask. moveVideos renames each file back under an .mp4 name, and the activity
 * finishes with RESULT_OK once the scan callbacks have counted up to totalCount.
 */
package com.app.videovault;

import android.database.DatabaseUtils;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.adapter.ImageVaultAdapter;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.database.DbColumns;
import com.app.database.VaultDatabase;
import com.app.dialog.DialogHelper;
import com.app.model.ImageEntry;
import com.app.photovault.PhotoDetailAddVaultActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixnotix.applock.BaseActivity;
import com.ixnotix.applock.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoDetailRemoveFromVaultActivity extends BaseActivity {

	private GridView gridView;
	private TextView selectAllButton;
	private TextView removeButton;
	private String folderName = "";
	private ImageVaultAdapter videoAdapter;
	private ImageView backButton;
	private DialogHelper dialogHelper;
	private TextView titleView;
	/**
	 * Vault file names for this folder, read from the intent; LoadVaultVideosTask joins each one
	 * to the vault path.
	 */
	private TreeSet<String> folderVideos = new TreeSet<String>();
	private String tag = VideoDetailRemoveFromVaultActivity.class.getSimpleName();
	/**
	 * Directory the videos are restored to, read from the OriginalVideoPath extra and created in
	 * initViews if it is missing.
	 */
	private String originalVideoPath = "";
	/**
	 * Shared by the loader, which fills it in the background, and the adapter; each title holds
	 * the full vault path used when restoring.
	 */
	private ArrayList<ImageEntry> videoItems = new ArrayList<ImageEntry>();
	private ImageLoader imageCache;
	private VaultDatabase vaultDatabase;
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	private FrameLayout titleBar;

	View.OnClickListener removeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			selectedPaths = new ArrayList<String>();

			// Selection flags come from the adapter's entries while paths come from videoItems at
			// the same index, so the two lists must stay in step.
			for (int i = 0; i < videoAdapter.getPhotos().size(); i++) {
				if (videoAdapter.getPhotos().get(i).selected) {
					selectedPaths.add(videoItems.get(i).title);
				}
			}
			if (selectedPaths.size() > 0) {
				dialogHelper.showRemoveFromVaultDialog(VideoDetailRemoveFromVaultActivity.this, callback, selectedPaths);
			}
		}
	};
	/**
	 * Only onRestoreFromVault is used; the remove dialog calls it with the confirmed vault paths.
	 */
	private PhotoDetailAddVaultActivity.MoveCallback callback = new PhotoDetailAddVaultActivity.MoveCallback() {

		@Override
		public void onMoveToVault(ArrayList<String> pathList) {
		}

		@Override
		public void onRestoreFromVault(ArrayList<String> vaultPathList) {
			MoveFromVaultTask task = new MoveFromVaultTask(vaultPathList);
			task.execute();
		}
	};

	/**
	 * totalCount is set before the moves start and is compared with the atomic scannedCount in
	 * each scan callback.
	 */
	private int totalCount = 0;
	private AtomicInteger scannedCount = new AtomicInteger();

	/**
	 * Restored files always get .mp4 appended, because vault copies keep no extension, e.g.
	 * <vault>/clip_1 becomes clip_1.mp4.
	 */
	private String withMp4Extension(String path) {
		return getFileName(path) + ".mp4";
	}

	View.OnClickListener selectAllListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The current flag is passed before it is flipped, so successive taps alternate the
			// argument.
			videoAdapter.selectAll(allSelected);
			if (allSelected) {
				allSelected = false;
			} else {
				allSelected = true;
			}
		}
	};
	private boolean allSelected = false;

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
			videoAdapter.toggleSelection(position);
		}
	};
	View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Renames the vault file back and, only on success, deletes the rows whose video name equals
	 * the vault file name; sqlEscapeString wraps the name in quotes, e.g. clip_1 becomes 'clip_1',
	 * so quote characters in a name stay inside the string literal.
	 */
	private void moveFile(String source, String dest, String originalPath) {

		File sourceFile = new File(source);
		File destFile = new File(dest);

		if (sourceFile.exists() && sourceFile.length() > 0) {
			boolean success = sourceFile.renameTo(destFile);
			if (success) {
				String where = DbColumns.videoNameColumn + " == "
						+ DatabaseUtils.sqlEscapeString(getFileName(originalPath));
				vaultDatabase.delete("local_video_vault", where);
			} else {
				ErrorLogger.logError("MoveFile", "Move file failed.");
			}

		} else {
			ErrorLogger.logError("MoveFile", "Move file failed.");
		}
		// The restored destination is scanned on every call, even after a failed rename, so each
		// path still adds one to scannedCount.
		MediaScannerConnection.scanFile(getApplicationContext(), new String[] { destFile.getAbsolutePath() }, null,
				new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(String path, Uri uri) {
						// Finish once every selected file has been scanned
						if (scannedCount.incrementAndGet() == totalCount) {
							// Dismissing the dialog and finishing must happen on the UI thread, so
							// the scan callback posts them.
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

	/**
	 * Runs on MoveFromVaultTask's worker thread with one database connection for the batch; every
	 * file goes to the same originalVideoPath directory.
	 */
	private void moveVideos(ArrayList<String> selectedPaths) {
		totalCount = selectedPaths.size();
		vaultDatabase = new VaultDatabase(this);
		vaultDatabase.open();
		ErrorLogger.logError("AddtoVault", "VaultPathList size " + selectedPaths.size());
		for (int i = 0; i < selectedPaths.size(); i++) {
			String path = selectedPaths.get(i);
			// The vault path is joined to the bare file name with no separator added, the same way
			// LoadVaultVideosTask builds titles.
			File source = new File(AppUtils.getVideoVaultPath() + getFileName(path));
			File vaultDir = new File(originalVideoPath);
			if (!vaultDir.exists()) {
				vaultDir.mkdirs();
			}
			// E.g. path <vault>/clip_1 with originalVideoPath /sdcard/Cam gives
			// /sdcard/Cam/clip_1.mp4.
			File dest = new File(vaultDir.getAbsolutePath() + File.separator + withMp4Extension(path));
			moveFile(source.getAbsolutePath(), dest.getAbsolutePath(), path);
		}
		// Exports once, after every row for the batch has been deleted.
		AppUtils.exportDatabase("Applock", this);
		vaultDatabase.close();
	}

	/**
	 * Returns the part after the last slash; an empty path returns an empty name.
	 */
	private String getFileName(String path) {
		if (path.length() > 0)
			return path.substring(path.lastIndexOf("/") + 1, path.length());
		else
			return "";
	}

	private void initViews() {
		if (getIntent() != null || getIntent().hasExtra("folderName") || getIntent().hasExtra("folderVideos")
				|| getIntent().hasExtra("OriginalVideoPath")) {
			imageCache = AppUtils.getImageLoader(getApplicationContext());
			dialogHelper = new DialogHelper();

			folderVideos = new TreeSet<String>();

			folderName = getIntent().getStringExtra("folderName");

			// Replaces the empty set made just above with the set from the intent, cast to
			// TreeSet<String>.
			folderVideos = (TreeSet<String>) getIntent().getSerializableExtra("folderVideos");

			// onPreExecute runs at once, but onPostExecute is posted to the UI thread and so sees
			// videoAdapter, which is created further down.
			LoadVaultVideosTask task = new LoadVaultVideosTask();
			task.execute();

			originalVideoPath = getIntent().getStringExtra("OriginalVideoPath");
			// Creates the restore directory up front so it exists before any move; an empty value
			// skips this.
			if (originalVideoPath.length() > 0) {
				File origVideoPath = new File(originalVideoPath);
				if (!origVideoPath.exists()) {
					origVideoPath.mkdirs();
				}
			}

			selectAllButton = (TextView) findViewById(R.id.txtselectall);
			if (selectAllButton != null) {
				selectAllButton.setOnClickListener(selectAllListener);
			}
			removeButton = (TextView) findViewById(R.id.txtremovetovault);
			if (removeButton != null) {
				removeButton.setOnClickListener(removeListener);
			}

			titleView = (TextView) findViewById(R.id.txttitle);
			if (titleView != null) {
				titleView.setText(folderName);
			}

			backButton = (ImageView) findViewById(R.id.imgback);
			if (backButton != null) {
				backButton.setOnClickListener(backListener);
			}

			gridView = (GridView) findViewById(R.id.gridview);
			videoAdapter = new ImageVaultAdapter(this, imageCache);
			gridView.setAdapter(videoAdapter);
			videoAdapter.setPhotos(videoItems);
			gridView.setOnItemClickListener(itemClickListener);

			titleBar = (FrameLayout) findViewById(R.id.frm_title_bar);
			applyTheme();
			
		}

	}

	private void applyTheme() {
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
		// Clears both the memory and the disk cache of the image loader on destroy.
		imageCache.clearMemoryCache();
		imageCache.clearDiskCache();
		
	}

	/**
	 * The title and the thumbnail source use the full vault path, while path keeps only the bare
	 * vault file name.
	 */
	private class LoadVaultVideosTask extends AsyncTask<String, Integer, String> {

		protected String doInBackground(String... urls) {
			for (Iterator iterator = folderVideos.iterator(); iterator.hasNext();) {
				ImageEntry entry = new ImageEntry();
				String photoPath = (String) iterator.next();
				entry.title = AppUtils.getVideoVaultPath() + photoPath;
				entry.path = photoPath;
				entry.selected = false;
				entry.thumbnail = ThumbnailUtils.createVideoThumbnail(AppUtils.getVideoVaultPath() + photoPath,
						MediaStore.Video.Thumbnails.MINI_KIND);
				videoItems.add(entry);
			}
			// Reverses the TreeSet's ascending name order for display.
			Collections.reverse(videoItems);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Passes the filled list again so the grid refreshes, then dismisses the dialog from
			// onPreExecute.
			videoAdapter.setPhotos(videoItems);
			AppUtils.dismissProgressDialog();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppUtils.showProgressDialog(VideoDetailRemoveFromVaultActivity.this);
		}

	}

	/**
	 * Runs moveVideos off the UI thread; the dialog it shows is dismissed by the last scan
	 * callback.
	 */
	private class MoveFromVaultTask extends AsyncTask<String, Integer, String> {

		private MoveFromVaultTask(ArrayList<String> pathList) {
			paths = pathList;
		}

		private ArrayList<String> paths = new ArrayList<String>();

		@Override
		protected String doInBackground(String... params) {
			moveVideos(paths);
			return null;
		}

		/**
		 * Left empty because completion is driven by the scan callbacks, not by the end of
		 * doInBackground.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppUtils.showProgressDialog(VideoDetailRemoveFromVaultActivity.this);
		}
	}

}
