/*
 * AppCompat base screen that calls WorkspaceApp.activate on each resume and deactivate on each
 * pause, and lets subclasses fill the primary_text view of their layout from a string resource.
 */
package com.lanrilor.workspace.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;

public abstract class BaseActionBarActivity extends AppCompatActivity
{
    protected TextView primaryText;

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        WorkspaceApp.activate();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        WorkspaceApp.deactivate();
    }


    @SuppressLint("NewApi")
    protected void setPrimaryText(int resourceId)
    {
        // Call this only after setContentView with a layout that holds primary_text, because the
        // view is looked up in the current content on each call.
        primaryText = (TextView) findViewById(R.id.primary_text);
        primaryText.setText(getResources().getString(resourceId));
    }
}
