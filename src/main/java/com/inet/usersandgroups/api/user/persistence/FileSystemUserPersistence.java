/*
 * Stores each user account as an encoded JSON file under the account's node directory below
 * usersandgroups/users. Binary data sits beside that file as files named after the lowercased key
 * plus ".binary". Every change after creation goes through updateAccountUnit, which reads the
 * stored unit, lets a function build a replacement unit, writes it back and rebuilds a UserAccount
 * from the field list. init must be called with that list before any load or update, because
 * createUserAccount iterates it. In maintenance mode, the methods that write or delete files
 * through that check skip the file operation but still return or finish as if it succeeded.
 */
package com.inet.usersandgroups.api.user.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FileSystemPersistenceDirectoryStructure;
import com.inet.usersandgroups.api.FileSystemPersistenceHelper;
import com.inet.usersandgroups.api.PersistenceException;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.user.persistence.UserPersistenceUnit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Implementation of {@link UserPersistence} for persistence of user data in file system using JSONized data.
 */
@InternalApi
public class FileSystemUserPersistence implements UserPersistence {

    /** The directory structure of the persistence */
    private final FileSystemPersistenceDirectoryStructure usersDirectory;

    /** The directory to store the users in */
    private final Path user;

    /** The field of the persistence, only known after {@link #init(List)} was called */
    private List<UserField<Object>> userFields;

    /**
     * @param persistenceFolder The folder where the persistence resides. Must not be null.
     */
    public FileSystemUserPersistence(Path persistenceFolder) {
        if (persistenceFolder == null) {
            throw new IllegalArgumentException("persistence folder must not be null");
        }
        // The final layout is <persistenceFolder>/usersandgroups/users, and both user and
        // usersDirectory point at it.
        this.user = persistenceFolder.resolve("usersandgroups").resolve("users");
        // Maps each account id to its node directory and its JSON data file; the path methods
        // below all go through it.
        this.usersDirectory = new FileSystemPersistenceDirectoryStructure(user);
    }

    @Override
    public void init(List<UserField<Object>> userFields) {
        if (userFields == null) {
            throw new IllegalArgumentException("list of fields must not be null");
        }

        // The field list can be set only once; a second call throws even if it passes the same
        // list.
        if (this.userFields != null) {
            throw new IllegalStateException("list of fields is already set");
        }

        this.userFields = userFields;
    }

    @Override
    public UserAccount saveNew(GUID id, UserAccountType accountType, long lastModified, long lastLogin, boolean active,
                               MutableUserData data) {

        // A new account starts with no login settings and no permissions.
        byte[] zippedBytes = serialize(accountType, lastModified, lastLogin, active, data, Collections.emptyList(), Collections.emptySet());
        Path userDataFile = this.usersDirectory.getJsonDataFile(id);
        try {
            if (!FileSystemPersistenceHelper.isMaintenanceMode()) {
                // Creates the node directory first, because it does not exist yet for a new id.
                Files.createDirectories(userDataFile.getParent());
                // CREATE_NEW makes the write fail if a data file already exists for this id; the
                // IOException is wrapped in a PersistenceException.
                Files.write(userDataFile, zippedBytes, StandardOpenOption.CREATE_NEW);
            }

            return UserAccount.create(id, accountType, lastModified, lastLogin, data, Collections.emptyList(),
                                      Collections.emptySet(), active);
        } catch (JsonException | IOException e) {
            throw new PersistenceException(e);
        }
    }

