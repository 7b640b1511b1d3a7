package com.inet.config.structure.model;

import com.inet.annotations.JsonData;
import com.inet.lib.i18n.DisplayableKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A simple pair that class use for intermedia
 */
@JsonData
public class LocalizedKey implements DisplayableKey<String>
{
    /**
     * The key alone is the identity. Equality and hash code ignore the label.
     */
    @Nonnull
    private String key;

    private String label;

    /**
     * Leaves key null even though it is marked Nonnull. It must be filled in by restore before
     * equals or hashCode is used.
     */
    @SuppressWarnings("unused") // required for restore 
    private LocalizedKey()
    {
    }

    /**
     * Create new localized key
     * 
     * @param key the key
     * @param label the label
     */
    public LocalizedKey( @Nonnull String key, @Nullable String label )
    {
        this.key = key;
        this.label = label;
    }

    @Override
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * Sets the key. Typically there is no real need to manually change the key name.
     * 
     * @param key the new key
     */
    public void setKey( String key )
    {
        // The hash code depends on the key, so changing the key of an instance held in a hash set
        // or map makes it unreachable there.
        this.key = key;
    }

    @Override
    public java.lang.String getDisplayName()
    {
        return label;
    }

    /**
     * Return the label if is known
     * @return the label or null if not known
     * @deprecated use {@link #getDisplayName()}
     */
    @Deprecated
    @Nullable
    public String getLabel()
    {
        return getDisplayName();
    }

    /**
     * Sets the label. Typically there is no real need to manually change the label.
     * 
     * @param label the new label
     */
    public void setLabel( @Nullable String label )
    {
        this.label = label;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == null )
        {
            return false;
        }
        // The classes must match exactly, so a LocalizedKey never equals a subclass instance with
        // the same key.
        if( obj.getClass() != this.getClass() )
        {
            return false;
        }
        return key.equals( ( (LocalizedKey)obj ).key );
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        // Key "a" with no label gives "a|null".
        return key + '|' + label;
    }
}
