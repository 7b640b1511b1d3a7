package com.inet.shared.bidi;

import com.ibm.icu.lang.UCharacter;

/**
 * The mirrored forms of characters like brackets, that are shown in right-to-left text, from the Unicode data of ICU.
 */
class UnicodeMirroredCharsTable
{

    /**
     * No instances.
     */
    private UnicodeMirroredCharsTable()
    {
    }

    /**
     * Get the mirrored character, for example ')' for '('.
     *
     * @param ch the character
     * @return the mirrored character or the character itself if it has no mirrored form
     */
    static char getMirroredChar( char ch )
    {
        int mirror = UCharacter.getMirror( ch );
        // getMirror works on code points, so a mirror outside the char range cannot be returned;
        // the character itself is used instead.
        return mirror <= Character.MAX_VALUE ? (char)mirror : ch;
    }
}
