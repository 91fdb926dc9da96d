/*
 * Fills a list with one row per ThemeBundle, showing its preview bitmap and a shortened label
 * followed by a count. setVideos copies the given entries into the adapter's list and calls
 * notifyDataSetChanged, and getView binds each row through a ViewHolder reused by recycled views.
 * The preview is the bitmap already stored on the bundle, so rows are drawn without any
 * asynchronous load.
 */
package com.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.model.ThemeBundle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class VideoFolderAdapter extends BaseAdapter{

	private Activity activity;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	private ArrayList<ThemeBundle> videos = new ArrayList<ThemeBundle>();

	public VideoFolderAdapter(Activity activity) {
		
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		this.activity = activity;
		this.imageLoader = AppUtils.getImageLoader(activity);
	}
	
	public ThemeBundle getVideo(int position){
		return videos.get(position);
	}

	public void setVideos(ArrayList<ThemeBundle> videos) {
		try{
			this.videos.clear();
			this.videos.addAll(videos);
		}catch (Exception e){
			
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		return getVideo(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// The layout is inflated only for new rows, and the cover and label views are cached in
		// the holder kept in the tag.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.videovaultitem, null);
			holder.cover = (RoundedImageView) convertView.findViewById(R.id.folderimage);
			holder.nameText = (TextView) convertView.findViewById(R.id.txtfoldername);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		
		try{
			// Image
			holder.cover.setImageResource(0);
			// The recycled row's image is cleared first, so a bundle with no preview shows an
			// empty cover instead of the previous row's bitmap.
			holder.cover.setImageBitmap(videos.get(position).preview);

			// Name
			String name = videos.get(position).label;
			// Example: a 20-character label with two selectedIds becomes its first 15 characters
			// followed by " (2)". A null label throws here, and the catch leaves the recycled
			// row's old text in place.
			if(name.length() > 15)
				name = name.substring(0, 15);
			name = name + " ("+videos.get(position).selectedIds.size()+")";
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
