package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * Search tag for the active state of a user account.
 */
public class SearchTagActive extends SearchTag
{
  /**
   * The key of this tag.
   */
  public static final String KEY = "active";

  /**
   * Shared constants: valueAsInt and valueAsString give 1 or "1" for true and 0 or "0" for false.
   */
  private final static Integer FALSE_INT   = Integer.valueOf( 0 );

  private final static Integer TRUE_INT    = Integer.valueOf( 1 );

  private final static String  FALSE_STR   = "0";

  private final static String  TRUE_STR    = "1";

  /**
   * Create the active tag.
   */
  public SearchTagActive()
  {
    // Integer data type, matching the 0/1 Integer that UserAttributeMap stores under "active".
    super( KEY, SearchDataType.Integer, 100, "active", false );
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
