package com.inet.shared.bidi;

import java.text.Bidi;

/**
 * Calculates the embedding levels of the characters of a text with the Unicode bidirectional algorithm of
 * {@link Bidi}.
 */
class BidiLevelsCalculator
{

    /**
     * No instances.
     */
    private BidiLevelsCalculator()
    {
    }

    /**
     * Get the level of every character of the text. Even levels are left-to-right, odd levels right-to-left.
     *
     * @param text the text in logical order
     * @param flags the base direction as in {@link Bidi#Bidi(String, int)}, for example
     *            {@link Bidi#DIRECTION_DEFAULT_RIGHT_TO_LEFT} (-1) to take the direction of the first strong character
     *            and right-to-left if there is none
     * @return the levels, one per character
     */
    static byte[] getLevels( String text, int flags )
    {
        Bidi bidi = new Bidi( text, flags );
        // One level per char index, so the array length always equals text.length(); a surrogate
        // pair gets two entries.
        byte[] levels = new byte[text.length()];
        for( int i = 0; i < levels.length; i++ )
        {
            // Bidi levels are small non-negative values, so the cast to byte keeps them.
            levels[i] = (byte)bidi.getLevelAt( i );
        }
        return levels;
    }
}
