package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A display name of a search result entry with the names of the fields it is made of.
 */
@InternalApi
public class DisplayNameWithListOfIncludedFields
{
    private final String name;

    @Nonnull
    private final List<String> includedFields;

    /**
     * Creates the display name.
     *
     * @param name the display name
     * @param includedFields the names of the fields whose values the display name contains
     */
    public DisplayNameWithListOfIncludedFields( String name, @Nonnull List<String> includedFields )
    {
        this.name = name;
        // The list is stored as given, without a copy. Later changes by the caller show up in
        // getIncludedFields.
        this.includedFields = includedFields;
    }

    /**
     * Returns the display name.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the names of the fields whose values the display name contains.
     *
     * @return the field names
     */
    @Nonnull
    public List<String> getIncludedFields()
    {
        return includedFields;
    }
}
