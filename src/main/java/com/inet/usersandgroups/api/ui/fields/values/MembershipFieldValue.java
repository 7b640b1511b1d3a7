package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;

import java.util.List;

@JsonData
public class MembershipFieldValue extends FieldValue
{
    private String filter;

    private List<String> groupTypeKeys;

    /**
     * Create a new membership value
     * 
     * @param memberEntries the collected entries of this value
     * @param filter the query filter of the webui
     * @param groupTypeKeys the group type keys where the entries are from
     */
    public MembershipFieldValue( List<MemberEntry> memberEntries, String filter, List<String> groupTypeKeys )
    {
        // value holds the entries as a JSON array; filter and groupTypeKeys travel beside it as
        // separate fields.
        super( new Json().toJson( memberEntries ) );
        this.filter = filter;
        this.groupTypeKeys = groupTypeKeys;
    }

}
