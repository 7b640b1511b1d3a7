/*
 * Base takeout entry whose label, data and type all return null until a subclass overrides them,
 * while it keeps a priority that callers can change.
 */
package com.inet.usersandgroups.api.takeout;

/**
 * Contains functionality common to all {@link TakeoutDataEntry}
 */
public class AbstractTakeoutDataEntry implements TakeoutDataEntry {

    /**
     * Defaults to the largest int until setPriority replaces it.
     */
    private int priority = Integer.MAX_VALUE;

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public Object[] getData() {
        return null;
    }

    @Override
    public TakeoutDataType getType() {
        return null;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    /**
     * @param prio the new priority
     */
    public void setPriority( int prio ) {
        this.priority = prio;
    }

}
