package com.inet.lib.util;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.Properties;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helper functions for strings: emptiness, error messages, HTML encoding, pattern matching and sorting.
 */
@InternalApi
public class StringFunctions {

    /** The UTF-8 charset. */
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /** The names of the HTML entities for the characters 160 to 255. */
    private static final String[] LATIN1_ENTITIES = ( "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr "
        + "deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest "
        + "Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml "
        + "ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig "
        + "agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml "
        + "eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml" ).split( " " );

    /**
     * No instances.
     */
    private StringFunctions() {
    }

    /**
     * Checks whether a string is null or has no characters.
     *
     * @param str the string
     * @return true, if the string is null or empty
     */
    public static boolean isEmpty( @Nullable String str ) {
        return str == null || str.isEmpty();
    }

    /**
     * Returns a message of an error that can be shown to a user. Wrappers whose message only repeats their cause (or
     * that have no message) are skipped. If the error has no message, the simple name of its class is returned.
     *
     * @param th the error
     * @return the message, never null
     */
    @Nonnull
    public static String getUserFriendlyErrorMessage( @Nonnull Throwable th ) {
        Throwable cause = th.getCause();
        // A wrapper is skipped while it has no message or its message equals cause.toString(),
        // which is what the Throwable(Throwable) constructor sets. The cause != th check stops at
        // an error that is its own cause.
        while( cause != null && cause != th && ( th.getMessage() == null || th.getMessage().equals( cause.toString() ) ) ) {
            th = cause;
            cause = th.getCause();
        }
        String msg = th.getLocalizedMessage();
        // A message of only whitespace counts as missing too.
        if( msg == null || msg.trim().isEmpty() ) {
            return th.getClass().getSimpleName();
        }
        return msg;
    }

    /**
     * Returns the stack trace of an error as it is printed with {@link Throwable#printStackTrace()}.
     *
     * @param th the error
     * @return the stack trace
     */
    @Nonnull
    public static String traceToString( @Nonnull Throwable th ) {
        StringWriter writer = new StringWriter();
        th.printStackTrace( new PrintWriter( writer ) );
        return writer.toString();
    }

    /**
     * Encodes the characters of a text that have a special meaning in HTML: &amp;, &lt;, &gt;, &quot; and '.
     *
     * @param text the text
     * @return the encoded text
     */
    @Nonnull
    public static String encodeHTML( @Nonnull String text ) {
        StringBuilder sb = null;
        for( int i = 0; i < text.length(); i++ ) {
            char ch = text.charAt( i );
            String replacement;
            switch( ch ) {
                case '&':
                    replacement = "&amp;";
                    break;
                case '<':
                    replacement = "&lt;";
                    break;
                case '>':
                    replacement = "&gt;";
                    break;
                case '"':
                    replacement = "&quot;";
                    break;
                case '\'':
                    replacement = "&#39;";
                    break;
                default:
                    if( sb != null ) {
                        sb.append( ch );
                    }
                    continue;
            }
            if( sb == null ) {
                // The builder is made only at the first special character, with the untouched
                // prefix copied. Text without special characters is returned as the same instance.
                sb = new StringBuilder( text.length() + 16 ).append( text, 0, i );
            }
            sb.append( replacement );
        }
        return sb == null ? text : sb.toString();
    }

    /**
     * Returns the text encoded for use in HTML.
     *
     * @param text the text
     * @return the encoded text
     * @see #encodeHTML(String)
     */
    @Nonnull
    public static String getHTMLEncoded( @Nonnull String text ) {
        return encodeHTML( text );
    }

    /**
     * Decodes the character references of an HTML text: numeric references (<code>&amp;#228;</code>,
     * <code>&amp;#xE4;</code>), the entities of the Latin-1 characters (<code>&amp;auml;</code>) and
     * <code>&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos;</code>. Unknown references are kept.
     *
     * @param html the HTML text
     * @return the decoded text
     */
    @Nonnull
    public static String decodeHTML( @Nonnull String html ) {
        int amp = html.indexOf( '&' );
        if( amp < 0 ) {
            return html;
        }
        StringBuilder sb = new StringBuilder( html.length() );
        int start = 0;
        while( amp >= 0 ) {
            int semi = html.indexOf( ';', amp + 1 );
            // The name between '&' and ';' must be 1 to 9 characters; "&;" and longer runs are
            // copied unchanged. For "&#228;" amp is 0, semi is 5 and the name is "#228".
            int ch = semi > amp + 1 && semi - amp <= 10 ? decodeEntity( html.substring( amp + 1, semi ) ) : -1;
            if( ch >= 0 ) {
                sb.append( html, start, amp ).appendCodePoint( ch );
                start = semi + 1;
            }
            // The search goes on from amp + 1 even after a decoded reference. No decodable name
            // contains '&', so the next '&' always lies behind semi and decoded text is never
            // decoded again: "&amp;lt;" gives "&lt;".
            amp = html.indexOf( '&', amp + 1 );
        }
        return sb.append( html, start, html.length() ).toString();
    }

