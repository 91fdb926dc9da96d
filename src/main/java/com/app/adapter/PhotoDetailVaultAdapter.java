/*
 * Backs a grid of ItemOption entries whose name holds a local image path and whose enabled flag
 * acts as the cell's selection. setPhotos copies the entries into the adapter's list, and
 * toggleSelection and selectAll change enabled on those same objects; each method then calls
 * notifyDataSetChanged so getView binds the cells again. getView loads each image asynchronously
 * through the ImageLoader passed to the constructor and shows a foreground overlay on enabled
 * cells. getPhotos returns the live list so callers can read which entries are enabled.
 */
package com.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.app.common.AppUtils;
import com.app.model.ItemOption;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class PhotoDetailVaultAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    public ImageLoader imageLoader;
    private ArrayList<ItemOption> items = new ArrayList<ItemOption>();

    public PhotoDetailVaultAdapter(Activity activity,ImageLoader imageLoader) {

        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    public ItemOption getPhoto(int position) {
        return items.get(position);
    }

    /**
     * Returns the internal list, not a copy, so callers see the current enabled flags and must
     * call notifyDataSetChanged after changing it.
     */
    public ArrayList<ItemOption> getPhotos() {
        return items;
    }

    public void setPhotos(ArrayList<ItemOption> photos) {
        try{
            items.clear();
            items.addAll(photos);
        }catch (Exception e){

        }
        notifyDataSetChanged();
    }

    public void selectAll(boolean selectAll){
        for(int i = 0; i < items.size(); i++){
            if(selectAll){
                items.get(i).enabled = false;
            } else {
                items.get(i).enabled = true;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Flips one entry's enabled flag and redraws. An out-of-range position throws from get before
     * anything changes.
     */
    public void toggleSelection(int position){
        if(items.get(position).enabled == true){
            items.get(position).enabled = false;
        } else {
            items.get(position).enabled = true;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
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

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.photodetailvaultitem, null);

            holder.image = (RoundedImageView) convertView.findViewById(R.id.imagevault);
            // The border colour is applied once when the cell is inflated, because it is the same
            // for every entry and stays on recycled cells; it is read from
            // AppUtils.getColorFromApp using the "bg_theme" name.
            holder.image.setBorderColor(AppUtils.getColorFromApp(activity,"bg_theme"));
            holder.selectionOverlay = (FrameLayout) convertView.findViewById(R.id.frm);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {

            // Load image
            holder.image.setImageBitmap(null);
            final ViewHolder h = holder;
            imageLoader.displayImage("file://" + items.get(position).name, holder.image, new ImageLoadingListener() {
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
                    h.image.setImageBitmap(bitmap);
                }
            });

            // The overlay is set or removed on every bind so that a recycled cell never keeps the
            // previous entry's selection mark.
            if (items.get(position).enabled){
                holder.selectionOverlay.setForeground(activity.getResources().getDrawable(R.drawable.album_cover));
            } else {
                holder.selectionOverlay.setForeground(null);
            }

        } catch (Exception e){

        }

        return convertView;
    }

    public class ViewHolder {
        RoundedImageView image;
        FrameLayout selectionOverlay;
    }
}
