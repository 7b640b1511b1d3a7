package com.inet.search.command;

import javax.annotation.Nonnull;

/**
 * Lexer to split search queries on static search engine without a parser.
 * <p>
 * The Search Query is split into {@link #FIELDNAME}, {@link #TOKENS} and {@link #QUOTE}. The fieldname is before every
 * single : and the COLON itself is removed from the text.<br>
 * E.g. for the query {@code title: "field" 12 M} it will return the tokens {@link #FIELDNAME} = "title",
 * {@link #QUOTE} = "field" and {@link #TOKENS} = "12 M".<br>
 * Text wrapped in " or ' that starts after a space is recognized as a single {@link #QUOTE} even if it contains a :.<br>
 * A single : at the beginning is not a fieldname and will be ignored.
 *
 */
class SearchQueryLexer
{

  static final int END = 0;

  static final int FIELDNAME = 1;

  static final int TOKENS = 2;

  static final int QUOTE = 3;

  private final String input;

  private int position;

  @Nonnull
  private String value;

  SearchQueryLexer( @Nonnull String text )
  {
    // Trimmed so the text never starts with a space. A non-empty value before a quote therefore
    // means i - 1 is a valid index.
    this.input = text.trim();
    value = "";
  }

  int advance()
  {
    final int length = input.length();
    for( int i = position; i < length; i++ )
    {
      final char current = input.charAt( i );
      switch( current )
      {
        case '"':
        case '\'':
          // A quote with only spaces before it opens a QUOTE token. Without a closing quote of the
          // same kind it is kept as ordinary text.
          value = input.substring( position, i ).trim();
          if( value.length() <= 0 )
          {
            // Example: for "abc" x the closing quote is at 4, so the value is abc and reading
            // resumes at 5.
            final int pos = input.indexOf( current, i + 1 );
            if( pos > 0 )
            {
              value = input.substring( i + 1, pos );
              position = pos + 1;
              return QUOTE;
            }
            break;
          }
          if( input.charAt( i - 1 ) == ' ' )
          {
            // Position stays on the quote so the next call returns it as a QUOTE.
            position = i;
            return TOKENS;
          }
          // a quote directly after text without a space is part of that text
          break;
        case ':':
          // Position moves past the colon even when no name precedes it, which drops a leading
          // colon.
          value = input.substring( position, i ).trim();
          position = i + 1;
          if( value.length() > 0 )
          {
            return FIELDNAME;
          }
          break;
        default:
          break;
      }
    }
    if( position < length )
    {
      value = input.substring( position );
      position = length;
      return TOKENS;
    }
    value = "";
    return END;
  }

  /**
   * Read a single word of the text.
   * 
   * @return the current text until the next space, ",' or the end of the text; an empty string if a : follows.
   */
  String readWord()
  {
    final int length = input.length();
    while( position < length && input.charAt( position ) == ' ' )
    {
      position++;
    }
    for( int i = position; i < length; i++ )
    {
      final char current = input.charAt( i );
      switch( current )
      {
        case ' ':
        case '"':
        case '\'':
          value = input.substring( position, i ).trim();
          position = i;
          return value;
        case ':':
          // Leaves position and the stored value unchanged, so the following advance() reads this
          // word as a field name.
          return "";
      }
    }
    if( position < length )
    {
      value = input.substring( position );
      position = length;
      return value;
    }
    value = "";
    return value;
  }

  /**
   * @return the current token.
   */
  @Nonnull
  String getValue()
  {
    return value;
  }

}
