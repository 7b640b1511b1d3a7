package com.inet.plugin.veto;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The state of the current veto as reported to the clients: a message, the progress and optional links.
 */
@InternalApi
@JsonData
public class VetoStatus
{
    private String message;

    private int progress;

    /**
     * Stays null unless setHrefs is called. SetHrefs stores the given list itself, not a copy.
     */
    private List<String> hrefs;

    /**
     * Create a status.
     *
     * @param message the message to show
     * @param progress the progress in percent 0..100
     */
    public VetoStatus( String message, int progress )
    {
        this.message = message;
        this.progress = progress;
    }

    /**
     * Set the links with more information about the running work.
     *
     * @param hrefs the links or null
     */
    public void setHrefs( @Nullable List<String> hrefs )
    {
        this.hrefs = hrefs;
    }
}
