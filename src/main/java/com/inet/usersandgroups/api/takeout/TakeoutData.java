package com.inet.usersandgroups.api.takeout;

import java.util.List;

/**
 * A Description for a single takeout data
 */
public class TakeoutData {

    private String displayName;

    private String iconUrl;

    private List<TakeoutDataEntry> summary;

    private int priority;

    /**
     * @param displayName the name which should be rendered for this takeout data
     * @param iconUrl the url to the takeout data icon
     * @param summary the data which should be rendered with this takeout data
     */
    public TakeoutData( String displayName, String iconUrl, List<TakeoutDataEntry> summary ) {
        // Without an explicit priority, Integer.MAX_VALUE is used.
        this(displayName,iconUrl,summary,Integer.MAX_VALUE);
    }

    /**
     * @param displayName the name which should be rendered for this takeout data
     * @param iconUrl the url to the takeout data icon
     * @param summary the data which should be rendered with this takeout data
     * @param prio the priority. The default is {@link Integer#MAX_VALUE}
     */
    public TakeoutData( String displayName, String iconUrl, List<TakeoutDataEntry> summary, int prio ) {
        this.displayName = displayName;
        this.iconUrl = iconUrl;
        // The list is stored as given, so later changes to it by the caller show up in getSummary.
        this.summary = summary;
        this.priority = prio;
    }

    /**
     * @return displayName the name which should be rendered for this takeout data
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return iconUrl the url to the takeout data icon
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * @return summary the data which should be rendered with this takeout data
     */
    public List<TakeoutDataEntry> getSummary() {
        return summary;
    }

    /**
     * @return the priority. The default is {@link Integer#MAX_VALUE}
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @param priority the new priority
     */
    public void setPriority( int priority ) {
        // The priority can still change after construction, unlike the other values.
        this.priority = priority;
    }
}
