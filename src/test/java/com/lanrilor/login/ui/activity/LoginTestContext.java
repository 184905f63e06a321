/*
 * Shared helpers for the login screen tests. install swaps the SDK context provider for one that
 * builds an SDKContextImpl in the given state, backed by the app's "sdk_test" preferences.
 * uninstall restores the default provider and clears stored EULA content. await and dialogMessage
 * pump the main looper so tests can wait for asynchronous UI results.
 */
package com.lanrilor.login.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;
import com.lanrilor.sdk.context.DefaultSDKContextProvider;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.SDKContextImpl;
import com.lanrilor.sdk.context.SDKContextProvider;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The SDK context with its preferences opened plainly (ContextSharedPreferences names its method only in a hidden string). */
final class LoginTestContext {
    private LoginTestContext() {
    }

    static void install(final SDKContext.State state) {
        // Each getSdkContext call builds a new context. All of them share the "sdk_test" file, so
        // stored values persist across calls.
        SDKContextHolder.setProvider(new SDKContextProvider() {
            @Override
            public SDKContext getSdkContext() {
                SDKContextImpl context = new SDKContextImpl() {
                    @Override
                    public synchronized SharedPreferences getSharedPreferences() {
                        return RuntimeEnvironment.getApplication().getSharedPreferences("sdk_test", Context.MODE_PRIVATE);
                    }
                };
                // Each built context starts in the state passed to install.
                context.setState(state);
                return context;
            }
        });
    }

    static void uninstall() {
        SDKContextHolder.setProvider(new DefaultSDKContextProvider());
        // Clears the EULA content a test stored, so it does not reach the next test.
        new SDKDataModelImpl(RuntimeEnvironment.getApplication()).setEulaContent(null);
    }

    /** Runs the main looper for up to five seconds until the condition holds. */
    static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each of up to 50 rounds runs 100 ms of main looper time and sleeps 100 ms of real time,
        // so background threads can make progress.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // The condition is checked once more so the caller gets the final answer, which is false
        // after a timeout.
        return condition.getAsBoolean();
    }

    /** The message of the dialog shown last, or null. */
    static String dialogMessage() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that has been dismissed counts as no dialog.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        // Returns null when the dialog has no standard message view.
        return message == null ? null : message.getText().toString();
    }
}
