/*
 * Checks the SDKContext that SDKContextHolder hands out: once the app has started it already holds
 * the application, is IDLE and has no crypto key. A reset reports SDK_RESET to action listeners,
 * and clearing the session moves the running state to USER_LOGIN while the context state stays
 * IDLE.
 */
package com.lanrilor.sdk.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.lanrilor.sdk.context.state.SDKRunningState;
import com.lanrilor.sdk.context.state.StateActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDKContextTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAppStartBindsTheSdkContextToTheApplicationAndKeepsItIdleWithoutAKey() {
        SDKContext context = SDKContextHolder.getInstance();
        assertSame(app, context.getContext());
        assertEquals(SDKContext.State.IDLE, context.getState());
        assertNull(context.getCryptoKey());
    }

    @Test
    public void aResetTellsTheActionListenersAndAClearedSessionAsksForALogin() {
        SDKContext context = SDKContextHolder.getInstance();
        // One list for both listener kinds, so the assertion also checks the order of the two
        // notifications.
        final List<Object> told = new ArrayList<>();
        context.getStateManager().addActionListener(new StateActionListener() {
            @Override
            public void onAction(SDKAction action, Map<String, Object> payload) {
                told.add(action);
            }
        });
        context.getStateManager().addRunningStateListener(new SDKRunningState.RunningStateListener() {
            @Override
            public void onRunningStateChanged(SDKRunningState oldState, SDKRunningState newState) {
                told.add(newState);
            }
        });
        context.reset(app);
        context.onSessionCleared();
        // Runs anything the reset or the session clear posted to the main thread before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly these two notifications in this order; an extra or missing one fails.
        assertEquals(Arrays.<Object>asList(SDKAction.SDK_RESET, SDKRunningState.USER_LOGIN), told);
        assertEquals(SDKContext.State.IDLE, context.getState());
        assertEquals(SDKRunningState.USER_LOGIN, context.getStateManager().getRunningState());
    }
}
