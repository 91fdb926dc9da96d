/*
 * Lists ThemeDetails profiles, each row showing the profile name, a row of installed-app icons and
 * a set button. The button shows the on image only for the profile whose id matches the one stored
 * under PreferenceKeys.whichProfileActivateKey. Its tag holds the row position and it shares the
 * click listener passed to the constructor. The profile's type string is split on commas into
 * package names, and addAppIcons builds one small ImageView for each name it can resolve.
 * setProfiles replaces the contents and redraws.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.PreferenceKeys;
import com.app.model.ThemeDetails;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class ProfileLockAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    private ArrayList<ThemeDetails> profiles = new ArrayList<ThemeDetails>();

    public ProfileLockAdapter(Activity activity, View.OnClickListener clickListener) {
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.clickListener = clickListener;
    }

    public ThemeDetails getProfile(int position) {
        return profiles.get(position);
    }

    // Set profiles
    public void setProfiles(ArrayList<ThemeDetails> profiles) {
        try{
            this.profiles.clear();
            this.profiles.addAll(profiles);
        }catch (Exception e){
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Object getItem(int position) {
        return getProfile(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // The row is inflated only when no recycled view is offered, and its child views are
        // cached in the ViewHolder stored on the tag.
        if (convertView == null) {

            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.profile_lock_item, null);

            holder.nameText = (TextView) convertView.findViewById(R.id.profilename);
            holder.iconContainer = (LinearLayout) convertView.findViewById(R.id.lnrpackage);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.imgset);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {

            // Highlight active profile
            String activatedProfile = AppUtils.getStringPref(activity, PreferenceKeys.whichProfileActivateKey, "");
            // The active id is read from preferences on every bind and defaults to an empty
            // string. With that default no row shows as active unless a profile's id is itself
            // empty.
            if(activatedProfile.equals(profiles.get(position).id)){
                holder.checkIcon.setImageResource(R.drawable.btn_set_on);
            } else {
                holder.checkIcon.setImageResource(R.drawable.btn_set_off);
            }

            // Listen for clicks on button
            holder.checkIcon.setTag(position);
            holder.checkIcon.setOnClickListener(clickListener);
            // Set profile name
            holder.nameText.setText(profiles.get(position).name);
            // Add app icons
            String apps = profiles.get(position).type;

            // A recycled container still holds the icons of its previous profile, so it is emptied
            // before new icons are added.
            holder.iconContainer.removeAllViews();

            // Example: "com.a,,com.b" splits into three parts, and addAppIcons skips the empty
            // middle one by its length check.
            if(apps != null && apps.length() > 0){
                String[] appsArray = apps.split(",");
                addAppIcons(appsArray, holder);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Adds one 20dp square icon per non-empty package name, in list order, to the holder's
     * container. A name that cannot be resolved is skipped by its own catch, so the remaining
     * icons are still added.
     */
    private void addAppIcons(String[] packageNames, ViewHolder holder){
        for(String s : packageNames){
            try {
                if(s.length() > 0) {
                    // getApplicationIcon throws NameNotFoundException for a package that is not
                    // installed, which skips the view creation for this name only.
                    Drawable d = activity.getPackageManager().getApplicationIcon(s);
                    ImageView iconView = new ImageView(activity);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(20), AppUtils.dpToPx(20));
                    iconView.setLayoutParams(layoutParams);
                    iconView.setImageDrawable(d);
                    // The margin is set after setLayoutParams, but it still takes effect because
                    // the view holds this same params object, which is changed before addView.
                    layoutParams.setMargins(5,0,0,0);
                    holder.iconContainer.addView(iconView);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public class ViewHolder {
        TextView nameText;
        LinearLayout iconContainer;
        ImageView checkIcon;
    }


}
