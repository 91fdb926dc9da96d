/*
 * Shows background thumbnails fetched by URL through a ThumbnailLoader that is created once in the
 * constructor and reused for every row. setItems replaces the entries and addItems appends more,
 * and both refresh the view. Rows reuse the background item layout, hide its delete button and
 * start a progress wheel spinning on every bind.
 */
package com.app.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.loader.ThumbnailLoader;
import com.app.common.AppUtils;
import com.app.model.ImageList;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class BackgroundImageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Activity activity;
    private ThumbnailLoader imageLoader;

    private ArrayList<ImageList.ImageItem> items = new ArrayList<ImageList.ImageItem>();

    public BackgroundImageAdapter(Activity activity) {
        this.inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        imageLoader = new ThumbnailLoader(this.activity);
    }

    public ImageList.ImageItem getItemAt(int position) {
        return items.get(position);
    }

    public void setItems(ArrayList<ImageList.ImageItem> items) {
        try {
            this.items.clear();
            this.items.addAll(items);
        } catch (Exception e) {
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the entry at position, then one more entry equal to it if any remains. An
     * out-of-range position throws IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        ImageList.ImageItem item = items.remove(position);
        items.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing entries and, unlike setItems, clears nothing. A null argument is
     * caught and printed, which leaves the list unchanged, and the view still refreshes.
     */
    public void addItems(ArrayList<ImageList.ImageItem> items) {
        try {
            this.items.addAll(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        return getItemAt(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.backgroundthemeitem, null);
            holder.image = (ImageView) convertView.findViewById(R.id.imgbackground);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.imgdelete);
            // INVISIBLE hides the shared layout's delete button but still keeps its space in the
            // row.
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.progress = (ProgressWheel) convertView.findViewById(R.id.progress_wheel);
            // The wheel is styled once, when the row is first inflated, and recycled rows keep
            // that styling.
            holder.progress.setSpinSpeed(0.5f);
            holder.progress.setProgress(1);
            holder.progress.setBarColor(AppUtils.getColorFromApp(activity, "bg_theme"));
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            holder.progress.spin();
            // If the ImageView already returns a drawing-cache bitmap, that bitmap is shown again
            // instead of loading. Otherwise the loader fetches this entry's thumbnailUrl into the
            // view.
            Bitmap bgBitmap = holder.image.getDrawingCache();
            if (bgBitmap == null) {
               imageLoader.loadImage(items.get(position).thumbnailUrl, 0, holder.image);
            } else
                holder.image.setImageBitmap(bgBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    public class ViewHolder {
        ImageView image;
        ImageView deleteButton;
        ProgressWheel progress;
    }

}
