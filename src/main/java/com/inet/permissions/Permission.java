package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.i18n.DisplayableKey;
import com.inet.lib.i18n.DisplayableMapCache;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Permissions
 */
@InternalApi
public class Permission implements DisplayableKey<String>, Serializable {

    /**
     * Must stay declared above CONFIGURATION: static fields initialize in order, and its
     * constructor uses registry and categories.
     */
    private static final HashMap<String, Permission> registry = new HashMap<>();

    //Note initializing/readding multiple categories is ok
    private static final HashMap<String, PermissionCategory> categories = new HashMap<String, PermissionCategory>() {

        {
            // DEFAULT is preloaded so permissions built with the public constructor always find
            // their category.
            put(PermissionCategory.DEFAULT.getKey(), PermissionCategory.DEFAULT);
        }
    };

    private String key;

    private int sortId;

    private boolean plusLicense;

    private final String resourceBundleName;

    private final transient Object caller;

    private final String categoryKey;

    private final String parentKey;

    /**
     * Permission to access the configuration.
     */
    public static final Permission CONFIGURATION = new Permission(
        "configuration",
        "administration",
        null,
        6500,
        false,
        "com.inet.permissions.i18n.Translations",
        Permission.class);

    // Create instance for service loader
    private Permission() {
        // No-arg form for the service loader; the empty key is not registered.
        this("");
    }

    /**
     * Create an instance type with custom permission. Sort order and a different category is not allowed.
     *
     * @param key key for the permission.
     */
    public Permission(String key) {
        // Not registered and without a bundle, so its display name is the key itself; sort order
        // 10000 matches the default used by SystemPermissionManager.
        this.key = key;
        this.categoryKey = PermissionCategory.DEFAULT.getKey();
        this.parentKey = null;
        this.resourceBundleName = null;
        this.caller = null;
        this.sortId = 10000;
    }

