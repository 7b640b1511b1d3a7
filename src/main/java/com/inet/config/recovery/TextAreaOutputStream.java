package com.inet.config.recovery;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * Implementation of an OutputStream that appends the written data to a textarea line by line. The textarea keeps only
 * the last lines.
 */
public class TextAreaOutputStream extends OutputStream
{

    private final JTextArea textArea;

    private final int maxLines;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Creates a new TextAreaOutputStream
     * 
     * @param textArea the textarea which shows the output
     * @param maxLines the maximum number of lines that the textarea keeps
     */
    public TextAreaOutputStream( JTextArea textArea, int maxLines )
    {
        this.textArea = textArea;
        this.maxLines = maxLines;
    }

    @Override
    public synchronized void write( int b )
    {
        buffer.write( b );
        // Text reaches the text area only at a newline or an explicit flush; a partial line stays
        // in the buffer.
        if( b == '\n' )
        {
            flush();
        }
    }

    /**
     * Appends the written data to the textarea.
     */
    @Override
    public synchronized void flush()
    {
        if( buffer.size() == 0 )
        {
            return;
        }
        // The buffer is decoded and reset under the lock, so the Swing task works on its own
        // string while further writes fill the buffer again.
        final String text = buffer.toString();
        buffer.reset();
        // All text area changes run on the Swing event dispatch thread, whichever thread wrote the
        // bytes.
        SwingUtilities.invokeLater( () -> {
            textArea.append( text );
            // With maxLines 100 and 103 lines after the append, remove is 3, and the text up to
            // the start of line index 3 is deleted: the three oldest lines.
            int remove = textArea.getLineCount() - maxLines;
            if( remove > 0 )
            {
                try
                {
                    textArea.replaceRange( "", 0, textArea.getLineStartOffset( remove ) );
                }
                catch( BadLocationException e )
                {
                    // Happens when maxLines is zero or negative, because remove then reaches the
                    // line count.
                    throw new IllegalStateException( e );
                }
            }
            textArea.setCaretPosition( textArea.getDocument().getLength() );
        } );
    }
}
