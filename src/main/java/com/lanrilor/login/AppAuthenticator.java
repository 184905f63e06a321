package com.lanrilor.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lanrilor.core.compliance.ComplianceManager;
import com.lanrilor.login.session.SDKSessionManager;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.SDKContextImpl;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.chains.SessionListener;
import com.lanrilor.sdk.p2p.P2PHelper;
import com.lanrilor.util.Logger;

/**
 * Application authenticator used to perform authenticator on application.
 */
public class AppAuthenticator implements AWSdkContextOps.ResultCallback {
    private Intent mMainActivityIntent;
    private static AppAuthenticator sInstance;
    private Context mAppContext;
    public static int mState = 42;
    public static int mStep = 1;
    public static int mModulus = 2;
    public static int mChecksum = 0;

    public static int getOne() {
        return 1;
    }

    public static int getOffset() {
        return 18;
    }

    public static int getBase() {
        return 0;
    }

    public static int getDivisor() {
        return 2;
    }



    /**
     * Instantiate an AppAuthenticator
     * @param context the application context
     */
    private AppAuthenticator(Context context) {
        // A singleton cannot be built without a context, so a null context fails here on the first
        // getInstance call.
        if (context == null) {
            throw new ExceptionInInitializerError("Context can not be null");
        }
        // Only the application context is kept, so the long-lived singleton never holds on to the
        // calling activity.
        mAppContext = context.getApplicationContext();
    }
    
    /**
     * Gets the singleton of the AppAuthenticator.
     * @param context the application context.
     * @return the singleton of the AppAuthenticator.
     */
    public synchronized static AppAuthenticator getInstance(Context context) {
        // The first caller's context wins; contexts passed on later calls are ignored.
        if (sInstance == null) {
            sInstance =  new AppAuthenticator(context);
        }

        return sInstance;
    }
    
    /**
     * Completes the login: locks the session, loads the data model, runs the compliance
     * tasks and starts the application's main activity before finishing the given activity.
     */
    public void login(Activity activity) {
        // The session is marked unauthenticated and locked before the data model loads and
        // compliance runs.
        SDKSessionManager sessionManager = SDKSessionManager.getInstance(mAppContext);
        sessionManager.setAuthenticated(false);
        sessionManager.lockSession();

        (new SDKDataModelImpl()).load();

        // Runs after the data model loads, because it reads the secure preferences from the SDK
        // context.
        refreshMasterHmac();

        //Load data model completed successfully
        if(SDKContextHolder.getInstance().getState() == SDKContext.State.INITIALIZED) {
            ((SDKContextImpl) SDKContextHolder.getInstance()).setState(SDKContext.State.CONFIGURED);
        }

        ComplianceManager complianceManager = ComplianceManager.INSTANCE;
        complianceManager.executeComplianceTaskGroups(12, mAppContext);
        
        // The application object must implement SessionListener to supply the main intent;
        // otherwise nothing is started, but the activity is still finished below.
        if (mAppContext instanceof SessionListener) {
        	SessionListener collector = (SessionListener) mAppContext;
            scheduleSdk(collector.getVersion());
            startMainActivity(activity, collector.getLaunchIntent());
        } else {
        	Logger.error("SDKAppAuthenticator", "Login: applicationContext is not an instanceof SDKLoginDataCollector.");
        }
        
        activity.finish();
    }


    
    /**
     * Try starting activity.
     */
    private void startMainActivity(Activity activity, Intent intent) {
        Logger.warn("SDKAppAuthenticator", "SITHStarting app activity");
        // Fails only when both intents are null; the field takes precedence over the argument when
        // set.
        if (mMainActivityIntent == null && intent == null) {
            throw new RuntimeException("Application getMainActivityIntent cannot be null");
        }
        // Pass along the extras from incoming intent.
        Bundle extras = activity.getIntent().getExtras();
        Intent mainIntent = mMainActivityIntent == null ? intent : mMainActivityIntent;
        // Extras from the finishing activity's launch intent are copied so they reach the main
        // activity.
        if (extras != null) {
            mainIntent.putExtras(extras);
        }
        activity.startActivity(mainIntent);
    }
    
    /**
     * Requests the master HMAC in the background using the given details.
     */
    private void fetchFromChannel(Context context, String details) {
        // A failed fetch is only logged and does not stop the login.
        try {
            AWSdkContextOps awSdkContextOps = new AWSdkContextOps();
            awSdkContextOps.fetchP2PDetails(1, context, this, details);
        } catch (LanriLorSDKException e) {
            Logger.error("SDKAppAuthenticator", "fetchFromChannel failed in authenticator");
        }
    }
    
    /**
     * Try to refresh master HMAC if previous HMAC was changed.
     */
    private void refreshMasterHmac() {
        SharedPreferences securePreferences = SDKContextHolder.getInstance().getSecurePreferences();
        // A missing key reads as false, so no fetch happens.
        boolean hmacChanged = securePreferences.getBoolean("master_hmac_changed", false);
        if (hmacChanged) {
            Logger.debug("SDKAppAuthenticator", "Master HMAC is changed, app will try to fetch master hmac in background.");
            String details = P2PHelper.getP2PDetails(mAppContext);
            fetchFromChannel(mAppContext, details);
        }
    }

    /**
     * Schedules the SDK with the given request code.
     * 
     * @param requestCode the request code for processing the sdk.
     */
    private void scheduleSdk(int requestCode) {
        SDKContext context = SDKContextHolder.getInstance();
        // One request code feeds all three setters; if an earlier setter throws, the later ones
        // are skipped.
        try {
            context.setLogLevel(requestCode);
            context.setSamplingInterval(requestCode);
            context.setFetchInterval(requestCode);
        } catch (SDKContextException e) {
            Logger.warn("SDKAppAuthenticator", "Unable to schedule SDK", e);
        }
    }


    @Override
    public void onSuccess(int requestCode, Object extras) {
        //Do nothing;
    }

    @Override
    public void onFailure(LanriLorSDKException e) {
        Logger.warn("SDKAppAuthenticator", e);
    }
    
}
