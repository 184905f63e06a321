/*
 * Shows FeedbackItem text in one row layout for both the closed spinner and its dropdown, since
 * getView and getDropDownView share getItemView. getItemView reuses convertView when one is given
 * and inflates a new row otherwise. getCount hides the last list element whenever there is more
 * than one.
 */
package com.lanrilor.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrilor.core.AppResources;

import java.util.List;

public class FeedbackAdapter extends ArrayAdapter {

    /**
     * This is the same list given to super, so positions here and in ArrayAdapter agree.
     */
    private List<FeedbackItem> items;
    private Context context;
    LayoutInflater inflater;


    public FeedbackAdapter(Context context, int resource, List items) {
        super(context, resource, items);

        this.items = items;
        this.context = context;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public View getItemView(int position, View convertView, ViewGroup parent) {

        View row;

        if (convertView == null) {
            // attachToRoot is false so the parent's layout params apply while the spinner itself
            // adds the row.
            row = inflater.inflate(AppResources.layout.feedback_spinner_item,parent,false);
        }
        else {
            row = convertView;
        }

        FeedbackItem item = this.items.get(position);

        TextView title = (TextView)row.findViewById(AppResources.id.feedback_item_text);
        title.setText(item.getText());

        return  row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        return getItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        return getItemView(position, convertView, parent);
    }

    public FeedbackItem getFeedbackItem(int position) {
        // Throws ClassCastException if the list holds anything other than a FeedbackItem.
        return (FeedbackItem) super.getItem(position);
    }

    @Override
    public Object getItem(int position) {
        return getFeedbackItem(position);
    }

    @Override
    public int getCount() {
        // E.g. 4 items report 3, so the last is never shown, while a single item reports 1 and
        // stays visible.
        return super.getCount() != 1 ? super.getCount()-1 : 1;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }


}
