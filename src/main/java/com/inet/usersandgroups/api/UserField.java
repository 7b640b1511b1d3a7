package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.search.SearchTag;

/**
 * Base class intended for definition of fields that are set for users directly. For group fields use
 * {@link UserGroupField} instead.
*
* @param <VALUE> type of value for this field, see also {@link Field#getValueType()}
 */
@InternalApi
public abstract class UserField<VALUE> extends Field<VALUE>
{
    /**
     * Constructor to initiate necessary attributes with the given key and no default value.
     * 
     * @param key the key of the field, see {@link #getKey()}
     */
    public UserField( String key )
    {
        // The default is null, so an invalid value falls back to null.
        this( key, null );
    }
    
    /**
     * Constructor to initiate necessary attributes with the given key.
     * 
     * @param key the key of the field, see {@link #getKey()}
     * @param defaultValue the default value, see {@link #getDefaultValue()}
     */
    public UserField( String key, VALUE defaultValue )
    {
        // Field validates the key and stores it lowercased; a null, empty or space-containing key
        // throws IllegalArgumentException.
        super( key, defaultValue );
    }

    /**
     * Constructor to initiate necessary attributes with search tag, <b>field
     * key will be the value of the search tag.</b>
     * 
     * @param searchTag the search tag of the field, see {@link #getSearchTag()}
     */
    public UserField( SearchTag searchTag )
    {
        // The key comes from the tag, and the default value is null.
        this( searchTag, null );
    }

    /**
     * Constructor to initiate necessary attributes with search tag, <b>field
     * key will be the value of the search tag.</b>
     * 
     * @param searchTag the search tag of the field, see {@link #getSearchTag()}
     * @param defaultValue the default value, see {@link #getDefaultValue()}
     */
    public UserField( SearchTag searchTag, VALUE defaultValue )
    {
        // The value type is read from the direct superclass, so a concrete field must extend
        // UserField with a plain class as its type argument.
        super( searchTag, defaultValue );
    }
}
