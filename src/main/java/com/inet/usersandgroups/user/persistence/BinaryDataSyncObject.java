package com.inet.usersandgroups.user.persistence;

import com.inet.id.GUID;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Key to synchronize the access to one binary data of one user account, see
 * {@link com.inet.thread.ThreadUtils#getLock(Object)}. Keys for the same account and the same name (case insensitive)
 * are equal.
 */
public final class BinaryDataSyncObject
{
    private final GUID   accountID;

    private final String name;

    private BinaryDataSyncObject( GUID accountID, String name )
    {
        this.accountID = accountID;
        // Lower-casing with Locale.ROOT makes names that differ only in case share one lock,
        // whatever the default locale is. For example, "Photo" and "PHOTO" give equal keys.
        this.name = name.toLowerCase( Locale.ROOT );
    }

    /**
     * Returns the key for a binary data of a user account.
     *
     * @param accountID the ID of the user account
     * @param binaryDataName the name of the binary data
     * @return the key
     */
    @Nonnull
    public static BinaryDataSyncObject of( @Nonnull GUID accountID, @Nonnull String binaryDataName )
    {
        return new BinaryDataSyncObject( accountID, binaryDataName );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof BinaryDataSyncObject) )
        {
            return false;
        }
        BinaryDataSyncObject other = (BinaryDataSyncObject)obj;
        // This must stay consistent with hashCode: both use exactly these two fields, with the
        // name already lower-cased.
        return accountID.equals( other.accountID ) && name.equals( other.name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Equal keys must hash alike so that lock maps find the same entry.
        return Objects.hash( accountID, name );
    }
}
