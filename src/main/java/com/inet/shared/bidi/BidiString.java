package com.inet.shared.bidi;

import com.inet.annotations.InternalApi;
import com.inet.lib.list.ObjectList;

import java.text.Bidi;
import java.util.HashSet;

import javax.annotation.Nonnull;

/**
 * <p>This class can be used to create bi-directional string from another string considering the character types.</p>
 */
@InternalApi
public class BidiString
{
    /**
     * Set useDigitsAsStarkType to TRUE for right-to-left mode is using number digits as stark characters (LTR mode
     * using number digits always as neutral type).
     */
    private static final boolean useDigitsAsStarkType = false;

    /**
     * <p>Detects Arabic optional character.</p>
     * 
     * <p>Ignore special characters like :
     * 
     * <PRE>
     *  1. Common format characters in the range 0x200B - 0x200F;
     *  2. Directional formatting characters in the range 0x202A - 0x202E.
     * </PRE>
     * <p/> These characters make changes concerning placement of pieces of text right-to-left or left-to-right. But
     * removing this characters from string isn't clearly. This optional characters need processing by its bi-color
     * layout.</p>
     * 
     * @param ch checked char
     * @return true if the character is optional character
     */
    public static boolean isArabicOptionalCharacter( char ch )
    {
        return ( ch >= 0x064b && ch <= 0x0652 ) || ( ch >= 0xfc5e && ch <= 0xfc62 ) || ch == 0xe818 || ch == 0x200c
               || ch == 0x200d;
    }

    /**
     * Removing Arabic optional character from string.
     * 
     * @param text arabic text
     * @return string without Arabic optional character
     */
    public static String removeOptionalCharacters( String text )
    {
        String temp = text;
        // Text without Arabic characters is returned as the same instance.
        if( hasArabicCharacters( text ) )
        {
            HashSet<Character> chars = new HashSet<Character>();
            for( int i = 0; i < text.length(); i++ )
            {
                if( isArabicOptionalCharacter( text.charAt( i ) ) )
                {
                    chars.add( text.charAt( i ) );
                }
            }
            for( Character ch : chars )
            {
                // The character is wrapped in a regex class and every occurrence is removed in one
                // pass; the set avoids repeated passes for duplicates.
                temp = temp.replaceAll( "[" + ch + "]", "" );
            }
            return temp;
        }
        else
        {
            return text;
        }
    }

