/*
 * Backs a list view of package names, showing each package's installed label and icon from the
 * PackageManager in a row inflated from apps_update_list_row_layout. Rows are recycled through a
 * ViewHolder stored as the view tag, and every row's update view gets the one click listener
 * passed to the constructor.
 */
package com.lanrilor.workspace.appcatalog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {
	private ArrayList<String> apps;
	private Context context;
	/**
	 * Scratch slot for the holder of the row being bound; each getView call overwrites it.
	 */
	private ViewHolder holder;
	private View.OnClickListener clickListener;

	public AppListAdapter(Context c, List<String> list,View.OnClickListener clickListener) {
		// The list is cast, not copied: it must be an ArrayList or this throws ClassCastException,
		// and later changes to it show in getCount and getView.
		apps = (ArrayList<String>)list;
		context = c;
		this.clickListener = clickListener;
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int index) {
		return apps.get(index);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when no recycled view is offered; recycled rows reuse the
		// holder from their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.apps_update_list_row_layout, parent, false);
			holder = new ViewHolder ();
			holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
			holder.name = (TextView) convertView.findViewById(R.id.app_name);
			holder.updateView = (TextView) convertView.findViewById(R.id.update);
			convertView.setTag(holder); 
		} else {
			holder = (ViewHolder) convertView.getTag(); 
		}
		String pkgName = (String)this.getItem(position);
		CharSequence label = loadAppLabel(pkgName);
		// loadAppLabel already returns the package name for an unknown package, so the else branch
		// only covers a package whose label is empty.
		if( label.length() > 0){
			holder.name.setText(label);	
		}else{
			holder.name.setText(pkgName);
		}
		holder.icon.setImageDrawable(loadAppIcon(pkgName));
		holder.updateView.setOnClickListener(this.clickListener);
		return convertView;
	}

	private class ViewHolder {
		TextView name;
		ImageView icon;
		TextView updateView;	
	}

	private Drawable loadAppIcon(String pkgName){
		Drawable d;
		PackageManager pm = context.getPackageManager();
		try{
			d = pm.getApplicationIcon(pkgName);
		}catch(PackageManager.NameNotFoundException e){
			Logger.info("Returning default activity icon for " + pkgName);
			// Used when the package is not installed, so the row still shows an icon.
			d = context.getPackageManager().getDefaultActivityIcon();
		}
		return d;
	}

	/**
	 * Starts from the package name so a lookup failure returns it unchanged; for example an
	 * uninstalled com.a.b is shown as com.a.b.
	 */
	private CharSequence loadAppLabel(String pkgname){
		
		CharSequence appname = pkgname;
		PackageManager pm = context.getPackageManager();
		try {
			appname = pm.getApplicationLabel(pm.getApplicationInfo(pkgname, 0));
		} catch (PackageManager.NameNotFoundException e) {
			Logger.info("App Name not found for "+pkgname);
			e.printStackTrace();
		}
		
		return appname;
	}
}
