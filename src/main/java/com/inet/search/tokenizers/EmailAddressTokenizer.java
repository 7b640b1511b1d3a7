/*
 * Turns a list of email addresses separated by semicolons or commas into lowercase tokens: in
 * SEARCH mode each part around '@' and the words of its dot-separated pieces, in BOOSTING mode
 * each whole trimmed address.
 */
package com.inet.search.tokenizers;

import com.inet.shared.search.SearchConstants;

import java.util.HashSet;
import java.util.Set;

/**
 * Email addresses
 *
 */
public class EmailAddressTokenizer implements SearchTokenizer
{

    @Override
    public Set<String> tokens( Object value, int mode )
    {
        HashSet<String> set = new HashSet<>();
        String[] dummy = value.toString().toLowerCase().split( ";|," );
        String[] address;
        for( String item : dummy )
        {
            item = item.trim();
            if( !item.isEmpty() )
            {
                if( (mode & SEARCH) > 0 )
                {
                    address = item.split( "@" );
                    for( String tk : address )
                    {
                        tk = tk.trim();
                        set.add( tk );
                        for( String tks : tk.split( "\\." ) )
                        {
                            String[] words = SearchConstants.TEXT_TOKENIZER_SPLIT_PATTERN.split( tks );
                            for( String string : words )
                            {
                                set.add( string );
                            }
                        }
                    }
                }
                if( (mode & BOOSTING) > 0 )
                {
                    set.add( item );
                }
            }
        }
        return set;
    }

}
