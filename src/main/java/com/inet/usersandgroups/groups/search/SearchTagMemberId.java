package com.inet.usersandgroups.groups.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Tag for the IDs of the members of a group.
 */
public class SearchTagMemberId extends SearchTag
{

  /**
   * The key of this tag.
   */
  public static final String KEY = "memberid";

  /**
   * Create the member id tag.
   */
  public SearchTagMemberId()
  {
    // The tokenizer ignores its second argument; tokens depend only on the member ID value.
    super( KEY, SearchDataType.ID, ( o, i ) -> toTokens( o ), 100, "memberid", false );
  }

  /**
   * Converts the member IDs of a group, or a single member ID, to tokens.
   */
  private static Set<String> toTokens( Object memberIDs )
  {
    // A collection gives one token per element, with duplicates collapsed and an empty collection
    // giving no tokens. Any other value gives one token. A null value throws NullPointerException.
    if( memberIDs instanceof Collection )
    {
      return ( (Collection<?>)memberIDs ).stream().map( Object::toString ).collect( Collectors.toSet() );
    }
    return Collections.singleton( memberIDs.toString() );
  }
}
