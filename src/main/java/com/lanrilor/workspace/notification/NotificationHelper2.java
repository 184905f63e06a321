/*
 * Posts and removes the app's status-bar notifications through the platform NotificationManager,
 * giving each kind a fixed integer id so that a later post with the same id replaces it and a
 * cancel with that id removes it. Per-app notifications instead take ids from NotificationIdStore,
 * keyed by package name. Many show methods first pass the enrollment gate and return silently when
 * the device is not enrolled, while others post without it. The shorter alert methods chain
 * createIntentForClass or createPendingIntent, then createPendingIntentWithFlags, then
 * postNotification. The two switch notifications depend on the current home package and a default
 * shared preference.
 */
package com.lanrilor.workspace.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanrilor.launcher.FakeHome;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.database.NotificationIdStore;
import com.lanrilor.workspace.ui.activity.SplashActivity;
import com.lanrilor.workspace.ui.activity.securepin.SecurePinActivity;
import com.lanrilor.workspace.utility.UiUtils;

/**
 * Holds no instance state. Every method is static and looks up the NotificationManager from the
 * application singleton, so callers need no Context except for the switch methods.
 */
public class NotificationHelper2
{
    /**
     * Read once when the class loads, so the WorkspaceApp instance must already exist by then, and
     * a locale change after that point does not change it. Used as the format argument for
     * notification_default_text and similar titles.
     */
    private static final String companyName;
    /**
     * Small icon for the notifications built through postNotification and the later builders. The
     * older builders pass the drawable directly instead of reading this field.
     */
    private static int notificationIcon = R.drawable.notification_icon;

    static
    {
        // Runs on first use of the class, which ties class initialisation to the application
        // singleton being ready.
        companyName = WorkspaceApp.getInstance().getString(R.string.company_name);
    }

    /**
     * Shared enrollment gate for the show methods. It logs and returns false when
     * WorkspacePreferences reports the device as not enrolled, so callers simply return and post
     * nothing.
     */
    private static boolean isDeviceEnrolled()
    {
        final WorkspacePreferences prefs = WorkspacePreferences.getInstance();
        if (!prefs.isDeviceEnrolled())
        {
            Log.i("Workspace", "Device Pending enrollment - cannot proceed with notification");
            return false;
        }
        return true;
    }

