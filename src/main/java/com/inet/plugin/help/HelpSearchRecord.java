package com.inet.plugin.help;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * A hit entry with key and title for a found page in the search term.
 */
@JsonData
@InternalApi
public class HelpSearchRecord implements Serializable, Comparable<HelpSearchRecord>
{

    /**
     * The fixed serialVersionUID keeps serialized records readable as long as field changes stay
     * compatible.
     */
    private static final long serialVersionUID = -8326858701077307884L;

    @Nonnull
    private String pageTitle;

    @Nonnull
    private String key;

    private HelpSearchRecord()
    {
        //needed for conversions
    }

    /**
     * Create a new object.
     *
     * @param pageTitle the title of the page
     * @param key the key for the page
     */
    public HelpSearchRecord( @Nonnull String pageTitle, @Nonnull String key )
    {
        this.pageTitle = pageTitle;
        this.key = key;
    }

    /**
     * @return the pageTitle
     */
    public String getPageTitle()
    {
        return pageTitle;
    }

    /**
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( key == null ) ? 0 : key.hashCode() );
        result = prime * result + ( ( pageTitle == null ) ? 0 : pageTitle.hashCode() );
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        HelpSearchRecord other = (HelpSearchRecord)obj;
        if( key == null )
        {
            if( other.key != null )
                return false;
        }
        else if( !key.equals( other.key ) )
            return false;
        if( pageTitle == null )
        {
            if( other.pageTitle != null )
                return false;
        }
        else if( !pageTitle.equals( other.pageTitle ) )
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo( HelpSearchRecord o )
    {
        // This order uses the title only, while equals also compares the key. Records with equal
        // titles but different keys compare as 0, so a sorted set keeps only one of them. A null
        // title throws here.
        return pageTitle.compareTo( o.pageTitle );
    }

}
