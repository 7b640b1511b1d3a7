package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;

/**
 * A Class to dispatch a Notification.
 */
@InternalApi
public interface NotificationDispatcher extends NamedExtension {

    /**
     * Returns localized name of the notification task, used in the settings dialog of a user.
     * 
     * @return localized sender name.
     */
    String getDisplayName();

    /**
     * Dispatch a notification to the recipient.
     *
     * @param recipient id of the recipient
     * @param notification notification to dispatch
     */
    void dispatchNotification(GUID recipient, Notification notification);

    /**
     * Return true if the implementation is for the in-browser notification in a specific Web client.
     *
     * @return true if for web client
     */
    default boolean isForWebNotifications() {
        // Only dispatchers for the in-browser notifications of a web client override this to
        // return true.
        return false;
    }
}
