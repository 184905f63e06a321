/*
 * Runs the shared gate checks for SDK authentication screens. On each resume they run in a fixed
 * order: a stored attempt limit that wipes data and closes the task, a silent success when another
 * app started the screen, a forced-auth bypass, a token-expiry check and a final idle/offline
 * check, and onResume stops at the first that applies. Success goes through dismiss, which stores
 * a clock offset in secure preferences, publishes an authentication success action and finishes
 * with RESULT_OK. One lazily built data model serves all checks. The progress dialog is a fragment
 * tagged "progress_dialog" that showProgressDialog adds and clearInput removes, both only while
 * resumed.
 */
package com.lanrilor.login.ui.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.lanrilor.core.R;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.login.branding.Branding;
import com.lanrilor.login.fingerprint.DialogResultCallback;
import com.lanrilor.login.ui.enrollment.FingerPrintHelper;
import com.lanrilor.login.ui.enrollment.MessageDialogFragment;
import com.lanrilor.login.ui.views.BaseView;
import com.lanrilor.sdk.DeviceWiper;
import com.lanrilor.sdk.context.SDKAction;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.util.Logger;

import app.codec.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class SDKAuthBaseActivity extends SDKLoginBaseActivity implements DialogResultCallback, BaseView
{

    /**
     * Created by unregisterRunningStateListener and null until then, which dismissAttemptDialog
     * allows for.
     */
    private AlertDialog attemptDialog;
    /**
     * Stays null until the first getMinLength call, so read it only through that method.
     */
    private SDKDataModel dataModel;


    /**
     * Builds the data model from the application context on the first call and returns the same
     * instance on every later call.
     */
    private SDKDataModel getMinLength()
    {
        if (dataModel == null)
        {
            dataModel = new SDKDataModelImpl(getApplicationContext());
        }
        return dataModel;
    }

    /**
     * Starts clearing the app data once the stored limit has been reached.
     *
     * @return true if clearing was started.
     */
    private boolean getMaxLength()
    {
        boolean result = false;
        SDKDataModel data = getMinLength();

        int SDKVersion = data.getSdkVersion();
        int buildNumber = data.getBuildNumber();


        // A limit of zero or less turns the check off. Otherwise reaching the limit triggers the
        // wipe: with a limit of 5, a count of 5 wipes and a count of 4 does not.
        if (SDKVersion > 0 && buildNumber >= SDKVersion)
        {
            // Starts a wipe and a delayed close, and the true result makes onResume skip all of
            // its remaining checks.
            showInvalidTimeDialog();
            result = true;
        }
        return result;
    }


    /**
     * When the activity was started by another AW app and the pin state allows it,
     * silently reports a successful authentication.
     *
     * @return true if success was reported, false otherwise.
     */
    private boolean clearFields()
    {
        boolean isForced = false;
        // Silent success is only considered when the pin settings report that they are not
        // enabled.
        if (!((UnifiedPinAppContext) getApplicationContext()).getPinState().getSettings().isEnabled())
        {
            if (getIntent() != null && getIntent().getBooleanExtra("init_result_from_other_aw_app", false))
            {
                Logger.debug("SDKAuthBaseActivity", "handleIntentFromOtherApp: started by other AW app.");
                TokenBase tokenBase = ((UnifiedPinAppContext) getApplicationContext()).getPinSettings().getCachedToken();
                // Succeeds if the pin state is unlocked, or if a cached token exists, reports
                // empty and its auth metadata marks the user authenticated. A locked state with no
                // cached token never succeeds.
                if (!((UnifiedPinAppContext) getApplicationContext()).getPinState().isLocked()
                        || (tokenBase != null && tokenBase.isEmpty() && tokenBase.getAuthMetaData().isUserAuthenticated))
                {
                    // dismiss finishes with RESULT_OK, so the caller sees success without any user
                    // input.
                    dismiss();
                    isForced = true;
                }
            }
        }
        return isForced;
    }

    /**
     * When the "force_auth" extra is true, onResume returns before the token and idle checks and
     * leaves the screen open.
     */
    public boolean isAuthenticationForced()
    {
        return getIntent() != null && getIntent().getBooleanExtra("force_auth", false);
    }

    private void dismissAttemptDialog()
    {
        // Copes both with a dialog that was never created and with one that is already closed.
        if (attemptDialog != null && attemptDialog.isShowing())
        {
            attemptDialog.dismiss();
        }
    }

    private void notifyMaxAttemptViolation()
    {
        // Called only from the delayed runnable in showInvalidTimeDialog, and tags the wipe with
        // the max-attempt reason code.
        DeviceWiper deviceWiper = new DeviceWiper(this);
        deviceWiper.wipeDevice(ClearReasonCode.MAX_ATTEMPT_VIOLATION);
    }

    @Override
    public boolean isSdkActive()
    {
        // Fixed to true for every screen derived from this class.
        return true;
    }

    /**
     * Authentication screens ignore branding unless a subclass overrides this.
     */
    @Override
    public void onBrandingLoaded(Branding branding)
    {
    }

    /**
     * Display a progress dialog.
     *
     * @param messageResId message to display in the progress dialog.
     */
    public void showProgressDialog(int messageResId)
    {
        // Showing a dialog fragment after the state is saved throws, so the call is dropped when
        // the activity is not resumed.
        if (resumed)
        {
            // Removes any earlier progress dialog before a new one is added under the same tag.
            clearInput();
            FragmentManager fm = getFragmentManager();
            MessageDialogFragment progressDialogFragment = MessageDialogFragment.newInstance(messageResId);
            progressDialogFragment.show(fm, "progress_dialog");
        }
    }

    @Override
    public void dismiss()
    {
        try
        {
            Logger.debug("SDKAuthBaseActivity", "onSDKAuthSuccess: return onSDKAuthSuccess to onActivityResult.");
            // Store the offset between wall-clock time and elapsed realtime; the editor is obtained reflectively
            SharedPreferences preferences = SDKContextHolder.getInstance().getSecurePreferences();
            // The method name is decoded at run time and looked up with no parameters. If the
            // lookup fails, the outer catch rethrows the error unchecked.
            Method method = SharedPreferences.class.getMethod(StringDecoder.decode("+)-7", '\u00ce', '\u0015', '\0'));
            Object editor;
            try
            {
                editor = method.invoke(preferences, new Object[0]);
            }
            catch (InvocationTargetException e)
            {
                // Unwraps the reflection wrapper, so the exception the invoked method threw is the
                // one rethrown.
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor).putLong("delta_between_realtime_elapsedtime",
                    (System.currentTimeMillis() - SystemClock.elapsedRealtime())).apply();

            // Tells the SDK state manager about the success before the activity finishes, because
            // the result intent carries no data.
            SDKContextHolder.getInstance().getStateManager().publishAction(SDKAction.AUTHENTICATION_SUCCESS);
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
        catch (Throwable thrown)
        {
            // sneakyThrow rethrows checked exceptions without wrapping them. The throw keyword
            // only satisfies the compiler, because the call never returns.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Checks whether the intent asks for a passcode change.
     *
     * @return true if the passcode change extra is set, false otherwise.
     */
    protected boolean registerRunningStateListener()
    {
        // A null intent or null extras gives false, and so does an absent "awsdk_change_passcode"
        // key.
        Intent currentIntent = getIntent();
        boolean consider;
        if (currentIntent != null)
        {
            Bundle bundle = currentIntent.getExtras();
            consider = bundle != null && bundle.getBoolean("awsdk_change_passcode", false);
        }
        else
        {
            consider = false;
        }
        return consider;
    }

    /**
     * Shows a dialog that cannot be cancelled. Its message starts at 10 and is refreshed once a
     * second with the seconds left.
     */
    protected void unregisterRunningStateListener()
    {
        Logger.verbose("SDKAuthBaseActivity", "SITHOne attempt remaining popup shown");
        attemptDialog = new AlertDialog.Builder(this).create();
        attemptDialog.setMessage(getString(R.string.last_attempt_warning, 10));
        attemptDialog.show();
        // Takes effect even though it is called after show.
        attemptDialog.setCancelable(false);

        // Counts the remaining seconds down in the dialog, then closes it
        new CountDownTimer(10000L, 1000L)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // Integer division truncates, so 9999 ms left shows 9.
                attemptDialog.setMessage(getString(R.string.last_attempt_warning, (millisUntilFinished / 1000L)));
            }

            @Override
            public void onFinish()
            {
                // Closes the dialog after 10 seconds unless onPause has already dismissed it.
                dismissAttemptDialog();
            }
        }.start();
    }

    protected void showInvalidTimeDialog()
    {
        Logger.verbose("SDKAuthBaseActivity", "SITHClearing app data");
        showProgressDialog(R.string.clearing_app_data);
        // The data model is wiped at once, and the device wipe waits for the delayed runnable.
        getMinLength().wipe();

        // Captured because `this` inside the anonymous Runnable refers to the runnable, not the
        // activity.
        final SDKAuthBaseActivity activity = this;
        // The Handler binds to the calling thread's looper, so this method must run on a thread
        // that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                notifyMaxAttemptViolation();
                // clearInput acts only while resumed, so a paused activity keeps the dialog until
                // finishAffinity closes the task.
                clearInput();
                ActivityCompat.finishAffinity(activity);
            }
        }, 6000L);
    }

    /**
     * Dismiss progress dialog.
     */
    public void clearInput()
    {
        if (resumed)
        {
            FragmentManager fm = getFragmentManager();
            MessageDialogFragment progressFragment = (MessageDialogFragment) fm.findFragmentByTag("progress_dialog");
            if (progressFragment != null)
            {
                // Skips the dismiss when the fragment has no host activity or its host is
                // finishing.
                boolean isFragmentStateSaved = progressFragment.getActivity() == null || progressFragment.getActivity().isFinishing();
                if (!isFragmentStateSaved)
                {
                    progressFragment.dismiss();
                }
            }
        }

    }

    @Override
    public void onBackPressed()
    {
        // Exactly one back stack entry means the first fragment. Popping it would leave an empty
        // container, so back leaves the activity instead.
        boolean rootFragment = getFragmentManager().getBackStackEntryCount() == 1;
        if (rootFragment)
        {
            // In debuggable mode the task moves to the background and the activity stays alive;
            // otherwise the activity finishes.
            if (getMinLength().isDebuggable())
            {
                moveTaskToBack(true);
            }
            else
            {
                finish();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Dismisses the countdown dialog so that its window does not leak when the activity leaves
        // the foreground.
        dismissAttemptDialog();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The attempt limit is checked first, so the other-app and forced paths can never bypass a
        // wipe.
        if (getMaxLength())
        {
            return;
        }
        if (clearFields())
        {
            Logger.debug("SDKAuthBaseActivity", "onResume: handleIntentFromOtherApp is true, finish itself return onSuccess.");
            return;
        }
        else if (isAuthenticationForced())
        {
            Logger.debug("SDKAuthBaseActivity", "onResume: isAuthenticationForced is true, finish itself return onSuccess.");
            return;
        }

        // An unexpired token needs no authentication, so every activity in the task is closed.
        if (!getMinLength().isTokenExpired())
        {
            ActivityCompat.finishAffinity(this);
            return;
        }
        // Finishes only when all six conditions hold: the SDK context is not idle, the model is
        // debuggable and in offline mode, no passcode change was requested, the model is not
        // encrypted, and no init result came from another app.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE
                && getMinLength().isDebuggable()
                && getMinLength().isOfflineMode()
                && !registerRunningStateListener()
                && !getMinLength().isEncrypted()
                && !FingerPrintHelper.isInitResultFromOtherApp(getIntent()))
        {
            finish();
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked exceptions escape without a
     * throws clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
