package com.lanrilor.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Second home activity. Enabling it makes the system ask again for the default home app; started
 * from the switch notifications, it hands their extras ("personal", "workspace") to the Launcher.
 */
public class FakeHome extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent launcherIntent = new Intent(this, Launcher.class);
        if (getIntent() != null && getIntent().getExtras() != null)
        {
            launcherIntent.putExtras(getIntent().getExtras());
        }
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(launcherIntent);
        finish();
    }
}
