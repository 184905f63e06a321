/*
 * Shows a quick-start pager in a transparent, title-less window that is locked to portrait on
 * non-tablets. The close button either just finishes (when the intent carried
 * "launchedFromSettings") or saves the "don't show again" choice if it is ticked and then starts
 * Launcher. onStop finishes the activity, so it never stays behind other screens.
 */
package com.lanrilor.workspace.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanrilor.launcher.Launcher;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.ui.fragment.QuickStartPagerFragment;
import com.lanrilor.workspace.utility.UiUtils;

public class QuickStartActivity extends AppCompatActivity
{

    private CheckBox dontShowCheckBox;
    /**
     * Set once in onCreate. It decides whether the checkbox is visible and what the close button
     * does, and getLaunchedFromSettings exposes it.
     */
    private Boolean launchedFromSettings = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(!UiUtils.isTablet(this))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The title feature must be requested before setContentView, or Android throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.quick_start_activity_layout);

        // Only the presence of the key counts, so an extra whose value is false still sets the
        // flag.
        if(getIntent().hasExtra("launchedFromSettings"))
        {
            launchedFromSettings = true;
        }

        if(UiUtils.isHoneycombMr2())
        {
            // When isHoneycombMr2 holds, the window is sized to 700 by 600 dp in pixels, e.g. 1400
            // by 1200 px at density 2.0.
            getWindow().getAttributes().height = dpToPx(700);
            getWindow().getAttributes().width = dpToPx(600);
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        QuickStartPagerFragment quickStartPagerFragment = new QuickStartPagerFragment();
        showFragment(quickStartPagerFragment);

        dontShowCheckBox = (CheckBox) findViewById(R.id.quickstart_checkbox);
        if(launchedFromSettings)
        {
            // INVISIBLE rather than GONE keeps the checkbox's layout space.
            dontShowCheckBox.setVisibility(View.INVISIBLE);
        }

        closeView = (TextView) findViewById(R.id.close);

        closeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(launchedFromSettings)
                {
                    finish();
                }

                else
                {
                    // The preference is written only when the box is ticked; an unticked box
                    // leaves the stored value as it was.
                    if (dontShowCheckBox.isChecked())
                    {
                        WorkspacePreferences.getInstance().setDontShowAgain(true);
                    }
                    launchLauncher();
                }
            }
        });


    }

    private TextView closeView;

    private int dpToPx(int dp)
    {
        float density = getResources().getDisplayMetrics().density;
        // The result is truncated toward zero, e.g. 700 dp at density 1.33 gives 931.0, then 931
        // px.
        return (int)((float)dp*density);
    }

    private void launchLauncher()
    {
        Intent intent = new Intent(this, Launcher.class);
        intent.putExtra("gettingstarted", "");
        startActivity(intent);
        finish();
    }

    private void showFragment(Fragment fragment)
    {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.quick_start_container, fragment)
                .commit();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Any stop, such as pressing Home, ends the activity instead of leaving it to be resumed
        // later.
        finish();
    }

    public boolean getLaunchedFromSettings()
    {
        return launchedFromSettings;
    }
}
