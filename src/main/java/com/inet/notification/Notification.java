package com.inet.notification;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Represents a notification.
 */
@JsonData
public class Notification {

    /**
     * Null until set. The constructor stores title, message and sender as given, without checks.
     */
    private String title;

    private String message;

    private String senderDisplayName;

    private GUID id;

    private long created;

    /**
     * Default group for messages never given a key; setGroupingKey(null) replaces it, and the
     * getter then returns null, not "system".
     */
    private String groupingKey = "system";

    private String targetUrl;

    private boolean permanent;

    private boolean critical;

    /**
     * New notifications start as unread until setUnread(false).
     */
    private boolean unread = true;

    /**
     * Only setFromGenerator(true) marks a notification as a generator state message.
     */
    private boolean fromGenerator = false;

    /**
     * Instantiates a new notification.
     */
    @SuppressWarnings("unused")
    private Notification() {
    }

    /**
     * Creates a new instance.
     *
     * @param title user message title, must be set
     * @param message user message, must not be empty
     * @param senderName User readable name of the message
     */
    public Notification(String title, String message, String senderName) {
        this.title = title;
        this.message = message;
        this.senderDisplayName = senderName;
        // Each instance gets its own new GUID, so two notifications with the same text still have
        // distinct ids.
        id = GUID.generateNew();
        // Milliseconds since the epoch, not seconds; one second after the epoch is 1000.
        created = System.currentTimeMillis();
    }

    /**
     * Set title of the message
     * </p>
     * The settings in this class doesn't influence behavior of on Server. The values are used in the client.
     *
     * @param title user message title, must be set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Set message
     * </p>
     * The settings in this class doesn't influence behavior of on Server. The values are used in the client.
     *
     * @param message user message, must not be empty
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Set display name of the message sender.
     *
     * @param senderDisplayName User readable name of the message
     */
    public void setSenderDisplayName(String senderDisplayName) {
        this.senderDisplayName = senderDisplayName;
    }

    /**
     * Set id of the message.
     *
     * @param id id of the message
     */
    public void setId(GUID id) {
        // Replaces the id generated in the constructor; any value, including null, is stored as
        // given.
        this.id = id;
    }

    /**
     * Get the id of the message.
     *
     * @return message id
     */
    public GUID getId() {
        return id;
    }

    /**
     * Set the date of creation for the message.
     *
     * @param created unix timestamp of message creation
     */
    public void setCreated(long created) {
        // Expects the same millisecond scale the constructor uses.
        this.created = created;
    }

    /**
     * Get the date of creation for the message.
     *
     * @return unix timestamp of message creation
     */
    public long getCreated() {
        return created;
    }

    /**
     * Get the title of the message.
     *
     * @return message title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the message.
     *
     * @return user message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Get the display name of the message sender.
     *
     * @return User readable name of the message or null
     */
    public String getSenderDisplayName() {
        return senderDisplayName;
    }

    /**
     * Set key for grouping notifications.
     * <p>
     * Notifications can be group by a key. All messages with the same key can be grouped together in an UI. A user can
     * select a group of messages to switch on and off dispatching.
     *
     * @param groupingKey key used for grouping
     */
    public void setGroupingKey(String groupingKey) {
        this.groupingKey = groupingKey;
    }

    /**
     * Get key for grouping notifications.
     *
     * @return grouping key, default is "system" for messages that do not belongs to a group.
     */
    public String getGroupingKey() {
        return groupingKey;
    }

    /**
     * Check if the message is permanent.
     * All messages are non permanent by default, so they dosn't shown on page refresh.
     *
     * @return true if message should stay on the client during page refresh.
     */
    public boolean isPermanent() {
        return permanent;
    }

    /**
     * Set if the message is permanent. Permanent messages stay during refresh. Messages are non permanent by default,
     * so they dosn't shown on page refresh.
     *
     * @param permanent true if message should stay during page refresh.
     */
    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    /**
     * Check if the message is declared as critical.
     *
     * @return true if the message is critical.
     */
    public boolean isCritical() {
        return critical;
    }

    /**
     * Set if the message is critical. Critical messages can be shown with higher attention.
     *
     * @param critical set to true, if the message is critical.
     */
    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    /**
     * Set if the notification should be marked as read or unread in the client.
     *
     * @param unread set to true, if the message is unread.
     */
    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * Check if the message is marked as unread.
     *
     * @return true if the message is unread.
     */
    public boolean isUnread() {
        return unread;
    }

    /**
     * Set if the notification is a state message from a notification generator. State messages can only shown to the
     * client when the user has dispatcher filter enabled.
     *
     * @param fromGenerator set to true, if message is from generator
     */
    public void setFromGenerator(boolean fromGenerator) {
        this.fromGenerator = fromGenerator;
    }

    /**
     * Check if the message is a state message from a notification generator. State messages can only shown to the
     * client when the user has dispatcher filter enabled.
     *
     * @return set to true, if message is from generator
     */
    public boolean isFromGenerator() {
        return fromGenerator;
    }

    /**
     * Set a target URL of this notification, if the notification should referenced or embedded some content as view.
     *
     * @param targetUrl url
     */
    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    /**
     * Get the target URL of this notification.
     *
     * @return url or null
     */
    public String getTargetUrl() {
        return targetUrl;
    }
}
