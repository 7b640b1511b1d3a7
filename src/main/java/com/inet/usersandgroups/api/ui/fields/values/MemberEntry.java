package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class MemberEntry
{
    /** the id of the member */
    private GUID guid;

    @Nullable
    private String membershipType;

    @Nullable
    private String membershipGroupKey;

    @Nonnull
    private Type entryType;

    @Nonnull
    private String entryTypeKey;

    private String displayName;

    /**
     * Both lists stay null rather than empty when there is nothing to show, and the getters then
     * return null.
     */
    private ArrayList<MemberParent> parents = null;

    private ArrayList<MemberChild> children = null;

    private boolean dummy = false;

    private boolean preventEditing = false;

    /** level of group nesting, 0 if the member is a direct member of the group */
    private int level = 0;

    /** the full membership path for sorting, ending with the name of this member */
    @Nonnull
    private String sortPath;

    /**
     * Creates a new MemberEntry with all relevant data from a UserAccount.
     * 
     * @param user the UserAccount to read values from
     * @param groupType the groupType of the group the user is member of
     * @return a new MemberEntry representing this UserAccount
     */
    public static MemberEntry ofGroupMember( @Nonnull UserAccount user, @Nonnull GroupType groupType )
    {
        return ofGroupMember( user, groupType, null );
    }

    /**
     * Creates a new MemberEntry with all relevant data from a UserAccount.
     * 
     * @param user the UserAccount to read values from
     * @param groupType the groupType of the group the user is member of
     * @param membershipType the type of membership
     * @return a new MemberEntry representing this UserAccount
     */
    public static MemberEntry ofGroupMember( @Nonnull UserAccount user,
                                             @Nonnull GroupType groupType,
                                             @Nullable MembershipType membershipType )
    {
        // Without a membership type the key is an empty string, never null.
        String type = membershipType == null ? "" : membershipType.getKey();
        // For users, the membership group key is the group's type name and the entry type key is
        // the account type name.
        return new MemberEntry( user.getID(),
                                type,
                                groupType.getName(),
                                Type.user,
                                user.getAccountType().name(),
                                user.getDisplayName() );
    }

    /**
     * Creates a new MemberEntry with all relevant data from a UserGroupInfo.
     * 
     * @param group the UserGroupInfo to read values from and nest in this group
     * @return a new MemberEntry representing this UserGroupInfo
     */
    public static MemberEntry ofUserGroup( @Nonnull UserGroupInfo group )
    {
        return ofUserGroup( group, null );
    }

    /**
     * Creates a new MemberEntry with all relevant data from a UserGroupInfo.
     * 
     * @param group the UserGroupInfo to read values from and nest in this group
     * @param membershipType the type of membership
     * @return a new MemberEntry representing this UserGroupInfo
     */
    public static MemberEntry ofUserGroup( @Nonnull UserGroupInfo group, @Nullable MembershipType membershipType )
    {
        String type = membershipType == null ? "" : membershipType.getKey();
        // For groups, the group's own type name serves as both membership group key and entry type
        // key.
        return new MemberEntry( group.getID(), type, group.getType().getName(), Type.group, group.getType().getName(),
                                group.getDisplayName() );
    }

    /**
     * The private no-argument constructor lets the JSON library create instances.
     */
    @SuppressWarnings("unused")
    private MemberEntry()
    {
        // empty default constructor
    }

    /**
     * create an entry.
     *
     * @param guid the id of the member
     * @param membershipType the type of membership, empty if none was given
     * @param membershipGroupKey the group key including the membership was defined
     * @param entryType type of the entry
     * @param entryTypeKey the group type key for groups or the account type for users
     * @param displayname the readable name
     */
    private MemberEntry( GUID guid,
                         String membershipType,
                         String membershipGroupKey,
                         Type entryType,
                         String entryTypeKey,
                         String displayname )
    {
        this.guid = guid;
        this.membershipType = membershipType;
        this.membershipGroupKey = membershipGroupKey;
        this.entryType = entryType;
        this.entryTypeKey = entryTypeKey;
        this.displayName = displayname;
        // sortPath starts as the display name alone and gains a parent path only through
        // setParents.
        this.sortPath = displayname;
    }

    /**
     * @param dummy show a dummy line for empty groups
     */
    public void setDummy( boolean dummy )
    {
        this.dummy = dummy;
    }

    /**
     * @return show a dummy line for empty groups
     */
    public boolean isDummy()
    {
        return dummy;
    }

    /**
     * @param preventEditing prevent the removal of a entry
     */
    public void setPreventEditing( boolean preventEditing )
    {
        this.preventEditing = preventEditing;
    }

    /**
     * @return prevent the removal of a entry
     */
    public boolean isPreventEditing()
    {
        return preventEditing;
    }

    /**
     * @return the membershipType
     */
    public String getMembershipType()
    {
        return membershipType;
    }

    /**
     * @return the membershipGroup where this child is defined
     */
    public String getMembershipGroupKey()
    {
        return membershipGroupKey;
    }

    /**
     * @return the id of the member
     */
    public GUID getGuid()
    {
        return guid;
    }

    /**
     * Set the parents of this group (only used for nested groups)
     *
     * @param parents the parents of this group
     */
    public void setParents( ArrayList<MemberParent> parents )
    {
        // An empty list is stored as null, so level and sortPath keep their direct-member values.
        if( parents != null && parents.isEmpty() )
        {
            parents = null;
        }
        this.parents = parents;
        if( parents != null )
        {
            // For example, parents "A" and "B" give level 2 and sortPath "A/B/name".
            this.level = parents.size();
            this.sortPath = parents.stream()
                                   .map( MemberParent::getDisplayName )
                                   .collect( Collectors.joining( "/" ) )
                            + "/" + this.displayName;
        }
    }

    /**
     * All groups this entry is a child of
     *
     * @return a parent list or {@code null}
     */
    public List<MemberParent> getParents()
    {
        if( parents == null )
        {
            return null;
        }
        // A new list is returned, so callers cannot change the stored list, though the elements
        // are shared.
        return new ArrayList<>( parents );
    }

    /**
     * Set the children of this group (only used for nested groups)
     *
     * @param children the children of this group
     */
    public void setChildren( ArrayList<MemberChild> children )
    {
        // The list is stored as given, while the getter returns a copy.
        this.children = children;
    }

    /**
     * All children this nested group entry has
     *
     * @return the children list or {@code null}
     */
    public List<MemberChild> getChildren()
    {
        if( children == null )
        {
            return null;
        }
        return new ArrayList<>( children );
    }
}
