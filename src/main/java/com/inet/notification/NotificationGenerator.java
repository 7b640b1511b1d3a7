package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A base class to create periodically state notifications for a user full information page.
 */
@JsonData
@InternalApi
public abstract class NotificationGenerator {

    /**
     * Get a unique ID for this generator.
     *
     * @return id
     */
    @Nonnull
    public abstract GUID getId();

    /**
     * Check if this notification is for the current user.
     *
     * @return true if a message can be generated for the current user
     */
    public abstract boolean isForCurrentUser();

    /**
     * Create the notification for 'this' user.
     * See {@link #getTargetUserIds()} for target user description.
     *
     * @return notification to generate
     */
    @Nonnull
    public abstract Notification createNotification();

    /**
     * Get all user ids for which this notification is created.<br>
     * The user id that is acting to trigger the notification event or static react to login state change.<br>
     * For example for statically readable registers, the target users would be all users who can read the register.<br>
     * If more then one target user is provided, different user specific notifications can be created.<br>
     *
     * @return target user ID
     */
    @Nullable
    public abstract Set<GUID> getTargetUserIds();

}
