package com.app.videovault;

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

import com.app.adapter.VideoFolderAdapter;
import com.app.common.AppUtils;
import com.app.model.ThemeBundle;
import com.ixnotix.applock.BaseActivity;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class VideoVaultFolderActivity extends BaseActivity {

	private ArrayList<ThemeBundle> folders =  new ArrayList<ThemeBundle>();
	private VideoFolderAdapter adapter;
	private GridView gridView;
	private FrameLayout titleBar;
	private ImageView backButton;

	// adapter item click listener
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Intent iText = new Intent(getApplicationContext(), VideoDetailAddVaultActivity.class);
			iText.putExtra("folderVideos", folders.get(position).selectedIds);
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

		folders =new ArrayList<ThemeBundle>();

		// initialize adapter
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setOnItemClickListener(itemClickListener);
		adapter = new VideoFolderAdapter(this);

		gridView.setAdapter(adapter);
		adapter.setVideos(folders);
		
		// get title bar id
		titleBar = (FrameLayout) findViewById(R.id.frm_title_bar);
		
		// apply theme
		applyTheme();
		
		// loading videos
		new LoadFolderTask().execute();
	}
	
	// method to apply theme
	private void applyTheme(){
		if(titleBar !=null){
			titleBar.setBackgroundColor(AppUtils.getColorFromApp(getActivity(), "bg_theme"));
		}
	}

	// method to get all videos
	private void loadFolderVideos() {

		String[] projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID };
		Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Video.Media.DATE_TAKEN + " DESC");

		folders = AppUtils.getVideoAlbums(cursor);
		if (cursor != null) {
			cursor.close();
		}
		if (folders == null) {
			folders = new ArrayList<ThemeBundle>();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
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
			AppUtils.showProgressDialog(VideoVaultFolderActivity.this);
		}

		@Override
		protected String doInBackground(String... params) {
			loadFolderVideos();

			return null;
		}

		protected void showResults(String result) {
			super.onPostExecute(result);

			adapter.setVideos(folders);
			
			AppUtils.dismissProgressDialog();
		}

		@Override
		protected void onPostExecute(String result) {
			showResults(result);
		}

	}

}
