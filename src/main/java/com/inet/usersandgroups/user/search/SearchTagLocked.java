package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * Search tag for {@link com.inet.usersandgroups.UsersAndGroups#FIELD_USER_LOCKED} field.
 *
 */
public class SearchTagLocked extends SearchTag
{
  /**
   * The key of this tag.
   */
  public static final String KEY = "locked";

  /**
   * Shared constants, the same 0/1 and "0"/"1" encoding as SearchTagActive.
   */
  private final static Integer FALSE_INT   = Integer.valueOf( 0 );

  private final static Integer TRUE_INT    = Integer.valueOf( 1 );

  private final static String  FALSE_STR   = "0";

  private final static String  TRUE_STR    = "1";

  /**
   * Create the locked tag.
   */
  public SearchTagLocked()
  {
    // Integer data type, matching the 0/1 Integer that UserAttributeMap stores under "locked".
    super( KEY, SearchDataType.Integer, 100, "locked", false );
  }

  /**
   * Encode simple boolean values in an integer.
   *
   * @param bool the boolean value
   * @return the value as integer
   */
  public static Integer valueAsInt( boolean bool )
  {
    return bool ? TRUE_INT : FALSE_INT;
  }

  /**
   * Encode simple boolean values in an string.
   *
   * @param bool the boolean value
   * @return the value as string
   */
  public static String valueAsString( boolean bool )
  {
    return bool ? TRUE_STR : FALSE_STR;
  }
}
