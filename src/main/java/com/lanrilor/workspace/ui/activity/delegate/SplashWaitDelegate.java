/*
 * Keeps an activity on the branding splash until it may continue, then relaunches the activity's
 * starting intent. Two paths post message 1 to handler. onStateChanged posts it after a delay for
 * states 1 and 2 when this instance is a registered listener. requestToken posts it when
 * tokenFetch is set and the unlock future succeeds, fails or is absent. onDestroy2 removes the
 * listener.
 */
package com.lanrilor.workspace.ui.activity.delegate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.task.TaskCallback;
import com.lanrilor.task.TaskFuture;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.callback.StateChangeListener;
import com.lanrilor.workspace.state.launch.pending.ActivityLaunchHandler;

/**
 * Shows the branding splash screen and waits for the application state to change.
 * Once it does, the starting intent is handed to the {@link ActivityLaunchHandler}
 * or the activity is started again.
 */
public class SplashWaitDelegate implements StateChangeListener, ActivityDelegate {

    private final Activity activity;
    private final boolean restartFlag;
    private final boolean tokenFetch;
    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * built the delegate, and the message value is not checked. When secured, the intent gets
     * FORWARD_RESULT so results go to this activity's caller before launchOrQueue; otherwise the
     * splash finishes and starts its own intent again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(ApplicationStateManager.getInstance().isSecured()){

                ActivityLaunchHandler.getInstance().launchOrQueue(activity, activity.getIntent().addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT), restartFlag);
                activity.finish();
            } else {
                activity.finish();
                activity.startActivity(activity.getIntent());
            }

        }
    };

    public SplashWaitDelegate(Activity activity, boolean restartFlag, boolean tokenFetch) {
        this.activity = activity;
        this.restartFlag = restartFlag;
        this.tokenFetch = tokenFetch;
    }

    public SplashWaitDelegate(Activity activity, boolean restartFlag){
        this(activity, restartFlag, false);
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        activity.setContentView(R.layout.splash_branding);
        if(tokenFetch) {
            Logger.debug("SplashWaitActivityImpl", "trying to get token..");
            requestToken();
        }
    }

    private void requestToken() {
        // If unlock returns null, the message is sent at once. Success and failure both continue,
        // so a failed fetch still moves past the splash.
        TaskFuture taskFuture = ApplicationStateManager.getInstance().unlock(WorkspaceApp.getAppContext());
        if(taskFuture != null){
            taskFuture.addCallback(new TaskCallback<byte[]>() {
                @Override
                public void onSuccess(byte[] result) {
                    Logger.debug("SplashWaitActivityImpl", "Token fetch success..");
                    handler.sendEmptyMessage(1);
                }

                @Override
                public void onFailure(Exception ex) {
                    Logger.debug("SplashWaitActivityImpl", "getting token failed..");
                    handler.sendEmptyMessage(1);
                }
            });
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onResume2() {

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onNewIntent2(Intent intent) {

    }

    @Override
    public void onSaveInstanceState2(Bundle outState) {

    }

    @Override
    public void onPause2() {

    }

    @Override
    public void onDestroy2() {
        // Unregisters this listener so that a destroyed activity receives no further state
        // callbacks.
        ApplicationStateManager.getInstance().removeListener(this);
    }

    @Override
    public void onStateChanged(int state) {
        Logger.debug("SplashWaitActivityImpl","onStateChange "+ state);
        switch (state) {
            case 1:
            case 2:
                // Posts after 1500 ms; any other state leaves the splash waiting.
                handler.sendEmptyMessageDelayed(1, 1500L);
                break;

            default:
                break;
        }
    }
}
