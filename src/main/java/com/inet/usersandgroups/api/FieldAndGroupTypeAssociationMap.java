package com.inet.usersandgroups.api;

import com.inet.usersandgroups.api.groups.GroupType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Map that provides support to obtain user group fields defined for a group type defined by
 * {@link FieldAndGroupTypeAssociation}.
 *
 */
public class FieldAndGroupTypeAssociationMap
{

    /**
     * Each list holds a field at most once per group type, in the order it was first associated.
     */
    private final Map<GroupType, List<UserGroupField<Object>>> fieldsByGroupType;

    /**
     * Create an instance of the map from given sets of fields and associations. Any field which is a member of
     * association, but not defined in given set of fields, will be skipped
     *
     * @param userGroupFields list of defined user group fields
     * @param fieldAndGroupTypeAssociations list of FieldAndGroupTypeAssociation containing associations between group
     *            types and group fields represented by IDs
     */
    public FieldAndGroupTypeAssociationMap( @Nonnull List<UserGroupField<Object>> userGroupFields,
                                            @Nonnull List<FieldAndGroupTypeAssociation> fieldAndGroupTypeAssociations )
    {
        final Map<String, UserGroupField<Object>> groupFieldsMap = new HashMap<>();
        // If two fields share a key, the later one in the list replaces the earlier one.
        userGroupFields.forEach( t -> groupFieldsMap.put( t.getKey(), t ) );

        fieldsByGroupType = new HashMap<>();
        for( FieldAndGroupTypeAssociation as : fieldAndGroupTypeAssociations )
        {
            // A group type gets an entry even if none of its keys resolve to a field.
            List<UserGroupField<Object>> fields = fieldsByGroupType.get( as.getGroupType() );
            if( fields == null )
            {
                fields = new ArrayList<>();
                fieldsByGroupType.put( as.getGroupType(), fields );
            }

            final String[] fieldIds = as.getFieldKeys();
            for( String fName : fieldIds )
            {
                // Lookup is an exact string match against field keys, which are always lowercase,
                // so an association key with upper-case letters never matches. Unknown keys are
                // skipped without notice.
                final UserGroupField<Object> field = groupFieldsMap.get( fName );
                if( field != null )
                {
                    // Keeps a field single when several associations of the same group type name
                    // it.
                    if( !fields.contains( field ) )
                    {
                        fields.add( field );
                    }
                }
            }
        }
    }

    /**
     * Obtains fields defined for given group type. If no fields are defined, an empty list will be returned.
     *
     * @param groupType group type we ask for assigned fields
     * @return list of assigned fields
     */
    public List<UserGroupField<Object>> getFieldsFor( GroupType groupType )
    {
        final List<UserGroupField<Object>> userGroupFields = fieldsByGroupType.get( groupType );
        // A read-only view of the stored list, not a copy.
        return userGroupFields == null ? Collections.emptyList() : Collections.unmodifiableList( userGroupFields );
    }

}
