/*
 * PreferenceActivity base that borrows AppCompat's action bar and toolbar support through a lazily
 * created AppCompatDelegate. It also reports input events and activity results to a
 * LoginController for inactivity tracking. Content-view, menu, title and configuration calls are
 * routed to the delegate, and the lifecycle hooks forward to the delegate, the controller, or
 * both. Unlike SDKBaseActivity, it ignores session timeouts.
 */
package com.lanrilor.login;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * <p>SDKBasePreferenceActivity extends the standard PreferenceActivity base class and
 * monitors user interaction to keep track of when to lock the app on inactivity.</p>
 *
 */
public class SDKBasePreferenceActivity extends PreferenceActivity implements LoginController.LoginCallback
{
    /**
     * Created on first use by getDelegate and reused afterwards; no other code assigns it.
     */
    private AppCompatDelegate actionBarDelegate;
    protected LoginController authController;

    public ActionBar getSupportActionBar()
    {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportToolbar(Toolbar toolbar)
    {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().addContentView(view, params);
    }

    protected AppCompatDelegate getDelegate()
    {
        if (actionBarDelegate == null)
        {
            // Null is passed as the callback argument of AppCompatDelegate.create.
            actionBarDelegate = AppCompatDelegate.create(this, null);
        }
        return actionBarDelegate;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev)
    {
        // As in the other dispatch overrides, the controller sees the event before normal
        // dispatch, and the superclass result is returned unchanged.
        authController.handleTouchInteraction3(ev);
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        authController.handleKeyInteraction(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event)
    {
        authController.handleKeyInteraction2(event);
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        authController.handleTouchInteraction(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev)
    {
        authController.handleTouchInteraction2(ev);
        return super.dispatchTrackballEvent(ev);
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu()
    {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        authController.handleKeyInteraction(requestCode, resultCode, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The view factory is installed and the delegate created before super.onCreate, so that
        // views inflated from then on go through AppCompat.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        // A new controller is created on every onCreate, replacing any that a subclass set
        // earlier.
        authController = new LoginController(this);
        authController.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The delegate is destroyed after the activity's own teardown.
        getDelegate().onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        authController.onPause();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        getDelegate().onPostResume();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        authController.enableLogin();

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        authController.startMonitoring();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The delegate is stopped before monitoring is stopped.
        getDelegate().onStop();
        authController.stopMonitoring();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        // Keeps the support action bar title in step with the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // All three setContentView overloads bypass the PreferenceActivity layout and let the
        // delegate install the view.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view)
    {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().setContentView(view, params);
    }


    /**
     * Empty, so a timeout reported for this activity does not revalidate the session.
     */
    @Override
    public void onSessionTimeout(LoginController loginController)
    {
       //Do nothing
    }
}
