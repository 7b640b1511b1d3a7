/*
 * Uses the whole lowercased value as the only search token and adds its ASCII-flattened and
 * umlaut-replaced variants; with only the BOOSTING bit set the result is empty.
 */
package com.inet.search.tokenizers;

import com.inet.search.utils.UmlautsUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The token generator without any tokens.
 * 
 */
public class NoTokenTokenizer implements SearchTokenizer
{

    /**
     * {@inheritDoc} tokens are the full value.
     */
    @Override
    public Set<String> tokens( Object value, int mode )
    {
        HashSet<String> set = new HashSet<>();
        if( (mode & SEARCH) > 0 )
        {
            String tk = value.toString().toLowerCase();
            set.add( tk );
        }
        return normalize( set );
    }

    /**
     * Trim and normalize Umlauts
     * 
     * @param set set of token
     * @return normalized set
     */
    protected Set<String> normalize( HashSet<String> set )
    {
        Set<String> result = new HashSet<>();
        String word;
        for( Iterator<String> iterator = set.iterator(); iterator.hasNext(); )
        {
            // Blank entries are skipped, and identical variants collapse into one entry of the
            // set.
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
