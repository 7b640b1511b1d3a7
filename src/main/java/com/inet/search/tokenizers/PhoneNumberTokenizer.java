package com.inet.search.tokenizers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generator of phone number variants for a search.
 *
 */
public class PhoneNumberTokenizer implements SearchTokenizer
{

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public Set<String> tokens( Object value, int mode )
    {
        HashSet<String> set = new HashSet<>();
        // Several numbers may be listed, separated by ';' or ','. Empty entries are dropped.
        List<String> values = splitAndDropEmpty( value.toString(), ";|," );
        for( String phone : values )
        {
            // only the digits of the number
            String digits = digitsOnly( phone );

            //SEARCH
            if( (mode & SEARCH) > 0 )
            {
                set.add( digits );
            }

            // BOOSTING
            if( (mode & BOOSTING) > 0 )
            {
                // the digits with a leading "+" if the number has one
                String original = normalizedNumber( phone );
                // Example "+49 (30) 1234-56": digits "4930123456" (the SEARCH token). BOOSTING
                // adds "+4930123456", "004930123456", "030123456", the raw text, then the groups
                // "30", "1234" and "56". "49" is left out because "4930123456" starts with it.
                int len = digits.length();

                // if it with a "+" at beginning
                if( original.startsWith( "+" ) )
                {
                    set.add( "+" + digits );
                    set.add( "00" + digits );

                    // if it is a German+ number add a matcher without "+49" at beginning
                    if( phone.startsWith( "+49" ) )
                    {
                        set.add( "0" + digits.substring( 2, len ) );
                    }
                }

                // when it is without a "+" as "00" at beginning
                else if( digits.startsWith( "00" ) )
                {
                    // For "0049301234" this adds "+49301234", "49301234" and "0301234".
                    set.add( "+" + digits.substring( 2, len ) );
                    set.add( digits.substring( 2, len ) );

                    // if it is a German number add a matcher without the prefix "0049" at beginning
                    if( digits.startsWith( "0049" ) )
                    {
                        set.add( "0" + digits.substring( 4, len ) );
                    }
                }
                set.add( phone );

                // Collect remaining tokens
                set.addAll( collectNewDigitTokens( set, phone ) );
            }
        }
        return set;
    }

    private List<String> collectNewDigitTokens( Set<String> set, String value )
    {
        List<String> result = new ArrayList<>();

        List<String> values = splitDigitGroups( value );

        for( String newValue : values )
        {
            // Groups already present are skipped, as is any group that is a prefix of a token
            // already in the set.
            if( set.contains( newValue ) || result.contains( newValue ) )
            {
                continue;
            }

            boolean addValue = true;
            for( String existing : set )
            {
                if( existing.startsWith( newValue ) )
                {
                    addValue = false;
                }
            }
            if( addValue )
            {
                result.add( newValue );
            }
        }
        return result;
    }

    private List<String> splitDigitGroups( String value )
    {
        // every group of digits becomes its own token
        String dummy = value.replaceAll( "[^0-9]+", " " );
        return splitAndDropEmpty( dummy, " " );
    }

    private List<String> splitAndDropEmpty( String value, String regEx )
    {
        List<String> list = new ArrayList<>( Arrays.asList( value.split( regEx ) ) );
        // Walking backwards keeps the indexes of unvisited entries valid while removing.
        for( int i = list.size() - 1; i >= 0; i-- )
        {
            if( list.get( i ).isEmpty() )
            {
                list.remove( i );
            }
        }
        return list;
    }

    private String digitsOnly( String phone )
    {
        return phone.replaceAll( "[^0-9]+", "" );
    }

    private String normalizedNumber( String original )
    {
        String value = digitsOnly( original );

        String value2 = digitsAndPlus( original );
        if( value2.startsWith( "+" ) )
        {
            value = "+" + value;
        }
        return value;
    }

    private String digitsAndPlus( String phone )
    {
        return phone.replaceAll( "[^0-9+]", "" );
    }

}
