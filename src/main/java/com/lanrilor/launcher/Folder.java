/*
 * An open folder built in code: a centered title over a grid that fills the remaining height. The
 * title's click listener uses both launcher and info, and the grid's uses launcher, so setLauncher
 * and bind must run before any click. bind fills the grid from the folder's contents, onClose
 * empties it, and the controller's drags hide and show the view.
 */
package com.lanrilor.launcher;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An open folder: its title above a grid of its shortcuts. Clicking the title renames the folder.
 * The folder hides while an item is dragged.
 */
public class Folder extends LinearLayout implements DragScroller, AdapterView.OnItemClickListener {

    /** The id of the Launcher's rename folder dialog. */
    private static final int DIALOG_RENAME_FOLDER = 2;

    private final TextView titleView;
    private final GridView content;
    private FolderInfo info;
    private Launcher launcher;

    public Folder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xE0FFFFFF);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(18);
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the folder that bind last set, so the dialog renames that folder.
                launcher.showFolderDialog(info, DIALOG_RENAME_FOLDER);
            }
        });
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content = new GridView(context);
        content.setNumColumns(GridView.AUTO_FIT);
        // With AUTO_FIT the column count follows the grid width; on a 1080 px wide display each
        // column is 216 px, so a full-width grid shows five.
        content.setColumnWidth(getResources().getDisplayMetrics().widthPixels / 5);
        content.setOnItemClickListener(this);
        // Height 0 with weight 1 gives the grid all the vertical space left under the title.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * The folder follows the controller's drags until it is closed.
     */
    void setDragController(PackageEvent dragController) {
        // Only registers the folder; the controller then calls onDragStart and onDragEnd.
        dragController.addDragScroller(this);
    }

    void setLauncher(Launcher launcher) {
        this.launcher = launcher;
    }

    void bind(BaseItem item) {
        // Any item that is not a FolderInfo makes this cast throw.
        info = (FolderInfo) item;
        titleView.setText(info.title);
        content.setAdapter(new ShortcutsAdapter(getContext(), info.contents));
    }

    FolderInfo getInfo() {
        return info;
    }

    void onOpen() {
        requestFocus();
    }

    void onClose() {
        // The grid stays empty until the next bind sets a new adapter.
        content.setAdapter(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ShortcutInfo shortcut = (ShortcutInfo) parent.getItemAtPosition(position);
        Intent intent = launcher.getLaunchIntent(shortcut);
        if (intent != null) {
            launcher.startActivitySafely(intent, shortcut);
        }
    }

    @Override
    public void onDragStart(DragSource source, Object dragInfo) {
        // INVISIBLE hides the folder but keeps its space in the layout, unlike GONE.
        setVisibility(INVISIBLE);
    }

    @Override
    public void onDragEnd() {
        setVisibility(VISIBLE);
    }
}
