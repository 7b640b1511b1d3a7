package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Some helpful utility methods for handling User Groups or Workspaces hierarchical structures.
 */
public class UserGroupTreeUtils
{
  /**
   * @param rootGroup the root folder
   * @param allGroups std list to search in
   * @return the List of all sub-groups from the given parent-group of all types
   */
  public static DescendantGroups findDescendantGroups( UserGroupInfo rootGroup, Set<UserGroupInfo> allGroups )
  {
    // This overload always returns descendants with the deepest groups first.
    return collectDescendants( rootGroup, indexByParent( allGroups ), true );
  }

  /**
   * @param rootGroups the parent-groups to search the descendants for
   * @param allGroups std list to search in
   * @param sortGroups if true, the descendant groups are returned in reverse order so that deeper groups come first
   * @return the descendant groups for each of the given root groups
   */
  public static Set<DescendantGroups> findDescendantGroups( Set<UserGroupInfo> rootGroups, Set<UserGroupInfo> allGroups, boolean sortGroups )
  {
    // The parent index is built once and shared by all root groups.
    Map<GUID, List<UserGroupInfo>> parentIndex = indexByParent( allGroups );
    return rootGroups.stream().map( group -> collectDescendants( group, parentIndex, sortGroups ) ).collect( Collectors.toSet() );
  }

  private static DescendantGroups collectDescendants( UserGroupInfo rootGroup,
                                                      Map<GUID, List<UserGroupInfo>> parentIndex,
                                                      boolean sortGroups )
  {
    // Breadth first: each pass adds one whole level, so descendants are ordered level by level and
    // exclude the root. treeLevel counts levels including the root: no children gives 1, children
    // plus grandchildren give 3. Parent links must not form a cycle, otherwise the loop never
    // ends.
    List<UserGroupInfo> descendants = new ArrayList<>();
    int treeLevel = 1;
    // Start at groups parented directly to rootGroup
    List<UserGroupInfo> currentLevel = parentIndex.getOrDefault( rootGroup.getID(), Collections.emptyList() );
    while( !currentLevel.isEmpty() )
    {
      List<UserGroupInfo> nextLevel = new ArrayList<>();
      for( UserGroupInfo parent : currentLevel )
      {
        List<UserGroupInfo> children = parentIndex.get( parent.getID() );
        if( children != null && !children.isEmpty() )
        {
          nextLevel.addAll( children );
        }
      }
      descendants.addAll( currentLevel );
      currentLevel = nextLevel;
      treeLevel++;
    }

    // Reverse so that deeper groups come before their ancestors
    if( sortGroups )
    {
      Collections.reverse( descendants );
    }

    return new DescendantGroups( rootGroup, descendants, treeLevel );
  }

  /**
   * Count the Tree Level for the given Guid. This is done by check all available Groups without filtering by type.
   * 
   * @param groupId the Group Guid to search for
   * @param allGroups set to search in
   * @return the level. ( 1 means the group has no sub groups )
   */
  public static int checkTreeLevel( GUID groupId, Set<UserGroupInfo> allGroups )
  {
    return countTreeLevels( groupId, indexByParent( allGroups ) );
  }

  /**
   * Build a map from a parent group ID to the list of its child groups.
   */
  private static Map<GUID, List<UserGroupInfo>> indexByParent( Set<UserGroupInfo> allGroups )
  {
    // Groups without a parent are never indexed as children. A group whose parent is missing from
    // allGroups is still indexed, but is only reached when that parent ID is queried.
    Map<GUID, List<UserGroupInfo>> parentIndex = new HashMap<>();
    for( UserGroupInfo group : allGroups )
    {
      GUID parentID = group.getParentID();
      if( parentID == null )
      {
        continue;
      }
      List<UserGroupInfo> siblings = parentIndex.get( parentID );
      if( siblings == null )
      {
        siblings = new ArrayList<>();
        parentIndex.put( parentID, siblings );
      }
      siblings.add( group );
    }
    return parentIndex;
  }

  private static int countTreeLevels( GUID groupId, Map<GUID, List<UserGroupInfo>> parentIndex )
  {
    // Same level walk as collectDescendants, without collecting groups. A group whose children
    // have no children gives 2.
    int treeLevel = 1;
    List<UserGroupInfo> currentLevel = parentIndex.getOrDefault( groupId, Collections.emptyList() );
    while( !currentLevel.isEmpty() )
    {
      List<UserGroupInfo> nextLevel = new ArrayList<>();
      for( UserGroupInfo parent : currentLevel )
      {
        List<UserGroupInfo> children = parentIndex.get( parent.getID() );
        if( children != null && !children.isEmpty() )
        {
          nextLevel.addAll( children );
        }
      }
      currentLevel = nextLevel;
      treeLevel++;
    }
    return treeLevel;
  }

  /**
   * Holds the root and the list as passed, without copying.
   */
  public static class DescendantGroups
  {
    private UserGroupInfo rootGroup;

    private List<UserGroupInfo> descendantGroups;

    private int treeLevel;

    /**
     * @param rootGroup the root group
     * @param descendantGroups all descendants of the root group
     * @param treeLevel the tree level of the root group
     */
    public DescendantGroups( UserGroupInfo rootGroup, List<UserGroupInfo> descendantGroups, int treeLevel )
    {
      super();
      this.rootGroup = rootGroup;
      this.descendantGroups = descendantGroups;
      this.treeLevel = treeLevel;
    }

    public UserGroupInfo getRootGroup()
    {
      return rootGroup;
    }

    public List<UserGroupInfo> getDescendantGroups()
    {
      return descendantGroups;
    }

    public int getTreeLevel()
    {
      return treeLevel;
    }
  }
}
