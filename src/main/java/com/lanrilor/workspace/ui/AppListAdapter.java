/*
 * Supplies a list view with one row per ActivityInfo, showing that activity's icon and label. The
 * list passed to the constructor is held as is, so getCount and getItem read it by position and
 * getItemId returns the position itself. getView inflates image_text_item only when no recycled
 * view is offered and keeps the two child views in a holder set as the view's tag. On every bind
 * it loads the icon and label through the package manager of WorkspaceApp's application context.
 */
package com.lanrilor.workspace.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {

    List<ActivityInfo> apps = new ArrayList<>();
    Context context;
    /**
     * Shared by every getView call, so it refers only to the holder of the row bound last; each
     * call sets it before using it.
     */
    AppViewHolder holder;
    private LayoutInflater inflater;

    public AppListAdapter(Context context, List<ActivityInfo> apps) {
        super();
        this.context = context;
        this.apps = apps;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.image_text_item, parent, false);
            holder = new AppViewHolder();

            holder.label = (TextView) convertView.findViewById(R.id.hideable_app_name);
            holder.icon = (ImageView) convertView.findViewById(R.id.hideable_app_icon);
            convertView.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }

        holder.icon.setImageDrawable(apps.get(position).loadIcon(WorkspaceApp.getAppContext().getPackageManager()));
        holder.label.setText(apps.get(position).loadLabel(WorkspaceApp.getAppContext().getPackageManager()));

        return convertView;
    }

    private static class AppViewHolder {
        TextView label;
        ImageView icon;
    }
}
