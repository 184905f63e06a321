/*
 * Builds the icon of a folder from a layout. The icon shows the folder drawable above the title,
 * and carries its FolderInfo as the tag, so the launcher, as click listener, can tell which folder
 * was clicked.
 */
package com.lanrilor.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lanrilor.workspace.R;

/**
 * The view of a user folder on a screen; a click opens the folder.
 */
public class FolderIcon extends BubbleTextView {

    public FolderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static FolderIcon fromXml(int resId, Launcher launcher, ViewGroup group, FolderInfo folderInfo) {
        // attachToRoot is false, so group only supplies layout params and the caller must add the
        // icon itself.
        FolderIcon icon = (FolderIcon) LayoutInflater.from(launcher).inflate(resId, group, false);
        icon.setCompoundDrawablesWithIntrinsicBounds(null, launcher.getResources().getDrawable(R.drawable.ic_launcher_folder), null, null);
        icon.setText(folderInfo.title);
        icon.setTag(folderInfo);
        icon.setOnClickListener(launcher);
        return icon;
    }
}
