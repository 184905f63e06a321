package com.lanrilor.launcher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrilor.workspace.R;

import java.util.ArrayList;

/**
 * This is the adapter for showing the interactive shortcuts in a folder.
 */
public class ShortcutsAdapter extends ArrayAdapter<ShortcutInfo> {
    private final LayoutInflater inflater;
    private final IconCache iconCache;

    /**
     * The constructor for the adapter for showing the interactive shortcuts in folders.
     *
     * @param context the application context.
     * @param icons to be shown in folders.
     */
    public ShortcutsAdapter(Context context, ArrayList<ShortcutInfo> icons) {
        // Resource id 0 is passed because getView inflates its own layout. The application context
        // must be a WorkspaceApp for this cast.
        super(context, 0, icons);
        inflater = LayoutInflater.from(context);
        iconCache = ((WorkspaceApp) context.getApplicationContext()).getCacheManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShortcutInfo shortcutInfo = getItem(position);
        // Recycled rows are reused. The root of the inflated layout must be a TextView for the
        // cast below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_shortcuts_layout, parent, false);
        }

        TextView textView = (TextView) convertView;
        // getIcon may load the icon from the cache and keep it on the ShortcutInfo on first
        // display.
        BitmapHolder bitmapHolder = new BitmapHolder(shortcutInfo.getIcon(iconCache));
        textView.setCompoundDrawablesWithIntrinsicBounds(null, bitmapHolder, null, null);
        textView.setText(shortcutInfo.title);

        return convertView;
    }
}
