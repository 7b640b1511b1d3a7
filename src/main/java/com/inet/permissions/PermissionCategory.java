package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.http.servlet.ClientLocale;

import java.io.Serializable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;

/**
 * A category that groups the permissions in the permission menu.
 */
@InternalApi
public class PermissionCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The category of permissions without an own category.
     */
    public static final PermissionCategory DEFAULT = new PermissionCategory("default", 10000,
                                                                            "com.inet.permissions.i18n.Translations",
                                                                            PermissionCategory.class);

    private final String key;

    private final int sortId;

    private final String resourceBundleName;

    /**
     * Not serialized. After deserialization it is null, and getDisplayName then returns the key.
     */
    private final transient Object caller;

    /**
     * Create a category that is sorted after the other categories.
     *
     * @param key the key of the category
     * @param resourceBundleName the resource bundle with the display name
     * @param caller the object used to load the resource bundle
     */
    PermissionCategory(@Nonnull String key, String resourceBundleName, Object caller) {
        // 10000 is the same sort ID as DEFAULT, which places the category after those with lower
        // IDs.
        this(key, 10000, resourceBundleName, caller);
    }

    /**
     * Create a category.
     *
     * @param key the key of the category
     * @param sortId determines the position in the permission menu
     * @param resourceBundleName the resource bundle with the display name
     * @param caller the object used to load the resource bundle
     */
    PermissionCategory(@Nonnull String key, int sortId, String resourceBundleName, Object caller) {
        this.key = key;
        this.sortId = sortId;
        this.resourceBundleName = resourceBundleName;
        this.caller = caller;
    }

    /**
     * @return the key of the category
     */
    @Nonnull
    public String getKey() {
        return key;
    }

    /**
     * @return the position in the permission menu
     */
    public int getSortId() {
        return sortId;
    }

    /**
     * Get the display name in the locale of the client: the value of "PermissionCategory.&lt;key&gt;" in the resource
     * bundle of the category.
     *
     * @return the display name, or the key if there is no translation
     */
    public String getDisplayName() {
        if (resourceBundleName != null && caller != null) {
            try {
                // Uses the locale of the client bound to the current thread, so the result can
                // differ per request.
                ResourceBundle bundle = LoaderUtils.getBundle(resourceBundleName, ClientLocale.getThreadLocale(), caller);
                return bundle.getString("PermissionCategory." + key);
            } catch (MissingResourceException ex) {
                // no translation
            }
        }
        // Fallback when there is no bundle name, no caller, or no "PermissionCategory.<key>"
        // entry.
        return key;
    }

}
