package com.inet.search;

import com.inet.annotations.InternalApi;
import com.inet.lib.i18n.DisplayableKey;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A suggested value used in a search suggestion or history.  The value has different SuggestedValueType to match with the search field, search value or both.
 */
@InternalApi
public class SuggestedValue implements DisplayableKey<String>, Comparable<SuggestedValue>
{

    /**
     * Define the type of the suggested value, this will impact how it is shown in the ui.
     */
    public enum SuggestedValueType
    {
        FIELDVALUE, FIELD, VALUE
    }

    private SuggestedValueType type;

    private String displayName;

    private String key;

    /**
     * @param displayName display name for UI
     * @param type to determine how the value should be shown
     */
    public SuggestedValue( String displayName, SuggestedValueType type )
    {
        Objects.requireNonNull( displayName );
        Objects.requireNonNull( type );
        this.type = type;
        this.displayName = displayName;
        // A FIELD value gets the key "field:<name>:", for example "field:author:". Every other
        // type, FIELDVALUE included, gets "value:<name>".
        this.key = type == SuggestedValueType.FIELD ? "field:" + displayName + ':' : "value:" + displayName;
    }

    /**
     * @return the type of the value to determine how it should be shown
     */
    public SuggestedValueType getType()
    {
        return type;
    }

    /**
     * @return true, if the value contains a tag
     */
    @Deprecated
    public boolean isField()
    {
        // This is true only for the FIELD type, since only that type gets the "field:" prefix.
        return key.startsWith( "field:" );
    }

    @Override
    @Nonnull
    public String getKey()
    {
        return key;
    }

    @Override
    @Nonnull
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public int compareTo( SuggestedValue o )
    {
        // Values are ordered by type in declaration order (FIELDVALUE, FIELD, VALUE) and then by
        // key ignoring case. Keys that differ only in case therefore compare as 0 while equals()
        // still tells them apart, so a sorted set keeps only one of them.
        int r = type.compareTo( o.type );
        if( r == 0 )
        {
            r = key.compareToIgnoreCase( o.key );
        }
        return r;
    }

    @Override
    public int hashCode()
    {
        return type.hashCode() + key.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        SuggestedValue other = (SuggestedValue)obj;
        return Objects.equals( type, other.type ) && Objects.equals( key, other.key );
    }

}
