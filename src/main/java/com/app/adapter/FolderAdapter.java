/*
 * Fills a list with one row per ThemeSet, each showing a rounded preview image and a shortened
 * label followed by a count. setFolders copies the given entries into the adapter's own list and
 * calls notifyDataSetChanged, which makes the list call getView for each visible row. getView
 * reuses row views through a ViewHolder kept in the view's tag and loads each preview from a local
 * file path through the ImageLoader obtained from AppUtils. Each row's position is also used as
 * its item id.
 */
package com.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.model.ThemeSet;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter{

	private Activity activity;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	/**
	 * The adapter owns this list, and setFolders replaces its contents instead of the reference,
	 * so later changes to the caller's list do not reach the adapter.
	 */
	private ArrayList<ThemeSet> folders = new ArrayList<ThemeSet>();

	public FolderAdapter(Activity activity) {
		
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		this.activity = activity;
		this.imageLoader = AppUtils.getImageLoader(this.activity);
	}
	
	public ThemeSet getFolder(int position){
		return folders.get(position);
	}

	public void setFolders(ArrayList<ThemeSet> folders) {
		try{
			this.folders.clear();
			this.folders.addAll(folders);
		}catch (Exception e){
			
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Object getItem(int position) {
		return getFolder(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A row is inflated and its child views are looked up only when no recycled view is
		// offered; after that the holder on the tag lets reused rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.photovaultitem, null);
			holder.cover = (RoundedImageView) convertView.findViewById(R.id.folderimage);
			holder.nameText = (TextView) convertView.findViewById(R.id.txtfoldername);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		
		try{
			// Image
			final ViewHolder h = holder;
			imageLoader.displayImage("file://" + folders.get(position).previewUrl, holder.cover, new ImageLoadingListener() {
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}
				@Override
				public void onLoadingComplete(String imageUri, View loadedImage, Bitmap bitmap) {
					h.cover.setImageBitmap(bitmap);
				}
			});

			// Name
			String name = folders.get(position).label;
			// Example: the label "Summer Holiday Photos" with three selectedIds becomes "Summer
			// Holiday  (3)", which is the first 15 characters followed by the count in brackets.
			if(name.length() > 15)
				name = name.substring(0, 15);
			name = name + " ("+folders.get(position).selectedIds.size()+")";
			holder.nameText.setText(name);
			
		} catch (Exception e ){
			
		}
		

		return convertView;
	}
	
	public class ViewHolder {
		RoundedImageView cover;
		TextView nameText;
	}

}
