package com.inet.shared.bidi;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class BidiStringTest {

    /**
     * Every character of this constant is right-to-left, so each test string has exactly four
     * right-to-left characters.
     */
    private static final String HEBREW = "\u05e9\u05dc\u05d5\u05dd"; // shalom

    private static final String ARABIC = "\u0633\u0644\u0627\u0645"; // salam

    @Test
    public void mixedText() {
        String text = "abc " + HEBREW + " (1) def";
        assertTrue( BidiString.hasRightToLeftChars( text ) );
        // Only the four Hebrew letters count: the spaces, brackets, digit and Latin letters add
        // nothing.
        assertEquals( 4, BidiString.getNumberOfRightChar( text ) );
        // The Hebrew run is written last letter first, while the Latin words and spaces around it
        // keep their places.
        assertEquals( "abc \u05dd\u05d5\u05dc\u05e9 def", BidiString.reorder( "abc " + HEBREW + " def" ) );
        // right-to-left text at the start: the whole line is right-to-left, the Latin word keeps its order
        String reordered = BidiString.reorder( HEBREW + " abc" );
        assertEquals( "abc \u05dd\u05d5\u05dc\u05e9", reordered );
        assertEquals( "plain", BidiString.reorder( "plain" ) );

        // visual order for glyphs: right-to-left runs reversed and brackets mirrored
        assertEquals( "x [\u05dd\u05d5\u05dc\u05e9]", BidiString.getOrderedString( "[" + HEBREW + "] x", null, true ) );
        // Text without right-to-left characters comes back unchanged, and null is accepted for the
        // forms buffer.
        assertEquals( "x", BidiString.getOrderedString( "x", null, true ) );
    }

    @Test
    public void arabic() {
        assertTrue( BidiString.hasArabicCharacters( ARABIC ) );
        assertEquals( ARABIC, BidiString.removeOptionalCharacters( "\u0633\u064e\u0644\u0627\u0645" ) ); // without fatha
        StringBuffer forms = new StringBuffer();
        String shaped = BidiString.getOrderedString( ARABIC, forms, false );
        // Shaping swaps each letter for one presentation form, so four letters give four chars.
        assertEquals( ARABIC.length(), shaped.length() );
        assertEquals( "IMEN", forms.toString() ); // seen initial, lam medial, alef end, meem not joined
        for( char ch : shaped.toCharArray() ) {
            // The message shows the hex code of the char that failed.
            assertTrue( ch >= 0xFE70 || ch == ' ', Integer.toHexString( ch ) ); // presentation forms
        }
    }
}
