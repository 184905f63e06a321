/*
 * Has no screen of its own: on creation it sets the workspace exit mode, resets the SDK, clears
 * the SSO session for this package, opens the Launcher in a new task and finishes.
 */
package com.lanrilor.workspace.sso.ui;

import android.content.Intent;
import android.os.Bundle;

import com.lanrilor.launcher.Launcher;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.ui.BaseActivity;

public class SSOLockActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WorkspacePreferences.getInstance().setWorkspaceExitMode(0);
        SDKManager.reset();
        SsoUtility.getInstance().clearSessionForPackage(getPackageName());
        Intent intent = new Intent(getApplicationContext(), Launcher.class);
        intent.putExtra("personal", "");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing keeps this activity off the back stack behind the Launcher.
        finish();
    }
}
