/*
 * Maps an intent's action to a category constant, attaches one handler class to that constant, and
 * sends the intent to it. Bits in the mask are 2 for connectivity, 4 for device action and 8 for
 * download. PACKAGE_STATE_CHANGE and APP_DOWNLOAD both hold 12, so both answer true to
 * isDeviceAction and isDownloadRelated. Handlers live on the enum constants, so one instance per
 * constant is shared across the whole process.
 */
package com.lanrilor.workspace.intent;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.intent.download.BootCompletedHandler;
import com.lanrilor.workspace.intent.download.ConnectivityChangeHandler;
import com.lanrilor.workspace.intent.download.DownloadCompleteHandler;
import com.lanrilor.workspace.intent.download.IntentHandler;
import com.lanrilor.workspace.intent.download.PackageChangeHandler;

public enum AwIntent
{
    BROADCAST_RECEIVER_CASE(1),
    CONNECTIVITY_CHANGE(1 << 1),
    DEVICE_ACTIONS(1 << 2),
    PACKAGE_STATE_CHANGE((1 << 2) + (1 << 3)),
    APP_DOWNLOAD((1 << 2) + (1 << 3)),
    IGNORE_CASE;

    /**
     * This is 0 for IGNORE_CASE, so every category query returns false for it.
     */
    private int categoryMask;

    /**
     * Stays null until fromIntent maps an action to this constant. BROADCAST_RECEIVER_CASE and
     * IGNORE_CASE never get a handler, so process only logs for them.
     */
    private IntentHandler processor;

    /**
     * By Default be part of these categories
     * @param mask
     */
    AwIntent(int mask)
    {
        // The field starts at 0, so OR-ing the mask gives the same value as assigning it.
        categoryMask |= mask;
    }

    public boolean isConnectivityChange()
    {
        // For example, CONNECTIVITY_CHANGE has 2 & 2 = 2, which is true, while APP_DOWNLOAD has 12
        // & 2 = 0, which is false.
        return (categoryMask & 1<<1) ==  1<<1;
    }

    public boolean isDeviceAction()
    {
        return (categoryMask & 1<<2) ==  1<<2;
    }

    public boolean isDownloadRelated()
    {
        return (categoryMask & 1<<3) ==  1<<3;
    }

    AwIntent()
    {
        this(0);
    }

    public static AwIntent fromIntent(Intent intent)
    {
        AwIntent awIntent;
        // A null intent, or a null or empty action, maps to IGNORE_CASE, so the switch never gets
        // a null string.
        if (intent == null
                ||
                TextUtils.isEmpty(intent.getAction()))
        {
            awIntent = IGNORE_CASE;
        }
        else
        {
            switch(intent.getAction())
            {

                case "broadcast_receiver_delegate_action":
                    awIntent = BROADCAST_RECEIVER_CASE;
                    break;

                case  Intent.ACTION_PACKAGE_ADDED:
                case  Intent.ACTION_PACKAGE_REMOVED:
                case  Intent.ACTION_PACKAGE_CHANGED:
                case  Intent.ACTION_PACKAGE_REPLACED:
                case  Intent.ACTION_PACKAGE_RESTARTED:
                case  Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE:
                case  Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE:
                    // Seven package and external-storage actions share the one
                    // PackageChangeHandler.
                    awIntent = PACKAGE_STATE_CHANGE.initProcessor(PackageChangeHandler.class);
                    break;
                case  Intent.ACTION_BOOT_COMPLETED:
                    awIntent = DEVICE_ACTIONS.initProcessor(BootCompletedHandler.class);
                    break;

                case  ConnectivityManager.CONNECTIVITY_ACTION:
                    awIntent = CONNECTIVITY_CHANGE.initProcessor(ConnectivityChangeHandler.class);
                    break;
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    awIntent = APP_DOWNLOAD.initProcessor(DownloadCompleteHandler.class);
                    break;

                default:
                    awIntent = IGNORE_CASE;
                    break;
            }
        }
        return awIntent;
    }
    
    private AwIntent initProcessor(Class<? extends IntentHandler> handler)
    {
        try
        {
            if(processor == null)
            {
                // The handler is built once per constant and reused on later calls. The class
                // needs an accessible no-argument constructor, or a RuntimeException is thrown.
                processor = handler.newInstance();
            }
            return this;
        }
        catch (InstantiationException | IllegalAccessException e)
        {
            throw new RuntimeException("IntentProcessor class init exception " + e.getMessage());
        }
    }
    
    public boolean isEnabled()
    {
        WorkspacePreferences preferences = WorkspacePreferences.getInstance();
        // Every constant gives the same answer here, which depends only on device enrollment.
        return  preferences.isDeviceEnrolled();
    }

    public void process(Context context, Intent intent)
    {
        if(processor == null) {
            Logger.debug("AwIntent", " : process processor is null for  "+this);
            return;
        }
        Logger.debug("AwIntent", " : process processor is not null for  " + this);
        processor.handle(context, intent);
    }


}
