package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.JsonData;

/**
 * Describes a permission for the permission fields of the users and groups UI.
 */
@JsonData
public class PermissionDescription
{
    private String categoryKey;

    private String categoryDisplayName;

    private int    categorySortId;

    private String parentKey;

    private String key;

    private String displayName;

    private int    sortId;

    /**
     * Constructor for the JSON reader.
     */
    @SuppressWarnings( "unused" )
    private PermissionDescription()
    {
    }

    /**
     * @param categoryKey the key of the category of the permission
     * @param categoryDisplayName the name of the category
     * @param categorySortId the sort position of the category
     * @param parentKey the key of the parent permission, may be null
     * @param key the key of the permission
     * @param displayName the name of the permission
     * @param sortId the sort position of the permission within the category
     */
    public PermissionDescription( String categoryKey, String categoryDisplayName, int categorySortId, String parentKey, String key,
                                  String displayName, int sortId )
    {
        this.categoryKey = categoryKey;
        this.categoryDisplayName = categoryDisplayName;
        this.categorySortId = categorySortId;
        this.parentKey = parentKey;
        this.key = key;
        this.displayName = displayName;
        this.sortId = sortId;
    }

    /**
     * @return the sort position of the category
     */
    public int getCategorySortId()
    {
        return categorySortId;
    }

    /**
     * @return the key of the permission
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the sort position of the permission within the category
     */
    public int getSortId()
    {
        return sortId;
    }
}
