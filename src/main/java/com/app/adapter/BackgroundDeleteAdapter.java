/*
 * Shows saved background images as thumbnails, each with a delete button, from a list filled by
 * setItems and trimmed by removeItem. Delete clicks go to one listener supplied by the creating
 * code. getView stores each row's position on its button, so that listener can map a click back to
 * an entry through getItemAt.
 */
package com.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.model.ImageList;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class BackgroundDeleteAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Activity activity;
    private View.OnClickListener deleteListener;
    private ArrayList<ImageList.ImageItem> items = new ArrayList<ImageList.ImageItem>();

    public BackgroundDeleteAdapter(Activity activity, View.OnClickListener listener) {
        this.inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.deleteListener = listener;
    }

    public ImageList.ImageItem getItemAt(int position) {
        return items.get(position);
    }

    public ArrayList<ImageList.ImageItem> getItemList() {
        return items;
    }

    /**
     * Clears, then copies. A null argument throws inside addAll and is swallowed without logging,
     * which leaves the list empty before the refresh.
     */
    public void setItems(ArrayList<ImageList.ImageItem> items) {
        try {
            this.items.clear();
            this.items.addAll(items);
        } catch (Exception e) {
        }
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // remove(int) takes out the entry at position and returns it. The second call then removes
        // one more entry equal to it, if the list still holds one. A position out of range throws
        // IndexOutOfBoundsException.
        ImageList.ImageItem item = items.remove(position);
        items.remove(item);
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
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // The position tag tells the click listener which item to delete.
            holder.deleteButton.setTag(position);
            // The same listener instance is shared by every row, and only the button's tag
            // differs.
            holder.deleteButton.setOnClickListener(deleteListener);
            // Clearing both the bitmap and the resource means a recycled row never keeps an older
            // image. If the thumbnail is null, the row stays blank.
            holder.image.setImageBitmap(null);
            holder.image.setImageResource(0);
            holder.image.setImageBitmap(items.get(position).thumbnail);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    public class ViewHolder {
        ImageView image, deleteButton;
    }

}
