/*
 * Turns a free-text query into a SearchCommand. build lowercases the phrase and hands it to parse,
 * which reads tokens from SearchQueryLexer and sends each one to a tag, a token matcher or plain
 * term handling. Field names are resolved against a lookup of tag display names and matcher tokens
 * that is built on first need. A recognized tag stays pending and applies to the next run of
 * terms. addTerms picks an operator from each term's prefix, splits the term with a tokenizer and
 * adds deduplicated conditions to one AND expression, plus visible boosting conditions.
 */
package com.inet.search.command;

import com.inet.annotations.InternalApi;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper to split a search query and create a {@link SearchCommand} from it.
 * <p>
 * The Search Query is split into {@link SearchQueryLexer#FIELDNAME} and {@link SearchQueryLexer#TOKENS}. The fieldname
 * is before every single : and names a tag or a {@link TokenMatcher}.<br>
 * Quoted text is searched with {@link SearchCondition.SearchTermOperator#Equals}.<br>
 * A * at the beginning of a value means, that the value is searched with
 * {@link SearchCondition.SearchTermOperator#Contains}; a leading &gt;=, &lt;=, &gt; or &lt; creates the matching
 * comparison. Without such a prefix the value is searched with {@link SearchCondition.SearchTermOperator#StartsWith}.
 * 
 */
@InternalApi
public class TextSearchCommandBuilder
{

  private final String searchPhrase;

  private final IndexSearchEngine<?> searchEngine;

  /**
   * Stays null until the first addTokenMatcher call; putTokenMatchers skips a null list.
   */
  private List<TokenMatcher> tokenMatchers;

  /**
   * @param searchEngine current engine to search on this engine.
   * @param searchPhrase the query string for this search
   */
  public TextSearchCommandBuilder( IndexSearchEngine<?> searchEngine, String searchPhrase )
  {
    // A null phrase becomes empty so that toLowerCase in build cannot throw; parsing an empty
    // phrase yields an empty AND expression.
    this.searchPhrase = searchPhrase == null ? "" : searchPhrase;
    this.searchEngine = searchEngine;
  }

  /**
   * Add a new {@link TokenMatcher} that extends the search if the {@link TokenMatcher#getToken()} matches some
   * words in the search query.
   * 
   * @param matcher to add
   */
  public void addTokenMatcher( @Nonnull TokenMatcher matcher )
  {
    if( tokenMatchers == null )
    {
      tokenMatchers = new ArrayList<>();
    }
    tokenMatchers.add( matcher );
  }

  /**
   * @return the command for the given search
   */
  @Nonnull
  public SearchCommand build()
  {
    AndSearchExpression and = new AndSearchExpression();
    Map<String, Integer> priorities = new HashMap<>();
    // The command keeps this same map instance, so the tag priorities put into it after parsing
    // are visible through getPriorities.
    SearchCommand searchCommand = new SearchCommand( and, priorities );
    // Lowercasing here lets field names match the lookup keys, which are lowercased too.
    parse( searchPhrase.toLowerCase(), and, searchCommand );
    for( SearchTag tag : searchEngine.getTags() )
    {
      priorities.put( tag.getTag(), tag.getPriority() );
    }
    return searchCommand;
  }

  private void parse( String text, AndSearchExpression and, SearchCommand searchCommand )
  {
    // Local to one parse call, so the lookup reflects the tags and matchers present when build
    // runs.
    Map<String, Object> tagLookup = null;
    SearchQueryLexer tokenizer = new SearchQueryLexer( text );
    // The tag named by the last field name, waiting for the terms that follow it; null means
    // untagged full-text terms.
    SearchTag tag = null;
    int token;
    // The label lets continue loop leave the scan over lookup entries once a candidate has been
    // handled.
    loop: while( true )
    {
      token = tokenizer.advance();
      switch( token )
      {
        // A tag with no following terms, as in the query "title:", still adds a StartsWith
        // condition with an empty value on that tag.
        case SearchQueryLexer.END:
          // finish
          if( tag != null )
          {
            addCondition( and, tag.getTag(), "", SearchCondition.SearchTermOperator.StartsWith );
          }
          return;
        case SearchQueryLexer.FIELDNAME:
          tagLookup = buildLookup( tagLookup );
          String fieldname = tokenizer.getValue();
          for( Map.Entry<String, Object> candidate : tagLookup.entrySet() )
          {
            String id = candidate.getKey();
            // The lexer returns all text before the colon, so earlier words can precede the key.
            // For "foo title" and key "title", endIndex is 9 - 5 = 4 and charAt(3) is a space, so
            // "foo " goes to the pending tag and "title" becomes the new tag. For "subtitle" the
            // preceding character is not a space, so the next candidate is tried.
            if( fieldname.endsWith( id ) )
            {
              int endIndex = fieldname.length() - id.length();
              if( endIndex > 0 )
              {
                if( fieldname.charAt( endIndex - 1 ) == ' ' )
                {
                  addTerms( tag, fieldname.substring( 0, endIndex ), and, searchCommand, false );
                  tag = null;
                }
                else
                {
                  continue;
                }
              }
              // Flushes a pending tag that got no terms before the new candidate replaces it.
              // After this, tag is always null, so the fallback terms below are untagged.
              if( tag != null )
              {
                addCondition( and, tag.getTag(), "", SearchCondition.SearchTermOperator.StartsWith );
                tag = null;
              }
              if( candidate.getValue() instanceof SearchTag )
              {
                tag = (SearchTag)candidate.getValue();
              }
              else
              {
                // The matcher takes the next word as its value; readWord gives an empty string
                // when a colon comes before any separator.
                String nextWord = tokenizer.readWord();
                switch( ((TokenMatcher)candidate.getValue()).getType() )
                {
                  case Condition:
                    and.add( ((ConditionTokenMatcher)candidate.getValue()).createSearchExpression( nextWord ) );
                    break;
                  case Filter:
                    Predicate filter = ((FilterTokenMatcher)candidate.getValue()).createSearchFilter( nextWord );
                    if( filter != null )
                    {
                      searchCommand.addFilter( filter );
                    }
                    else
                    {
                      // if the filter can not be created then use a normal condition.
                      addTerms( tag, id, and, searchCommand, false );
                      addTerms( tag, nextWord, and, searchCommand, false );
                    }
                    break;
                  default:
                    break;
                }
              }
              continue loop;
            }
          }
          // No key matched, so the whole field-name text is searched as terms with the pending
          // tag.
          addTerms( tag, fieldname, and, searchCommand, false );
          break;
        case SearchQueryLexer.TOKENS:
        case SearchQueryLexer.QUOTE:
          // Quoted text is searched with Equals. The tag is cleared afterwards, so one field name
          // covers only one token run.
          addTerms( tag, tokenizer.getValue(), and, searchCommand, token == SearchQueryLexer.QUOTE );
          tag = null;
          break;
      }
    }
  }

  @Nonnull
  private Map<String, Object> buildLookup( Map<String, Object> tagLookup )
  {
    // Keys are inserted in this order: tags, then engine matchers, then builder matchers. Because
    // put overwrites, a later entry with the same key replaces an earlier one, and iteration still
    // follows first-insertion order.
    if( tagLookup == null )
    {
      tagLookup = new LinkedHashMap<>();
      for( SearchTag tag : searchEngine.getTags() )
      {
        tagLookup.put( tag.getDisplayName().trim().toLowerCase(), tag );
      }
      putTokenMatchers( searchEngine.getTokenMatcher(), tagLookup );
      putTokenMatchers( tokenMatchers, tagLookup );
    }
    return tagLookup;
  }

  private static void putTokenMatchers( @Nullable List<TokenMatcher> converter, @Nonnull Map<String, Object> tagLookup )
  {
    if( converter != null )
    {
      for( TokenMatcher match : converter )
      {
        tagLookup.put( match.getToken().trim().toLowerCase(), match );
      }
    }
  }

  /**
   * Only the first non-empty term gets the given tag, except for quoted text. For "title: foo
   * bar", "foo" is searched on title and "bar" as untagged full text, while "title: \"foo bar\""
   * keeps title for both terms.
   */
  private void addTerms( @Nullable SearchTag tag, String word, AndSearchExpression and, SearchCommand searchCommand,
                         boolean isFullWord )
  {
    String tagName;
    SearchTokenizer tokenizer;
    if( tag != null )
    {
      tagName = tag.getTag();
      tokenizer = tag.getTokenizer();
      if( tokenizer == null )
      {
        tokenizer = TextSearchTokenizer.DEFAULT;
      }
    }
    else
    {
      tagName = null;
      tokenizer = TextSearchTokenizer.DEFAULT;
    }
    // Leading whitespace from the lexer yields empty pieces, which the isEmpty check skips.
    String[] terms = word.split( "\\s" );
    for( String term : terms )
    {
      if( !term.isEmpty() )
      {
        SearchCondition.SearchTermOperator operator = null;
        if( isFullWord )
        {
          operator = SearchCondition.SearchTermOperator.Equals;
        }
        else if( term.startsWith( "*" ) )
        {
          operator = SearchCondition.SearchTermOperator.Contains;
          term = term.substring( 1 );
        }
        else if( term.startsWith( ">=" ) )
        {
          operator = SearchCondition.SearchTermOperator.GE;
          term = term.substring( 2 );
        }
        else if( term.startsWith( "<=" ) )
        {
          operator = SearchCondition.SearchTermOperator.LE;
          term = term.substring( 2 );
        }
        else if( term.startsWith( ">" ) )
        {
          operator = SearchCondition.SearchTermOperator.GT;
          term = term.substring( 1 );
        }
        else if( term.startsWith( "<" ) )
        {
          operator = SearchCondition.SearchTermOperator.LT;
          term = term.substring( 1 );
        }
        else
        {
          operator = SearchCondition.SearchTermOperator.StartsWith;
        }
        // Each token produced with argument 1 becomes a required condition.
        Set<String> tokens = tokenizer.tokens( term, 1 );
        for( String searchTerm : tokens )
        {
          addCondition( and, tagName, searchTerm, operator );
        }
        // Only the first token produced with argument 2 is used, and only when it is not already a
        // required token; it becomes a StartsWith boosting condition that is not required to
        // match.
        Set<String> boostTokens = tokenizer.tokens( term, 2 );
        if( boostTokens.size() > 0 )
        {
          String boostValue = boostTokens.iterator().next();
          if( !tokens.contains( boostValue ) )
          {
            searchCommand.addVisibleBoostingExpression(
                new SearchCondition( tagName, SearchCondition.SearchTermOperator.StartsWith, boostValue ) );
          }
        }
        if( !isFullWord )
        {
          tagName = null;
          tokenizer = TextSearchTokenizer.DEFAULT;
        }
      }
    }
  }

  /**
   * SearchCondition equality compares field, operator and value, so a repeated word adds one
   * condition. contains is a linear scan over the AND list.
   */
  private static void addCondition( AndSearchExpression and, String field, @Nonnull String value,
                                    SearchCondition.SearchTermOperator symbol )
  {
    SearchCondition condition = new SearchCondition( field, symbol, value );
    if( !and.contains( condition ) )
    {
      and.add( condition );
    }
  }

}
