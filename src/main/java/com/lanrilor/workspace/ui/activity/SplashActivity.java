/*
 * Thin host that creates a SplashDelegate bound to itself and attaches it through DelegateUtils.
 * It forwards create, resume, pause and destroy to the returned delegate, each after the matching
 * super call, so all splash behaviour lives in that delegate.
 */
package com.lanrilor.workspace.ui.activity;

import android.os.Bundle;

import com.lanrilor.workspace.ui.BaseActivity;
import com.lanrilor.workspace.ui.activity.delegate.ActivityDelegate;
import com.lanrilor.workspace.ui.activity.delegate.DelegateUtils;
import com.lanrilor.workspace.ui.activity.delegate.SplashDelegate;

public class SplashActivity extends BaseActivity
{

    private ActivityDelegate authenticator;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        authenticator = DelegateUtils.attachDelegate(this, new SplashDelegate(this));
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

}
