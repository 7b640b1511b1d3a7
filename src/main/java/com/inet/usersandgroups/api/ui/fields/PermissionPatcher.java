package com.inet.usersandgroups.api.ui.fields;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Changes the permissions shown in the permission fields of the users and groups UI and the permissions saved from
 * them. Instances are registered as extension.
 */
public interface PermissionPatcher
{
    /**
     * @return the key of the field group (section) this patcher works on, null for all
     */
    @Nullable
    String getGroupKey();

    /**
     * Changes the permissions before they are shown.
     *
     * @param permissions the descriptions of all permissions, modifiable
     * @param values the keys of the granted permissions, modifiable
     */
    void patchGetFields( List<PermissionDescription> permissions, List<String> values );

    /**
     * Changes the keys of the granted permissions before they are saved.
     *
     * @param values the keys of the granted permissions, modifiable
     */
    void patchSaveFields( List<String> values );
}
