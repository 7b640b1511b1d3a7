package com.inet.search.tokenizers;

import com.inet.annotations.InternalApi;
import com.inet.search.utils.UmlautsUtils;
import com.inet.shared.search.SearchConstants;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * The token generator for Strings.
 * 
 */
@InternalApi
public class TextSearchTokenizer implements SearchTokenizer
{
    private Pattern splitPattern = SearchConstants.TEXT_TOKENIZER_SPLIT_PATTERN;
    
    /**
     * Shared instance using the default split pattern.
     */
    public static final TextSearchTokenizer DEFAULT = new TextSearchTokenizer();

    
    
    public TextSearchTokenizer()
    {
        super();
    }

    /**
     * @param splitPattern custom pattern to breaks token into sub-token
     * @throws IllegalArgumentException if the pattern is <code>null</code>
     */
    public TextSearchTokenizer( Pattern splitPattern )
    {
        super();
        // Rejected here so tokens never fails on a missing pattern.
        if( splitPattern == null )
        {
            throw new IllegalArgumentException("splitPattern must not be null");
        }
        this.splitPattern = splitPattern;
    }

    /**
     * {@inheritDoc}
     * 
     * <p>separated the tokens by space and split them.</p>
     */
    @Override
    public Set<String> tokens( Object value, int mode )
    {
        HashSet<String> set = new HashSet<>();
        addTo( set, value.toString(), mode );
        return normalize( set );
    }

    /**
     * Add all tokens to a set.
     * 
     * @param result the set to add
     * @param text text to add
     * @param mode of the token (for boosting etc...)
     */
    protected void addTo( @Nonnull HashSet<String> result, @Nonnull String text, int mode )
    {
        
        // Splits on whitespace and the non-breaking space. Consecutive separators give empty
        // tokens, which normalize drops.
        for( String token : text.split( "[\\s\u00A0]" ) )
        {
            if( (mode & SEARCH) > 0 )
            {
                // SEARCH adds the finer pieces of each token, while BOOSTING keeps the whole
                // token. With BOTH and a pattern that splits on '-', "e-mail" yields "e", "mail"
                // and "e-mail".
                String[] words = splitPattern.split( token );
                for( String word : words )
                {
                    result.add( word );
                }
            }
            if( (mode & BOOSTING) > 0 )
            {
                result.add( token );
            }
        }
    }

    /**
     * Trim and normalize Umlauts
     * 
     * @param set set of token
     * @return normalized set
     */
    protected Set<String> normalize( Set<String> set )
    {
        if( set.isEmpty() )
        {
            // An empty set is returned as the same instance rather than as a copy.
            return set;
        }
        Set<String> result = new HashSet<>();
        String word;
        for( Iterator<String> iterator = set.iterator(); iterator.hasNext(); )
        {
            // Each non-blank token is kept trimmed and also in its ASCII-flattened and
            // umlaut-replaced forms.
            word = iterator.next().trim();
            if( word.isEmpty() )
            {
                continue;
            }
            word = word.trim();
            result.add( word );
            result.add( UmlautsUtils.flattenToAscii( word ) );
            result.add( UmlautsUtils.replaceUmlauts( word ) );
        }
        return result;
    }
}