    Permission(String key, String categoryKey, String parentKey, int sortId, boolean plusLicense,
               String resourceBundleName, Object caller) {
        // A duplicate key fails here. A null key is not found in the HashMap, so it reaches the
        // null check below.
        if (registry.containsKey(key)) {
            throw new IllegalStateException("Key already exists: " + key);
        }
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }
        if (key.contains("\"") || key.contains(",")) {
            throw new IllegalArgumentException("Key must not contain \" or ,");
        }
        // A category first seen here is created without a sort id; an existing one, including
        // DEFAULT, is left untouched.
        if (!categories.containsKey(categoryKey)) {

            PermissionCategory category = new PermissionCategory(categoryKey, resourceBundleName, caller);

            categories.put(category.getKey(), category);
        }
        // Registration is the last step that can fail, so rejected keys are never stored.
        registry.put(key, this);
        this.key = key;
        this.categoryKey = categoryKey;
        this.parentKey = parentKey;
        this.sortId = sortId;
        this.plusLicense = plusLicense;
        this.resourceBundleName = resourceBundleName;
        this.caller = caller;
    }

    /**
     * @return all permissions
     */
    public static @Nonnull Permission[] values() {
        Collection<Permission> values = registry.values();
        // Snapshot of the registry; order follows the HashMap and is unspecified.
        return values.toArray(new Permission[0]);
    }

    /**
     * Get the {@link Permission} for a key
     * 
     * @param key the unique identifier of an {@link Permission}
     * @return the {@link Permission} for the key
     * @throws IllegalArgumentException is there is no {@link Permission} for the key
     */
    public static @Nonnull Permission valueOf( String key ) throws IllegalArgumentException {
        Permission permission = registry.get(key);
        if (permission == null) {
            throw new IllegalArgumentException("No Permission " + key);
        }
        return permission;
    }

    /**
     * Get the {@link Permission} for a key or create one for custom permissions
     *
     * @param key the unique identifier of an {@link Permission}
     * @return the {@link Permission} for the key or create one for custom permissions
     */
    public static @Nonnull Permission valueOfExistingOrCreate( String key ) {
        Permission permission = registry.get(key);
        if (permission == null) {
            // A created permission is not registered, so each call for an unknown key returns a
            // new instance that is equal by key.
            permission = new Permission(key);
        }
        return permission;
    }

    @Override
    public String getDisplayName() {
        // Looks up "Permissions." plus the key, e.g. "Permissions.configuration"; without a bundle
        // or entry the key is shown.
        if (resourceBundleName != null && caller != null) {
            try {
                ResourceBundle bundle =
                                LoaderUtils.getBundle(resourceBundleName, ClientLocale.getThreadLocale(), caller);
                return bundle.getString("Permissions." + key);
            } catch (MissingResourceException ex) {
                //Ignore
            }
        }
        return key;
    }

    /**
     * @return map of the permission keys to their display names
     */
    public static Map<String, String> getDisplayNameMap() {
        // Covers registered permissions only, not ones made by valueOfExistingOrCreate.
        return DisplayableMapCache.getMap(registry.values(), Permission.class, registry.size());
    }

    /**
     * key for group
     *
     * @return the key of the default category if no category key is defined.
     */
    public String getCategoryKey() {
        return categoryKey;
    }

    public PermissionCategory getCategory() {
        // Every constructor ensures the category key exists, and categories are only ever
        // replaced, so this finds one.
        return categories.get(categoryKey);
    }

    /**
     * @return the key for the parent permission.
     */
    public String getParentKey() {
        return parentKey;
    }

    public String getCategoryDisplayName() {
        return categories.get(categoryKey).getDisplayName();
    }

    /**
     * @return return true, if this plus license is required.
     */
    public boolean isPlusLicense() {
        return plusLicense;
    }

    @Override
    public String getKey() {
        return key;
    }

    public int getSortId() {
        return sortId;
    }

    /**
     * @return the same as Permission.getKey()
     */
    @Override
    public String toString() {
        return key;
    }

    /**
     * Determines whether the permission is equal to the specified object. Equality is defined by having the same
     * {@link #getKey()} value.
     *
     * @param arg0 comparison object
     * @return <code>true</code> if both objects are equal, <code>false</code> otherwise.
     */
    @Override
    public boolean equals( Object arg0 ) {
        if (arg0 == null) {
            return false;
        }
        // Exact class match, so a subclass instance is never equal even with the same key.
        if (arg0.getClass() != this.getClass()) {
            return false;
        }
        return this.key.equals(((Permission)arg0).key);
    }

    /**
     * Computes the hash code of the permission as the hash code of the {@link #getKey()} value.
     *
     * @return Returns a hash code value for this object
     */
    @Override
    public int hashCode() {
        // Consistent with equals, which compares keys only.
        return this.key.hashCode();
    }

    /**
     * Adds a list of permissions. If the key of the added Permission-elements already exists, the Permissions are not
     * added.
     *
     * @param permission a list of permission
     */
    public static void setAll( Permission[] permission ) {
        for (Permission p : permission) {
            // An already registered key wins; the passed instance is ignored.
            if (!registry.containsKey(p.getKey())) {
                registry.put(p.getKey(), p);
            }
        }
    }

    /**
     * Creates a permission category. The called class contains its resource bundle.
     *
     * @param categoryKey the key of the category.
     * @param caller the called class is used to find the ResourceBundle file.
     * @param sortId determines the position in the permission menu.
     * @throws IllegalArgumentException if the key is null, contains a comma or a quotation mark.
     */
    public static void createCategory( String categoryKey, int sortId, @Nonnull Class<?> caller ) {
        String groupName = caller.getName();
        // Bundle lives beside the caller, e.g. "com.example.plugin.Foo" gives
        // "com.example.plugin.structure.i18n.ConfigStructure"; a class in the default package
        // gives "structure.i18n.ConfigStructure".
        int len = groupName.lastIndexOf('.') + 1;
        createCategory(categoryKey, sortId, groupName.substring(0, len) + "structure.i18n.ConfigStructure", caller);
    }

    /**
     * Creates a permission category with an explicitly specified resource bundle.
     *
     * @param categoryKey the key of the category.
     * @param caller the class used to load the resource bundle specified with resourceBundleName
     * @param sortId determines the position in the permission menu.
     * @param resourceBundleName the ResourceBundle file, e.g. "com.inet.permissions.i18n.Translations".
     * @throws IllegalArgumentException if the key is null, contains a comma or a quotation mark.
     */
    public static void createCategory( String categoryKey, int sortId, String resourceBundleName,
                                       @Nonnull Class<?> caller ) {
        if (categoryKey == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }
        if (categoryKey.contains("\"") || categoryKey.contains(",")) {
            throw new IllegalArgumentException("categoryKey must not contain \" or ,");
        }
        PermissionCategory category = new PermissionCategory(categoryKey, sortId, resourceBundleName, caller);
        // Replaces any category with this key, including one auto-created by a Permission
        // constructor.
        categories.put(category.getKey(), category);
    }

    /**
     * @param permissionSet the granted permissions
     * @return a set contains only permissions which are granted by the user as well as all required ancestor
     *         permissions.
     */
    public static Set<Permission> filterOutPermissionsWithoutGrantedAncestorPermissions(Set<Permission> permissionSet) {
        // Requires an acyclic parent chain; the walk stops only when a permission has no parent.
        Set<Permission> outPermissionSet = new HashSet<>();
        for (Permission permission : permissionSet) {
            boolean addInOutSet = true;
            String parentKey = permission.getParentKey();
            while (parentKey != null) {
                // An unregistered parent key yields an instance equal by key, so it still matches
                // entries in the set.
                Permission parentPermission = Permission.valueOfExistingOrCreate(parentKey);
                if (!permissionSet.contains(parentPermission)) {
                    addInOutSet = false;
                    break;
                }
                parentKey = parentPermission.getParentKey();
            }
            if (addInOutSet) {
                outPermissionSet.add(permission);
            }
        }
        return outPermissionSet;
    }

}
