package com.lanrilor.keymanagement.unifiedpin;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import app.codec.StringDecoder;
import com.lanrilor.core.AppResources;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinNotifier;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NotificationUtility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

/**
 * Creates a notification for the user to provide the PIN
 */
public class UnifiedPinNotificationManager implements UnifiedPinNotifier,
                                                      SDKContext.State.StateListener
{
    private final Context context;

    public UnifiedPinNotificationManager(Context context)
    {
        this.context = context;
        SDKContextHolder.getInstance().getStateManager().addStateListener(this);
    }

    private static int randomInRange(int aStart, int aEnd)
    {
        if (aStart >= aEnd)
        {
            throw new IllegalArgumentException("max must be greater than min");
        }

        Random aRandom = new Random();
        return aRandom.nextInt(aEnd - aStart + 1) + aStart;
    }

    @SuppressLint("CommitPrefEdits")
    private void saveNotificationId(int notificationId)
            throws IllegalAccessException, NoSuchMethodException
    {
        try
        {
            SharedPreferences pref = getPreferences();
            // the editor is obtained through a method looked up by its encoded name
            Method method = SharedPreferences.class.getMethod(
                    StringDecoder.decode("a_cm", '\u0081', '\u0003'));
            Object[] args = new Object[0];
            Object result;
            try
            {
                result = method.invoke(pref, args);
            }
            catch (InvocationTargetException exception)
            {
                throw exception.getCause();
            }
            SharedPreferences.Editor p = (SharedPreferences.Editor) result;
            p.putInt("unified_pin_notification", notificationId);
            p.commit();
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    private Notification buildNotification()
    {
        String message = String.format(
                context.getString(AppResources.ComplianceErrorCodes.unified_pin_notification_text),
                SDKLoginSettingsHelper.getAppLabel(context));
        PendingIntent pendingIntent =
                PendingIntent.getActivities(context, 1, new Intent[] {getNotificationIntent()},
                        PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "sdk_framework_sso");
        builder.setContentTitle(context.getString(AppResources.ComplianceErrorCodes.unified_pin_notification_title))
               .setContentText(message)
               .setOngoing(true)
               .setSmallIcon(NotificationUtility.getNotificationIcon(context))
               .setContentIntent(pendingIntent);

        return builder.build();
    }


    private UnifiedPinController getController()
    {
        return ((UnifiedPinAppContext)context.getApplicationContext()).getController();
    }

    @SuppressLint("CommitPrefEdits")
    private void clearNotificationId()
    {
        try
        {
            SharedPreferences pref = getPreferences();
            // the editor is obtained through a method looked up by its encoded name
            Method method = SharedPreferences.class.getMethod(
                    StringDecoder.decodeWithShift("66<H", '\u00a1', '.', '\u0003'));
            Object[] args = new Object[0];
            Object result;
            try
            {
                result = method.invoke(pref, args);
            }
            catch (InvocationTargetException exception)
            {
                throw exception.getCause();
            }
            SharedPreferences.Editor p = (SharedPreferences.Editor) result;
            p.putInt("unified_pin_notification", 0);
            p.commit();
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    private Intent getNotificationIntent()
    {
        return ((UnifiedPinAppContext) context.getApplicationContext()).getNotificationIntent();
    }

    @Override
    public synchronized int showNotification()
            throws IllegalAccessException, NoSuchMethodException
    {
        NotificationManager notifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        cancelUserInput();

        int notificationId;
        if (getController().isPinAvailable())
        {
            notificationId = randomInRange(150000, 200000);
            notifyManager.notify(notificationId, buildNotification());
            saveNotificationId(notificationId);
        }
        else
        {
            notificationId = randomInRange(5000, 150000);
            saveNotificationId(notificationId);
        }
        return notificationId;
    }

    @Override
    public void onStateChanged(SDKContext.State state)
    {
        if (state != SDKContext.State.IDLE)
        {
            cancelUserInput();
        }
    }


    @Override
    public synchronized void cancelUserInput()
    {
        NotificationManager notifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Integer notificationId = getNotificationId();
        if(notificationId != null && notificationId.intValue() > 0)
        {
            Logger.debug("PBEChannelToken", "PBE: cancelNotifyInput " + notificationId);
            notifyManager.cancel(notificationId);
            clearNotificationId();
        }
    }


    @Override
    public synchronized Integer getNotificationId()
    {
        SharedPreferences pref = getPreferences();
        int notificationId = pref.getInt("unified_pin_notification", 0);
        if (notificationId == 0)
        {
            return null;
        }
        return notificationId;
    }

    protected SharedPreferences getPreferences()
    {
        Context ctx = context;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return pref;
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
