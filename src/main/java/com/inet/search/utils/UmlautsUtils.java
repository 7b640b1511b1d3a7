package com.inet.search.utils;

import java.text.Normalizer;

/**
 * Contains static utility methods to make words with umlauts and accents searchable with plain ASCII letters.
 */
public class UmlautsUtils
{

    /**
     * No instances.
     */
    private UmlautsUtils()
    {
    }

    /**
     * Replaces the German umlauts by their two letter forms: ä by ae, ö by oe, ü by ue, ß by ss, Ä by Ae, Ö by Oe and
     * Ü by Ue.
     *
     * @param text the text
     * @return the text with replaced umlauts
     */
    public static String replaceUmlauts( String text )
    {
        // Room for eight extra characters, because every replaced umlaut adds one; longer results
        // just let the builder grow.
        StringBuilder sb = new StringBuilder( text.length() + 8 );
        for( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            switch( ch )
            {
                // Every case writes two characters for one, so positions after a replacement
                // shift, unlike in flattenToAscii.
                case 'ä':
                    sb.append( "ae" );
                    break;
                case 'ö':
                    sb.append( "oe" );
                    break;
                case 'ü':
                    sb.append( "ue" );
                    break;
                case 'ß':
                    sb.append( "ss" );
                    break;
                case 'Ä':
                    sb.append( "Ae" );
                    break;
                case 'Ö':
                    sb.append( "Oe" );
                    break;
                case 'Ü':
                    sb.append( "Ue" );
                    break;
                default:
                    sb.append( ch );
            }
        }
        return sb.toString();
    }

    /**
     * Removes the accents and other diacritical marks from the letters, for example é becomes e and ä becomes a. Every
     * character is replaced by one character, so the positions in the text stay the same.
     *
     * @param text the text
     * @return the text with plain letters
     */
    public static String flattenToAscii( String text )
    {
        StringBuilder sb = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            // Characters below 0x80 carry no marks, so they skip the normalization.
            if( ch >= 0x80 )
            {
                String decomposed = Normalizer.normalize( String.valueOf( ch ), Normalizer.Form.NFD );
                // Only a base character followed by nothing but non-spacing marks is reduced to
                // its first character, for example é becomes e plus U+0301 and then e; any other
                // decomposition keeps the original character, so the output has one character per
                // input character.
                if( decomposed.length() > 1 && isMarks( decomposed ) )
                {
                    ch = decomposed.charAt( 0 );
                }
            }
            sb.append( ch );
        }
        return sb.toString();
    }

    /**
     * Checks whether all characters after the first are combining marks.
     */
    private static boolean isMarks( String decomposed )
    {
        for( int i = 1; i < decomposed.length(); i++ )
        {
            // Any other type, such as a second letter, makes the character stay as it is.
            if( Character.getType( decomposed.charAt( i ) ) != Character.NON_SPACING_MARK )
            {
                return false;
            }
        }
        return true;
    }
}