    /**
     * Returns the character of an entity name or numeric reference.
     *
     * @param name the text between '&amp;' and ';'
     * @return the code point or -1 if unknown
     */
    private static int decodeEntity( @Nonnull String name ) {
        if( name.charAt( 0 ) == '#' ) {
            try {
                boolean hex = name.length() > 1 && ( name.charAt( 1 ) == 'x' || name.charAt( 1 ) == 'X' );
                // A missing number ("#" or "#x") or one too big for an int ends in
                // NumberFormatException and -1. Integer.parseInt also accepts a sign; negative
                // values fail the code point check.
                int cp = Integer.parseInt( name.substring( hex ? 2 : 1 ), hex ? 16 : 10 );
                return Character.isValidCodePoint( cp ) ? cp : -1;
            } catch( NumberFormatException e ) {
                return -1;
            }
        }
        switch( name ) {
            case "amp":
                return '&';
            case "lt":
                return '<';
            case "gt":
                return '>';
            case "quot":
                return '"';
            case "apos":
                return '\'';
            default:
                for( int i = 0; i < LATIN1_ENTITIES.length; i++ ) {
                    if( LATIN1_ENTITIES[i].equals( name ) ) {
                        // The index is the offset from 160, so the names must stay in code point
                        // order: "nbsp" gives 160.
                        return 160 + i;
                    }
                }
                return -1;
        }
    }

    /**
     * Checks whether a value matches a pattern with wildcards, case sensitive. In the pattern '*' stands for any
     * sequence of characters (also none) and '?' for exactly one character.
     *
     * @param value the value
     * @param pattern the pattern
     * @return true, if the whole value matches the pattern
     */
    public static boolean likeCaseSensitive( @Nonnull String value, @Nonnull String pattern ) {
        int v = 0;
        int p = 0;
        int starP = -1;
        int starV = 0;
        while( v < value.length() ) {
            // A '*' in the pattern is never compared as a literal, not even against a '*' in the
            // value; '?' matches any single character. There is no escape for either.
            if( p < pattern.length() && ( pattern.charAt( p ) == '?' || pattern.charAt( p ) == value.charAt( v ) ) && pattern.charAt( p ) != '*' ) {
                v++;
                p++;
            } else if( p < pattern.length() && pattern.charAt( p ) == '*' ) {
                starP = p++;
                starV = v;
            } else if( starP >= 0 ) {
                // Backtrack: let the last '*' take one more character and retry the rest. Value
                // "abcbc" with "a*bc" runs out of pattern at value index 3, then matches with the
                // star taking "bc".
                p = starP + 1;
                v = ++starV;
            } else {
                return false;
            }
        }
        // Trailing stars match the empty rest. An empty value therefore matches only an empty
        // pattern or one made of '*' only.
        while( p < pattern.length() && pattern.charAt( p ) == '*' ) {
            p++;
        }
        return p == pattern.length();
    }

    /**
     * Returns a collator to sort texts for the locale of the current thread.
     *
     * @return a new collator
     * @see ClientLocale#getThreadLocale()
     */
    @Nonnull
    public static Collator getCollator() {
        // Collator.getInstance returns a separate instance on each call, so the caller may change
        // it.
        return Collator.getInstance( ClientLocale.getThreadLocale() );
    }

    /**
     * Lists properties sorted by key, one "key = value" line each, below a title line.
     *
     * @param props the properties
     * @param title the title
     * @return the text
     */
    @Nonnull
    public static String listProperties( @Nonnull Properties props, String title ) {
        // The title must not be null; StringBuilder(String) throws on null.
        StringBuilder sb = new StringBuilder( title ).append( ':' );
        // TreeSet sorts the keys in natural String order, so upper case comes before lower case.
        // stringPropertyNames also includes the defaults and skips entries whose key or value is
        // not a String.
        for( String key : new TreeSet<>( props.stringPropertyNames() ) ) {
            sb.append( "\n    " ).append( key ).append( " = " ).append( props.getProperty( key ) );
        }
        return sb.toString();
    }
}