    /**
     * Get a bi-color String coded with right-to-left and left-to-right text and locate the right-to-left to the right
     * and left-to-right to the left position.
     * 
     * @param row_text text to be processed
     * @param extraCharacters arabic layout forms of running text (initial, medial, end, and None)
     * @param isGlyphsUp Does glyph rises (TRUE - in EPS mode) over the baseline line (else FALSE)
     * @return ordered string
     */
    @Deprecated
    public static String getOrderedString( String row_text, StringBuffer extraCharacters, boolean isGlyphsUp )
    {
        // Null, empty text or text without right-to-left characters is returned unchanged, and
        // extraCharacters receives nothing.
        if( null == row_text || 0 == row_text.length() || !hasRightToLeftChars( row_text ) )
        {
            return row_text;
        }

        // -1 is Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT, so text without a strong character is taken
        // as right-to-left.
        final byte[] os2Runs = BidiLevelsCalculator.getLevels( row_text, -1 );
        if( os2Runs.length != row_text.length() )
        {
            throw new IllegalStateException( "invalid level data" ); // $NON-NLS-1$
        }

        ObjectList vector = new ObjectList();
        for( int offset = 0; offset < os2Runs.length; )
        {
            // A run is Arabic if any of its characters is; once one is found the rest are no
            // longer checked.
            boolean isArabicLayout = isArabicChar( row_text.charAt( offset ) );
            int level = os2Runs[offset];
            // A run is a maximal sequence of equal levels. Example: levels 0,0,1,1,0 give runs
            // [0,2) at 0, [2,4) at 1 and [4,5) at 0.
            int runLimit = offset + 1; // For contiguous runs
            while( runLimit < os2Runs.length && os2Runs[runLimit] == level )
            {
                if( !isArabicLayout )
                {
                    isArabicLayout = isArabicChar( row_text.charAt( runLimit ) );
                }
                runLimit++;
            }
            addRun( offset, runLimit, level, isArabicLayout, row_text, vector, isGlyphsUp );
            offset = runLimit;
        }

        if( vector != null )
        {
            for( int index = 0; index < vector.size(); index++ )
            {
                Object obj = vector.elementAt( index );
                // Layout forms are applied run by run in logical order, before the runs are
                // reordered.
                if( obj instanceof BidiRunArabic )
                {
                    if( isGlyphsUp )
                    {
                        ( (BidiRunArabic)obj ).applyLayoutFormsGlyphsUp( extraCharacters );
                    }
                    else
                    {
                        ( (BidiRunArabic)obj ).applyLayoutForms( extraCharacters );
                    }
                }
            }
        }

        // From the highest level down, each sequence of adjacent runs at the current level is
        // merged into its first run, which then drops one level. Example: runs at 0,1,2,1 become
        // 0,1,1,1 after level 2 and then one run at 0 plus the one at index 0 after level 1.
        int level = maxLevel( vector );
        BidiRun merged = null;

        while( level > 0 )
        {
            for( int i = 0; i < vector.size(); i++ )
            {
                BidiRun current = (BidiRun)vector.elementAt( i );
                // Entries are set to null once merged into an earlier run.
                if( current == null )
                {
                    continue;
                }
                if( current.level == level )
                {
                    if( merged != null )
                    {
                        merged.append( current );
                        vector.setElementAt( null, i );
                    }
                    else
                    {
                        merged = current;
                    }
                }
                else if( merged != null )
                {
                    // Without isGlyphsUp a run is only merged and lowered; its characters keep
                    // logical order.
                    if( isGlyphsUp )
                    {
                        merged.reverse();
                    }
                    merged.level--;
                    merged = null;
                }
            }

            // A sequence that reaches the end of the list is closed here, because the loop only
            // closes one when a run at another level follows.
            if( merged != null )
            {
                if( isGlyphsUp )
                {
                    merged.reverse();
                }
                merged.level--;
                merged = null;
            }
            level--;
        }
        StringBuilder result = new StringBuilder();
        // Null entries were merged into earlier runs and are already part of them.
        for( int i = 0; i < vector.size(); i++ )
        {
            BidiRun run = (BidiRun)vector.elementAt( i );
            if( run != null )
            {
                run.appendTo( result, extraCharacters );
            }
        }
        return result.toString();
    }

    /**
     * Get the number of right-to-left characters in a bi-color full string.
     * 
     * @param text the text to process
     * @return int number of characters in the text
     */
    public static long getNumberOfRightChar( String text )
    {
        long numb = 0;
        for( int i = 0; i < text.length(); i++ )
        {
            if( isRightToLeftChar( text.charAt( i ) ) )
            {
                numb++;
            }
        }
        return numb;
    }

    /**
     * Get the number of left-to-right characters in a bi-color full string.
     * 
     * @param text the text to process
     * @return int number of characters in the text
     */
    public static long getNumberOfLeftChar( String text )
    {
        long numb = 0;
        for( int i = 0; i < text.length(); i++ )
        {
            // Arabic-Indic digits are both right-to-left and digits, so they count as
            // right-to-left and neutral, and the three counts can add up to more than the text
            // length.
            if( !isRightToLeftChar( text.charAt( i ) ) && !isNeutralType( text.charAt( i ) ) )
            {
                numb++;
            }
        }
        return numb;
    }

    /**
     * Get the number of neutral type characters in a bi-color full string.
     * 
     * @param text the text to process
     * @return int number of characters in the text
     */
    public static long getNumberOfNeutralChar( String text )
    {
        long numb = 0;
        for( int i = 0; i < text.length(); i++ )
        {
            if( isNeutralType( text.charAt( i ) ) )
            {
                numb++;
            }
        }
        return numb;
    }

