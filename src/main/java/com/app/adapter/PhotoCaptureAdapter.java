/*
 * Lists captured photos as ImageList.ImageItem rows, each with a thumbnail, a delete button, an
 * app icon and a relative time. The icon and the time both come from the item's name:
 * AppUtils.parseNameParts splits it into a title, which is looked up as an installed package, and
 * a subtitle, which is parsed as a long and formatted by AppUtils.getRelativeDateTime. The click
 * listener given to the constructor is attached to every row's delete button, and the row position
 * is stored in that button's tag. setPhotos replaces the contents and redraws.
 */
package com.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.model.ImageList;
import com.app.model.TextPair;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class PhotoCaptureAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    private ArrayList<ImageList.ImageItem> photos = new ArrayList<ImageList.ImageItem>();

    public PhotoCaptureAdapter(Activity activity,View.OnClickListener clickListener) {
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.clickListener = clickListener;
    }

    public ImageList.ImageItem getPhoto(int position) {
        return photos.get(position);
    }

    /**
     * Hands out the live internal list, so changes made through it appear only after
     * notifyDataSetChanged.
     */
    public ArrayList<ImageList.ImageItem> getPhotos() {
        return photos;
    }

    // Set photos
    public void setPhotos(ArrayList<ImageList.ImageItem> images) {
        try{
            photos.clear();
            photos.addAll(images);
        }catch (Exception e){
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    // Remove photo
    public void removePhoto(int position){
        photos.remove(photos.remove(position));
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

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.photocaptureitem, null);

            holder.background = (ImageView) convertView.findViewById(R.id.imgbackground);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.imgdelete);
            holder.appIcon = (ImageView) convertView.findViewById(R.id.imgiappcon);
            holder.timeText = (TextView) convertView.findViewById(R.id.txttime);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        try {

            // The position tag is rewritten on every bind, because a recycled button would
            // otherwise still carry the position of the row it showed earlier.
            holder.deleteButton.setTag(position);
            holder.deleteButton.setOnClickListener(clickListener);

            // Set background
            holder.background.setImageBitmap(null);
            holder.background.setImageResource(0);
            holder.background.setImageBitmap(photos.get(position).thumbnail);

            // Set capture time and app icon
            holder.appIcon.setImageDrawable(null);
            // The icon and time are blanked first, so a row whose name does not split into two
            // non-empty parts shows neither value instead of the previous row's.
            holder.timeText.setText("");
            TextPair textPair = AppUtils.parseNameParts(photos.get(position).name);
            if (textPair != null && textPair.title.length() > 0 && textPair.subtitle.length() > 0) {
                try {
                    // The time is set before the package lookups, so an uninstalled package still
                    // leaves the time visible. A subtitle that is not a number makes parseLong
                    // throw NumberFormatException, which the outer catch handles, and the row then
                    // shows no time and no icon.
                    holder.timeText.setText(AppUtils.getRelativeDateTime(activity, Long.parseLong(textPair.subtitle)));
                    // For a package that is not installed this lookup throws
                    // NameNotFoundException, so control jumps to the catch before any icon is set.
                    activity.getPackageManager().getApplicationInfo(textPair.title, 0);
                    Drawable d = activity.getPackageManager().getApplicationIcon(textPair.title);
                    holder.appIcon.setImageDrawable(d);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public class ViewHolder {
        ImageView background;
        ImageView deleteButton;
        ImageView appIcon;
        TextView timeText;
    }
}
