package com.inet.permissions;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * The Permissions are an additional layer of security beyond the groups and roles.<br>
 * To define a permission, the SystemPermissionManager should be used.<br>
 * A predefined permission without the {@link SystemPermissionChecker} is not secure.
 *
 */
@InternalApi
public class SystemPermissionManager {

    private SystemPermissionManager() {
        // private. Do nothing.
    }

    /**
     * Define a new permission for the default category and a resource bundle file based on the plugin name.
     *
     * @param permissionKey the key should be unique in all permissions
     * @param isPlusPermission is this a permission for the plus version
     * @param caller the called class is used to find the ResourceBundle file.
     * @return instance of the new permission.
     */
    public static Permission add( String permissionKey, boolean isPlusPermission, @Nonnull Class<?> caller ) {
        // Uses the DEFAULT category.
        return add(permissionKey, PermissionCategory.DEFAULT.getKey(), isPlusPermission, caller);
    }

    /**
     * Define a new permission for a specific category and a resource bundle file based on the plugin name.<br>
     * Multiple calls of this function will add no categories, which are already created
     *
     * @param permissionKey the key should be unique in all permissions
     * @param categoryKey the category key, e.g. "dataprocessing"
     * @param isPlusPermission is this a permission for the plus version
     * @param caller the called class is used to find the ResourceBundle file.
     * @return instance of the new permission.
     */
    public static Permission add( String permissionKey, String categoryKey, boolean isPlusPermission,
                                  @Nonnull Class<?> caller ) {
        return add(permissionKey, categoryKey, null, isPlusPermission, caller);
    }

    /**
     * Define a new permission for a specific category and a resource bundle file based on the plugin name.<br>
     * Multiple calls of this function will add no categories, which are already created
     *
     * @param permissionKey the key should be unique in all permissions
     * @param categoryKey the category key, e.g. "dataprocessing"
     * @param parentKey the parent permission.
     * @param isPlusPermission is this a permission for the plus version
     * @param caller the called class is used to find the ResourceBundle file.
     * @return instance of the new permission.
     */
    public static Permission add( String permissionKey, String categoryKey, String parentKey,
                                  boolean isPlusPermission, @Nonnull Class<?> caller ) {
        // 10000 is the same sort order custom permissions get.
        return add(permissionKey, categoryKey, parentKey, 10000, isPlusPermission, caller);
    }

    /**
     * Define a new permission for a specific category and a resource bundle file based on the plugin name.<br>
     * Multiple calls of this function will add no categories, which are already created
     *
     * @param permissionKey the key should be unique in all permissions
     * @param categoryKey the category key, e.g. "dataprocessing"
     * @param parentKey the parent permission.
     * @param sortId the weight of the id to sort the permissions in the permission menu.
     * @param isPlusPermission is this a permission for the plus version
     * @param caller the called class is used to find the ResourceBundle file.
     * @return instance of the new permission.
     */
    public static Permission add( String permissionKey, String categoryKey, String parentKey, int sortId,
                                  boolean isPlusPermission, @Nonnull Class<?> caller ) {
        // Bundle is derived from the caller's package, e.g. "com.example.plugin.Foo" gives
        // "com.example.plugin.structure.i18n.ConfigStructure".
        String groupName = caller.getName();
        int len = groupName.lastIndexOf('.') + 1;
        String resourceBundleName = groupName.substring(0, len) + "structure.i18n.ConfigStructure";
        // Registers the permission; adding an existing key throws IllegalStateException, and a new
        // category is created without a sort id.
        return new Permission(permissionKey, categoryKey, parentKey, sortId, isPlusPermission, resourceBundleName,
                              caller);
    }

}
