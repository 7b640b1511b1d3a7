/*
 * A status bar panel that acts as a LogHandler: info, error, warn and debug each put a level icon
 * in the left label and the message in the centre label, replacing the previous message, and reset
 * clears both.
 */
package com.inet.lib.swing.widgets;

import com.inet.lib.core.LibBase;
import com.inet.lib.core.LibConstants;
import com.inet.lib.core.LogHandler;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Text line showing logging messages.
 */
public class StatusLine extends JPanel implements LogHandler {

    private JLabel iconLabel;

    private JLabel textLabel;

    
    public StatusLine() {
        
        // The 5-pixel horizontal gap separates the icon label from the text label.
        super(new BorderLayout(5, 0));
        initComponents();
        
    }


    private void initComponents() {
        
        setName("StatusLine");
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        
        iconLabel = new JLabel();
        textLabel = new JLabel(" ") {
          
            /**
             * This class's implementation ensues that empty/null text is replaced by
             * a single blank, so every call to setText() will as well update 
             * the getPreferredSize() of this JLabel
             * 
             * @param text
             */
            public void setText(String text) {
            
                // A single blank stands in for null or empty text, so the label keeps the height
                // of one line and the bar does not collapse.
                super.setText((text == null || text.length() == 0) ? " " : text);
                
            }
        };

        add(iconLabel, BorderLayout.WEST);
        add(textLabel, BorderLayout.CENTER);
        textLabel.setIcon(LibBase.getInstance().getIcon(LibConstants.ICON_EMPTY));

    }


    public void info(String msg) {
        
        iconLabel.setIcon(LibBase.getInstance().getIcon("info_14.png"));
        textLabel.setText(msg);

    }


    public void error(String msg) {
        
        iconLabel.setIcon(LibBase.getInstance().getIcon("error_14.png"));
        textLabel.setText(msg);

    }


    public void warn(String msg) {
        
        iconLabel.setIcon(LibBase.getInstance().getIcon("warning_14.png"));
        textLabel.setText(msg);

    }
    
    
    public void debug(String msg) {
        
        iconLabel.setIcon(LibBase.getInstance().getIcon("debug_14.png"));
        textLabel.setText(msg);

    }
    
    
    public void reset() {
        
        iconLabel.setIcon(LibBase.getInstance().getIcon(LibConstants.ICON_EMPTY));
        // The blank keeps the bar's height after a reset.
        textLabel.setText(" ");

    }
    

}
