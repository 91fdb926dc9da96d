/*
 * Lists the video vault's folders, built from the local_video_vault table, and opens the screens
 * for adding videos or for restoring a folder's videos. initViews opens the database, imports a
 * saved copy and starts LoadFoldersTask. That task reads every row in the background, deletes rows
 * whose vault file is gone and groups the rest through AppUtils.getVideoAlbums into vaultFolders.
 * Both child screens are started with request code 100, and a RESULT_OK reply reloads the list.
 */
package com.app.videovault;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.adapter.VideoFolderAdapter;
import com.app.common.AppUtils;
import com.app.common.ErrorLogger;
import com.app.database.DbColumns;
import com.app.database.VaultDatabase;
import com.app.model.NamedRef;
import com.app.model.ThemeBundle;
import com.ixnotix.applock.BaseActivity;
import com.ixnotix.applock.R;

import java.io.File;
import java.util.ArrayList;

public class VideoVaultActivity extends BaseActivity {

	private ImageView backButton;
	private ImageView addButton;
	private FrameLayout titleBar;
	/**
	 * Folder entries shown in the grid; loadFolders replaces the list on a worker thread, and
	 * onPostExecute hands the new one to the adapter.
	 */
	private ArrayList<ThemeBundle> vaultFolders = new ArrayList<ThemeBundle>();
	private GridView gridView;
	private VaultDatabase vaultDatabase;
	private VideoFolderAdapter folderAdapter;
	private TextView emptyMessage;

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
			// The extras use the keys VideoDetailRemoveFromVaultActivity reads: the folder label,
			// the folder's vault file names (which that screen casts to TreeSet<String>), and
			// author, which becomes the restore directory.
			Intent intent = new Intent(getApplicationContext(), VideoDetailRemoveFromVaultActivity.class);
			intent.putExtra("folderName", vaultFolders.get(position).label);
			intent.putExtra("folderVideos", vaultFolders.get(position).selectedIds);
			intent.putExtra("OriginalVideoPath", vaultFolders.get(position).author);
			// Request code 100 makes onActivityResult reload the folders when that screen ends
			// with RESULT_OK.
			startActivityForResult(intent, 100);
		}
	};

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.imgback);
		backButton.setOnClickListener(backListener);

		emptyMessage = (TextView) findViewById(R.id.txterrormsg);

		addButton = (ImageView) findViewById(R.id.imgadd);
		addButton.setOnClickListener(addClickListener);
		vaultFolders = new ArrayList<ThemeBundle>();

		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setOnItemClickListener(itemClickListener);
		folderAdapter = new VideoFolderAdapter(this);
		gridView.setAdapter(folderAdapter);
		folderAdapter.setVideos(vaultFolders);

		vaultDatabase = new VaultDatabase(this);
		vaultDatabase.open();
		AppUtils.importDatabase("Applock", this);

		titleBar = (FrameLayout) findViewById(R.id.frm_title_bar);
		applyTheme();
		
		LoadFoldersTask task = new LoadFoldersTask();
		task.execute();

	}

	private void applyTheme() {
		if (titleBar != null) {
			titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
		}
		
		if (addButton != null) {
			addButton.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "btn_add"));
		}
	}

	/**
	 * Each row becomes a NamedRef whose id is the vault file name, name the folder name and url
	 * the original parent path.
	 */
	private void loadFolders() {
		ArrayList<NamedRef> databaseItems = new ArrayList<NamedRef>();
		vaultFolders = new ArrayList<ThemeBundle>();
		ArrayList<NamedRef> filteredList = new ArrayList<NamedRef>();
		vaultDatabase.open();
		Cursor cursor = vaultDatabase.query("local_video_vault");
		// moveToNext starts before the first row, so the loop visits every row; an empty cursor
		// goes straight to close.
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				NamedRef ref = new NamedRef();
				ref.id = cursor.getString(cursor.getColumnIndex(DbColumns.videoNameColumn));
				ref.name = cursor.getString(cursor.getColumnIndex(DbColumns.folderNameColumn));
				ref.url = cursor.getString(cursor.getColumnIndex(DbColumns.originalPathColumn));
				databaseItems.add(ref);
			}
		}
		cursor.close();
		// Drop database entries whose vault file no longer exists
		for(int i=0; i<databaseItems.size(); i++) {
			// The vault path is joined to the id with no separator, e.g. <vault>clip_1; if that
			// file is missing, every row with that video name is deleted and the delete result is
			// logged.
			if(new File(AppUtils.getVideoVaultPath() + databaseItems.get(i).id).exists()) {
				filteredList.add(databaseItems.get(i));
			}else {
				String where = DbColumns.videoNameColumn +
						" == " + DatabaseUtils.sqlEscapeString(databaseItems.get(i).id);
				ErrorLogger.logError("IsDelete", "IsDelete " + vaultDatabase.delete("local_video_vault", where));
			}
		}

		// Only the rows whose files still exist are grouped into folder entries.
		vaultFolders = AppUtils.getVideoAlbums(filteredList);
		vaultDatabase.close();
	}

	View.OnClickListener addClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), VideoVaultFolderActivity.class);
			startActivityForResult(intent, 100);
		}
	};
	View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code or result leaves the list as it is.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			LoadFoldersTask task = new LoadFoldersTask();
			task.execute();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videovault);
		initViews();
	}

	/**
	 * onPreExecute empties the grid and shows progress on the UI thread, doInBackground rebuilds
	 * vaultFolders, and onPostExecute shows the new list and toggles the empty message.
	 */
	private class LoadFoldersTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			loadFolders();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			folderAdapter.setVideos(vaultFolders);
			if (vaultFolders.size() > 0) {
				emptyMessage.setVisibility(View.GONE);
			} else {
				emptyMessage.setVisibility(View.VISIBLE);
			}
			AppUtils.dismissProgressDialog();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The grid stays empty while loading; loadFolders then assigns a new list rather than
			// filling this one.
			vaultFolders.clear();
			folderAdapter.setVideos(vaultFolders);
			AppUtils.showProgressDialog(VideoVaultActivity.this);
		}
	}

}
