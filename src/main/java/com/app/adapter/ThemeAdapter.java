/*
 * Shows theme previews, each loaded from its imageUrl through the ImageLoader returned by
 * AppUtils.getImageLoader. setThemes replaces the entries and refreshes. Every bind first hides
 * the row's name, bottom bar and applied marker. The name and bar reappear only in the loader's
 * completion callback, so a row whose load fails or is cancelled stays without its caption. The
 * marker is hidden on each bind, and nothing here shows it again.
 */
package com.app.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.app.common.AppUtils;
import com.app.model.ThemeCatalog;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class ThemeAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Activity activity;
    private ArrayList<ThemeCatalog.ThemeEntry> themes = new ArrayList<ThemeCatalog.ThemeEntry>();
    private ImageLoader imageLoader;

    public ThemeAdapter(Activity activity) {
        this.inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        imageLoader = AppUtils.getImageLoader(this.activity);
    }

    public ThemeCatalog.ThemeEntry getThemeAt(int position) {
        return themes.get(position);
    }

    /**
     * Clears, then copies. A null argument is swallowed silently, which leaves the list empty
     * before the refresh.
     */
    public void setThemes(ArrayList<ThemeCatalog.ThemeEntry> items) {
        try {
            this.themes.clear();
            this.themes.addAll(items);
        } catch (Exception e) {
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return themes.size();
    }

    @Override
    public Object getItem(int arg0) {
        return getThemeAt(arg0);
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
            convertView = inflater.inflate(R.layout.themeitem, null);
            holder.name = (TextView) convertView.findViewById(R.id.txtthemename);
            holder.preview = (ImageView) convertView.findViewById(R.id.imgtheme);
            holder.appliedIcon = (ImageView) convertView.findViewById(R.id.imgapplied);
            holder.bottomBar = (LinearLayout) convertView.findViewById(R.id.lnrbottom);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // Reset on every bind because a recycled row may still show the caption from the theme
            // it held before.
            holder.bottomBar.setVisibility(View.INVISIBLE);
            holder.name.setVisibility(View.INVISIBLE);
            holder.name.setText(themes.get(position).name);
            holder.appliedIcon.setVisibility(View.INVISIBLE);
            // A final copy of holder lets the anonymous listener reach this row's views when
            // loading finishes.
            final ViewHolder loadedHolder = holder;
            Bitmap bmp = holder.preview.getDrawingCache();
            // With no drawing-cache bitmap, the preview is cleared first, so the old image is not
            // seen while the new one loads. With one, the current image stays until the loader
            // replaces it. Both branches then make the same displayImage call with the same
            // listener.
            if(bmp == null){
                holder.preview.setImageBitmap(null);
                holder.preview.setImageResource(0);
                imageLoader.displayImage(themes.get(position).imageUrl, holder.preview, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // The caption and bar become visible only after a successful load.
                        loadedHolder.bottomBar.setVisibility(View.VISIBLE);
                        loadedHolder.name.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }

                });
            } else {
                imageLoader.displayImage(themes.get(position).imageUrl, holder.preview, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        loadedHolder.bottomBar.setVisibility(View.VISIBLE);
                        loadedHolder.name.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }

                });
            }

        } catch (Exception e) {
        }
        // Any binding error, such as a bad position, is dropped without logging, and the row is
        // returned partly bound.
        return convertView;
    }

    public class ViewHolder {
        ImageView preview, appliedIcon;
        TextView name;
        LinearLayout bottomBar;
    }

}
