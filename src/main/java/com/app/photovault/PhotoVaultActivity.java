/*
 * Shows the photos kept in the vault as a grid of albums and lets the user open an album or go on
 * to add more photos. initViews wires the buttons and grid to a FolderAdapter, opens the database
 * helper and starts LoadVaultTask. The task empties the list on the UI thread, and loadVaultPhotos
 * then reads the local_photo_vault rows in the background. It drops rows whose file is gone,
 * deleting them, and groups the rest into albums. onPostExecute hands the result to the adapter.
 * Both the add button and an album tap start a screen with request code 100, and a RESULT_OK reply
 * reloads the grid.
 */
package com.app.photovault;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.adapter.FolderAdapter;
import com.app.common.AppUtils;
import com.app.database.DbColumns;
import com.app.database.VaultDatabase;
import com.app.model.ThemeMeta;
import com.app.model.ThemeSet;
import com.ixnotix.applock.BaseActivity;
import com.ixnotix.applock.R;

import java.io.File;
import java.util.ArrayList;

public class PhotoVaultActivity extends BaseActivity {

	// variables
	private ImageView addButton, backButton;
	private GridView gridView;

	private TextView errorText;

	/**
	 * Album list shared by the adapter, the click listener and LoadVaultTask; loadVaultPhotos
	 * replaces it with a new list rather than filling it.
	 */
	private ArrayList<ThemeSet> vaultItems = new ArrayList<ThemeSet>();

	private FolderAdapter adapter;

	private VaultDatabase dbHelper;

	private FrameLayout titleBar;

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// position indexes vaultItems, the list last passed to the adapter, so the extras come
			// from the tapped album: its label, selectedIds and author field.
			Intent iText = new Intent(getApplicationContext(), PhotoDetailRemoveFromVaultActivity.class);
			iText.putExtra("folderName", vaultItems.get(position).label);
			iText.putExtra("folderImages", vaultItems.get(position).selectedIds);
			iText.putExtra("OriginalImagePath", vaultItems.get(position).author);
			// Request code 100 is the one onActivityResult checks before reloading the grid.
			startActivityForResult(iText, 100);
		}
	};

	View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent iText = new Intent(getApplicationContext(), PhotovaultFolderActivity.class);
			// Same request code as an album tap, so a RESULT_OK from the add flow also triggers a
			// reload.
			startActivityForResult(iText, 100);
		}
	};

	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	// method to initialize all components
	private void initViews() {
		// initialize error text
		errorText = (TextView) findViewById(R.id.txterrormsg);
		errorText.setVisibility(View.GONE);

		// initialize back button
		backButton = (ImageView) findViewById(R.id.imgback);
		backButton.setOnClickListener(backClickListener);

		// initialize add button
		addButton = (ImageView) findViewById(R.id.imgadd);
		addButton.setOnClickListener(addClickListener);

		// initialize folders list
		vaultItems = new ArrayList<>();

		// initialize adapter
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setOnItemClickListener(itemClickListener);

		adapter = new FolderAdapter(this);

		gridView.setAdapter(adapter);
		// The adapter starts with an empty list; real albums arrive only when LoadVaultTask
		// finishes.
		adapter.setFolders(vaultItems);

		// initialize database helper
		dbHelper = new VaultDatabase(this);

		dbHelper.open();
		AppUtils.importDatabase("Applock", this);

		titleBar = (FrameLayout) findViewById(R.id.frm_title_bar);

		applyTheme();
		// Loading starts last because onPreExecute needs adapter and doInBackground needs
		// dbHelper, both set up above.
		new LoadVaultTask().execute();
	}

	// method to apply theme
	private void applyTheme() {
		if (titleBar != null) {
			titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
		}
		if (addButton != null) {
			addButton.setImageDrawable(AppUtils.getDrawableFromApp(getActivity(), "btn_add"));
		}

	}

	// method to get vault images from database
	private void loadVaultPhotos() {
		// Each row becomes a ThemeMeta with key holding the image name, value the folder name and
		// category the original path.
		ArrayList<ThemeMeta> vaultMataData = new ArrayList<ThemeMeta>();
		ArrayList<ThemeMeta> verifiedMataData = new ArrayList<ThemeMeta>();
		vaultItems = new ArrayList<>();
		// The helper is opened again here and closed at the end of this method, so each reload
		// does its own open and close.
		dbHelper.open();

		Cursor vaultCursor = dbHelper.query("local_photo_vault");
		if (vaultCursor.getCount() > 0) {

			while (vaultCursor.moveToNext()) {
				ThemeMeta meta = new ThemeMeta();
				meta.key = vaultCursor.getString(vaultCursor.getColumnIndex(DbColumns.imageNameColumn));
				meta.value = vaultCursor.getString(vaultCursor.getColumnIndex(DbColumns.folderNameColumn));
				meta.category = vaultCursor.getString(vaultCursor.getColumnIndex(DbColumns.originalPathColumn));
				vaultMataData.add(meta);
			}
		}

		vaultCursor.close();

		// For a row with key "a.jpg", the file checked is getPhotoVaultPath() followed by "a.jpg";
		// if it is missing, the row is deleted so later loads skip it.
		for (int i = 0; i < vaultMataData.size(); i++) {
			File f = new File(AppUtils.getPhotoVaultPath() + vaultMataData.get(i).key);
			if (f.exists()) {
				verifiedMataData.add(vaultMataData.get(i));
			} else {
				// quotes in the file name are doubled so they stay inside the SQL literal
				String deleteQuery = DbColumns.imageNameColumn + " == '"
						+ String.valueOf(vaultMataData.get(i).key).replace("'", "''") + "'";
				dbHelper.delete("local_photo_vault", deleteQuery);
			}

		}

		// Only rows whose file exists are grouped into albums, and the new list becomes vaultItems
		// for onPostExecute to read.
		vaultItems = AppUtils.getImageAlbums(verifiedMataData);
		dbHelper.close();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code or result, such as a cancel, leaves the current grid as it is.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			new LoadVaultTask().execute();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photovault);
		initViews();
	}

	private class LoadVaultTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Empties the shared list before the background reload, while the progress dialog is
			// shown.
			vaultItems.clear();
			adapter.setFolders(vaultItems);
			AppUtils.showProgressDialog(PhotoVaultActivity.this);
		}

		@Override
		protected String doInBackground(String... params) {
			loadVaultPhotos();

			return null;
		}

		/**
		 * Runs on the UI thread because onPostExecute calls it, so touching the adapter and views
		 * here is allowed.
		 */
		protected void showResults(String result) {
			super.onPostExecute(result);

			adapter.setFolders(vaultItems);
			adapter.notifyDataSetChanged();

			// An empty album list, including when every file was missing, shows the error text in
			// place of the grid.
			if (vaultItems.size() > 0) {
				errorText.setVisibility(View.GONE);
			} else {
				errorText.setVisibility(View.VISIBLE);
			}

			AppUtils.dismissProgressDialog();
		}

		@Override
		protected void onPostExecute(String result) {
			showResults(result);
		}

	}

}
