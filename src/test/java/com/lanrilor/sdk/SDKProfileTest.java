/*
 * Follows a profile update from the anchor app to observers. sdkProfile() initialises SDKManager
 * with a proxy anchor service whose getSdkProfileJsonString returns anchorProfile[0], then
 * delivers one profile broadcast to load that JSON as the current profile. Each later
 * profileBroadcast makes the SDK read the JSON again. When it differs, registered observers get
 * the parsed profile and a map from each changed key to the set of its old and new values.
 * SDKManager.reset after every test keeps one test's init from reaching the next.
 */
package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.lanrilor.sdk.profile.AnchorAppStatus;
import com.lanrilor.sdk.profile.ApplicationProfile;
import com.lanrilor.sdk.profile.ProfileUpdateListener;
import com.lanrilor.sdk.profile.SDKProfile;
import com.lanrilor.sdk.profile.SDKProfileObserver;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDKProfileTest {
    /**
     * Two settings, one with two values; the tests index getItems() and getValues() by position,
     * so this order is what they assert against.
     */
    private static final String PROFILE = "{\"items\":[{\"key\":\"EnableCopyPaste\",\"values\":[{\"value\":\"false\"}]},"
            + "{\"key\":\"AllowedSites\",\"values\":[{\"value\":\"a.example\"},{\"value\":\"b.example\"}]}]}";
    /**
     * The handler reads element 0 on every call, so replacing it changes what the next fetch
     * returns.
     */
    private final String[] anchorProfile = {PROFILE};

    /**
     * Concrete subclass with empty callbacks so Robolectric can build the base intent service;
     * only the base class's handling of the broadcast message is exercised.
     */
    public static class SdkIntentService extends LanriLorSDKBaseIntentService {
        @Override
        protected void onAnchorAppStatus(Context context, AnchorAppStatus what) {
        }

        @Override
        protected void onApplicationProfile(Context context, String profileUUID, ApplicationProfile profile) {
        }

        @Override
        protected void onAppConfigChanged(Bundle restrictionsBundle) {
        }

        @Override
        protected void onClearAppData(Context context, ClearReasonCode requestCode) {
        }

        @Override
        protected void onAnchorAppUpgraded(Context context, boolean forceLogout) {
        }
    }

    /**
     * Keeps only the last notification; both fields stay null until the first call, which
     * anUnchangedProfileTellsNoObserver relies on.
     */
    private static class Recorder implements SDKProfileObserver {
        SDKProfile profile;
        Map<String, Set<String>> changes;

        @Override
        public void onProfileChanged(SDKProfile profile, Map<String, Set<String>> changedSettings) {
            this.profile = profile;
            this.changes = changedSettings;
        }
    }

    /** The SDK bound to an anchor app that hands out anchorProfile; the current profile is loaded. */
    private ProfileUpdateListener sdkProfile() throws Exception {
        ILanriLorSDKService anchor = (ILanriLorSDKService) Proxy.newProxyInstance(ILanriLorSDKService.class.getClassLoader(),
                new Class<?>[]{ILanriLorSDKService.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Class<?> type = method.getReturnType();
                        // Every other method gets a default: true for boolean, 0 for int and long,
                        // null for the rest.
                        return method.getName().equals("getSdkProfileJsonString") ? anchorProfile[0]
                                : type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : type == long.class ? 0L : null;
                    }
                });
        ProfileUpdateListener listener = SDKManager.init(RuntimeEnvironment.getApplication(), anchor).getSDKProfile();
        profileBroadcast();
        return listener;
    }

    private static void profileBroadcast() {
        // Builds a fresh service per call and invokes onHandleWork directly, so the message is
        // handled on the test thread before this returns.
        Robolectric.buildService(SdkIntentService.class).create().get()
                .onHandleWork(new Intent().putExtra("message_type", "sdk_profile_broadcast"));
    }

    @After
    public void unbind() {
        SDKManager.reset();
    }

    @Test
    public void aChangedProfileIsParsedAndItsObserversAreToldWhatChanged() throws Exception {
        Recorder observer = new Recorder();
        sdkProfile().registerObserver(observer);
        // Only EnableCopyPaste changes; AllowedSites keeps its values and so stays out of the
        // change map.
        anchorProfile[0] = PROFILE.replace("\"false\"", "\"true\"");
        profileBroadcast();
        assertEquals("EnableCopyPaste", observer.profile.getItems().get(0).getKey());
        assertEquals("true", observer.profile.getItems().get(0).getValues().get(0).getValue());
        assertEquals("b.example", observer.profile.getItems().get(1).getValues().get(1).getValue());
        // The changed key maps to both its old and its new value, here "false" and "true".
        assertEquals(Collections.singletonMap("EnableCopyPaste", new HashSet<>(Arrays.asList("false", "true"))),
                observer.changes);
    }

    @Test
    public void aRemovedSettingIsReportedWithItsOldValues() throws Exception {
        Recorder observer = new Recorder();
        sdkProfile().registerObserver(observer);
        anchorProfile[0] = "{\"items\":[{\"key\":\"EnableCopyPaste\",\"values\":[{\"value\":\"false\"}]}]}";
        profileBroadcast();
        assertEquals(1, observer.profile.getItems().size());
        // A removed key is reported with all its old values and no new ones.
        assertEquals(Collections.singletonMap("AllowedSites", new HashSet<>(Arrays.asList("a.example", "b.example"))),
                observer.changes);
    }

    @Test
    public void anUnchangedProfileTellsNoObserver() throws Exception {
        Recorder observer = new Recorder();
        sdkProfile().registerObserver(observer);
        // Same JSON as the baseline, so no observer is called and changes stays null.
        profileBroadcast();
        assertNull(observer.changes);
    }
}
