/*
 * Tokenizes only the text between HTML tags, after decoding entities, and passes it to the
 * inherited addTo and normalize. A single pass tracks where the current text run starts, where the
 * current tag starts and a hide counter that drops text after head, script, title or applet tags.
 */
package com.inet.search.tokenizers;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.StringFunctions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tokenizes HTML text. 
 * 
 */
@InternalApi
public class HtmlSearchTokenizer extends TextSearchTokenizer
{
    
    /**
     * Matched against the lowercased first word of a tag, so closing tags such as "/script" never
     * match.
     */
    private static final Set<String> skippedTags = new HashSet<>( Arrays.asList( "head", "script", "title", "applet" ) ); // don't index this tags (in HTML) 
    
    /**
     * {@inheritDoc}
     * 
     * <p>Only the text between the HTML tags is decoded and tokenized; the content of skipped tags is ignored.
     * 
     * @see com.inet.search.tokenizers.TextSearchTokenizer#tokens(java.lang.Object, int)
     */
    @Override
    public Set<String> tokens( Object value, int mode )
    {
        HashSet<String> set = new HashSet<>();
        String text = value.toString();
        int len = text.length();
        int start = 0;
        int elStart = -1;
        int hide = 0;
        for( int i = 0; i < len; i++ )
        {
            switch( text.charAt( i ) )
            {
                case '<':
                    // A positive hide counter means the run before this '<' follows a skipped tag,
                    // so it is dropped. For "<script>abc</script>def" only "def" is kept.
                    if( hide > 0 )
                    {
                        hide--;
                    }
                    else if( i > start )
                    {
                        addTo( set, StringFunctions.decodeHTML( text.substring( start, i ) ), mode );
                    }
                    elStart = i;
                    break;
                case '>':
                    // A '>' outside any tag is treated as ordinary text and stays in the current
                    // run.
                    if( elStart < 0 )
                    {
                        break;
                    }
                    String[] splitted = text.substring( elStart + 1, i ).split( " " );
                    if( splitted.length > 0 )
                    {
                        String tag = splitted[0].toLowerCase();
                        if( skippedTags.contains( tag ) )
                        {
                            hide++;
                        }
                        // An opening body tag clears any pending hide count, so body text is
                        // always indexed.
                        if( "body".equals( tag ) )
                        {
                            hide = 0;
                        }
                    }
                    start = i + 1;
                    elStart = -1;
                    break;
                default:
                // ignore
                    break;
            }
        }
        // Adds the text after the last tag, or the whole value if it has no tags.
        if( len > start )
        {
            addTo( set, StringFunctions.decodeHTML( text.substring( start, len ) ), mode );
        }
        return normalize( set );
    }

}
