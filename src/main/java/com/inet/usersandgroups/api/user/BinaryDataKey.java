package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

/**
 * A key which allows to identify binary data inside a specified user account. An AccountBinaryData is unique within a
 * user account.<br>
 * This key also is the "name" of the binary data as it is part of the unique constraint (per user account).
 *
 */
@InternalApi
public class BinaryDataKey
{

    /**
     * Non-null, non-blank lower-case name, fixed in the constructor.
     */
    private final String normalizedKey;

    private final boolean updateLastModified;

    /**
     * Creates a BinaryDataKey with a defined name. Please note that the name will be normalized to lower case.
     *
     * @param key the name for the binary data must not be <code>null</code> or empty (after trim)
     * @param updateLastModified if <code>true</code> operations (store, delete) with this key causes the modification
     *            timestamp of the binary data and also the compound modification timestamp of the user account to be
     *            updated. If <code>false</code> only the compound modification timestamp of the user account is updated.
     */
    public BinaryDataKey( String key, boolean updateLastModified )
    {
        super();
        if( key == null )
        {
            throw new IllegalArgumentException( "key must not be null" );
        }

        // A whitespace-only key is rejected, but a key that passes keeps its surrounding spaces.
        if( key.trim().isEmpty() )
        {
            throw new IllegalArgumentException( "key must not be empty after trim" );
        }
        // Only case is normalized, using the default locale. "Photo" and "photo" are the same key,
        // while " photo" stays a different one.
        this.normalizedKey = key.toLowerCase();
        this.updateLastModified = updateLastModified;
    }

    /**
     * Get the key for the binary data. The key will be in lower case.
     *
     * @return the key, never <code>null</code> or empty (after trim).
     */
    public String getKey()
    {
        return normalizedKey;
    }

    /**
     * Check whether the update of the binary data should also create an update of the modification timestamp of the
     * binary data. The compound modification timestamp the user account will always be updated.
     *
     * @return <code>true</code> if the binary data lastModified timestamp should updated <code>false</code> if not.
     */
    public boolean shouldUpdateLastModified()
    {
        return updateLastModified;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( normalizedKey == null ) ? 0 : normalizedKey.hashCode() );
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + ( updateLastModified ? 1231 : 1237 );
        return result;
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
        BinaryDataKey other = (BinaryDataKey)obj;
        if( normalizedKey == null )
        {
            if( other.normalizedKey != null )
            {
                return false;
            }
        }
        else if( !normalizedKey.equals( other.normalizedKey ) )
        {
            return false;
        }
        // The flag takes part in equality. Two keys with the same getKey() but different flags are
        // not equal and hash differently.
        if( updateLastModified != other.updateLastModified )
        {
            return false;
        }
        return true;
    }

}
