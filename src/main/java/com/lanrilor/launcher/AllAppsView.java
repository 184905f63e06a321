/*
 * Shows the apps the launcher hands in as a grid and keeps its own list sorted by title. The
 * adapter is built over that same list, so every change ends with notifyDataSetChanged. Entries
 * are matched by identity or by component, so a placeholder without a component is found only as
 * the same object. A click wraps the entry in a ShortcutInfo tag and lets the launcher start it. A
 * long press hands the AppEntry itself to the drag controller, so setLauncher must come before any
 * touch.
 */
package com.lanrilor.launcher;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The All Apps drawer: a grid of the model's apps sorted by title. A click starts the app as the
 * launcher starts a shortcut; a long press drags it, to the app info or delete zone.
 */
public class AllAppsView extends GridView implements DragSource, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private final List<AppEntry> apps = new ArrayList<AppEntry>();
    private final AppsAdapter adapter;
    private Launcher launcher;
    private PackageEvent dragController;
    /**
     * ARGB text colour of every cell; applyBranding replaces it.
     */
    private int textColor = 0xFF000000;

    public AllAppsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(getResources().getInteger(R.integer.cell_count_x));
        setBackgroundColor(0xF0FFFFFF);
        // The last row scrolls clear of the hotseat.
        setPadding(0, 0, 0, getResources().getDisplayMetrics().widthPixels / getResources().getInteger(R.integer.hotseat_count_x));
        // Lets rows draw into that padding while they scroll.
        setClipToPadding(false);
        adapter = new AppsAdapter(context);
        setAdapter(adapter);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    void setLauncher(Launcher launcher) {
        this.launcher = launcher;
        applyBranding();
    }

    void setDragController(PackageEvent dragController) {
        this.dragController = dragController;
        // Registers the drawer with the controller as a source of drags.
        dragController.addDragSource(this);
    }

    boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Shows the drawer for a zoom above 0 and hides it at 0.
     */
    void zoom(float zoom, boolean animate) {
        // Visibility changes at once; only whether zoom is above 0 matters.
        setVisibility(zoom > 0f ? VISIBLE : GONE);
    }

    /**
     * Lets go of the listed apps when the activity is being recreated.
     */
    void surrender() {
        apps.clear();
        adapter.notifyDataSetChanged();
    }

    void setApps(List<AppEntry> list) {
        apps.clear();
        // Goes through addApps so the new list is de-duplicated and sorted.
        addApps(list);
    }

    void addApps(List<AppEntry> list) {
        for (AppEntry app : list) {
            // contains compares with equals, so an entry that is already listed is not added
            // twice.
            if (!apps.contains(app)) {
                apps.add(app);
            }
        }
        Collections.sort(apps, LauncherModel.titleComparator);
        adapter.notifyDataSetChanged();
    }

    void removeApps(List<AppEntry> list) {
        for (AppEntry app : list) {
            int index = indexOf(app);
            if (index >= 0) {
                // Removing keeps the list sorted, so no sort is needed here.
                apps.remove(index);
            }
        }
        adapter.notifyDataSetChanged();
    }

    void updateApps(List<AppEntry> list) {
        for (AppEntry app : list) {
            int index = indexOf(app);
            if (index >= 0) {
                // Replaced in place and then sorted again, since the title may have changed.
                apps.set(index, app);
            }
        }
        Collections.sort(apps, LauncherModel.titleComparator);
        adapter.notifyDataSetChanged();
    }

    /**
     * Redraws the settings entry's icon after the notifications changed.
     */
    void refreshSettingsIcon() {
        for (AppEntry app : apps) {
            // Matched by the intent action, not by component; each match gets a freshly decoded
            // icon.
            if (app.intent != null && "lanrilor.intent.action.VIEW_WORKSPACE_SETTINGS".equals(app.intent.getAction())) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.workspace_setting));
                app.icon = IconUtils.createSettingsIcon(getContext(), drawable);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Takes the branded text colour, or black without branding.
     */
    void applyBranding() {
        WorkspacePreferences settings = WorkspacePreferences.getInstance();
        // Alpha is forced opaque and only the RGB of the branded colour is kept, so 0x00336699
        // gives 0xFF336699.
        textColor = settings.isBrandingEnabled() ? 0xFF000000 | (0xFFFFFF & settings.getPrimaryTextColor()) : 0xFF000000;
        adapter.notifyDataSetChanged();
    }

    private int indexOf(AppEntry app) {
        for (int i = 0; i < apps.size(); i++) {
            AppEntry entry = apps.get(i);
            // Identity first, otherwise equal non-null components; an entry without a component
            // matches only itself.
            if (entry == app || (app.componentName != null && app.componentName.equals(entry.componentName))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // launcher.onClick reads this tag to start the app as a shortcut.
        view.setTag(new ShortcutInfo(apps.get(position)));
        launcher.onClick(view);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // No drag while no controller is set or the launcher still has a load pending.
        if (dragController == null || launcher.isLoadPending()) {
            return false;
        }
        // The AppEntry is the drag info; AppInfoZone takes its componentName from it.
        dragController.startDrag(view, this, apps.get(position));
        return true;
    }

    /**
     * Dragging never changes the drawer's list, so there is nothing to undo after a drop.
     */
    @Override
    public void onDropCompleted(View target, boolean success) {
    }

    private class AppsAdapter extends ArrayAdapter<AppEntry> {
        private final LayoutInflater inflater;

        AppsAdapter(Context context) {
            // The adapter wraps the drawer's own list, so edits to apps show up after
            // notifyDataSetChanged.
            super(context, 0, apps);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppEntry app = getItem(position);
            if (convertView == null) {
                // A recycled view is reused when offered; the inflated layout must be a TextView
                // for the cast below.
                convertView = inflater.inflate(R.layout.application, parent, false);
            }
            TextView textView = (TextView) convertView;
            // The icon is drawn above the title; an entry without an icon shows only text.
            textView.setCompoundDrawablesWithIntrinsicBounds(null, app.icon != null ? new BitmapHolder(app.icon) : null, null, null);
            textView.setText(app.title);
            textView.setTextColor(textColor);
            return convertView;
        }
    }
}
