package com.inet.search;

/**
 * Defines the possible types of data stored for the specified {@link SearchTag}.
 */
public enum SearchDataType
{
    /**
     * The data as string
     */
    String,

    /**
     * The data as Integer
     */
    Integer,

    /**
     * The data as Long
     */
    Long,

    /**
     * The data as String but with IDs instead of the value
     */
    ID,

    /**
     * The data as Integer with the value as value of a map
     */
    IntegerMap,

    /**
     * The data as String with IDs instead of the value
     */
    StringMap
}
