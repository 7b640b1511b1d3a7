package com.inet.usersandgroups.api.takeout;

/**
 * An interface to describe any takeout entry data
 */
public interface TakeoutDataEntry {

    /**
     * @return the label for a table
     */
    public String getLabel();


    /**
     * @return the lines to render
     */
    public Object[] getData();

    /**
     * @return the type of the object to render
     */
    public TakeoutDataType getType();

    /**
     * @return the priority
     */
    public int getPriority();

    /**
     * Enumeration of all Takeout data types
     */
    public enum TakeoutDataType {
        /** simple text */
        text,
        /** zip with data inside */
        zip,
        /** image */
        image,
        /** url */
        url,
        /** header for a single table */
        tableheader
    }
}
