package com.lanrilor.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.lanrilor.core.R;
import com.lanrilor.core.compliance.ComplianceManager;
import com.lanrilor.core.compliance.ComplianceTaskResult;
import com.lanrilor.core.compliance.ComplianceListener;
import com.lanrilor.feedback.ShakeFeedbackManager;
import com.lanrilor.task.DefaultTaskSubmitter;
import com.lanrilor.login.session.SDKSessionManager;
import com.lanrilor.login.ui.enrollment.MessageDialogFragment2;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.state.SDKRunningState;
import com.lanrilor.util.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.codec.StringDecoder;

/**
 * Handles the login related state of an activity.
 */
public class LoginController implements ComplianceListener {

    private final WeakReference<Activity> mActivity;
    private final WeakReference<LoginCallback> mCallback;
    protected String mTitle;
    protected String mMessage;
    private MessageDialogFragment2 mOfflineDialog;
    private boolean mOfflineDialogShown;
    private boolean mActive = false;
    private static LoginDelegate sSdkHelper;
    private static long sLastTouchTime;
    private static Runnable sRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            sSdkHelper.release();
        }
    };
    private boolean mTimeDateInvalid;


    private BroadcastReceiver mTimeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanrilor.core.AUTHENTICATION_TIME_OUT".equals(action)) {
                Logger.debug("Login: timeout: time out broadcast received");
                if (mActive) {
                    onAuthenticationTimeout();
                }
            }
        }
    };

    private boolean mDisabled = false;

    /**
     * Create a new instance of a LoginController on an {@link Activity}.
     *
     * @param activity The activity, which must also implement LoginCallback.
     */
    public LoginController(Activity activity) {
        this(activity, (LoginCallback) activity);
    }

    /**
     * Create a new instance of a LoginController on an {@link Activity}.
     *
     * @param activity The activity where Authentication is happening
     * @param callback The callback for when authentication is completed.
     */
    public LoginController(Activity activity, LoginCallback callback) {
        mActivity = new WeakReference<Activity>(activity);
        mCallback = new WeakReference<LoginCallback>(callback);
    }


    private void showInvalidTimeDialog(){
        final Activity activity = mActivity.get();
        if (activity != null  && mActive) {
            DialogInterface.OnClickListener openSettings = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mTimeDateInvalid = false;
                    SDKContextHolder.getInstance().getStateManager().setRunningState(SDKRunningState.NORMAL);
                    dialog.dismiss();
                    Intent callSettings = new Intent(Settings.ACTION_DATE_SETTINGS);
                    activity.startActivity(callSettings);
                }
            };

            DialogInterface.OnClickListener neutralOnClickListener =  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mTimeDateInvalid = false;
                    SDKContextHolder.getInstance().getStateManager().setRunningState(SDKRunningState.NORMAL);
                    dialog.dismiss();
                }
            };

            ErrorDialogs.showErrorDialogWithListeners(activity.getString(R.string.invalid_time_title), activity.getString(R.string.invalid_time_message),
                    activity, openSettings, activity.getString(R.string.open_settings), neutralOnClickListener, activity.getString(R.string.dismiss), false);
        }
    }

    private void applyDataLossPrevention() {
        SDKContext context = SDKContextHolder.getInstance();
        boolean state = context.getState() == SDKContext.State.IDLE;
        if (!state &&
            context.getConfiguration().getBooleanValue("DataLossPreventionV2", "EnableDataLossPrevention") &&
            !context.getConfiguration().getBooleanValue("DataLossPreventionV2", "EnableScreenshot")) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        if (!isSdkAvailable()) {
            disableLogin();
        } else {
            sSdkHelper = new LoginDelegate(getAppContext());
            applyDataLossPrevention();
        }
    }


    private void keepSessionAlive() {
        if (isSdkAvailable() && (sSdkHelper != null) && (System.currentTimeMillis() - sLastTouchTime > 10000L)) {
            sLastTouchTime = System.currentTimeMillis();
            DefaultTaskSubmitter.submit(sRefreshRunnable);
        }
    }

    /**
     * Handle the key press interaction.
     *
     * @param event   the event wrapper.
     */
    public void handleKeyInteraction(KeyEvent event) {
        keepSessionAlive();
    }

    /**
     * Handle the touch interaction.
     *
     * @param event The motion event wrapper.
     */
    public void handleTouchInteraction(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            keepSessionAlive();
        }
    }

    /**
     * Handle the key press interaction.
     *
     * @param event   the event wrapper.
     */
    public void handleKeyInteraction2(KeyEvent event) {
        keepSessionAlive();
    }

    /**
     * Handle the touch interaction.
     *
     * @param event The motion event wrapper.
     */
    public void handleTouchInteraction2(MotionEvent event) {
        keepSessionAlive();
    }

    /**
     * Handle the touch interaction.
     *
     * @param event The motion event wrapper.
     */
    public void handleTouchInteraction3(MotionEvent event) {
        keepSessionAlive();
    }

    /**
     * Forwards an activity result to the login delegate.
     *
     * @param requestCode the request code.
     * @param resultCode  the result code.
     * @param data        the result data.
     */
    public void handleKeyInteraction(int requestCode, int resultCode, Intent data) {
        if (sSdkHelper != null) {
            sSdkHelper.forwardActivityResult(requestCode, resultCode, data, getActivity());
        }
    }

    private void checkNetworkConnectivity() {
        Activity activity = getActivity();
        if (isSdkAvailable() && sSdkHelper != null && activity != null) {
            List<String> errorMessages = getOfflineErrors();
            if (errorMessages.size() == 0) {
                dismissBlockingDialog();
            } else {
                mTitle = mActivity.get().getString(R.string.network_offline_title);
                mMessage = errorMessages.get(0);
                dismissOfflineError();
            }
        }
    }

    @Override
    public void onComplianceTaskCompleted(String complianceTaskGroup, ComplianceTaskResult result) {
        checkNetworkConnectivity();
    }

    public boolean isSdkAvailable() {
        if (mDisabled) {
            return false;
        }
        if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            return false;
        }

        try {
            SharedPreferences preferences = SDKContextHolder.getInstance().getSecurePreferences();
            // The preference accessor is looked up by name at runtime.
            Method method = SharedPreferences.class
                    .getMethod(StringDecoder.decode("WTb@`]SWO", '\u00d9', '\u0001'), String.class, String.class);
            Object mode;
            try {
                mode = method.invoke(preferences, "authentication_mode", "");
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if ("standAlone".equals((String) mode)) {
                return true;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

        return SDKManager.isServiceConnected();
    }

    public void enableLogin() {
        if (!isSdkAvailable()) {
            disableLogin();
        } else {
            mActive = true;
            if(mTimeDateInvalid) {
                showInvalidTimeDialog();
            }
            ShakeFeedbackManager manager = ShakeFeedbackManager.getInstance(getAppContext());
            if(manager.isActive()) {
                manager.setActivity(getActivity());
            }
            sSdkHelper.initialize(mActivity.get());
            checkNetworkConnectivity();
        }
    }

    /**
     * Indicate the active state of the current activity.
     */
    public void onPause() {
        mActive = false;
        if (sSdkHelper != null) {
            sSdkHelper.applyMode(false);
            sSdkHelper.updateState(sSdkHelper.hasSession());
        }
    }

    /**
     * Disable the login interface
     */
    public void disableLogin() {
        mDisabled = true;
        Activity activity = getActivity();
        if (activity != null) {
            SDKSessionManager.startSplashActivity((Context) activity);
        }
    }


    public void onStop() {
    }

    /**
     * Start monitoring for token expiry and network connectivity
     */
    public void startMonitoring() {
        registerTimeoutReceiver();
        registerNetworkListener();
        registerStateListener();
    }

    /**
     * Stop monitoring for token expiry and network connectivity
     */
    public void stopMonitoring() {
        unregisterTimeoutReceiver();
        unregisterNetworkListener();
        unregisterStateListener();
    }

    /**
     * register the network listener
     */
    private void registerNetworkListener() {
        ComplianceManager.INSTANCE.registerListener(this);
    }

    /**
     * unregister the network listener
     */
    private void unregisterNetworkListener() {
        ComplianceManager.INSTANCE.unregisterListener(this);
    }

    private void registerStateListener(){
        SDKContextHolder.getInstance().getStateManager().addRunningStateListener(mStateListener);
    }

    private void unregisterStateListener(){
        SDKContextHolder.getInstance().getStateManager().removeRunningStateListener(mStateListener);
    }


    /**
     * Register timeout receiver
     */
    private void registerTimeoutReceiver() {
        IntentFilter filter = new IntentFilter("com.lanrilor.core.AUTHENTICATION_TIME_OUT");
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(mTimeoutReceiver, filter);
        Logger.debug("Login: timeout: register time out receiver "+getClass().getName());
    }

    /**
     * Unregister timeout receiver
     */
    private void unregisterTimeoutReceiver() {
        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(mTimeoutReceiver);
        Logger.debug("Login: timeout: unregister time out receiver "+getClass().getName());
    }

    /**
     * Called when authentication timed out
     */
    private void onAuthenticationTimeout() {
        mCallback.get().onSessionTimeout(LoginController.this);
    }


    protected Context getAppContext() {
        return getActivity().getApplicationContext();
    }

    public Activity getActivity() {
        return mActivity.get();
    }

    public LoginDelegate getDataCollector() {
        return sSdkHelper;
    }

    protected void dismissBlockingDialog() {
        FragmentManager manager = getActivity().getFragmentManager();
        MessageDialogFragment2 dialog = (MessageDialogFragment2) manager.findFragmentByTag("UIBlockDialog");
        mOfflineDialogShown = false;
        if (dialog != null) {
            sSdkHelper.release();
            dialog.dismissAllowingStateLoss();
            manager.executePendingTransactions();
        }
    }

    private synchronized void dismissOfflineError() {
        Activity activity = getActivity();
        dismissBlockingDialog();
        mOfflineDialog = null;
        if (!mOfflineDialogShown && (activity != null) && mActive) {
            mOfflineDialogShown = true;
            Logger.debug("Login: network connectivity: show offline error dialog.");
            showBlockingDialog();
        }
    }

    @SuppressLint("ResourceType")
    private List<String> getOfflineErrors() {
        Set<ComplianceTaskResult> resultSet = ComplianceManager.INSTANCE.getAllComplianceResults();
        List<String> errorMessages = new ArrayList<String>();
        for (ComplianceTaskResult result : resultSet) {
            if (result.getResultCode() == 11) {
                errorMessages.add(getAppContext().getString(result.getStatus() > 0 ? result.getStatus()
                        : R.string.network_offline_message));
            }
        }
        return errorMessages;
    }


    protected void showBlockingDialog() {
        if (mOfflineDialog == null) {
            mOfflineDialog = new MessageDialogFragment2();
            Bundle args = new Bundle();
            args.putString("MessageResourceId", mMessage);
            args.putString("titleResourceId", mTitle);
            mOfflineDialog.setArguments(args);
            mOfflineDialog.setCancelable(false);
        }
        mOfflineDialog.show(getActivity().getFragmentManager(), "UIBlockDialog");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Interface definition for callbacks required by the LoginController.
     */
    public interface LoginCallback {

        /**
         * Called when the authentication session timed out.
         *
         * @param caller the controller reporting the timeout
         */
        void onSessionTimeout(LoginController caller);

    }

    /**
     * Update the state based upon changes in the {@link SDKContext}
     */
    private SDKRunningState.RunningStateListener mStateListener = new SDKRunningState.RunningStateListener() {
        @Override
        public void onRunningStateChanged(SDKRunningState oldState, SDKRunningState newState) {
            if (newState == SDKRunningState.USER_LOGIN && sSdkHelper != null) {
                sSdkHelper.updateState(false);
                sSdkHelper.setActive(false);
            } else if (newState == SDKRunningState.INVALID_SYSTEM_TIME) {
                Logger.error("HMAC error due to invalid system time");
                mTimeDateInvalid = true;
                showInvalidTimeDialog();
            }
        }
    };
}
