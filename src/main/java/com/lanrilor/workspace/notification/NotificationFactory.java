/*
 * Maps a NotificationType to the matching BaseNotification subclass, passing the same six values
 * to every constructor. createFromCursor rebuilds a notification from a database row: it reads
 * each column by name, converts the stored type code with NotificationType.fromCode, parses the
 * date text with the FULL/MEDIUM DateFormat that BaseNotification.toContentValues writes, and then
 * delegates to create. NotificationStore relies on the null return for unmapped types to skip such
 * rows.
 */
package com.lanrilor.workspace.notification;

import android.database.Cursor;

import com.lanrilor.util.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/** This factory class is responsible for creating the specific type of {@code BaseNotification} based
 * on the specified notification type or a database row. */
public class NotificationFactory {
    /** Creates the specific type of {@code BaseNotification} based on the {@code NotificationType} passed.
     * Returns null if the type has no matching notification class.
     *
     * @param type Notification type
     * @param title Notification display title
     * @param description Notification detailed description
     * @param receivedDate Date on which the notification created.
     * @param uniqueId
     *            Unique id for the notification
     * @param payload Notification payload
     * @param readState Read state of the notification
     *
     * @return Specific type of notification, or null
     *
     * @exception NullPointerException
     *                Thrown when type is null */
    public static BaseNotification create(final NotificationType type, final String title,
        final String description, final Date receivedDate, final String uniqueId, final String payload, final int readState) {
        // Fails fast on a null type. createFromCursor forwards the result of
        // NotificationType.fromCode without checking it, so a null from there surfaces as this
        // exception during a read.
        if (type == null) {
            throw new NullPointerException("The passed argument 'type' should not be null or empty.");
        }

        // Stays null when no branch matches; NotificationStore.getAllNotifications drops such
        // results.
        BaseNotification notification = null;
        // Enum constants are compared with ==, which holds because each constant is a single
        // instance. A new notification type needs a branch here, or its rows are silently dropped
        // on read.
        if (type == NotificationType.INSTALL_APPLICATION) {
            notification = new InstallApplicationNotification(title, description, receivedDate, uniqueId, payload, readState);
        } else if (type == NotificationType.INSTALLED_APPLICATION) {
            notification = new InstalledApplicationNotification(title, description, receivedDate, uniqueId, payload, readState);
        } else if (type == NotificationType.UNINSTALL_APPLICATION) {
            notification = new UninstallApplicationNotification(title, description, receivedDate, uniqueId, payload, readState);
        } else if (type == NotificationType.AWEMAIL_CONTAINER_CONFIGURATION_READY) {
            notification = new EmailContainerNotification(title, description, receivedDate, uniqueId, payload, readState);
        } else if (type == NotificationType.MESSAGE_RECEIVED) {
            notification = new MessageReceivedNotification(title, description, receivedDate, uniqueId, payload, readState);
        } else if (type == NotificationType.AWEMAIL_INSTALL_NOTIFICATION) {
            notification = new AwEmailInstallNotification(title, description, receivedDate, uniqueId, payload, readState);
        } else if (type == NotificationType.DOWNLOAD_COMPLETE_NOTIFICATION) {
            notification = new DownloadCompleteNotification(title, description, receivedDate, uniqueId, payload, readState);
        } else if (type == NotificationType.APPS_UPDATE_AVAILABLE_NOTIFICATION) {
            notification = new AppsUpdateAvailableNotification(title, description, receivedDate, uniqueId, payload, readState);
        } else if (type == NotificationType.DOWNLOAD_FAILED_NETWORK_ERROR) {
            notification = new DownloadFailedNetworkErrorNotification(title, description, receivedDate, uniqueId, payload, readState);
        } else if (type == NotificationType.WIFI_PWD_NOTIFICATION) {
            notification = new WifiPasswordNotification(title, description, receivedDate, uniqueId, payload, readState);
        } else if (type == NotificationType.EMAIL_LOTOUS_CONFIGURATION_READY) {
            notification = new EmailLotusConfigurationReadyNotification(title, description, receivedDate, uniqueId, payload, readState);
        } else if (type == NotificationType.EMAIL_LOTOUS_INSTALL) {
            notification = new EmailLotusInstallNotification(title, description, receivedDate, uniqueId, payload, readState);
        } else if (type == NotificationType.NEW_APPLICATION_DOWNLOAD) {
            notification = new NewApplicationDownloadNotification(title, description, receivedDate,
                uniqueId, payload, readState);
        } else if (type == NotificationType.INSTALL_WIFI_CERTIFICATE) {
            // INSTALL_WIFI_CERTIFICATE maps to CertificateNotification, while
            // NATIVE_INSTALL_CERTIFICATE below maps to the dialog-driven
            // NativeInstallCertificateNotification.
            notification = new CertificateNotification(title, description, receivedDate,
                    uniqueId, payload, readState);
        } else if (type == NotificationType.NATIVE_INSTALL_CERTIFICATE) {
            notification = new NativeInstallCertificateNotification(title, description, receivedDate,
                    uniqueId, payload, readState);
        } else if (type == NotificationType.APPLICATION_ICON_UPDATE_FAILED_STORAGE_PERMISSION) {
            notification = new IconUpdateFailedStoragePermissionNotification(title, description, receivedDate,
                    uniqueId, payload, readState);
        } else if (type == NotificationType.EMAIL_LOTOUS_CONFIGURATION_PROFILE_REAPPLY) {
            notification = new EmailLotusConfigurationProfileReapplyNotification(title, description, receivedDate,
                    uniqueId, payload, readState);
        }
        return notification;
    }