    /**
     * Checks whether a text contains Arabic characters.
     * 
     * @param row_text checked text
     * @return true if text contains Arabic characters
     */
    public static boolean hasArabicCharacters( String row_text )
    {
        for( int i = 0; i < row_text.length(); i++ )
        {
            if( isArabicChar( row_text.charAt( i ) ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Comment on the following ranges:
     * <ol>
     * <li>U+0600 - U+06FF Arabic
     * <li>U+0FB50 - U+0FDFF Arabic Presentation Forms-A
     * <li>U+0FE70 - U+0FEFF Arabic Presentation Forms-B
     * <li>0xe818 Private use
     * </ol>
     */
    private static boolean isArabicChar( char ch )
    {
        return ch >= 0x0600 && ch <= 0x06FF || //
               ch >= 0x0FB50 && ch <= 0x0FDFF || //
               ch >= 0x0FE70 && ch <= 0x0FEFF || ch == 0xe818;
    }

    /**
     * Checks whether a text contains Hindi characters.
     * 
     * @param row_text checked text
     * @return true if text contains Hindi characters
     */
    public static boolean hasHindiCharacters( String row_text )
    {
        for( int i = 0; i < row_text.length(); i++ )
        {
            if( isHindiChar( row_text.charAt( i ) ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Comment on the following ranges:
     * <ol>
     * <li>U+0900 - U+097F Devanagari
     * </ol>
     */
    private static boolean isHindiChar( char ch )
    {
        return ch >= 0x0900 && ch <= 0x097F;
    }

    /**
     * Checks whether a text contains right-to-left (Hebrew or Arabic) characters.
     * 
     * @param row_text checked text
     * @return true if text contains right-to-left characters
     */
    public static boolean hasRightToLeftChars( String row_text )
    {
        for( int i = 0; i < row_text.length(); i++ )
        {
            if( isRightToLeftChar( row_text.charAt( i ) ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Comment on the following ranges:
     * <ol>
     * <li>U+0590 - U+05ff Hebrew
     * <li>U+0600 - U+06FF Arabic
     * <li>U+0FB50 - U+0FDFF Arabic
     * <li>U+0FE70 - U+0FEFC Arabic
     * </ol>
     */
    public static boolean isRightToLeftChar( char ch )
    {
        // The first range covers the Hebrew and the Arabic block together.
        return ( ch >= 0x0590 && ch <= 0x06FF ) || //
               ( ch >= 0x0FB50 && ch <= 0x0FDFF ) || //
               ( ch >= 0x0FE70 && ch <= 0x0FEFC );
    }

    /**
     * Comment on the following ranges:
     * <ol>
     * <li>Character.isWhitespace
     * <li>Character.isDigit
     * <li>Character.isISOControl
     * <li>some punctuation characters
     * </ol>
     */
    public static boolean isNeutralType( char ch )
    {
        return Character.isWhitespace( ch ) || Character.isDigit( ch ) || Character.isISOControl( ch )
               || isPunctuationChar( ch );
    }

    private static boolean isPunctuationChar( char ch )
    {
        boolean retval = false;
        switch( ch )
        {
            case ',':
            case '?':
            case ':':
            case ';':
            case '!':
            case '\"':
            case '\'':
            case '/':
            case '\\':
            case '.':
                retval = true;

            default:
                break;
        }
        return retval;
    }

    /**
     * Creates a run from the characters between start and limit and adds it to the list. The characters are mirrored
     * if the level is right-to-left and the glyphs are up.
     */
    @Deprecated
    private static void addRun( int start, int limit, int level, boolean arabicLayout, String text, ObjectList vector,
                                boolean isGlyphsUp )
    {
        if( vector == null )
        {
            throw new IllegalArgumentException( "run list is null" );
        }

        // An empty range adds no run.
        if( start >= limit )
        {
            return;
        }
        // An odd level is right-to-left; characters are mirrored only for glyphs up.
        boolean mirror = ( level % 2 != 0 ) && isGlyphsUp;

        StringBuffer buffer = new StringBuffer( limit - start );
        for( int x = start; x < limit; x++ )
        {
            char ch = text.charAt( x );
            if( mirror )
            {
                ch = UnicodeMirroredCharsTable.getMirroredChar( ch );
            }
            buffer.append( ch );
        }

        if( arabicLayout )
        {
            vector.addElement( new BidiRunArabic( buffer, level ) );
        }
        else
        {
            vector.addElement( new BidiRun( buffer, level ) );
        }

    }

    @Deprecated
    private static int maxLevel( ObjectList vector )
    {
        // Starts at 0, so an empty list gives 0 and no merging takes place.
        int level = 0;
        for( int i = 0; i < vector.size(); i++ )
        {
            BidiRun tmp = ((BidiRun)vector.elementAt( i ));
            if( tmp.level > level )
            {
                level = tmp.level;
            }
        }
        return level;
    }

    /**
     * <p>The contents of the argument text are examined and based on what it finds there, a decision is then made as to
     * whether the given text should be reordered from logical to visual order.</p>
     * 
     * <p>This method reorders the sequence of characters in each of the lines of text in a paragraph and the reordering
     * is performed over all characters in a maximal run of left-to-right or right-to-left characters across all of the
     * lines in the paragraph.</p>
     * 
     * @param text text to be reordered
     * @return reordered text
     */
    public static String reorder( String text )
    {
        // First pass with a left-to-right base; it is redone with a right-to-left default if the
        // first or the last run is right-to-left.
        Bidi bidi = new Bidi( text, Bidi.DIRECTION_LEFT_TO_RIGHT );

        // If we have a multi run line which begins or ends with RTL chars,
        // then we need to set the text in RTL mode.
        if( bidi.getRunCount() > 1 )
        {
            // A line bidi over just the last character gives the level of the final character; the
            // text is not empty here, because there is more than one run.
            if( ( bidi.getRunLevel( 0 ) % 2 != 0 )
                || ( bidi.createLineBidi( text.length() - 1, text.length() ).getRunLevel( 0 ) % 2 != 0 ) )
            {

                bidi = new Bidi( text, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT );
            }
        }

        int runCount = bidi.getRunCount();

        StringBuilder builder = new StringBuilder( text.length() );

        // If we still have a multi-run line then we need to reorder it
        if( runCount > 1 )
        {
            // Create the segments list
            DirectionalSegment segments[] = new DirectionalSegment[bidi.getRunCount()];
            byte levels[] = new byte[bidi.getRunCount()];
            for( int run = 0; run < runCount; run++ )
            {
                int runlevel = bidi.getRunLevel( run );

                // An odd run level means right-to-left.
                segments[run] = new DirectionalSegment( text, bidi.getRunStart( run ), bidi.getRunLimit( run ),
                                                        ( runlevel % 2 ) == 1 );
                levels[run] = (byte)runlevel;
            }
            // Reorders the segments array from logical to visual order according to the run
            // levels.
            Bidi.reorderVisually( levels, 0, segments, 0, runCount );

            // Now process all segments
            for( int run = 0; run < runCount; run++ )
            {
                segments[run].appendTo( builder );
            }
        }
        else
        {
            // As we only have one run on the line, simple to process, but still
            // need to check for mirroring
            DirectionalSegment segment = new DirectionalSegment( text, 0, text.length(),
                                                                 ( bidi.getRunLevel( 0 ) % 2 ) == 1 );
            // A single right-to-left run is still reversed by its segment.
            segment.appendTo( builder );
        }

        return builder.toString();
    }

    /**
     * Holder of continuous text in one direction that was created by {@link Bidi}
     */
    private static class DirectionalSegment
    {

        private String  text;

        private int     end;

        private int     start;

        private boolean rightToLeft;

        /**
         * constructor
         * 
         * @param text text to process
         * @param start the beginning of the substring
         * @param end the end of the substring
         * @param rightToLeft true if direction of text is from right to left
         */
        public DirectionalSegment( @Nonnull String text, int start, int end, boolean rightToLeft )
        {
            this.text = text;
            this.start = start;
            this.end = end;
            this.rightToLeft = rightToLeft;
        }

        /**
         * Append text to string builder
         * 
         * @param builder in which text is added
         */
        public void appendTo( @Nonnull StringBuilder builder )
        {
            if( rightToLeft )
            {
                // For RTL segments we apply LRO/PDF marks around any
                // mirrored characters
                boolean hadMirrored = false;
                // Characters are appended from end to start, which reverses the right-to-left
                // segment.
                for( int c = end - 1; c >= start; c-- )
                {
                    char ch = text.charAt( c );
                    if( Character.isMirrored( ch ) )
                    {
                        // Each sequence of mirrored characters gets one LRO before it and one PDF
                        // after it, which puts them at an even level, where renderers draw them
                        // unmirrored.
                        if( !hadMirrored )
                        {
                            builder.append( (char)0x202D ); // LRO
                        }
                        hadMirrored = true;
                    }
                    else
                    {
                        if( hadMirrored )
                        {
                            builder.append( (char)0x202C ); // PDF
                        }
                        hadMirrored = false;
                    }
                    builder.append( ch );
                }
                // Closes a sequence of mirrored characters that reaches the start of the segment.
                if( hadMirrored )
                {
                    builder.append( (char)0x202C ); // PDF
                }
            }
            else
            {
                // Left-to-right segments are copied unchanged.
                builder.append( text, start, end );
            }
        }
    }
}
