/*
 * Checks whether the SDK needs the user to sign in again and returns a result to its caller. It
 * passes itself as the delegate to DelegateUtils.attachDelegate and forwards each lifecycle
 * callback, after the super call, to whatever that returns. In onCreate2, enabled PIN settings
 * with a blank string at index 1 start SSOLoginActivity, which forwards its result to this
 * activity's caller; otherwise RESULT_OK is set. Either way the activity finishes at once.
 */
package com.lanrilor.workspace.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.sso.ui.SSOLoginActivity;
import com.lanrilor.workspace.ui.BaseActivity;
import com.lanrilor.workspace.ui.activity.delegate.ActivityDelegate;
import com.lanrilor.workspace.ui.activity.delegate.DelegateUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This Activity is responsible for authenticating the SDK with user
 *
 */
public class SDKAuthenticationActivity extends BaseActivity implements ActivityDelegate
{

    private ActivityDelegate authenticator;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        authenticator = DelegateUtils.attachDelegate(this, this, true);
        authenticator.onCreate2(savedInstanceState);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        authenticator.onResume2();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        authenticator.onPause2();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        authenticator.onDestroy2();
    }

    @Override
    public void onResume2()
    {

    }

    @Override
    public void onPause2()
    {

    }

    @Override
    public void onDestroy2()
    {

    }

    @Override
    public void onCreate2(Bundle savedInstanceState)
    {
        WorkspaceApp appContext = WorkspaceApp.getAppContext();
        // StringUtils.isBlank counts null, empty and whitespace-only values as blank.
        if(appContext.getPinState().getSettings().isEnabled()
                &&  StringUtils.isBlank(appContext.getPinState().getSettings().getStringAt(1)))
        {
            Logger.debug("SplashActivity", "authenticateUserCredentials() ");
            startSsoLogin();
        }
        else
        {
            Logger.debug("SplashActivity", "returning result ok ! ");
            setResult(RESULT_OK);
        }
        // finish runs in both branches; in the login branch the result comes from the forwarded
        // SSO activity.
        finish();
    }

    @Override
    public void onStart2()
    {
    }

    public void startSsoLogin()
    {
        Intent intent = new Intent(this, SSOLoginActivity.class);
        intent.putExtra("dialog_type", 20);
        intent.putExtra("validateCredentialsOnly", true);
        intent.putExtra("pbe_authentication_request", true);
        // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target to SSOLoginActivity,
        // so its result reaches the original caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
    }

    @Override
    public void onNewIntent2(Intent intent)
    {

    }

    @Override
    public void onSaveInstanceState2(Bundle outState)
    {

    }
}