    private byte[] serialize(UserAccountType accountType, long lastModified, long lastLogin, boolean active,
                             MutableUserData data, List<LoginSettings> loginSettings, Set<String> permissions) {
        try {
            // Only fields included in data are written. Each value is serialized to JSON on its
            // own, so the stored map pairs each field key with that value's JSON text.
            Set<UserField<Object>> includedFields = data.getIncludedFields();
            HashMap<String, String> fields = new HashMap<>(includedFields.size());

            for (UserField<?> userField : includedFields) {
                Object value = data.get(userField);
                String serialized = new Json().toJson(value);
                fields.put(userField.getKey(), serialized);
            }
            return FileSystemPersistenceHelper.toEncodedJsonized(new UserPersistenceUnit(accountType, lastModified, lastLogin, active, fields,
                    loginSettings, permissions));
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public UserAccount updateData(GUID id, long lastModified, MutableUserData data) {
        return updateAccountUnit(id, c -> {
            // This merges into the stored map: included fields overwrite their keys, and stored
            // keys that data does not include keep their old JSON. Last access, active flag, login
            // settings and permissions are carried over.
            HashMap<String, String> fields = c.getFields();
            Set<UserField<Object>> includedFields = data.getIncludedFields();
            for (UserField<?> userField : includedFields) {
                Object value = data.get(userField);
                String serialized = new Json().toJson(value);
                fields.put(userField.getKey(), serialized);
            }
            return new UserPersistenceUnit(c.getAccountType(), lastModified, c.getLastAccess(), c.isActive(), fields,
                c.getLoginSettings(), c.getPermissions());
        });

    }

    @Override
    public UserAccount updateLoginSettings(GUID id, long lastModified, List<LoginSettings> loginsToAdd,
                                           List<LoginSettings> loginsToRemove) {
        return updateAccountUnit(id, c -> {
            List<LoginSettings> loginSettings = c.getLoginSettings();
            // The merge of added and removed login settings is left to UserPersistenceUnit; only
            // the list and lastModified change.
            List<LoginSettings> newLoginSettings = UserPersistenceUnit.updateLoginSettings(loginSettings, loginsToAdd,
                loginsToRemove);
            return new UserPersistenceUnit(c.getAccountType(), lastModified, c.getLastAccess(), c.isActive(), c.getFields(),
                newLoginSettings, c.getPermissions());
        });

    }

    @Override
    public UserAccount updatePermissions(GUID id, long lastModified, Set<String> permissionsToAdd, Set<String> permissionsToRemove) {
        return updateAccountUnit(id, c -> {
            // Works on a copy of the stored permissions. Removal runs after addition, so a name in
            // both sets ends up absent; for example, {A} with add {B} and remove {B} gives {A}.
            Set<String> permissions = new HashSet<>(c.getPermissions());
            permissions.addAll(permissionsToAdd);
            permissions.removeAll(permissionsToRemove);
            return new UserPersistenceUnit(c.getAccountType(), lastModified, c.getLastAccess(), c.isActive(), c.getFields(),
                c.getLoginSettings(), permissions);
        });
    }

    @Override
    public UserAccount setAccountActive(GUID id, long lastModified, boolean active) {
        // Only the active flag and lastModified change; everything else is copied from the stored
        // unit.
        return updateAccountUnit(id,
                                 o -> new UserPersistenceUnit(o.getAccountType(), lastModified, o.getLastAccess(), active, o.getFields(),
                                         o.getLoginSettings(), o.getPermissions()));
    }

    @Override
    public UserAccount setLastModified(GUID id, long lastModified) {
        return updateAccountUnit(id,
                                 o -> new UserPersistenceUnit(o.getAccountType(), lastModified, o.getLastAccess(), o.isActive(), o.getFields(),
                                         o.getLoginSettings(), o.getPermissions()));
    }

    @Override
    public UserAccount setLastAccess(GUID id, long lastAccess) {
        // Unlike the other updates, this keeps the stored lastModified and replaces only the last
        // access time.
        return updateAccountUnit(id,
                                 o -> new UserPersistenceUnit(o.getAccountType(), o.getLastModified(), lastAccess, o.isActive(), o.getFields(),
                                         o.getLoginSettings(), o.getPermissions()));
    }

    /**
     * Centralized method to update the user persistence data.
     *
     * @param id The id of the user
     * @param updater A function that generates new User data from existing unit.
     * @return the updated account as user account.
     */
    private UserAccount updateAccountUnit(GUID id, Function<UserPersistenceUnit, UserPersistenceUnit> updater) {
        Path userDataFile = this.usersDirectory.getJsonDataFile(id);
        try {
            // readUnit turns unreadable JSON into a replacement unit instead of throwing, so an
            // update on a corrupted file writes that replacement with the change applied.
            UserPersistenceUnit accountUnit = readUnit(userDataFile);
            accountUnit = updater.apply(accountUnit);

            if (!FileSystemPersistenceHelper.isMaintenanceMode()) {
                byte[] encodedJsonized = FileSystemPersistenceHelper.toEncodedJsonized(accountUnit);
                // Because TRUNCATE_EXISTING is passed without CREATE, Files.write fails if the
                // data file is missing. Updates therefore need an account that was already saved.
                Files.write(userDataFile, encodedJsonized, StandardOpenOption.TRUNCATE_EXISTING);
            }

            // The account is built from the in-memory unit, not re-read from disk, so in
            // maintenance mode it shows changes that were never written.
            return createUserAccount(id, userFields, accountUnit);
        } catch (JsonException | IOException e) {
            throw new PersistenceException(e);
        }

    }

    private UserPersistenceUnit readUnit(Path userDataFile) throws IOException {
        Reader encodedReder = FileSystemPersistenceHelper.getEncodedReder(userDataFile);
        try {
            // Only JSON errors are caught here: they are logged with the file path and a
            // replacement unit is returned. IOException goes to the caller.
            return new Json().fromJson(encodedReder, UserPersistenceUnit.class, new HashMap<>());

        } catch (JsonException e) {
            UsersAndGroups.LOGGER.error("Could not read persisted user data: " + userDataFile.toAbsolutePath().toString());
            UsersAndGroups.LOGGER.error(e);
            return UserPersistenceUnit.createReplacementForCorruptedData();
        }
    }

    @Override
    public void delete(GUID id) {
        try {
            // Deletes the whole node directory, so the account's binary data files go along with
            // its JSON file.
            IOFunctions.deleteDir(usersDirectory.getNodeDirectory(id));
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void deleteAll() {
        try {
            // Removes the entire users directory, including every account and its binary data.
            IOFunctions.deleteDir(this.user);
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public UserAccount load(GUID id) {
        Path userDataFile = usersDirectory.getJsonDataFile(id);
        // A missing data file yields null rather than an exception; the batch load relies on this
        // to skip unknown ids.
        if (!Files.exists(userDataFile)) {
            return null;
        }
        try {
            UserPersistenceUnit accountUnit = readUnit(userDataFile);
            return createUserAccount(id, userFields, accountUnit);
        } catch (JsonException | IOException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public List<UserAccount> load(List<GUID> ids) {
        // -1 never equals a list size, so the batch loop never stops early.
        return load(ids, -1);
    }

    @Override
    public List<UserAccount> load(List<GUID> ids, int maximumResults) {
        List<UserAccount> accounts = new ArrayList<>();
        for (GUID guid : ids) {
            // The limit is checked before each load, so ids that don't exist don't count toward
            // it. For example, with maximumResults 2 and three existing ids, the third is never
            // read; with 0, an empty list is returned at once.
            if (accounts.size() == maximumResults) {
                return accounts;
            }
            UserAccount userAccount = load(guid);
            if (userAccount != null) {
                accounts.add(userAccount);
            }
        }
        return accounts;
    }

    @Override
    public Iterator<GUID> getUserAccountIdIterator(String excludingBinaryDataKey) {
        if (excludingBinaryDataKey != null) {
            // Appends the ".binary" suffix used in binary data file names, so the iterator can
            // skip accounts that already hold that file.
            excludingBinaryDataKey = excludingBinaryDataKey + ".binary";
        }
        return usersDirectory.getNodeIdIterator(excludingBinaryDataKey);
    }

    @Override
    public InputStream loadBinaryData(GUID id, String key) {
        File file = getBinaryDataFile(id, key).toFile();
        if (!file.exists()) {
            // Returns null when there is no such file. Otherwise the opened stream goes to the
            // caller, who must close it.
            return null;
        }
        try {
            return new FastBufferedInputStream(new FileInputStream(file));
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void saveBinaryData(GUID id, String key, InputStream data) {
        Path binaryDataFile = getBinaryDataFile(id, key);
        try {
            if (!FileSystemPersistenceHelper.isMaintenanceMode()) {
                // Overwrites any existing file. The node directory is not created here, so
                // Files.copy fails with a PersistenceException if it does not exist yet.
                Files.copy(data, binaryDataFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void deleteBinaryData(GUID id, String key) {
        Path binaryDataFile = getBinaryDataFile(id, key);
        try {
            if (!FileSystemPersistenceHelper.isMaintenanceMode()) {
                // A missing file is not an error.
                Files.deleteIfExists(binaryDataFile);
            }
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    private Path getBinaryDataFile(GUID id, String key) {

        // The key is lowercased, so "Avatar" and "avatar" map to the same file, avatar.binary.
        return usersDirectory.getNodeDirectory(id)
                             .resolve(key.toLowerCase() + ".binary");
    }

    @Override
    public boolean hasUserDataFor(GUID id) {
        return Files.exists(usersDirectory.getJsonDataFile(id));
    }

    /**
     * Create a user account from serialized data
     *
     * @param id The id of the account
     * @param fields The field definition
     * @param accountUnit the data
     * @return the user account
     */
    private UserAccount createUserAccount(GUID id, List<UserField<Object>> fields, UserPersistenceUnit accountUnit) {
        HashMap<String, String> fieldMap = accountUnit.getFields();
        Map<UserField<Object>, Object> fieldValueMap = new HashMap<>();
        for (UserField<Object> field : fields) {
            String key = field.getKey();
            // Stored keys with no defined field are ignored, and defined fields with no stored
            // value are left out of fieldValueMap.
            if (fieldMap.containsKey(key)) { // the field value map might not contain the user field if a new field has been defined
                String serialized = fieldMap.get(key);
                try {
                    Json json = new Json();
                    // Each field's JSON text is parsed to that field's own value type. If parsing
                    // fails, a warning is logged and the field is left out of the value map.
                    Object value = json.fromJson(serialized, field.getValueType());
                    fieldValueMap.put(field, value);
                } catch (JsonException e) {
                    String message = String.format(
                                                   "Could not deserialize value of field \"%s\" defined for user account with ID \"%s\". Default value will be used instead.",
                                                   key, id);
                    UsersAndGroups.LOGGER.warn(message);
                    UsersAndGroups.LOGGER.warn(e);
                }
            }
        }
        // Fields missing from fieldValueMap are left for createAndFillWithValidValues to fill.
        MutableUserData userData = MutableUserData.createAndFillWithValidValues(id, fields, fieldValueMap);

        Set<Permission> permissions = new HashSet<>();
        for (String permission : accountUnit.getPermissions()) {
            try {
                // Names that match no Permission constant make valueOf throw
                // IllegalArgumentException, so they are dropped from the returned account. The
                // stored strings stay in the file, and updatePermissions keeps them.
                permissions.add(Permission.valueOf(permission));
            } catch (IllegalArgumentException e) {

            }
        }

        return UserAccount.create(id, accountUnit.getAccountType(), accountUnit.getLastModified(), accountUnit.getLastAccess(),
                                  userData, accountUnit.getLoginSettings(), permissions, accountUnit.isActive());
    }

    /**
     * Replaces the users directory of this persistence with the given directory.
     * 
     * @param newUserPersistence the directory to replace the current users directory with
     * @throws IOException if deleting, creating or moving the directory fails
     */
    @SuppressWarnings("hiding")
    public void hardResetPersistenceFromUsersDirectory(Path newUserPersistence) throws IOException {
        UsersAndGroups.LOGGER.debug("deleting old users dir...");
        // The old directory is deleted first, and everything in it is lost even if the later steps
        // fail.
        IOFunctions.deleteDir(user);

        UsersAndGroups.LOGGER.debug("creating new empty users dir...");
        // createDirectories also creates missing parents. Because the new directory is empty, the
        // REPLACE_EXISTING move below is allowed to replace it.
        Files.createDirectories(user);

        Files.move(newUserPersistence, user, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public long getAccountFileSize(GUID accountId) {
        Path path = usersDirectory.getNodeDirectory(accountId);
        // An account with no node directory counts as size 0.
        if (Files.notExists(path)) {
            return 0;
        }
        AtomicLong atomicLong = new AtomicLong();
        try {
            // Walks the node directory recursively and adds up the sizes of regular files. On an
            // IOException, the error is logged and the sum gathered so far is returned.
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                /**
                 * Adds the size of the visited file to the total.
                 * 
                 * @param file the visited file
                 * @param attrs the attributes of the file
                 * @return always {@link FileVisitResult#CONTINUE}
                 * @throws IOException if an I/O error occurs
                 */
                public FileVisitResult addFileSize(Path file, BasicFileAttributes attrs) throws IOException {
                    // An AtomicLong is used because the anonymous visitor cannot assign to a local
                    // long variable.
                    atomicLong.addAndGet(attrs.size());
                    return FileVisitResult.CONTINUE;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    return addFileSize(file, attrs);
                }
            });
        } catch (IOException e) {
            UsersAndGroups.LOGGER.error(e);
        }
        return atomicLong.get();
    }

}
