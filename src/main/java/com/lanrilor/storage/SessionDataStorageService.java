/*
 * Serves session bundles to callers through intents that this service handles. A set request
 * stores a named bundle in the shared SessionDataHolder, then refreshes an alarm carrying a
 * snapshot of all bundles. A get request replies to the caller's Messenger with the named bundle.
 * When the holder is empty on a get, an existing alarm is fired almost immediately so its stored
 * snapshot is fed back through finishRetrieval, and the read waits up to 30 seconds for it. Both
 * static request methods only build and start the intent; the work happens later in handleIntent.
 */
package com.lanrilor.storage;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.RestrictTo;

import com.lanrilor.sdk.AWJobIntentService;
import com.lanrilor.sdk.LanriLorSDKBaseIntentService;
import com.lanrilor.util.Logger;

import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class SessionDataStorageService extends AWJobIntentService {

    public static ComponentName getComponent(Context context) {
        return new ComponentName(context.getApplicationContext(), SessionDataStorageService.class);
    }

    /**
     * Because this field is static, every service instance in the process, and the worker receiver
     * calling the static helpers, share one holder.
     */
    private static final SessionDataHolder sessionData = new SessionDataHolder();

    static void startRetrieval() {
        sessionData.startRetrieval();
    }

    public static void setData(Context context, String name, Bundle data) {
        Logger.debug(SessionDataStorageService.class.getSimpleName(), "setData");
        Intent intent = new Intent("com.lanrilor.storage.intent.action.SET_SESSION_DATA").
                setComponent(getComponent(context));
        // The action string and the "data", "name" and "messenger" extra keys must match the ones
        // read back in handleIntent, onSetData and onGetData.
        intent.putExtra("data", data);
        intent.putExtra("name", name);
        LanriLorSDKBaseIntentService.startService(context, intent, SessionDataStorageService.class);
    }

    public static void getData(Context context, String name, SessionDataHandler handler) {
        Logger.debug(SessionDataStorageService.class.getSimpleName(), "getData");
        Intent intent = new Intent("com.lanrilor.storage.intent.action.GET_SESSION_DATA").
                setComponent(getComponent(context));
        // The Messenger wraps the caller's handler, so the reply is delivered on that handler's
        // looper.
        intent.putExtra("messenger", new Messenger(handler));
        intent.putExtra("name", name);
        LanriLorSDKBaseIntentService.startService(context, intent, SessionDataStorageService.class);
    }

    public static class SessionDataHandler extends Handler {

        public SessionDataHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Value 1 is the only message kind and matches the what set in onGetData. When no
                // data was found the reply bundle is empty, so both name and data arrive as null.
                case 1:
                    Logger.debug(SessionDataStorageService.class.getSimpleName(), "get data message received");
                    Bundle bundle = msg.getData();
                    onDataReceived(bundle.getString("name"), bundle.getParcelable("data"));
                    break;
            }
        }

        /**
         * override this method to handle data received from service
         *
         * @param name session data name
         * @param data session data
         */
        protected void onDataReceived(String name, Bundle data) {

        }
    }

    static void finishRetrieval(Bundle bundle) {
        sessionData.finishRetrieval(bundle);
    }

    static Bundle snapshotData() {
        return sessionData.snapshot();
    }

    private void onSetData(Intent intent) {
        Logger.debug(SessionDataStorageService.class.getSimpleName(), "onSetData");
        Bundle data = intent.getParcelableExtra("data");
        String name = intent.getStringExtra("name");
        try {
            // Waits up to 10 seconds for any pending retrieval, because finishRetrieval replaces
            // the whole map and would drop an entry put before it. On interrupt the entry is
            // skipped, but the alarm is still refreshed.
            sessionData.putData(name, data, 10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.error(SessionDataStorageService.class.getSimpleName(), "onSetData: could not set data " + name, e);
        }
        scheduleWorkerAlarm();
    }

    private void scheduleWorkerAlarm() {
        // The alarm always carries the full snapshot rather than just the changed entry, so firing
        // it restores every session.
        SessionDataStorageWorkerReceiver.updateAlarm(this, snapshotData());
    }

    private void onGetData(Intent intent) {
        Logger.debug(SessionDataStorageService.class.getSimpleName(), "onGetData");
        Messenger messenger = intent.getParcelableExtra("messenger");
        if (messenger != null) {
            // scheduleAlarm marks a retrieval as pending before firing the existing alarm. As a
            // result, the getData below blocks until the receiver hands back the stored snapshot
            // or 30 seconds pass.
            if (!sessionData.hasData()) {
                Logger.debug(SessionDataStorageService.class.getSimpleName(), "onGetData: data map is empty");
                PendingIntent pendingIntent = SessionDataStorageWorkerReceiver.getExistingAlarmIntent(this);
                if (pendingIntent != null) {
                    Logger.debug(SessionDataStorageService.class.getSimpleName(), "onGetData: retrieving data map from alarm manager");
                    SessionDataStorageWorkerReceiver.scheduleAlarm(this, pendingIntent);
                }
            }
            String name = intent.getStringExtra("name");
            Message message = new Message();
            message.what = 1;
            Bundle bundle = new Bundle(1);
            Bundle data = null;
            try {
                data = sessionData.getData(name, 30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Logger.error(SessionDataStorageService.class.getSimpleName(), "could not send data back to messenger", e);
            }
            // The reply is always sent, even on a miss or an interrupt; only its contents differ.
            if (data != null) {
                bundle.putString("name", name);
                bundle.putParcelable("data", data);
            }
            message.setData(bundle);
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                Logger.error(SessionDataStorageService.class.getSimpleName(), "could not send data back to messenger", e);
            }
        }
    }

    @Override
    protected void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lanrilor.storage.intent.action.GET_SESSION_DATA".equals(action)) {
                onGetData(intent);
            } else if ("com.lanrilor.storage.intent.action.SET_SESSION_DATA".equals(action)) {
                onSetData(intent);
            }
        }
    }
}
