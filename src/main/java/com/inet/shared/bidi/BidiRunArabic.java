package com.inet.shared.bidi;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.lang.UProperty;
import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;

/**
 * <p>A {@link BidiRun} with Arabic letters. The letters are joined: every letter gets the presentation form for its
 * position in a word, the layout form (initial, medial, end or none).</p>
 */
@Deprecated
class BidiRunArabic extends BidiRun
{
    /**
     * Layout form of a letter that is not joined.
     */
    static final char FORM_NONE    = 'N';

    /**
     * Layout form of a letter that is joined to the next letter only.
     */
    static final char FORM_INITIAL = 'I';

    /**
     * Layout form of a letter that is joined to the previous and the next letter.
     */
    static final char FORM_MEDIAL  = 'M';

    /**
     * Layout form of a letter that is joined to the previous letter only.
     */
    static final char FORM_END     = 'E';

    /**
     * Creates a new run of Arabic text.
     *
     * @param charBuffer the characters of this run in logical order
     * @param level level of this run
     */
    BidiRunArabic( StringBuffer charBuffer, int level )
    {
        super( charBuffer, level );
    }

    /**
     * Replaces the letters by their presentation forms and appends the layout form of every character to the extra
     * characters.
     *
     * @param extraCharacters receives one layout form per character, can be null
     */
    void applyLayoutForms( StringBuffer extraCharacters )
    {
        // The forms are taken before shaping, because shaping replaces the letters by presentation
        // forms whose joining types differ from those of the letters.
        String forms = getLayoutForms();
        shape();
        if( extraCharacters != null )
        {
            extraCharacters.append( forms );
        }
    }

    /**
     * Like {@link #applyLayoutForms(StringBuffer)} for text whose glyphs are written in visual order: the text of this
     * run is reversed later, so the layout forms are appended in reversed order.
     *
     * @param extraCharacters receives one layout form per character, can be null
     */
    void applyLayoutFormsGlyphsUp( StringBuffer extraCharacters )
    {
        String forms = getLayoutForms();
        shape();
        if( extraCharacters != null )
        {
            // Reversed so the forms still line up with the characters after this run is reversed.
            extraCharacters.append( new StringBuilder( forms ).reverse() );
        }
    }

    /**
     * Replaces the letters by their contextual presentation forms. The length of the text is kept.
     */
    private void shape()
    {
        try
        {
            // LENGTH_FIXED_SPACES_NEAR keeps the length of the text, so forms and characters stay
            // aligned one to one; a ligature that merges two letters leaves a space next to it
            // instead of shortening the text.
            ArabicShaping shaping = new ArabicShaping( ArabicShaping.LETTERS_SHAPE | ArabicShaping.TEXT_DIRECTION_LOGICAL
                                                       | ArabicShaping.LENGTH_FIXED_SPACES_NEAR );
            String shaped = shaping.shape( text.toString() );
            text.setLength( 0 );
            text.append( shaped );
        }
        catch( ArabicShapingException ex )
        {
            // the letters stay unshaped
        }
    }

    /**
     * Calculates the layout form of every character from the Unicode joining types.
     *
     * @return one form per character
     */
    private String getLayoutForms()
    {
        int length = text.length();
        StringBuilder forms = new StringBuilder( length );
        for( int i = 0; i < length; i++ )
        {
            int type = joiningType( text.charAt( i ) );
            // Transparent characters never join themselves and are skipped when looking for
            // neighbours, so letters join across them.
            if( type == UCharacter.JoiningType.TRANSPARENT )
            {
                forms.append( FORM_NONE );
                continue;
            }
            int prev = i - 1;
            while( prev >= 0 && joiningType( text.charAt( prev ) ) == UCharacter.JoiningType.TRANSPARENT )
            {
                prev--;
            }
            int next = i + 1;
            while( next < length && joiningType( text.charAt( next ) ) == UCharacter.JoiningType.TRANSPARENT )
            {
                next++;
            }
            // A letter joins backward only if it can join on its right side and the previous
            // non-transparent character can join on its left side; joining forward is the mirror
            // case.
            boolean joinsPrev = joinsRight( type ) && prev >= 0 && joinsLeft( joiningType( text.charAt( prev ) ) );
            boolean joinsNext = joinsLeft( type ) && next < length && joinsRight( joiningType( text.charAt( next ) ) );
            // Example: three dual-joining letters give I, M, E; a single letter gives N.
            forms.append( joinsPrev ? ( joinsNext ? FORM_MEDIAL : FORM_END ) : ( joinsNext ? FORM_INITIAL : FORM_NONE ) );
        }
        return forms.toString();
    }

    private static int joiningType( char ch )
    {
        return UCharacter.getIntPropertyValue( ch, UProperty.JOINING_TYPE );
    }

    /**
     * Whether a character of this joining type can join to the character before it (on its right side).
     */
    private static boolean joinsRight( int type )
    {
        return type == UCharacter.JoiningType.DUAL_JOINING || type == UCharacter.JoiningType.RIGHT_JOINING
               || type == UCharacter.JoiningType.JOIN_CAUSING;
    }

    /**
     * Whether a character of this joining type can join to the character after it (on its left side).
     */
    private static boolean joinsLeft( int type )
    {
        return type == UCharacter.JoiningType.DUAL_JOINING || type == UCharacter.JoiningType.LEFT_JOINING
               || type == UCharacter.JoiningType.JOIN_CAUSING;
    }
}
