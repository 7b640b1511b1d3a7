package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * A page of the options of a select field together with the total number of options.
 */
@JsonData
public class SelectOptionResult
{
    private int                totalCount;

    private List<SelectOption> options;

    /**
     * Constructor for the JSON reader.
     */
    @SuppressWarnings( "unused" )
    private SelectOptionResult()
    {
    }

    /**
     * @param totalCount the total number of options that match the filter
     * @param options the requested options
     */
    public SelectOptionResult( int totalCount, List<SelectOption> options )
    {
        this.totalCount = totalCount;
        this.options = options;
    }
}
