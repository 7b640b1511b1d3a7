package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;

import java.net.URL;

import javax.annotation.Nullable;

/**
 * The group types of the core: administrators, all users, groups of the authentication and standard groups. The core
 * plugin registers them together with the {@link #PREDEFINED_GROUPS predefined groups}.
 */
@InternalApi
public class CoreGroupTypeDef extends GroupTypeDef
{
  /** the administrators, a single group that can not be removed */
  public static final CoreGroupTypeDef  ADMIN             = new CoreGroupTypeDef( 100, UsersAndGroups.GROUPTYPE_ADMIN, 1, GroupTypeRestrictions.PreventCreation,
                                                                                  GroupTypeRestrictions.PreventRemoval, GroupTypeRestrictions.PreventRenaming );

  /** the group of all users; every user account is member without being added */
  public static final CoreGroupTypeDef  ALLUSERS          = new CoreGroupTypeDef( 200, UsersAndGroups.GROUPTYPE_ALLUSERS, 1, GroupTypeRestrictions.PreventCreation,
                                                                                  GroupTypeRestrictions.PreventRemoval, GroupTypeRestrictions.PreventRenaming,
                                                                                  GroupTypeRestrictions.PreventMembershipEditing );

  /** the groups that a login provider delivers, their members come from the login */
  public static final CoreGroupTypeDef  AUTH              = new CoreGroupTypeDef( 300, UsersAndGroups.GROUPTYPE_AUTH, 1, GroupTypeRestrictions.PreventRenaming,
                                                                                  GroupTypeRestrictions.PreventMembershipEditing );

  /** the groups that an administrator creates, they can have sub groups */
  public static final CoreGroupTypeDef  STANDARD          = new CoreGroupTypeDef( 400, UsersAndGroups.GROUPTYPE_STANDARD, 10 );

  /** the groups that exist in every installation */
  public static final PredefinedUserGroup[] PREDEFINED_GROUPS = { predefined( UsersAndGroups.GROUPID_ADMIN, "administrators", ADMIN ),
                                                                  predefined( UsersAndGroups.GROUPID_ALLUSERS, "allusers", ALLUSERS ) };

  /**
   * The value is 1 for ADMIN, ALLUSERS and AUTH, and 10 for STANDARD.
   */
  private final int                     maxTreeLevel;

  /**
   * Creates a group type of the core.
   * @param priority the sort priority
   * @param groupType the type
   * @param maxTreeLevel the maximum depth of groups of this type
   * @param restrictions what can not be done with groups of this type
   */
  private CoreGroupTypeDef( int priority, GroupType groupType, int maxTreeLevel, GroupTypeRestrictions... restrictions )
  {
    // The core types pass the distinct priorities 100, 200, 300 and 400 to the super class.
    super( priority, groupType, restrictions );
    this.maxTreeLevel = maxTreeLevel;
  }

  /**
   * Creates a predefined group.
   * @param id the id of the group
   * @param name the name of the group
   * @param type the type of the group
   * @return the group
   */
  private static PredefinedUserGroup predefined( GUID id, String name, CoreGroupTypeDef type )
  {
    // type.getGroupType() needs the constant to be initialized already. PREDEFINED_GROUPS is
    // declared after ADMIN and ALLUSERS because static fields initialize in textual order.
    return new PredefinedUserGroup( id, name, type.getGroupType() ) {
      @Override
      public String getDisplayName()
      {
        // The display name is looked up on every call. The name "administrators" gives the key
        // "group.administrators".
        return UsersAndGroups.MSG.getMsg( "group." + name );
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMaxTreeLevel()
  {
    return maxTreeLevel;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName()
  {
    // A type named "x" gives the key "grouptype.x", and its description uses
    // "grouptype.x.description".
    return UsersAndGroups.MSG.getMsg( "grouptype." + getGroupType().getName() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription()
  {
    return UsersAndGroups.MSG.getMsg( "grouptype." + getGroupType().getName() + ".description" );
  }

  /**
   * The core group types have no icons.
   * <p>
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public URL getIconURL( int height )
  {
    return null;
  }
}
