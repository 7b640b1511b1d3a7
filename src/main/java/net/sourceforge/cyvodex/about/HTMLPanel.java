package net.sourceforge.cyvodex.about;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A panel that displays a document in an <code>JEditorPane</code>
 * component.
 */
public class HTMLPanel extends JPanel {

    JEditorPane pane;


    /**
     * Create a HTML panel that shows the document, described
     * by the <code>url</code>.
     * @param url The URL of document to show.
     * @exception IOException An error occured while reading the document.
     */
    public HTMLPanel(URL url) throws IOException {
        super(new BorderLayout());
        // An unreadable URL throws IOException here, so no panel is created.
        pane = new JEditorPane(url);
        // Read-only display; users cannot edit the document.
        pane.setEditable(false);
        JScrollPane scroller = new JScrollPane(pane);
        // Center region makes the scroller fill the panel.
        add(scroller, BorderLayout.CENTER);
    }
}
