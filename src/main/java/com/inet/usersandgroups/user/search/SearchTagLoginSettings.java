package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.usersandgroups.api.user.LoginSettings;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Tag for the login settings of a user.
 */
public class SearchTagLoginSettings extends SearchTag
{

  /**
   * The key of this tag.
   */
  public static final String KEY = "loginsettings";

  /**
   * Create the login settings tag.
   */
  public SearchTagLoginSettings()
  {
    super( KEY, SearchDataType.ID, createTokenizer(), 100, "loginsettings", false );
  }

  /**
   * Convert a login settings to an unique string selector.
   * 
   * @param loginSource the source of the {@link LoginSettings}
   * @param loginID the login id of the {@link LoginSettings}
   * @return the unique string
   */
  public static @Nonnull String settingsAsToken( String loginSource, String loginID )
  {
    // unify the separator of system login ids
    if( "system".equals( loginSource ) )
    {
      loginID = loginID.replace( '/', '\\' );
    }
    // Only the login id is lower-cased, not the source. A null loginID throws
    // NullPointerException.
    return loginSource + '|' + loginID.toLowerCase();
  }

  @SuppressWarnings("unchecked")
  private static SearchTokenizer createTokenizer()
  {
    return ( o, i ) -> {
      List<LoginSettings> loginSettings = (List<LoginSettings>)o;
      // Sizes 0 and 1 return fixed sets without building a HashSet. Duplicate tokens collapse in
      // the set.
      switch( loginSettings.size() )
      {
        case 0:
          return Collections.emptySet();
        case 1:
          LoginSettings settings = loginSettings.get( 0 );
          return Collections.singleton( settingsAsToken( settings.getLoginSource(), settings.getLoginID() ) );
        default:
          Set<String> set = new HashSet<>();
          for( LoginSettings loginSetting : loginSettings )
          {
            set.add( settingsAsToken( loginSetting.getLoginSource(), loginSetting.getLoginID() ) );
          }
          return set;
      }
    };
  }
}
