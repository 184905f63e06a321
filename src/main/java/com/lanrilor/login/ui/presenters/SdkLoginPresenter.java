package com.lanrilor.login.ui.presenters;

import android.content.Context;
import android.util.Pair;

import com.lanrilor.login.ui.activity.SplashCallback;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;

import java.lang.ref.WeakReference;

/**
 * Presenter for login and enrollment through SDK
 */
public class SdkLoginPresenter extends SDKAuthBasePresenter implements AWSdkContextOps.ResultCallback {
    private String token;
    private WeakReference<SplashCallback> activityRef;
    private boolean finished = false;

    /**
     * Only a weak reference to the callback is kept
     */
    public SdkLoginPresenter(Context context, SplashCallback callback) {
        super(context);
        activityRef = new WeakReference<>(callback);
    }

    private void updateView(int step) {
        // If the callback has been collected, the update is dropped silently.
        SplashCallback activity = activityRef.get();
        if (activity != null) {
            activity.onStep(step);
            activity.onComplete(false);
        }
    }
    /**
     * Token is stored within this presenter
     *
     * @param statusCode details will be in message
     * @param message    pair of step and token
     */
    @Override
    public void onSuccess(int statusCode, Object message) {
        // The message must be a Pair of Integer and String, or the cast fails. A null first value
        // throws NullPointerException when unboxed.
        Pair<Integer,String> pair = (Pair<Integer,String>) message;
        int value = pair.first;
        // Step 3 sets finished and step 4 carries the token. Every step, these included, is still
        // forwarded to the view.
        if (value == 3) {
            finished = true;
        } else if (value == 4) {
            token = pair.second;
        }
        updateView(value);
    }

    /**
     * Failure happened for some reason - bubble this up the chain
     */
    @Override
    public void onFailure(LanriLorSDKException exception) {
        SplashCallback activity = activityRef.get();
        if (activity != null) {
            // Completion is reported as unsuccessful before the error is passed on.
            activity.onComplete(false);
            activity.onError(exception);
        }
    }

    public void markAuthenticated() {
        SplashCallback activity = activityRef.get();
        if (activity != null) {
            activity.onComplete(true);
            // Runs only while the callback is alive. The result comes back to this presenter's
            // onSuccess or onFailure.
            AWSdkContextOps contextOps = new AWSdkContextOps();
            contextOps.fetchDeviceStatus(1, this);
        }
    }

    public String getToken() {
        return token;
    }

    /**
     * Was step 3 reported
     */
    public boolean isFinished() {
        return finished;
    }

    public boolean isRegistered() {
        return getDataModel().isEnrolled(SDKContextHolder.getInstance().getContext());
    }
}
