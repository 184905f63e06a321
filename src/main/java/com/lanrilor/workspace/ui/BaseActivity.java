/*
 * Base for plain Activity screens that calls WorkspaceApp.activate on each resume and deactivate
 * on each pause, the same pairing BaseActionBarActivity uses. applyHeaderBackground gives the
 * header_layout view a layer-drawable background, so it needs a content view that contains that
 * id.
 */
package com.lanrilor.workspace.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;

public abstract class BaseActivity extends Activity
{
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
    public void applyHeaderBackground()
    {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.header_layout);
        // View.setBackground exists only from API 16, so older versions set the same drawable
        // through the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16)
        {
            layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_background_layer_drawable));
        } else
        {
            layout.setBackground(getResources().getDrawable(R.drawable.header_background_layer_drawable));
        }
    }

}
