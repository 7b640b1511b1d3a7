package com.inet.plugin.help;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The pages found for a search term in the help.
 */
@JsonData
@InternalApi
public class HelpSearchResult implements Serializable
{
    private static final long serialVersionUID = 3495738120961830562L;

    private String term;

    private List<HelpSearchRecord> records;

    /**
     * Used only by the JSON conversion. records stays null until the conversion fills it.
     */
    private HelpSearchResult()
    {
        //needed for conversions
    }

    /**
     * Create a new result.
     *
     * @param term the searched term
     * @param records the found pages
     */
    public HelpSearchResult( String term, @Nonnull List<HelpSearchRecord> records )
    {
        this.term = term;
        // Copied so later changes to the caller's list do not change the result. getRecords
        // returns this internal list itself.
        this.records = new ArrayList<>( records );
    }

    /**
     * @return the searched term
     */
    public String getTerm()
    {
        return term;
    }

    /**
     * @return the found pages
     */
    @Nonnull
    public List<HelpSearchRecord> getRecords()
    {
        return records;
    }
}
