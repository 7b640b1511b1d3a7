package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

import java.util.List;

@JsonData
public class MemberChild
{

    private GUID guid;

    /**
     * There is no setter, so every child is reported as a group.
     */
    private Type entryType = Type.group;

    private String displayName;

    /**
     * Stays null until set; each child can hold further children, forming a tree.
     */
    private List<MemberChild> children;

    /**
     * The private no-argument constructor lets the JSON library create instances.
     */
    @SuppressWarnings("unused")
    private MemberChild()
    {
        // empty default constructor
    }

    /**
     * Create a new entry
     *
     * @param guid the guid of the group
     * @param displayName the readable name of the group
     */
    public MemberChild( GUID guid, String displayName )
    {
        this.guid = guid;
        this.displayName = displayName;
    }

    /**
     * @return the guid
     */
    public GUID getGUID()
    {
        return guid;
    }

    /**
     * @return the readable name
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @param children the direct children of the guid group
     */
    public void setChildren( List<MemberChild> children )
    {
        this.children = children;
    }

}
