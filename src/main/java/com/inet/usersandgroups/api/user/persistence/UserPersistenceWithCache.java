/*
 * Wraps another UserPersistence and keeps the accounts it returns in a SessionSafeStoreMap keyed
 * by account id. Each change method forwards to the delegate under the write lock and then stores,
 * removes or clears the matching cache entries, so the cache holds what the delegate last
 * returned. Read methods take the read lock, answer from the cache where they can and cache
 * whatever the delegate loads for a miss. Binary data calls take only the read lock plus a lock
 * from ThreadUtils for the account and data name; for loads, that second lock stays held until the
 * returned stream is closed.
 */
package com.inet.usersandgroups.api.user.persistence;

import com.inet.annotations.InternalApi;
import com.inet.cache.SessionSafeStoreMap;
import com.inet.id.GUID;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.user.persistence.BinaryDataSyncObject;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

/**
 * A {@link UserPersistence} with a session safe cache. The change methods hold the write lock, the read methods the
 * read lock.
 */
@InternalApi
public class UserPersistenceWithCache implements UserPersistence
{

    /**
     * Write methods hold this lock exclusively, so a reader never sees the delegate already
     * changed while the cache still holds the old account.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private final Lock readLock = lock.readLock();

    private final Lock writeLock = lock.writeLock();

    private final UserPersistence delegate;

    /**
     * Holds only accounts the delegate has returned; absent accounts are never stored here.
     */
    private final SessionSafeStoreMap<GUID, UserAccount> accountCache;

    /**
     * Stays null until init is called and serves here only to reject a second init call.
     */
    private List<UserField<Object>> userFields;

    /**
     * Create a new instance.
     * 
     * @param delegate the implementation for the persistence of the user accounts
     */
    public UserPersistenceWithCache( UserPersistence delegate )
    {
        // 15 * 60 = 900 seconds, used as the cache timeout.
        this( delegate, 15 * 60 );
    }

    /**
     * Create a new instance with a custom timeout.
     * 
     * @param delegate the implementation for the persistence of the user accounts
     * @param batchDeleteTimeoutInSeconds see {@link SessionSafeStoreMap#setTimeout(int, boolean)}
     */
    public UserPersistenceWithCache( UserPersistence delegate, int batchDeleteTimeoutInSeconds )
    {
        if( delegate == null )
        {
            throw new IllegalArgumentException( "persistence must not be null" );
        }
        // Wrapping a second cache would cache each account twice and nest two lock sets, so it is
        // rejected.
        if( delegate instanceof UserPersistenceWithCache )
        {
            throw new IllegalArgumentException( "duplicate persistence cache" );
        }
        this.delegate = delegate;
        accountCache = new SessionSafeStoreMap<>();
        accountCache.setTimeout( batchDeleteTimeoutInSeconds, true );
    }

