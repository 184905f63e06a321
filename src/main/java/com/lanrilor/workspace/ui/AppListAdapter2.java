/*
 * Adapts a list of ProfileSettings to ListView rows, one row per profile in list order. getView
 * inflates the list_view layout only when no recycled row is passed in, keeps its two text views
 * in a ViewHolder stored as the row's tag, and then fills the title with the trimmed profile name
 * and the value with the security type followed by an installed or not installed label.
 */
package com.lanrilor.workspace.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.profile.ProfileSettings;

import java.util.List;

/** Lists profiles with their security type and install status */
public class AppListAdapter2 extends BaseAdapter
{

    private final LayoutInflater inflater;
    /**
     * The caller's list is kept as passed, with no copy, so the adapter always reads its current
     * contents.
     */
    private final List<ProfileSettings> profiles;
    
    public AppListAdapter2(Context context, List<ProfileSettings> data)
    {
        this.profiles = data;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()                                { return profiles.size(); }

    @Override
    public Object getItem(int position)                  { return profiles.get(position); }

    /**
     * Row ids are the positions themselves, so a row's id changes when profiles are added or
     * removed before it.
     */
    @Override
    public long getItemId(int position)                  { return position; }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_view, null);
            
            holder = new ViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.list_title);
            holder.valueView = (TextView)convertView.findViewById(R.id.list_value);
            
            convertView.setTag(holder);
        }
        else
        {
            // A recycled row carries the holder set when it was first inflated, so the view
            // lookups are not repeated.
            holder = (ViewHolder)convertView.getTag();
        }
        
        ProfileSettings profile = (ProfileSettings)getItem(position);
        
        // strip the first and last character of the name
        String titleName = profile.getName();
        // The name needs at least two characters; for example "ABCDEF" is shown as "BCDE".
        titleName = titleName.substring(1, titleName.length()-1);
        holder.titleView.setText(titleName);
        
        // Both label strings come from the application context rather than from the context given
        // to the adapter.
        String status = WorkspaceApp.getAppContext().getResources().getString(R.string.not_installed);
        if (profile.isInstalled()) 
        {
        	status = WorkspaceApp.getAppContext().getResources().getString(R.string.installed);        	
        } 
        
        holder.valueView.setText(profile.getSecurityType() + " - " + status);
        
        return convertView;
    }

    private class ViewHolder
    {
    	TextView titleView, valueView;
    }

}
