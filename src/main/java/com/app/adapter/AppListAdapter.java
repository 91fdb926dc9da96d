/*
 * Backs a list of installed apps that can each be marked for locking. setApps copies entries into
 * an internal list, selectAll and toggleApp change each AppEntry's selected flag, and getView
 * draws each row's icon, label and lock toggle. Every mutator ends with notifyDataSetChanged so
 * the list redraws. The selected flags live on the AppEntry objects themselves, so any other
 * holder of those same entries sees the changes.
 */
package com.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.common.AppUtils;
import com.app.common.PreferenceKeys;
import com.app.model.AppEntry;
import com.ixnotix.applock.R;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * The adapter owns this list. setApps refills it in place rather than replacing the field, so
     * a reference from getAppList stays the live list.
     */
    private ArrayList<AppEntry> apps = new ArrayList<AppEntry>();

    public AppListAdapter(Activity activity) {
        this.inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;

    }

    public AppEntry getAppInfo(int position) {
        return apps.get(position);
    }

    /**
     * Returns the backing list itself, not a copy. Changes made through it appear only after
     * something calls notifyDataSetChanged.
     */
    public ArrayList<AppEntry> getAppList() {
        return apps;
    }

    public void setApps(ArrayList<AppEntry> apps) {
        // Clears before copying. If apps is null, addAll throws, the exception is printed and the
        // list is left empty, and the view still refreshes.
        try {
            this.apps.clear();
            this.apps.addAll(apps);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public void selectAll(boolean isSelect) {
        if (isSelect) {
            for (int i = 0; i < apps.size(); i++) {
                apps.get(i).selected = true;
            }
        } else {
            for (int i = 0; i < apps.size(); i++) {
                apps.get(i).selected = false;
            }
        }
        notifyDataSetChanged();
    }

    // Dialer and contacts are locked and unlocked together.
    public void toggleApp(int position) {
        // For the dialer or contacts, the tapped entry's current flag sets the new flag for every
        // matching entry, with package names compared ignoring case. For example, with dialer
        // selected and contacts not, tapping dialer deselects both, while tapping contacts selects
        // both.
        if (apps.get(position).packageName.equalsIgnoreCase("com.android.dialer") || apps.get(position).packageName.equalsIgnoreCase("com.android.contacts")) {
            if (apps.get(position).selected) {
                for (int i = 0; i < apps.size(); i++) {
                    if (apps.get(i).packageName.equalsIgnoreCase("com.android.dialer") || apps.get(i).packageName.equalsIgnoreCase("com.android.contacts"))
                        apps.get(i).selected = false;
                }
            } else {
                for (int i = 0; i < apps.size(); i++) {
                    if (apps.get(i).packageName.equalsIgnoreCase("com.android.dialer") || apps.get(i).packageName.equalsIgnoreCase("com.android.contacts"))
                        apps.get(i).selected = true;
                }
            }
            notifyDataSetChanged();
        } else {
            // Any other package just inverts its own flag.
            if (apps.get(position).selected) {
                apps.get(position).selected = false;
            } else {
                apps.get(position).selected = true;
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int arg0) {
        return getAppInfo(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // Row ids are positions, so they change whenever the list is replaced.
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up only when a row is first inflated. Recycled rows reuse the
        // ViewHolder stored in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listappitem, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.imgappicon);
            holder.name = (TextView) convertView.findViewById(R.id.txtname);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.imgonoff);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            holder.icon.setImageDrawable(apps.get(position).icon);
            holder.name.setText(apps.get(position).label);
            holder.lockIcon.setImageDrawable(AppUtils.getDrawableFromApp(activity, "lockonoff"));
            // The toggle shows as selected only when three things hold: the entry is selected, the
            // lock service reports enabled, and the serviceDisableBySleepKey preference is false
            // (default false). If either service check fails, every row shows unselected whatever
            // its flag.
            if (AppUtils.isLockServiceEnabled(activity) && !AppUtils.getBooleanPref(activity, PreferenceKeys.serviceDisableBySleepKey, false)) {
                if (apps.get(position).selected) {
                    holder.lockIcon.setSelected(true);
                } else {
                    holder.lockIcon.setSelected(false);
                }
            } else {
                holder.lockIcon.setSelected(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    public class ViewHolder {
        ImageView icon, lockIcon;
        TextView name;
    }

}
