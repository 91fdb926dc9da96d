/*
 * Lists themes from entries replaced through setThemes. Each row shows a preview taken from the
 * entry's icon drawable, the theme name, and an applied label when the entry is installed. Each
 * bind rebuilds the preview's layout params, so a recycled row does not keep the margin set for
 * another theme's install state.
 */
package com.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.app.common.AppUtils;
import com.app.model.ThemeCatalog;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class ThemeListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Activity activity;
    private ArrayList<ThemeCatalog.ThemeEntry> themes = new ArrayList<ThemeCatalog.ThemeEntry>();
    private ImageLoader imageLoader;

    public ThemeListAdapter(Activity activity) {
        this.inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        imageLoader = AppUtils.getImageLoader(this.activity);
    }

    public ThemeCatalog.ThemeEntry getThemeAt(int position) {
        return themes.get(position);
    }

    /**
     * Clears, then copies. A null argument is swallowed without logging, which leaves the list
     * empty before the refresh.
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
        // Child views are looked up only for a newly inflated row. Recycled rows reuse the holder
        // in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.themeitem, null);
            holder.name = (TextView) convertView.findViewById(R.id.txtthemename);
            holder.preview = (ImageView) convertView.findViewById(R.id.imgtheme);
            holder.appliedIcon = (ImageView) convertView.findViewById(R.id.imgapplied);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // Clearing first means that a recycled row whose entry has a null icon shows no
            // preview, rather than the previous theme's.
            holder.preview.setImageBitmap(null);
            holder.preview.setImageResource(0);
            if (themes.get(position).icon != null)
                holder.preview.setImageDrawable(themes.get(position).icon);
            holder.name.setText(themes.get(position).name);
            // Installed themes get the lbl_applied background on the marker and a 2-pixel margin
            // around the preview. Others get no marker background and no margin. Both cases set
            // the preview height from R.dimen.back_theme_height, which getDimension gives in
            // pixels and the cast truncates to int, and the width fills the parent.
            if (themes.get(position).installed) {
                holder.appliedIcon.setBackgroundResource(R.drawable.lbl_applied);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.back_theme_height));
                params.setMargins(2, 2, 2, 2);
                holder.preview.setLayoutParams(params);

            } else {
                holder.appliedIcon.setBackgroundResource(0);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.back_theme_height));
                params.setMargins(0, 0, 0, 0);
                holder.preview.setLayoutParams(params);
            }
        } catch (Exception e) {
            // Errors are printed, and the partly bound row is still returned.
            e.printStackTrace();
        }

        return convertView;
    }

    public class ViewHolder {
        ImageView preview, appliedIcon;
        TextView name;
    }

}
