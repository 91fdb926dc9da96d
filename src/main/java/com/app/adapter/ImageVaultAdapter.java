/*
 * Backs a grid of ImageEntry thumbnails in which each cell can carry a selected flag. setPhotos
 * copies the entries into the adapter's list, and toggleSelection and selectAll change the flags
 * on those same entry objects; each method then calls notifyDataSetChanged so the cells are bound
 * again. getView draws the thumbnail bitmap stored on the entry and puts a foreground overlay on
 * the cell when the entry is selected. getPhotos hands out the adapter's live list.
 */
package com.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.app.model.ImageEntry;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class ImageVaultAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    public ImageLoader imageLoader;
    private ArrayList<ImageEntry> photos = new ArrayList<ImageEntry>();

    public ImageVaultAdapter(Activity activity,ImageLoader imageLoader) {

        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    public ImageEntry getPhoto(int position) {
        return photos.get(position);
    }

    /**
     * Returns the internal list itself, not a copy, so callers can read the selection flags
     * directly; any change they make shows only after the next notifyDataSetChanged.
     */
    public ArrayList<ImageEntry> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<ImageEntry> photos) {
        try{
            this.photos.clear();
            this.photos.addAll(photos);
        }catch (Exception e){

        }
        notifyDataSetChanged();
    }

    public void selectAll(boolean selectAll){
        for(int i = 0; i < photos.size(); i++){
            if(selectAll){
                photos.get(i).selected = false;
            } else {
                photos.get(i).selected = true;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Flips one entry's flag and redraws. A position outside the list throws from get before the
     * flag changes or any redraw happens.
     */
    public void toggleSelection(int position){
        if(photos.get(position).selected == true){
            photos.get(position).selected = false;
        } else {
            photos.get(position).selected = true;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return getPhoto(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The layout is inflated only for new cells, and the looked-up views are kept in the tag
        // for cells the grid recycles.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.photodetailvaultitem, null);

            holder.image = (RoundedImageView) convertView.findViewById(R.id.imagevault);
            holder.overlay = (FrameLayout) convertView.findViewById(R.id.frm);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {

            // The recycled cell's old image is cleared before the entry's thumbnail is set, so a
            // null thumbnail leaves the cell empty instead of showing the previous photo.
            holder.image.setImageResource(0);
            holder.image.setImageBitmap(photos.get(position).thumbnail);

            // Show selection overlay
            if(photos.get(position).selected){
                holder.overlay.setForeground(activity.getResources().getDrawable(R.drawable.album_cover));
            } else {
                holder.overlay.setForeground(null);
            }

        } catch (Exception e){

        }

        return convertView;
    }

    public class ViewHolder {
        RoundedImageView image;
        FrameLayout overlay;
    }
}
