/*
 * Wraps the notification posted when an email container profile has arrived; performing it runs
 * applyDefaults, while takeAction does nothing. applyDefaults creates an account from the first
 * configuration only, then removes every stored notification of this type and cancels the
 * status-bar one. With a null or empty configuration list nothing happens, so the notification
 * stays available to tap again.
 */
package com.lanrilor.workspace.notification;

import android.content.Context;

import com.lanrilor.email.configuration.EmailConfigurationClient;
import com.lanrilor.email.configuration.EmailContainerConfiguration;
import com.lanrilor.workspace.profile.group.EmailExchangeProfileGroup;

import java.util.Date;
import java.util.List;

/**
 * This notification is shown after the email profile has been received to the container.
 * Clicking this notification will apply the defaults for the email profile.
 */
public class EmailContainerNotification extends BaseNotification
{
    public static final NotificationType TYPE = NotificationType.AWEMAIL_CONTAINER_CONFIGURATION_READY;

    public EmailContainerNotification(String title, String description, Date receivedDate, String appId, String appUri, int read)
   {
      super(title, description, receivedDate, appId, appUri, read);
   }

    @Override
    public NotificationType getType()
    {
        return NotificationType.AWEMAIL_CONTAINER_CONFIGURATION_READY;
    }

    @Override
    public void performAction(Context context)
    {
        applyDefaults();
    }

    @Override
    public void takeAction()
    {
    }

    public static void applyDefaults()
    {
        EmailConfigurationClient client = EmailConfigurationClient.getInstance();
        List<EmailContainerConfiguration> configs = EmailExchangeProfileGroup.getConfigurations(false);

        if (configs != null && configs.size() > 0)
        {
            // Any further configurations in the list are ignored.
            client.createAccount(configs.get(0));
            NotificationHelper.removeByType(NotificationType.AWEMAIL_CONTAINER_CONFIGURATION_READY);
            NotificationHelper2.cancelNotification894();
        }
    }
}
