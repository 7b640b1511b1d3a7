package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * Data class or notification that can be persisted in the backend.
 */
@JsonData
@InternalApi
public class NotificationSettings {

    /**
     * Keyed by group, then by dispatcher extension id. Stored as given without a copy, and may be
     * null.
     */
    private Map<String, Map<String, Boolean>> activeStatesMap;

    /**
     * Grouping is on unless the constructor or setGrouping turns it off; the no-argument
     * constructor keeps true.
     */
    private boolean grouping = true;

    /**
     * Instantiates a new set of settings.
     */
    @SuppressWarnings("unused")
    private NotificationSettings() {
    }

    /**
     * Creats a new set of settings.
     *
     * @param activeStatesMap set the dispatching activate for group resp. dispatcher IDs
     * @param groupSettings set the setting that grouping of notification is used.
     */
    public NotificationSettings(Map<String, Map<String, Boolean>> activeStatesMap, boolean groupSettings) {
        // The caller's map is kept by reference, so later changes to it show up here.
        this.activeStatesMap = activeStatesMap;
        this.grouping = groupSettings;
    }

    /**
     * Get the map of group -> NotificationDispatcherExtensionID -> active state.
     * 
     * @return map of groups states with a group to dispatcher state map. can be null
     */
    public Map<String, Map<String, Boolean>> getActiveStatesMap() {
        return activeStatesMap;
    }

    /**
     * Check if the grouping of notification is activated.
     *
     * @return true notifications are grouping
     */
    public boolean isGrouping() {
        return grouping;
    }

    /**
     * Activate/Deactivate the grouping of the notifications.
     *
     * @param grouping true notifications are grouping
     */
    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
    }

}