    /**
     * Expects the cursor to be positioned on a row that has the columns projected by
     * NotificationStore.queryCursor. Cursor.getColumnIndex returns -1 for any column that is
     * missing.
     */
    public static BaseNotification createFromCursor(Cursor cursor) {
        int titleColumnIndex = cursor.getColumnIndex("title");
        int descriptionColumnIndex = cursor.getColumnIndex("description");
        int typeColumnIndex = cursor.getColumnIndex("type");
        int receivedDateColumnIndex = cursor.getColumnIndex("receivedDate");
        int uniqueIdColumnIndex = cursor.getColumnIndex("uniqueId");
        int payloadColumnIndex = cursor.getColumnIndex("payload");
        int readStateColumnIndex = cursor.getColumnIndex("readState");

        // The stored integer is the NotificationType value written by toContentValues; fromCode
        // turns it back into the constant.
        NotificationType type = NotificationType.fromCode(cursor.getInt(typeColumnIndex));
        String title = cursor.getString(titleColumnIndex);
        String description = cursor.getString(descriptionColumnIndex);
        String receivedDate = cursor.getString(receivedDateColumnIndex);
        String uniqueId = cursor.getString(uniqueIdColumnIndex);
        String payload = cursor.getString(payloadColumnIndex);
        // The read flag comes from the stored row as last updated by NotificationStore.markRead,
        // not from toContentValues.
        int readState = cursor.getInt(readStateColumnIndex);
        Date nowDate;
        // Uses the default locale, as the writer does, so parsing depends on the locale matching
        // the one in effect when the row was written.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
        try {
            // The MEDIUM time style keeps seconds but no milliseconds, so a round trip drops
            // sub-second precision; for example, 10:15:30.750 comes back as 10:15:30.000.
            nowDate = dateFormat.parse(receivedDate);
        } catch (ParseException e) {
            // Text that does not parse falls back to the current time, which moves that
            // notification to the top of the newest-first list.
            nowDate = new Date();
            Logger.debug("Could not parse the specified date for the notification");
        }
        return NotificationFactory.create(type, title, description, nowDate, uniqueId, payload, readState);
    }
}
