package com.lanrilor.keymanagement.unifiedpin.api;

/**
 * Interface responsible for showing the user a notification requesting them to input
 * auth credentials
 */
public interface UnifiedPinNotifier
{
    /**
     * display a notification requesting the user provide auth credentials
     *
     * @return id of the notification that is displayed to the user
     */
    int showNotification() throws IllegalAccessException, NoSuchMethodException;
    /**
     * cancel the user request for auth credentials if requested
     */
    public void cancelUserInput();

    /**
     * Returns null when no id is stored. A stored value of 0 means none.
     */
    Integer getNotificationId();
}