    @Override
    public void init( List<UserField<Object>> dynamicFields )
    {
        try
        {
            writeLock.lock();
            // A repeated call throws before the delegate is touched, so the delegate is
            // initialised at most once through this wrapper.
            if( userFields != null )
            {
                throw new IllegalStateException( "list of fields is already set" );
            }
            userFields = dynamicFields;
            delegate.init( dynamicFields );
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount saveNew( GUID accountId, UserAccountType userAccountType, long creationTimestamp,
                                       long lastAccessTimestamp, boolean active, MutableUserData userData )
    {
        try
        {
            writeLock.lock();
            // The delegate runs first; if it throws, nothing is cached.
            UserAccount userAccount = delegate.saveNew( accountId, userAccountType, creationTimestamp, lastAccessTimestamp, active, userData );
            // The key is the id of the returned account, not the accountId argument.
            accountCache.put( userAccount.getID(), userAccount );
            return userAccount;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount updateData( GUID accountId, long lastModifiedTimestamp, MutableUserData userData )
    {
        try
        {
            writeLock.lock();
            UserAccount userAccount = delegate.updateData( accountId, lastModifiedTimestamp, userData );
            // Replaces any older cache entry with the delegate's result; if the delegate throws,
            // the old entry stays cached.
            accountCache.put( accountId, userAccount );
            return userAccount;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount updateLoginSettings( GUID accountId, long lastModifiedTimestamp,
                                            List<LoginSettings> loginSettings2Add, List<LoginSettings> loginSettings2Remove )
    {
        try
        {
            writeLock.lock();
            UserAccount userAccount = delegate.updateLoginSettings( accountId, lastModifiedTimestamp, loginSettings2Add, loginSettings2Remove );
            // As in updateData, the cache always takes the account returned by the delegate rather
            // than applying the changes itself.
            accountCache.put( accountId, userAccount );
            return userAccount;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount updatePermissions( GUID accountId, long lastModifiedTimestamp,
                                             Set<String> permissions2Add, Set<String> permissions2Remove )
    {
        try
        {
            writeLock.lock();
            UserAccount userAccount = delegate.updatePermissions( accountId, lastModifiedTimestamp, permissions2Add, permissions2Remove );
            accountCache.put( accountId, userAccount );
            return userAccount;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount setAccountActive( GUID accountId, long lastModifiedTimestamp, boolean active )
    {
        try
        {
            writeLock.lock();
            UserAccount userAccount = delegate.setAccountActive( accountId, lastModifiedTimestamp, active );
            // Inactive accounts stay cached too; the cache does not filter by the active flag.
            accountCache.put( accountId, userAccount );
            return userAccount;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount setLastModified( GUID accountId, long newLastModified )
    {
        try
        {
            writeLock.lock();
            UserAccount userAccount = delegate.setLastModified( accountId, newLastModified );
            accountCache.put( accountId, userAccount );
            return userAccount;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount setLastAccess( GUID accountId, long newLastAccess )
    {
        try
        {
            writeLock.lock();
            UserAccount userAccount = delegate.setLastAccess( accountId, newLastAccess );
            // Even a last-access change takes the write lock, because the whole cached account
            // object is replaced.
            accountCache.put( accountId, userAccount );
            return userAccount;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public void delete( GUID accountId )
    {
        try
        {
            writeLock.lock();
            delegate.delete( accountId );
            // The entry is removed only after the delegate succeeds; a failing delete leaves the
            // cached account in place.
            accountCache.remove( accountId );
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public void deleteAll()
    {
        try
        {
            writeLock.lock();
            delegate.deleteAll();
            // Cleared after the delegate, so a failure in deleteAll keeps the cache as it was.
            accountCache.clear();
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount load( GUID accountId )
    {
        try
        {
            readLock.lock();
            UserAccount cachedAccount = accountCache.get( accountId );
            // A hit returns without calling the delegate at all.
            if( cachedAccount != null )
            {
                return cachedAccount;
            }
            UserAccount loadedAccount = delegate.load( accountId );
            // A null result is not cached, so an unknown id goes to the delegate on every call.
            if( loadedAccount != null )
            {
                accountCache.put( accountId, loadedAccount );
            }
            return loadedAccount;
        }
        finally
        {
            readLock.unlock();
        }
    }

    @Override
    public List<UserAccount> load( List<GUID> accountIds )
    {
        try
        {
            readLock.lock();

            // Collects hits and loaded accounts by id so the final list can be rebuilt in request
            // order.
            Map<GUID, UserAccount> result = new HashMap<>();

            List<GUID> guidsToLoad = new ArrayList<>();

            for( int i = 0; i < accountIds.size(); i++ )
            {
                GUID guid = accountIds.get( i );
                UserAccount cachedAccount = accountCache.get( guid );
                if( cachedAccount != null )
                {
                    result.put( guid, cachedAccount );
                }
                else
                {
                    // Misses are gathered so the delegate is called once for all of them rather
                    // than once per id.
                    guidsToLoad.add( guid );
                }
            }

            if( !guidsToLoad.isEmpty() )
            {
                List<UserAccount> loaded = delegate.load( guidsToLoad );
                for( UserAccount userAccount : loaded )
                {
                    // Accounts are keyed by their own id, so the delegate may return them in any
                    // order.
                    result.put( userAccount.getID(), userAccount );
                    accountCache.put( userAccount.getID(), userAccount );
                }
            }

            List<UserAccount> accounts = new ArrayList<>();
            // Example: for ids [A, B, C] with A cached, B loaded and C unknown, the result is [A,
            // B]; an id listed twice appears twice.
            for( GUID guid : accountIds )
            {
                UserAccount userAccount = result.get( guid );
                if( userAccount != null )
                {
                    accounts.add( userAccount );
                }
            }

            return accounts;
        }
        finally
        {
            readLock.unlock();
        }
    }

    @Override
    public List<UserAccount> load( List<GUID> accountIds, int maxResults )
    {
        try
        {
            readLock.lock();
            List<UserAccount> accounts = new ArrayList<>();

            List<GUID> guidsToLoad = new ArrayList<>();

            for( GUID guid : accountIds )
            {
                // Checked before each id, so the loop ends once enough cache hits are found.
                // Example: maxResults 2 with A, B and C all cached returns [A, B] at the third id.
                if( accounts.size() == maxResults )
                {
                    return accounts;
                }
                UserAccount cachedAccount = accountCache.get( guid );
                if( cachedAccount != null )
                {
                    accounts.add( cachedAccount );
                }
                else
                {
                    guidsToLoad.add( guid );
                }
            }

            // Remaining budget for the delegate. Example: maxResults 3 and one cache hit asks the
            // delegate for at most 2 accounts.
            maxResults -= accounts.size();

            // Unlike load(List), cache hits come first and loaded accounts follow, so the result
            // is not in request order.
            if( !guidsToLoad.isEmpty() && maxResults > 0 )
            {
                List<UserAccount> loaded = delegate.load( guidsToLoad, maxResults );
                for( UserAccount userAccount : loaded )
                {
                    accounts.add( userAccount );
                    accountCache.put( userAccount.getID(), userAccount );
                }
            }

            return accounts;
        }
        finally
        {
            readLock.unlock();
        }
    }

    @Override
    public Iterator<GUID> getUserAccountIdIterator( @Nullable String username )
    {
        // Neither the cache nor the lock is used; the delegate's iterator is returned directly.
        return delegate.getUserAccountIdIterator( username );
    }

    @Override
    public boolean hasUserDataFor( GUID userAccountId )
    {
        try
        {
            readLock.lock();
            // Only a cache hit short-circuits; a miss is decided by the delegate and does not fill
            // the cache.
            if( accountCache.containsKey( userAccountId ) )
            {
                return true;
            }
            return delegate.hasUserDataFor( userAccountId );
        }
        finally
        {
            readLock.unlock();
        }
    }

    @Override
    public InputStream loadBinaryData( GUID accountId, String binaryDataName )
    {
        try
        {
            readLock.lock();
            // Loads, saves and deletes of the same account and data name share this lock, while
            // the read lock lets them run alongside account reads.
            ThreadUtils.Lock lock = ThreadUtils.getLock( BinaryDataSyncObject.of( accountId, binaryDataName ) );
            InputStream in;
            try
            {
                in = delegate.loadBinaryData( accountId, binaryDataName );
            }
            catch( Throwable t )
            {
                // No stream will carry the lock on failure, so it is released here before the
                // error is rethrown.
                lock.unlock();
                throw t;
            }
            if( in == null )
            {
                // A null from the delegate means no data; the lock is released because there is no
                // stream to close.
                lock.unlock();
                return null;
            }
            // The lock moves to the returned stream, and the caller must close that stream or the
            // lock stays held.
            return new FilterInputStream( in )
            {
                @Override
                public void close() throws IOException
                {
                    try
                    {
                        super.close();
                    }
                    finally
                    {
                        // Released in finally so the lock is freed even if closing the underlying
                        // stream throws.
                        lock.unlock();
                    }
                }
            };
        }
        finally
        {
            // The read lock ends here, while the name lock may live on inside the returned stream.
            readLock.unlock();
        }
    }

    @Override
    public void saveBinaryData( GUID accountId, String binaryDataName, InputStream in )
    {
        try
        {
            readLock.lock();

            // try-with-resources releases the name lock once the delegate has consumed the stream
            // or thrown.
            try (ThreadUtils.Lock lock = ThreadUtils.getLock( BinaryDataSyncObject.of( accountId, binaryDataName ) ))
            {
                delegate.saveBinaryData( accountId, binaryDataName, in );
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    @Override
    public void deleteBinaryData( GUID accountId, String binaryDataName )
    {
        try
        {
            readLock.lock();

            // Uses the same name lock as loadBinaryData, so a delete waits until an open read
            // stream of that data is closed.
            try (ThreadUtils.Lock lock = ThreadUtils.getLock( BinaryDataSyncObject.of( accountId, binaryDataName ) ))
            {
                delegate.deleteBinaryData( accountId, binaryDataName );
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Resets the file system persistence from the given users directory and clears the cache. Does nothing if the
     * underlying persistence is not a {@link FileSystemUserPersistence}.
     *
     * @param usersDirProperties the new users directory
     */
    public void hardResetPersistenceFromUsersDirectory( Path usersDirProperties ) throws IOException
    {
        // For any other delegate the call does nothing and the cache stays as it is.
        if( delegate instanceof FileSystemUserPersistence )
        {
            try
            {
                writeLock.lock();
                ((FileSystemUserPersistence)delegate).hardResetPersistenceFromUsersDirectory( usersDirProperties );
                // Cleared after the reset, since every cached account may differ from the newly
                // loaded directory.
                accountCache.clear();
            }
            finally
            {
                writeLock.unlock();
            }
        }
    }

    @Override
    public long getAccountFileSize( GUID accountId )
    {
        try
        {
            readLock.lock();
            // Sizes are not cached, so each call goes to the delegate.
            return delegate.getAccountFileSize( accountId );
        }
        finally
        {
            readLock.unlock();
        }
    }

}
