/*
 * Builds user folders from the user_folder layout; fromXml inflates it with no parent, so the view
 * starts unattached, and its cast needs the layout's root view to be a UserFolder.
 */
package com.lanrilor.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.lanrilor.workspace.R;

/**
 * A folder the user created on a screen.
 */
public class UserFolder extends Folder {

    public UserFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static UserFolder fromXml(Context context) {
        return (UserFolder) LayoutInflater.from(context).inflate(R.layout.user_folder, null);
    }
}
