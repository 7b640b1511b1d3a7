/*
 * Tests that an HTMLPanel built from a file URL shows that file's text in a read-only HTML pane,
 * and that a URL to a file that does not exist fails in the constructor.
 */
package net.sourceforge.cyvodex.about;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.text.Document;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The about panel shows an HTML document.
 */
class HTMLPanelTest {

    @Test
    void panelShowsHtmlFile( @TempDir Path dir ) throws Exception {
        Path file = dir.resolve( "about.html" );
        Files.writeString( file, "<html><body><h1>About</h1><p>Version 1.0</p></body></html>" );
        HTMLPanel panel = new HTMLPanel( file.toUri().toURL() );
        // Waits at most 100 polls of 50 ms, about 5 seconds, for the document to get content, so a
        // slow load fails the assertion below instead of hanging.
        for( int i = 0; i < 100 && panel.pane.getDocument().getLength() == 0; i++ ) {
            Thread.sleep( 50 ); // HTML is loaded in the background
        }
        Document doc = panel.pane.getDocument();
        String text = doc.getText( 0, doc.getLength() );
        assertTrue( text.contains( "Version 1.0" ), text );
        assertTrue( panel.pane.getContentType().startsWith( "text/html" ) );
        assertFalse( panel.pane.isEditable() );

        // The constructor must throw even though the content itself loads later.
        assertThrows( IOException.class, () -> new HTMLPanel( dir.resolve( "missing.html" ).toUri().toURL() ) );
    }
}
