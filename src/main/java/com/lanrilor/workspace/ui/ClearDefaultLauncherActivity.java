/*
 * Tells the user that another app is the default home screen and offers to open that app's system
 * settings so its defaults can be cleared. The advice text is a format string filled with this
 * app's name. On the button press it reads the target package from the launching intent, shows a
 * toast, starts the Application Details screen for that package and finishes.
 */
package com.lanrilor.workspace.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrilor.workspace.R;

public class ClearDefaultLauncherActivity extends BaseActionBarActivity implements View.OnClickListener
{

    private TextView AdviceText;
    private Button clearDefaultButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clear_default_home_app);
        super.setPrimaryText(R.string.clear_default_launcher);

        clearDefaultButton = (Button) findViewById(R.id.clear_default_launcher);
        clearDefaultButton.setOnClickListener(this);

        AdviceText = (TextView) findViewById(R.id.clear_default_user_advice);
        String appName = getResources().getString(R.string.application_name);
        AdviceText.setText(String.format(getResources().getString(R.string.clear_default_user_advice), appName));
    }

    @Override
    public void onClick(View view)
    {
        // SetDefaultLauncherActivity puts the current home package under "pkgName"; without that
        // extra, the string concatenation below yields "package:null".
        String pkgName = getIntent().getStringExtra("pkgName");
        Toast.makeText(ClearDefaultLauncherActivity.this, R.string.clear_defaults, Toast.LENGTH_LONG).show();

        //This brings the Application Details page and user can choose to clear launcher as default.
        Uri packageUri = Uri.parse("package:" + pkgName);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        startActivity(intent);
        finish();
    }
}
