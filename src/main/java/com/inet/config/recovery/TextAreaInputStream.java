/*
 * Exposes lines typed into a Swing text area as a blocking stream. keyPressed copies the line
 * ending at the caret when Enter is pressed and wakes any reader. read() waits on this object's
 * monitor until such a line exists and then returns its characters one call at a time.
 */
package com.inet.config.recovery;

import com.inet.logging.LogManager;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.InputStream;

import javax.swing.JTextArea;

/**
 * Implementation of an InputStream that reads the data from a textarea line by line
 */
public class TextAreaInputStream extends InputStream implements KeyListener
{

    private JTextArea textArea;

    /**
     * Holds the entered line including its trailing newline, with position as the index of the
     * next character to return. Key events write both fields and read() consumes them.
     */
    private String line = null;

    private int position = 0;

    /**
     * Creates a new TextAreaInputStream
     * 
     * @param textArea the textarea which is the "input-source"
     */
    public TextAreaInputStream( JTextArea textArea )
    {
        this.textArea = textArea;
        this.textArea.addKeyListener( this );
    }

    @Override
    public int read()
    {
        // After a line's last character, one call returns -1 and clears the line, so each entered
        // line ends the stream once and the next read blocks until Enter is pressed again.
        if( line != null && position == line.length() )
        {
            line = null;
            return -1;
        }
        // Loops around wait() so that a wakeup without a new line waits again. An interrupt is
        // logged and waiting continues.
        while( line == null || position >= line.length() )
        {
            try
            {
                synchronized( this )
                {
                    wait();
                }
            }
            catch( InterruptedException e )
            {
                LogManager.getConfigLogger().error( e );
            }
        }

        return line.charAt( position++ );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyTyped( KeyEvent ev )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyPressed( KeyEvent ev )
    {
        if( ev.getKeyCode() == KeyEvent.VK_ENTER )
        {
            int mark = textArea.getCaret().getMark();
            String text = textArea.getText();
            // The line runs from just after the previous newline up to the caret mark. For
            // example, with text "a\nbc" and mark 4, lastIndexOf returns 1, so lineStart is 2 and
            // the line is "bc\n".
            int lineStart = text.lastIndexOf( '\n', mark - 1 ) + 1;
            line = text.substring( lineStart, mark ) + '\n';
            position = 0;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyReleased( KeyEvent ev )
    {
    }

}
