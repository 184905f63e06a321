/*
 * Spinner adapter that draws each string as a row with a label and an ownership icon, using one
 * row builder for both the closed view and the drop-down list. getRowView inflates the layout
 * given to the constructor only when no recycled view is offered, and keeps the label and icon in
 * a holder stored as the row's tag. The icon is chosen by position from a fixed two-entry array.
 */
package com.lanrilor.workspace.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrilor.workspace.R;

import java.util.List;

public class OwnershipAdapter extends ArrayAdapter<String>
{

    int layoutResId;
    List<String> items;
    Context context;
    LayoutInflater inflater;

    public OwnershipAdapter(Context context, int layoutResourceId, List<String> objects)
    {
        super(context, layoutResourceId, objects);
        this.items = objects;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResId = layoutResourceId;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return getRowView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getRowView(position, convertView, parent);

    }

    public View getRowView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        OwnershipHolder holder;
        if (convertView == null)
        {

            // The layout must contain deviceownership_text and deviceownership_image; otherwise
            // the holder keeps null views and binding throws.
            row = inflater.inflate(layoutResId, parent, false);
            holder = new OwnershipHolder();
            holder.label = (TextView) row
                    .findViewById(R.id.deviceownership_text);
            holder.icon = (ImageView) row.findViewById(R.id.deviceownership_image);
            row.setTag(holder);
        }
        else
        {
            holder = (OwnershipHolder) row.getTag();
        }

        holder.label.setText(items.get(position));
        holder.icon.setImageResource(getOwnershipIcon(position));
        return row;
    }

    public Integer getOwnershipIcon(int position)
    {
        // Position 0 gets awenroll_emp_owned and position 1 gets awenroll_corp_owned; any position
        // of 2 or more throws ArrayIndexOutOfBoundsException.
        final Integer[] REMOTE_ID = {R.drawable.awenroll_emp_owned, R.drawable.awenroll_corp_owned};
        return REMOTE_ID[position];
    }

    static class OwnershipHolder
    {
        ImageView icon;
        TextView label;
    }
}
