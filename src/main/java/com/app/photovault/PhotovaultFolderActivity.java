/*
 * Lists the device's photos grouped into albums so the user can pick one to add to the vault.
 * LoadFolderTask queries MediaStore in the background for each image's path and ID, newest first.
 * AppUtils.getImageAlbums groups those rows, and onPostExecute passes the albums to the adapter.
 * Tapping an album opens PhotoDetailAddVaultActivity with request code 100. A RESULT_OK from it is
 * passed back to the caller, and this screen closes.
 */
package com.app.photovault;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.app.adapter.FolderAdapter;
import com.app.common.AppUtils;
import com.app.model.ThemeSet;
import com.ixnotix.applock.BaseActivity;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class PhotovaultFolderActivity extends BaseActivity {

	private ArrayList<ThemeSet> folders =  new ArrayList<ThemeSet>();
	private FolderAdapter adapter;
	private GridView gridView;
	private FrameLayout titleBar;
	private ImageView backButton;

	// adapter item click listener
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The folder name extra here uses the key "folder_name", while the vault screen sends
			// "folderName".
			Intent iText = new Intent(getApplicationContext(), PhotoDetailAddVaultActivity.class);
			iText.putExtra("folderImages", folders.get(position).selectedIds);
			iText.putExtra("folder_name", folders.get(position).label);
			startActivityForResult(iText, 100);
		}
	};

	// back button click listener
	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	// method to initialize components
	private void initViews() {

		backButton = (ImageView) findViewById(R.id.imgback);
		backButton.setOnClickListener(backClickListener);

		folders =new ArrayList<ThemeSet>();

		// initialize adapter
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setOnItemClickListener(itemClickListener);
		adapter = new FolderAdapter(this);

		gridView.setAdapter(adapter);
		adapter.setFolders(folders);
		
		// get title bar id
		titleBar = (FrameLayout) findViewById(R.id.frm_title_bar);
		
		// apply theme
		applyTheme();
		
		// loading images
		new LoadFolderTask().execute();
	}
	
	// method to apply theme
	private void applyTheme(){
		if(titleBar !=null){
			titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
		}
	}

	// method to get all images
	private void loadFolderImages() {

		// DATA gives each image's file path and _ID its MediaStore row ID; only these two columns
		// are read.
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Images.Media.DATE_TAKEN + " DESC");

		// The new album list replaces folders, and the adapter only sees it once onPostExecute
		// runs.
		folders = AppUtils.getImageAlbums(cursor);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			// Passing RESULT_OK on lets the caller's onActivityResult, which also checks request
			// code 100, reload the vault grid after photos are added.
			setResult(RESULT_OK);
			finish();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photovaultfolder);
		initViews();
	}

	private class LoadFolderTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppUtils.showProgressDialog(PhotovaultFolderActivity.this);
		}

		@Override
		protected String doInBackground(String... params) {
			loadFolderImages();

			return null;
		}

		protected void showResults(String result) {
			super.onPostExecute(result);

			// Hands the loaded albums to the adapter and closes the progress dialog opened in
			// onPreExecute.
			adapter.setFolders(folders);
			
			AppUtils.dismissProgressDialog();
		}

		@Override
		protected void onPostExecute(String result) {
			showResults(result);
		}

	}

}
