package com.inet.usersandgroups.api.user.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Persistence methods for managing user data.
 */
@InternalApi
public interface UserPersistence {

    /**
     * Initialize the persistence with a list of defined fields.
     *
     * @param userFields The defined fields.
     */
    void init(List<UserField<Object>> userFields);

    /**
     * Creates a new account in the persistence
     * 
     * @param id The id of the account, never null
     * @param accountType The type of the account, never null
     * @param lastModified the last modified date
     * @param lastAccess the last access date
     * @param active true if the account is active (enabled) and can be actively used as a login account
     * @param data the data of the account, never null
     * @return the new account, never null
     */
    UserAccount saveNew(GUID id, UserAccountType accountType, long lastModified, long lastAccess, boolean active, MutableUserData data);

    /**
     * Update the data of an existing account
     * 
     * @param id The id of the account, never null. The account must already exist.
     * @param lastModified The time when the update happened.
     * @param data the data of the account, never null
     * @return the updated account, never null
     */
    UserAccount updateData(GUID id, long lastModified, MutableUserData data);

    /**
     * Updates the permissions of an existing account.
     *
     * @param id                      The id of the account, never {@code null}.
     * @param lastModified            The time when the update happened.
     * @param permissionsToAdd        The permissions to add to the existing ones.
     * @param permissionsToRemove     The permissions to remove from the existing ones.
     * @return The updated account.
     */
    UserAccount updatePermissions(GUID id, long lastModified, Set<String> permissionsToAdd, Set<String> permissionsToRemove);

    /**
     * Update the login settings to an already existing account
     * 
     * @param id The id of the account, never {@code null}, the account must already exist.
     * @param lastModified The time when the update happened.
     * @param loginsToAdd the login settings to add, may be empty but never null
     * @param loginsToRemove the login settings to remove, may be empty but never null
     * @return the updated account, never null
     */
    UserAccount updateLoginSettings(GUID id, long lastModified, List<LoginSettings> loginsToAdd, List<LoginSettings> loginsToRemove);

    /**
     * Set the account active
     * 
     * @param id The id of the account, never null, the account must already exist
     * @param lastModified The time when the update happened.
     * @param active true to make the account the active one, false disable the account
     * @return the updated account, never null
     */
    UserAccount setAccountActive(GUID id, long lastModified, boolean active);

    /**
     * Set the last modified time of an account
     * 
     * @param id The id of the account, never null, the account must already exist
     * @param lastModified The time when the update happened.
     * @return the updated account, never null
     */
    UserAccount setLastModified(GUID id, long lastModified);

    /**
     * Set the last access time of an account
     * 
     * @param id The id of the account, never null, the account must already exist
     * @param lastAccess The time when the update happened.
     * @return the updated account, never null
     */
    UserAccount setLastAccess(GUID id, long lastAccess);

    /**
     * Deletes an user account from the persistence.
     * 
     * @param id The id, never null
     */
    void delete(GUID id);

    /**
     * Removes all user accounts from the persistence.
     */
    void deleteAll();

    /**
     * Load an account from the persistence
     * 
     * @param id the id of the account, never null
     * @return the account, or null if the account is not found
     */
    UserAccount load(GUID id);

    /**
     * Loads multiple accounts from the persistence.
     * 
     * @param ids The ids.
     * @return A list of the loaded accounts. Might be smaller if some of the accounts are not available.
     */
    List<UserAccount> load(List<GUID> ids);

    /**
     * Loads multiple accounts from the persistence.
     *
     * @param ids The ids.
     * @param maximumResults The maximum number of accounts to load.
     * @return A list of the loaded accounts. Might be smaller if some of the accounts are not available.
     */
    List<UserAccount> load(List<GUID> ids, int maximumResults);

    /**
     * Get an iterator over all stored account IDs.
     *
     * @return iterator
     */
    default Iterator<GUID> getUserAccountIdIterator() {
        // Passing null means no account is skipped for binary data, so every stored id is
        // returned. Implementations of the overload must therefore accept null.
        return getUserAccountIdIterator(null);
    }

    /**
     * Get an iterator over all stored account IDs.
     *
     * @param excludingBinaryDataKey If not null, the accounts which contain binary data with this key are skipped.
     * @return iterator
     */
    Iterator<GUID> getUserAccountIdIterator(@Nullable String excludingBinaryDataKey);

    /**
     * Checks whether there is stored data for the given user in this persistence.
     * 
     * @param id The id of the account, never null
     * @return true if there is stored data for the given user
     */
    boolean hasUserDataFor(GUID id);

    /**
     * Load binary data from the persistence. Look {@link #saveBinaryData(GUID, String, InputStream)} for details.
     * 
     * @param id The id of the account, never null
     * @param key The key, never null, not empty
     * @return The data, or null if the data is not found
     */
    InputStream loadBinaryData(GUID id, String key);

    /**
     * Saves binary data. Keys are not case sensitive.
     * 
     * @param id The id of the account, never null
     * @param key The key, never null, not empty
     * @param data The data to save, has to be fully readable from this stream. <b>Note:</b> The input stream must not be closed.
     */
    void saveBinaryData(GUID id, String key, InputStream data);

    /**
     * Deletes binary data. Keys are not case sensitive.
     * 
     * @param id The id of the account, never null
     * @param key The key, never null, not empty
     */
    void deleteBinaryData(GUID id, String key);

    /**
     * Returns the file size of an account. Both the json data and any binary data.
     * 
     * @param accountId The id of the account
     * @return The file size
     */
    long getAccountFileSize(GUID accountId);

}