    /**
     * Shows a free-text message titled with the company-formatted default text. Tapping it opens
     * InboxActivity and dismisses it.
     */
    public static void showAdminMessage(final String message)
    {
        if (!isDeviceEnrolled())
        {
            return;
        }
        final Context context = WorkspaceApp.getInstance();
        // The string "notification" is the system-service name for the NotificationManager. The
        // same lookup is repeated in every method of this class.
        final NotificationManager manager = (NotificationManager) context.getSystemService("notification");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Request code 0 with a plain InboxActivity intent is shared by several methods here.
        // PendingIntents with the same request code and an equivalent intent resolve to the same
        // system entry, so the flag value passed by the last caller governs it.
        final PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(WorkspaceApp.getInstance(), InboxActivity.class), 1073741824);
        builder.setContentTitle(WorkspaceApp.getInstance().getResources().getString(R.string.notification_default_text, NotificationHelper2.companyName)).setAutoCancel(true).setContentText(message).setContentIntent(intent).setSmallIcon(R.drawable.notification_icon);
        // Removes any earlier notification under this id before posting, so the message arrives as
        // a new entry rather than as an in-place update of the old one.
        cancelNotification865();
        manager.notify(133764865, builder.build());
    }

    /**
     * Posts "application ready to install" for one package, using the label that AppCatalog looks
     * up for it.
     */
    public static void showAppReadyToInstall(final String packageName)
    {
        final Context context = WorkspaceApp.getInstance();
        if (!isDeviceEnrolled())
        {
            return;
        }
        final NotificationManager manager = (NotificationManager) context.getSystemService("notification");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The label lookup is done before the id lookup. The notification text carries the label,
        // while the id comes from the package name.
        final String appName = AppCatalog.getAppLabel(packageName);
        final String defaultText = WorkspaceApp.getInstance().getString(R.string.application_ready_to_install, appName);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(WorkspaceApp.getInstance(), InboxActivity.class), 1073741824);
        builder.setContentTitle(WorkspaceApp.getInstance().getResources().getString(R.string.admin_message)).setAutoCancel(true).setContentText(defaultText).setContentIntent(pendingIntent).setSmallIcon(R.drawable.notification_icon);
        // NotificationIdStore maps a package name to a notification id, and -1 means that no id is
        // stored yet.
        final int notificationId = NotificationIdStore.getNotificationId(packageName);
        // The first post for a package inserts and uses a new id, and later posts reuse the stored
        // one. For example, if the first call for "x" stores id 5, a second call for "x" replaces
        // notification 5 instead of adding another entry.
        manager.notify((notificationId == -1) ? NotificationIdStore.insertNotificationId(packageName) : notificationId, builder.build());
    }

    /**
     * Removes the per-package notification posted by showAppReadyToInstall. The id is looked up,
     * not inserted, so a package with no stored id passes the lookup's no-id value straight to
     * cancel.
     */
    public static void cancelAppNotification(final String packageName)
    {
        final int notificationId = NotificationIdStore.getNotificationId(packageName);
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        // No enrollment check is made here, so cancelling works on a device in any enrollment
        // state.
        manager.cancel(notificationId);
        Logger.info("Status bar notification deleted for " + packageName + " with id: " + notificationId);
    }

    /**
     * Shows a message titled with the application name under its own fixed id.
     */
    public static void showApplicationNotification(final String message)
    {
        final Context context = WorkspaceApp.getInstance();
        if (!isDeviceEnrolled())
        {
            return;
        }
        final NotificationManager manager = (NotificationManager) context.getSystemService("notification");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        final PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(WorkspaceApp.getInstance(), InboxActivity.class), 1073741824);
        builder.setContentTitle(WorkspaceApp.getInstance().getResources().getString(R.string.application_name)).setAutoCancel(true).setContentText(message).setContentIntent(intent).setSmallIcon(R.drawable.notification_icon);
        // Unlike the admin-message methods, no cancel comes first, so a repeat call updates the
        // existing entry in place.
        manager.notify(133764903, builder.build());
    }

    /**
     * Same id, intent and content as showAdminMessage, but titled with the admin_message string.
     * Either method replaces the other's notification.
     */
    public static void showAdminMessageReplacing(final String message)
    {
        final Context context = WorkspaceApp.getInstance();
        if (!isDeviceEnrolled())
        {
            return;
        }
        final NotificationManager manager = (NotificationManager) context.getSystemService("notification");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        final PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(WorkspaceApp.getInstance(), InboxActivity.class), 1073741824);
        // The title here is a plain string resource, not the company-formatted default text used
        // by showAdminMessage.
        builder.setContentTitle(WorkspaceApp.getInstance().getResources().getString(R.string.admin_message)).setAutoCancel(true).setContentText(message).setContentIntent(intent).setSmallIcon(R.drawable.notification_icon);
        cancelNotification865();
        manager.notify(133764865, builder.build());
    }

    /**
     * Routes through postNotification, so the enrollment gate applies and the title is the
     * company_name string. The intent comes from createIntentForClass and carries the notifyuser
     * extra.
     */
    public static void showInboxAlert(final String alertMessage)
    {
        showNotificationWithPendingIntent(alertMessage, 133764887, createPendingIntentForClass(InboxActivity.class, 133764887, 0));
    }

    /**
     * Cancels id 133764870, which is a separate id from 133764865, the one both admin-message show
     * methods post under.
     */
    public static void cancelAdminMessage()
    {
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        manager.cancel(133764870);
    }

    public static void cancelNotification876()
    {
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        manager.cancel(133764876);
    }

    public static void cancelNotification887()
    {
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        manager.cancel(133764887);
    }

    public static void cancelNotification865()
    {
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        manager.cancel(133764865);
    }

    /**
     * Generic cancel used by the enrollment, reenrollment and icon-failure helpers. Any int is
     * accepted, and cancelling an id that is not showing is harmless.
     */
    public static void cancelNotificationById(final int notificationId)
    {
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        manager.cancel(notificationId);
    }

    /**
     * Shows an enrollment message that stays after being tapped, because auto-cancel is not set on
     * this builder.
     */
    public static void showEnrollmentNotification(final String notficationMsg)
    {
        if (!isDeviceEnrolled())
        {
            return;
        }
        final NotificationManager nm = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        final NotificationCompat.Builder b = new NotificationCompat.Builder(WorkspaceApp.getInstance());
        final Intent noitfyIntent = new Intent(WorkspaceApp.getInstance(), InboxActivity.class);
        // The request code equals the notification id, which keeps this PendingIntent separate
        // from the request-code-0 InboxActivity intents used by the admin and application
        // notifications.
        final PendingIntent intent = PendingIntent.getActivity(WorkspaceApp.getInstance(), 133764894, noitfyIntent, 1073741824);
        // The title reuses notification_default_text formatted with the static company name.
        b.setContentTitle(WorkspaceApp.getInstance().getString(R.string.notification_default_text, NotificationHelper2.companyName)).setContentText(notficationMsg).setContentIntent(intent).setSmallIcon(R.drawable.notification_icon);
        // Cancelled first so repeated calls post a fresh entry under 133764894 rather than
        // updating the old one.
        cancelNotification894();
        nm.notify(133764894, b.build());
    }

    public static void cancelNotification894()
    {
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        manager.cancel(133764894);
    }

    public static void cancelNotification895()
    {
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        manager.cancel(133764895);
    }

    /**
     * Shows a company-titled message that is dismissed on tap. Its request code and id are both
     * 133764893, and any earlier copy is cancelled first.
     */
    public static void showAdminNotification(final String notficationMsg)
    {
        if (!isDeviceEnrolled())
        {
            return;
        }
        final Intent noitfyIntent = new Intent(WorkspaceApp.getInstance(), InboxActivity.class);
        final NotificationManager nm = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        final NotificationCompat.Builder b = new NotificationCompat.Builder(WorkspaceApp.getInstance());
        // The PendingIntent is built inline, with its request code equal to the notification id.
        b.setContentTitle(WorkspaceApp.getInstance().getString(R.string.notification_default_text, NotificationHelper2.companyName)).setAutoCancel(true).setContentText(notficationMsg).setContentIntent(PendingIntent.getActivity(WorkspaceApp.getInstance(), 133764893, noitfyIntent, 1073741824)).setSmallIcon(R.drawable.notification_icon);
        cancelNotification893();
        nm.notify(133764893, b.build());
    }

    public static void cancelNotification893()
    {
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        manager.cancel(133764893);
    }

    public static void cancelNotification896()
    {
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        manager.cancel(133764896);
    }

    /**
     * Like showInboxAlert but under id 133764886. The id doubles as the PendingIntent request
     * code, so the two alerts keep separate intents.
     */
    public static void showSecondaryInboxAlert(final String alertMessage)
    {
        showNotificationWithPendingIntent(alertMessage, 133764886, createPendingIntentForClass(InboxActivity.class, 133764886, 0));
    }

    public static void cancelNotification886()
    {
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        manager.cancel(133764886);
    }

    /**
     * Returns false only for UNKNOWN. For every other type it returns true at once, while the work
     * runs on a new background thread. Types other than the two handled below start the thread but
     * do nothing.
     */
    public static boolean launchNotificationAction(final NotificationType type)
    {
        // The UNKNOWN case is rejected before any thread is created.
        if (type == NotificationType.UNKNOWN)
        {
            return false;
        }
        // The caller gets its result before the action has run, so it cannot tell whether the
        // action succeeded.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The configuration-ready type applies EmailContainerNotification's defaults on
                // the background thread.
                if (type == NotificationType.AWEMAIL_CONTAINER_CONFIGURATION_READY)
                {
                    EmailContainerNotification.applyDefaults();
                }
                else if (type == NotificationType.AWEMAIL_INSTALL_NOTIFICATION)
                {
                    final Intent intent = new Intent("android.intent.action.VIEW");
                    // The search query is the type's string form, which for an enum without an
                    // override is its constant name.
                    intent.setData(Uri.parse("market://search?q=" + String.valueOf(type)));
                    intent.setFlags(268435456);
                    WorkspaceApp.getInstance().startActivity(intent);
                }
            }
        }).start();
        // Reached for every type except UNKNOWN, including types that the thread does nothing
        // with.
        return true;
    }

    /**
     * Posts a fixed-text "updates available" notice. The title and text both come from resources.
     */
    public static void showAppsUpdateAvailable(final String packageNames)
    {
        if (!isDeviceEnrolled())
        {
            return;
        }
        final Intent inboxIntent = new Intent(WorkspaceApp.getInstance(), InboxActivity.class);
        final NotificationManager nm = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(WorkspaceApp.getInstance());
        // Request code and id are both 133764902, which are shared with showAppsDownloadAvailable,
        // so whichever posts last owns both the notification and its PendingIntent.
        builder.setContentTitle(String.format(WorkspaceApp.getInstance().getResources().getString(R.string.apps_update_available_title))).setAutoCancel(true).setContentText(WorkspaceApp.getInstance().getResources().getString(R.string.apps_update_available_description)).setContentIntent(PendingIntent.getActivity(WorkspaceApp.getInstance(), 133764902, inboxIntent, 134217728)).setSmallIcon(R.drawable.notification_icon);
        // Clears whichever apps notification is currently under 133764902 before reposting it.
        cancelAppsUpdateNotification();
        nm.notify(133764902, builder.build());
    }

    /**
     * Builds a short description from a comma-separated list of names and posts it under the id
     * shared with showAppsUpdateAvailable.
     */
    public static void showAppsDownloadAvailable(String packageNames)
    {
        if (!isDeviceEnrolled())
        {
            return;
        }
        final StringBuilder str = new StringBuilder();
        // split is called directly on the argument, so packageNames must be non-null.
        final String[] packages = packageNames.split(",");
        String desc = "";
        // With three or more names, the text is shortened. For "a,b,c,d" the loop appends "a",
        // then ",b", then "..." at i == 2, and then the download description is appended.
        if (packages.length > 2)
        {
            // Only the first two names are shown, followed by an ellipsis
            for (int i = 0; i < 3; ++i)
            {
                // The third iteration adds the ellipsis and leaves the loop without reading
                // packages[2].
                if (i == 2)
                {
                    str.append("...");
                    break;
                }
                // A comma is placed before every name except the first.
                if (i != 0)
                {
                    str.append(",");
                }
                str.append(packages[i]);
            }
            // The description resource is appended directly after the ellipsis with no separator
            // added here.
            str.append(WorkspaceApp.getInstance().getResources().getString(R.string.apps_download_available_description));
            desc = str.toString();
        }
        else
        {
            // With one or two names, the raw input becomes the text as is. For "a,b" the text is
            // "a,b" and the description resource is not added.
            desc = packageNames;
        }
        final Intent inboxIntent = new Intent(WorkspaceApp.getInstance(), InboxActivity.class);
        final NotificationManager nm = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(WorkspaceApp.getInstance());
        // The flag value here differs from the one the admin and inbox intents use. Apart from the
        // title and text, this builder matches the one in showAppsUpdateAvailable.
        builder.setContentTitle(String.format(WorkspaceApp.getInstance().getResources().getString(R.string.apps_download_available_title))).setAutoCancel(true).setContentText(desc).setContentIntent(PendingIntent.getActivity(WorkspaceApp.getInstance(), 133764902, inboxIntent, 134217728)).setSmallIcon(R.drawable.notification_icon);
        cancelAppsUpdateNotification();
        nm.notify(133764902, builder.build());
    }

    public static void cancelAppsUpdateNotification()
    {
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        manager.cancel(133764902);
    }

    /**
     * Shows the ongoing "switch to personal screen" notification (id 666), but only while the
     * workspace package is the current home app and the switch_options_notification preference is
     * on.
     */
    public static void refreshSwitchNotification(final Context context)
    {
        final String homePackage = UiUtils.getHomePackageName(WorkspaceApp.getInstance());
        // If another app is the home app, both switch notifications are removed and nothing is
        // posted.
        if (!homePackage.equalsIgnoreCase(WorkspaceNotifier.getWorkspacePackage()))
        {
            cancelSwitchNotifications(context);
            return;
        }
        final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(WorkspaceApp.getInstance());
        // The preference defaults to true, so a fresh install shows the switch notification.
        final boolean isNotifyOn = mPreferences.getBoolean("switch_options_notification", true);
        if (isNotifyOn)
        {
            final NotificationManager nm = (NotificationManager) context.getSystemService("notification");
            // Removes the opposite "switch to workspace" notification (777), so at most one switch
            // notification shows at a time.
            nm.cancel(777);
            final Intent personalIntent = new Intent(context, FakeHome.class);
            personalIntent.setAction("android.intent.action.MAIN");
            personalIntent.putExtra("personal", "");
            // The personal extra is set with an empty value, and FakeHome is the launch target.
            personalIntent.addFlags(270532608);
            final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, personalIntent, 134217728);
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.switch_icon)
                    .setContentTitle(context.getText(R.string.switch_to_personal_screen))
                    .setContentText(context.getText(R.string.switch_to_personal_screen_desc))
                    .setOngoing(true).setContentIntent(contentIntent);
            final Notification notification = mBuilder.build();
            // setOngoing keeps this notification in place until it is cancelled in code, for
            // example by cancelSwitchNotifications or showWorkspaceSwitchNotification.
            nm.notify(666, notification);
        }
    }

    /**
     * Mirror of refreshSwitchNotification. It posts id 777, which launches FakeHome with the
     * workspace extra, and first cancels 666. The home-package and preference checks are the same.
     */
    public static void showWorkspaceSwitchNotification(final Context context)
    {
        final String homePackage = UiUtils.getHomePackageName(WorkspaceApp.getInstance());
        if (!homePackage.equalsIgnoreCase(WorkspaceNotifier.getWorkspacePackage()))
        {
            cancelSwitchNotifications(context);
            return;
        }
        final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(WorkspaceApp.getInstance());
        if (mPreferences.getBoolean("switch_options_notification", true))
        {
            final NotificationManager nm = (NotificationManager) context.getSystemService("notification");
            // Removes the personal-screen notification, so the two switch notifications never show
            // together.
            nm.cancel(666);
            final Intent workspaceIntent = new Intent(context, FakeHome.class);
            workspaceIntent.putExtra("workspace", "");
            workspaceIntent.addFlags(270532608);
            workspaceIntent.setAction("android.intent.action.MAIN");
            final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, workspaceIntent, 134217728);
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.switch_icon).setContentTitle(context.getText(R.string.switch_to_ws)).setContentText(context.getText(R.string.switch_to_ws_desc)).setOngoing(true).setContentIntent(contentIntent);
            final Notification notification = mBuilder.build();
            nm.notify(777, notification);
        }
    }

    /**
     * Removes every notification this app has posted, including the ongoing switch notification.
     * It can then repost the switch notification, and it always resets the application's
     * controller.
     */
    public static void clearAllNotifications(final Context context, final boolean refreshSwitch)
    {
        final NotificationManager nm = (NotificationManager) context.getSystemService("notification");
        // cancelAll removes ongoing entries too, which is why the switch notification must be
        // reposted afterwards.
        nm.cancelAll();
        if (refreshSwitch)
        {
            // Re-evaluates the home-package and preference checks, so the switch notification only
            // reappears if they still pass.
            refreshSwitchNotification(context);
        }
        // Runs whether or not refreshSwitch is set.
        WorkspaceApp.getInstance().getController().reset();
    }

    /**
     * Cancels both switch notification ids, whichever of them is showing.
     */
    public static void cancelSwitchNotifications(final Context context)
    {
        final NotificationManager nm = (NotificationManager) context.getSystemService("notification");
        nm.cancel(666);
        nm.cancel(777);
    }

    public static void cancelNotification874()
    {
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        manager.cancel(133764874);
    }

    public static void cancelNotification890()
    {
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        manager.cancel(133764890);
    }

    /**
     * Posts an inbox alert whose intent carries notifyuser="true", under id 133764874. This is the
     * id cancelNotification874 removes.
     */
    public static void showNotifyUserAlert(final String alertMessage)
    {
        final Intent intent = new Intent(WorkspaceApp.getInstance(), InboxActivity.class);
        intent.putExtra("notifyuser", "true");
        showNotificationWithIntent(alertMessage, 133764874, intent);
    }

    /**
     * Wraps the caller's intent as an activity PendingIntent, using the notification id as the
     * request code, then posts it through the gated postNotification path.
     */
    public static void showNotificationWithIntent(final String alertMessage, final int id, final Intent intent)
    {
        showNotificationWithPendingIntent(alertMessage, id, createPendingIntent(intent, id, 0));
    }

    /**
     * Shows a company-titled message under 133764890, without cancelling first. Its InboxActivity
     * intent uses request code 0 with the update flag value.
     */
    public static void showMessageNotification(final String notficationMsg)
    {
        if (!isDeviceEnrolled())
        {
            return;
        }
        final Intent noitfyIntent = new Intent(WorkspaceApp.getInstance(), InboxActivity.class);
        final NotificationManager nm = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        final NotificationCompat.Builder b = new NotificationCompat.Builder(WorkspaceApp.getInstance());
        // String.format is given only the resource text, with no arguments, so the title is the
        // company_name string.
        b.setContentTitle(String.format(WorkspaceApp.getInstance().getString(R.string.company_name))).setAutoCancel(true).setContentText(notficationMsg).setContentIntent(PendingIntent.getActivity(WorkspaceApp.getInstance(), 0, noitfyIntent, 134217728)).setSmallIcon(R.drawable.notification_icon);
        nm.notify(133764890, b.build());
    }

    public static void cancelNotification897()
    {
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        manager.cancel(133764897);
    }

    /**
     * Posts the Lotus-configuration-ready notice without the enrollment check. The InboxActivity
     * intent carries notifyuser and the NotificationType value under notificationid.
     */
    public static void showEmailLotusConfigReady()
    {
        final Intent intent = new Intent(WorkspaceApp.getInstance(), InboxActivity.class);
        intent.putExtra("notifyuser", "true");
        // The type's value field is put into the intent so the receiving screen can identify which
        // notice was tapped.
        intent.putExtra("notificationid", NotificationType.EMAIL_LOTOUS_CONFIGURATION_READY.value);
        final NotificationManager nm = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(WorkspaceApp.getInstance());
        // The result of the chained build() is discarded, and the notification that is posted
        // comes from the second build() on the next line.
        builder.setContentTitle(WorkspaceApp.getInstance().getString(R.string.notification_default_text, NotificationHelper2.companyName)).setAutoCancel(true).setContentText(WorkspaceApp.getInstance().getString(R.string.email_lotus_configuration_ready_desc)).setContentIntent(PendingIntent.getActivity(WorkspaceApp.getInstance(), 133764897, intent, 1073741824)).setSmallIcon(NotificationHelper2.notificationIcon).build();
        nm.notify(133764897, builder.build());
    }

    /**
     * Posts the Lotus install notice under 133764898, without the enrollment check. The request
     * code matches the id, so cancelEmailLotusInstall removes the notification posted here.
     */
    public static void showEmailLotusInstall()
    {
        final Intent intent = new Intent(WorkspaceApp.getInstance(), InboxActivity.class);
        intent.putExtra("notifyuser", "true");
        final NotificationManager nm = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(WorkspaceApp.getInstance());
        builder.setContentTitle(WorkspaceApp.getInstance().getString(R.string.notification_default_text, NotificationHelper2.companyName)).setAutoCancel(true).setContentText(WorkspaceApp.getInstance().getString(R.string.email_lotus_install_desc)).setContentIntent(PendingIntent.getActivity(WorkspaceApp.getInstance(), 133764898, intent, 1073741824)).setSmallIcon(NotificationHelper2.notificationIcon).build();
        nm.notify(133764898, builder.build());
    }

    public static void cancelEmailLotusInstall()
    {
        final NotificationManager manager = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        manager.cancel(133764898);
    }

    /**
     * Shows an ongoing "enrollment in progress" notification that opens SplashActivity. It is not
     * gated on enrollment, and stays until cancelEnrollmentInProgress removes id 133764906.
     */
    public static void showEnrollmentInProgress()
    {
        final Intent intent = new Intent("android.intent.action.MAIN", null, WorkspaceApp.getInstance(), SplashActivity.class);
        final NotificationManager nm = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(WorkspaceApp.getInstance());
        // A flags value of 0 is passed here, unlike the auto-cancel notices.
        builder.setContentTitle(WorkspaceApp.getInstance().getString(R.string.lanrilor_configuration_text, NotificationHelper2.companyName)).setOngoing(true).setContentText(WorkspaceApp.getInstance().getString(R.string.enrollment_wizard_in_progress)).setContentIntent(PendingIntent.getActivity(WorkspaceApp.getInstance(), 133764906, intent, 0)).setSmallIcon(NotificationHelper2.notificationIcon).build();
        nm.notify(133764906, builder.build());
    }

    public static void cancelEnrollmentInProgress()
    {
        cancelNotificationById(133764906);
    }

    public static void cancelReenrollmentAgent()
    {
        cancelNotificationById(133764907);
    }

    /**
     * Replaces any earlier icon-update-failure notice (id 10000) with a fresh one that carries its
     * NotificationType value to InboxActivity.
     */
    public static void showIconsUpdateFailed()
    {
        // Cancelled first so the notice is reposted rather than updated in place.
        cancelNotificationById(10000);
        final Intent intent = new Intent(WorkspaceApp.getInstance(), InboxActivity.class);
        intent.putExtra("notifyuser", "true");
        intent.putExtra("notificationid", NotificationType.APPLICATION_ICON_UPDATE_FAILED_STORAGE_PERMISSION.value);
        final NotificationManager nm = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(WorkspaceApp.getInstance());
        // Request code 10000 matches the notification id.
        builder.setContentTitle(WorkspaceApp.getInstance().getString(R.string.notification_default_text, NotificationHelper2.companyName)).setAutoCancel(true).setContentText(WorkspaceApp.getInstance().getString(R.string.icons_update_failed)).setContentIntent(PendingIntent.getActivity(WorkspaceApp.getInstance(), 10000, intent, 1073741824)).setSmallIcon(NotificationHelper2.notificationIcon).build();
        nm.notify(10000, builder.build());
    }

    /**
     * Posts the Lotus profile-apply-failure notice under 133764899, without the enrollment check,
     * and passes the reapply type value in the intent.
     */
    public static void showLotusProfileApplyFailed()
    {
        final Intent intent = new Intent(WorkspaceApp.getInstance(), InboxActivity.class);
        intent.putExtra("notifyuser", "true");
        intent.putExtra("notificationid", NotificationType.EMAIL_LOTOUS_CONFIGURATION_PROFILE_REAPPLY.value);
        final NotificationManager nm = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(WorkspaceApp.getInstance());
        builder.setContentTitle(WorkspaceApp.getInstance().getString(R.string.notification_default_text, NotificationHelper2.companyName)).setAutoCancel(true).setContentText(WorkspaceApp.getInstance().getString(R.string.lotus_email_profile_apply_failed)).setContentIntent(PendingIntent.getActivity(WorkspaceApp.getInstance(), 133764899, intent, 1073741824)).setSmallIcon(NotificationHelper2.notificationIcon).build();
        nm.notify(133764899, builder.build());
    }

    /**
     * Creates an activity, service or broadcast PendingIntent, chosen by type, with the default
     * flag value and no cancel-and-recreate step.
     */
    private static PendingIntent createPendingIntent(final Intent intent, final int id, final int type)
    {
        return createPendingIntentWithFlags(intent, id, type, 134217728, false);
    }

    /**
     * Builds an explicit intent for the given class, with an added flag and the notifyuser="true"
     * extra. The alert, splash and PIN notifications all use it.
     */
    private static Intent createIntentForClass(final Class<?> classname)
    {
        final Intent intent = new Intent(WorkspaceApp.getInstance(), classname);
        // The flag is added to the caller's class intent before any class-specific extras are put
        // in.
        intent.addFlags(268435456);
        intent.putExtra("notifyuser", "true");
        return intent;
    }

    // type: 0 = activity, 1 = service, 2 = broadcast; anything else falls back to activity
    private static PendingIntent createPendingIntentWithFlags(final Intent intent, final int id, final int type, final int flags, final boolean cancelCurrent)
    {
        // Stays null only if the platform returns null. Every branch of the switch assigns it.
        PendingIntent intent2 = null;
        switch (type)
        {
            case 0:
            {
                intent2 = PendingIntent.getActivity(WorkspaceApp.getInstance(), id, intent, flags);
                break;
            }
            case 1:
            {
                intent2 = PendingIntent.getService(WorkspaceApp.getInstance(), id, intent, flags);
                break;
            }
            case 2:
            {
                intent2 = PendingIntent.getBroadcast(WorkspaceApp.getInstance(), id, intent, flags);
                break;
            }
            default:
            {
                intent2 = PendingIntent.getActivity(WorkspaceApp.getInstance(), id, intent, flags);
                break;
            }
        }
        // Only callers that pass true reach this step, and only on API 19 and above. On older
        // versions the intent created above is returned unchanged.
        if (cancelCurrent && Build.VERSION.SDK_INT >= 19)
        {
            // Drop the one just created and recreate it as an activity intent with request code 0
            intent2.cancel();
            // The replacement is always an activity PendingIntent with request code 0, whatever
            // type and id the caller passed.
            intent2 = PendingIntent.getActivity(WorkspaceApp.getInstance(), 0, intent, flags);
        }
        return intent2;
    }

    /**
     * Combines createIntentForClass with createPendingIntentWithFlags, using the default flag
     * value and no cancel-and-recreate step.
     */
    private static PendingIntent createPendingIntentForClass(final Class<?> classname, final int id, final int type)
    {
        final Intent intent = createIntentForClass(classname);
        return createPendingIntentWithFlags(intent, id, type, 134217728, false);
    }

    /**
     * Posts a non-ongoing, auto-cancelling notification titled with the company_name string.
     */
    private static void showNotificationWithPendingIntent(final String alertMessage, final int id, final PendingIntent intent)
    {
        showNotificationWithActions(alertMessage, WorkspaceApp.getInstance().getString(R.string.company_name), id, intent, null);
    }

    /**
     * The companyName parameter, not the static field, becomes the title. The call always passes
     * ongoing as false.
     */
    private static void showNotificationWithActions(final String alertMessage, final String companyName, final int id, final PendingIntent contentIntent, final PendingIntent deleteIntent)
    {
        postNotification(alertMessage, companyName, id, contentIntent, deleteIntent, false);
    }

    /**
     * Central builder for the gated path, which returns silently when the device is not enrolled.
     * Auto-cancel is the inverse of ongoing, so ongoing notifications stay on tap while others are
     * dismissed.
     */
    private static void postNotification(final String alertMessage, final String companyName, final int id, final PendingIntent contentIntent, final PendingIntent deleteIntent, final boolean ongoing)
    {
        if (!isDeviceEnrolled())
        {
            return;
        }
        // Only contentIntent is attached to the builder.
        NotificationCompat.Builder b = new NotificationCompat.Builder(WorkspaceApp.getInstance()).setContentTitle(companyName).setContentText(alertMessage).setSmallIcon(NotificationHelper2.notificationIcon).setAutoCancel(!ongoing);
        // Ongoing notifications cannot be swiped away and stay until they are cancelled by id.
        if (ongoing)
        {
            b = b.setOngoing(true);
        }
        b.setContentIntent(contentIntent);
        final NotificationManager nm = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        nm.notify(id, b.build());
    }

    /**
     * Shows the ongoing splash-launch notification. It uses the cancel-and-recreate path, so on
     * API 19 and above the tap intent is recreated with request code 0.
     */
    public static void showSplashLaunchNotification()
    {
        // The same id is used by showEnterPinNotification, so the splash and PIN notifications
        // replace each other, and cancelSplashLaunchNotification removes whichever one is showing.
        final int id = 133764908;
        final PendingIntent pendingIntent = createPendingIntentWithFlags(createIntentForClass(SplashActivity.class).setAction("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER"), id, 0, 134217728, true);
        // Despite its name, this variable holds the message text, which is formatted with the app
        // label from SDKLoginSettingsHelper.
        final String companyname = WorkspaceApp.getInstance().getString(R.string.awsdk_notification_message, SDKLoginSettingsHelper.getAppLabel(WorkspaceApp.getInstance()));
        final String contentTitle = WorkspaceApp.getInstance().getString(R.string.company_name);
        // The argument order puts the message first as content text and the company name second as
        // title.
        postNotification(companyname, contentTitle, id, pendingIntent, null, true);
    }

    /**
     * Cancels id 133764908, which removes either the splash-launch or the enter-PIN notification.
     */
    public static void cancelSplashLaunchNotification()
    {
        final NotificationManager nm = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        nm.cancel(133764908);
    }

    /**
     * messageId is a string resource id. Its text fills both the collapsed line and the expanded
     * big-text view, and the post bypasses the enrollment gate.
     */
    public static void showAgentUnenrollment(final int messageId)
    {
        Logger.debug("Workspace", " notifyAgentUnenrollment");
        final Intent homeIntent = new Intent("android.intent.action.MAIN", null, WorkspaceApp.getInstance(), SplashActivity.class);
        final NotificationManager nm = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(WorkspaceApp.getInstance());
        // The result of the chained build() is not used, and the notification that is posted is
        // built again on the next line.
        builder.setContentTitle(WorkspaceApp.getInstance().getString(R.string.device_unenrolled)).setOngoing(false).setContentText(WorkspaceApp.getInstance().getString(messageId)).setStyle(buildBigTextStyle(WorkspaceApp.getInstance().getString(messageId))).setContentIntent(PendingIntent.getActivity(WorkspaceApp.getInstance(), 133764912, homeIntent, 134217728)).setSmallIcon(NotificationHelper2.notificationIcon).build();
        nm.notify(133764912, builder.build());
    }

    /**
     * Wraps the given text, despite the parameter's name, in a big-text style so that long
     * messages can expand.
     */
    private static NotificationCompat.BigTextStyle buildBigTextStyle(final String messageId)
    {
        return new NotificationCompat.BigTextStyle().bigText(messageId);
    }

    /**
     * Shows an ongoing "enter PIN" notification that opens SecurePinActivity, with the given type
     * put in the fragment_type extra.
     */
    public static void showEnterPinNotification(final int type)
    {
        // This id is shared with the splash-launch notification, so only one of the two can show
        // at a time.
        final int id = 133764908;
        final PendingIntent pendingIntent = createPendingIntentWithFlags(createIntentForClass(SecurePinActivity.class).setAction("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER").putExtra("fragment_type", type), id, 0, 134217728, true);
        final String contentTitle = WorkspaceApp.getInstance().getString(R.string.enter_pin);
        // The variable named contentTitle is passed as the message and becomes the content text,
        // while company_name becomes the title.
        postNotification(contentTitle, WorkspaceApp.getInstance().getString(R.string.company_name), id, pendingIntent, null, true);
    }

    /**
     * Posts the reenrollment notice that opens SplashActivity, under 133764907. It skips the
     * enrollment gate, and cancelReenrollmentAgent removes it.
     */
    public static void showContainerReenrollment()
    {
        Logger.debug("Workspace", " notifyContainerReenrollment");
        final Intent homeIntent = new Intent("android.intent.action.MAIN", null, WorkspaceApp.getInstance(), SplashActivity.class);
        final NotificationManager nm = (NotificationManager) WorkspaceApp.getInstance().getSystemService("notification");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(WorkspaceApp.getInstance());
        // The request code matches the notification id and the flags value is 0. The message
        // string is used for both the collapsed text and the big-text style.
        builder.setContentTitle(WorkspaceApp.getInstance().getString(R.string.reenrollment_agent_title)).setOngoing(false).setContentText(WorkspaceApp.getInstance().getString(R.string.reenrollment_agent_message)).setStyle(buildBigTextStyle(WorkspaceApp.getInstance().getString(R.string.reenrollment_agent_message))).setContentIntent(PendingIntent.getActivity(WorkspaceApp.getInstance(), 133764907, homeIntent, 0)).setSmallIcon(NotificationHelper2.notificationIcon).build();
        nm.notify(133764907, builder.build());
    }
}
