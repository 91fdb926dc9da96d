/*
 * Lets the user pick videos from one device folder and move them into the video vault directory,
 * recording each move in the local_video_vault table. initViews reads the folder's paths from the
 * intent. LoadVideosTask then builds thumbnail entries off the UI thread into videoItems, which
 * the grid adapter shows for selection. The add button collects the selected paths and opens a
 * confirmation dialog whose callback starts MoveToVaultTask, and moveVideos renames each file into
 * the vault and inserts a row. The activity finishes with RESULT_OK only when the media-scan
 * callbacks have counted up to totalCount, so totalCount and scannedCount are shared between the
 * worker thread and those callbacks.
 */
package com.app.videovault;

import android.content.ContentValues;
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

public class VideoDetailAddVaultActivity extends BaseActivity {

	private GridView gridView;
	private TextView selectAllButton;
	private TextView addToVaultButton;
	private String folderName = "";
	private ImageVaultAdapter videoAdapter;
	private ImageView backButton;
	private DialogHelper dialogHelper;
	private TextView titleView;
	/**
	 * Full paths of the folder's videos, replaced by the intent extra in initViews; the TreeSet's
	 * sorted order fixes the grid order before LoadVideosTask reverses it.
	 */
	private TreeSet<String> folderVideos = new TreeSet<String>();
	/**
	 * One list shared by LoadVideosTask, which fills it on a background thread, and the adapter,
	 * which is handed it again in onPostExecute to refresh the grid; each entry's title holds the
	 * full source path used when moving.
	 */
	private ArrayList<ImageEntry> videoItems = new ArrayList<ImageEntry>();
	private String tag = VideoDetailAddVaultActivity.class.getSimpleName();
	private ImageLoader imageCache;
	private VaultDatabase vaultDatabase;
	private FrameLayout titleBar;
	View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position,
				long arg3) {
			videoAdapter.toggleSelection(position);

		}
	};

	View.OnClickListener selectAllListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The current flag is passed before it is flipped, so successive taps pass false,
			// true, false and so on.
			videoAdapter.selectAll(allSelected);
			if (allSelected) {
				allSelected = false;
			} else {
				allSelected = true;
			}
		}
	};
	private boolean allSelected = false;
	private ArrayList<String> selectedPaths = new ArrayList<String>();

	View.OnClickListener addListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A fresh list for each tap, so paths from an earlier tap do not carry over.
			selectedPaths = new ArrayList<String>();

			for (int i = 0; i < videoAdapter.getPhotos().size(); i++) {
				// The selection flag is read from the adapter's entry but the path from videoItems
				// at the same index, so both lists must keep the same order.
				if (videoAdapter.getPhotos().get(i).selected) {
					selectedPaths.add(videoItems.get(i).title);
				}
			}
			// With nothing selected the tap does nothing and no dialog appears.
			if (selectedPaths.size() > 0) {
				dialogHelper.showAddToVaultDialog(VideoDetailAddVaultActivity.this, callback, selectedPaths);
			}
		}
	};

	/**
	 * Only the move direction is used here: the dialog calls onMoveToVault with the confirmed
	 * paths, and the empty restore method only satisfies the shared interface.
	 */
	private PhotoDetailAddVaultActivity.MoveCallback callback = new PhotoDetailAddVaultActivity.MoveCallback() {

		@Override
		public void onMoveToVault(ArrayList<String> pathList) {
			ErrorLogger.logError("AddtoVault", "VaultPathList size " + pathList.size());
			MoveToVaultTask task = new MoveToVaultTask(pathList);
			task.execute();
		}

		@Override
		public void onRestoreFromVault(ArrayList<String> vaultPathList) {
		}
	};
	/**
	 * totalCount is set by moveVideos before any scan starts; scannedCount is atomic because scan
	 * callbacks may arrive on other threads, and the activity finishes when the two match.
	 */
	private int totalCount = 0;
	private AtomicInteger scannedCount = new AtomicInteger();

	/**
	 * Cuts the file name at its last dot, e.g. /sdcard/Cam/clip.mp4 gives clip.mp4 and then clip.
	 */
	private String getNameWithoutExtension(String path) {
		String fileName = getFileName(path);
		return fileName.substring(0, fileName.lastIndexOf("."));

	}

	/**
	 * Renames source to dest and, only on success, inserts a row holding the vault file name, the
	 * original folder's name and the original parent path with its trailing slash, e.g. clip_1,
	 * Cam, /sdcard/Cam/.
	 */
	private void moveFile(String source, String dest, String orignalPath) {

		File sourceFile = new File(source);
		File destFile = new File(dest);

		if (sourceFile.exists() && sourceFile.length() > 0) {
			boolean success = sourceFile.renameTo(destFile);
			if (success) {
				ContentValues contentValues = new ContentValues();
				contentValues.put(DbColumns.videoNameColumn, destFile.getName());
				contentValues.put(DbColumns.folderNameColumn, getParentFolderName(orignalPath));
				contentValues.put(DbColumns.originalPathColumn, getParentPath(orignalPath));
				vaultDatabase.insert("local_video_vault", contentValues);
			} else {
				ErrorLogger.logError("MoveFile", "Move file failed.");
			}

		} else {
			ErrorLogger.logError("MoveFile", "Move file failed.");
		}
		// The scan is requested whether or not the move worked, so every selected path adds one to
		// scannedCount and the finish condition can still be reached after a failed rename; the
		// old source path is scanned, not the vault copy.
		MediaScannerConnection.scanFile(getApplicationContext(), new String[] { sourceFile.getAbsolutePath() }, null,
				new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(String path, Uri uri) {
						// Finish once every selected file has been scanned
						if (scannedCount.incrementAndGet() == totalCount) {
							// Dismissing the dialog and finishing must happen on the UI thread,
							// hence runOnUiThread from the scan callback.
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
	 * Runs on MoveToVaultTask's worker thread; one database connection is opened for the whole
	 * batch and closed after the export, while scan callbacks keep arriving independently.
	 */
	private void moveVideos(ArrayList<String> selectedPaths) {
		totalCount = selectedPaths.size();
		vaultDatabase = new VaultDatabase(this);
		vaultDatabase.open();
		for (int i = 0; i < selectedPaths.size(); i++) {
			String path = selectedPaths.get(i);
			// Rebuilds the path from its parent and its name, which for /sdcard/Cam/clip.mp4 gives
			// the same path back.
			File source = new File(getParentPath(selectedPaths.get(i)) + File.separator
					+ getFileName(selectedPaths.get(i)));
			File vaultDir = new File(AppUtils.getVideoVaultPath());
			if (!vaultDir.exists()) {
				vaultDir.mkdirs();
			}
			// Vault files are stored without an extension, e.g. clip.mp4 becomes <vault>/clip.
			String destPath = vaultDir.getAbsolutePath() + File.separator
					+ getNameWithoutExtension(selectedPaths.get(i));
			File dest = new File(destPath);
			// Appends _1, _2 and so on until the name is free, so an earlier vault file is never
			// overwritten, e.g. clip taken gives clip_1.
			for (int n = 1; dest.exists(); n++) {
				dest = new File(destPath + "_" + n);
			}
			moveFile(source.getAbsolutePath(), dest.getAbsolutePath(), path);
		}
		// Exports once, after all inserts, so the copy includes the whole batch.
		AppUtils.exportDatabase("Applock", this);
		vaultDatabase.close();
	}

	/**
	 * Returns the part after the last slash; a path with no slash comes back whole because
	 * lastIndexOf gives -1 and the substring starts at 0.
	 */
	private String getFileName(String path) {
		if (path.length() > 0) {
			return path.substring(path.lastIndexOf("/") + 1, path.length());
		} else {
			return "";
		}

	}

	/**
	 * Takes the name of the directory holding the file, e.g. /sdcard/DCIM/Cam/clip.mp4 gives
	 * /sdcard/DCIM/Cam and then Cam; an empty path gives an empty name.
	 */
	private String getParentFolderName(String path) {
		String folderName = "";
		if (path.length() > 0) {
			String parentDirectory = path.substring(0, path.lastIndexOf("/"));
			folderName = parentDirectory.substring(parentDirectory.lastIndexOf("/") + 1, parentDirectory.length());
		}
		return folderName;
	}

	/**
	 * Keeps everything up to and including the last slash, e.g. /sdcard/Cam/clip.mp4 gives
	 * /sdcard/Cam/.
	 */
	private String getParentPath(String originalPath) {
		if (originalPath.length() > 0) {
			return originalPath.substring(0, originalPath.lastIndexOf("/") + 1);
		} else {
			return "";
		}
	}

	private void initViews() {
		if (getIntent() != null || getIntent().hasExtra("folder_name") || getIntent().hasExtra("folderVideos")) {
			imageCache = AppUtils.getImageLoader(getApplicationContext());
			dialogHelper = new DialogHelper();
			backButton = (ImageView) findViewById(R.id.imgback);
			if (backButton != null) {
				backButton.setOnClickListener(backListener);
			}

			folderName = getIntent().getStringExtra("folder_name");

			titleView = (TextView) findViewById(R.id.txttitle);
			if (titleView != null) {
				titleView.setText(folderName);
			}

			folderVideos = (TreeSet<String>) getIntent().getSerializableExtra("folderVideos");

			// The task starts before the adapter exists: execute runs onPreExecute at once, but
			// onPostExecute is posted to the UI thread and so runs after initViews has created
			// videoAdapter.
			LoadVideosTask task = new LoadVideosTask();
			task.execute();

			gridView = (GridView) findViewById(R.id.gridview);
			videoAdapter = new ImageVaultAdapter(this, imageCache);
			gridView.setAdapter(videoAdapter);
			// Binds the adapter to videoItems up front so the grid and the loader share the same
			// list.
			videoAdapter.setPhotos(videoItems);
			gridView.setOnItemClickListener(itemClickListener);

			selectAllButton = (TextView) findViewById(R.id.txtselectall);
			if (selectAllButton != null) {
				selectAllButton.setOnClickListener(selectAllListener);
			}

			addToVaultButton = (TextView) findViewById(R.id.txtaddtovault);
			if (addToVaultButton != null) {
				addToVaultButton.setOnClickListener(addListener);
			}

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
		setContentView(R.layout.videodetailaddvault);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears both the memory and the disk cache of the image loader when the screen is
		// destroyed.
		imageCache.clearMemoryCache();
		imageCache.clearDiskCache();
	}

	/**
	 * Builds one unselected ImageEntry per path, with a MINI_KIND video thumbnail made on the
	 * background thread.
	 */
	private class LoadVideosTask extends AsyncTask<String, Integer, String> {

		protected String doInBackground(String... urls) {
			for (Iterator iterator = folderVideos.iterator(); iterator.hasNext();) {
				ImageEntry entry = new ImageEntry();
				String photoPath = (String) iterator.next();
				entry.title = photoPath;
				entry.path = photoPath;
				entry.selected = false;
				entry.thumbnail = ThumbnailUtils.createVideoThumbnail(photoPath, MediaStore.Video.Thumbnails.MINI_KIND);
				videoItems.add(entry);
			}
			// Reverses the TreeSet's ascending path order, so the grid shows paths in descending
			// order.
			Collections.reverse(videoItems);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Hands the now-filled list to the adapter again to refresh the grid, then removes the
			// dialog shown in onPreExecute.
			videoAdapter.setPhotos(videoItems);
			AppUtils.dismissProgressDialog();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppUtils.showProgressDialog(VideoDetailAddVaultActivity.this);
		}

	}

	/**
	 * Carries the confirmed paths to moveVideos on a worker thread; the progress dialog it shows
	 * is dismissed by the last scan callback, not by this task.
	 */
	private class MoveToVaultTask extends AsyncTask<String, Integer, String> {

		private MoveToVaultTask(ArrayList<String> pathList) {
			paths = pathList;
		}

		private ArrayList<String> paths = new ArrayList<String>();

		@Override
		protected String doInBackground(String... params) {
			moveVideos(paths);
			return null;
		}

		/**
		 * Nothing happens here, because completion depends on the scan callbacks, which can finish
		 * after doInBackground returns.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppUtils.showProgressDialog(VideoDetailAddVaultActivity.this);
		}

	}

}
