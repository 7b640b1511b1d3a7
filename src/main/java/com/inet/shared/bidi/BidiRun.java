package com.inet.shared.bidi;

/**
 * <p>A BidiRun represents a list of characters that have to treated as one and have all the same properties
 * regarding writing direction and all (for the purpose of bi-directional text displaying) the same level.</p>
 * 
 * <p>Methods in this class are package-protected so that they cannot be used outside of this package.</p>
 * 
 */
@Deprecated
public class BidiRun
{
    /**
     * The actual text from which parts to produce the output string.
     */
    StringBuffer text;

    /**
     * Flag for indicating right-to-left text.
     */
    boolean      rightToLeft;

    /**
     * The level as specified by the Bidi algorithm.
     */
    int          level;

    /**
     * Creates a new BidiRun object from the given input.
     * 
     * @param charBuffer the StringBuffer that amongst other contains the characters for this run
     * @param level level of this run
     */
    BidiRun( StringBuffer charBuffer, int level )
    {
        // The buffer is stored without copying, so reverse and append change the caller's buffer
        // as well.
        this.text = charBuffer;
        this.level = level;
    }

    /**
     * Append another BidiRun to the end of this run
     * 
     * @param run The other run whose content is to be added to this run.
     */
    void append( BidiRun run )
    {
        // Only the text is joined; this run keeps its own level and direction.
        text.append( run.text );
    }

    /**
     * Reverse the text of the run.
     */
    void reverse()
    {
        int left, right;
        char swap;

        // Swaps char units from both ends toward the middle. With an odd length, the middle char
        // stays in place.
        for( left = 0, right = text.length() - 1; left < right; left++, right-- )
        {
            swap = text.charAt( left );
            text.setCharAt( left, text.charAt( right ) );
            text.setCharAt( right, swap );
        }
    }

    /**
     * Append the content of this run to the given StringBuilder.
     * 
     * @param builder the StringBuilder to which this run is to be appended.
     * @param buffer the extra characters buffer; not used here.
     */
    void appendTo( StringBuilder builder, StringBuffer buffer )
    {
        builder.append( text );
    }
}
