/*
 * Marks a text field as undetermined, a "tristate", by tinting its background, and clears that
 * mark when the text is edited. A document listener calls setTristate(false) on every insert or
 * remove, so text must be set before setTristate(true), or the mark is lost at once.
 */
package com.inet.lib.swing.widgets;

import com.inet.lib.swing.LaF;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A simple text field which supports the tristate interface.
 * 
 */
public class TristateTextField extends JTextField implements TristateComponent {

    private static final long serialVersionUID = 1L;

    private boolean tristate;
    private Color defaultBackground;
    
    /**
     * Create tristate field.
     * 
     * @param text see {@link JTextField}.
     */
    public TristateTextField(String text) {
        super(text);
        tristate = false;
        getDocument().addDocumentListener(new TristateResetListener());
        // This is read once, here. When the key is absent the value is null, and
        // setTristate(false) then leaves whatever background is current.
        defaultBackground=UIManager.getColor("TextField.background");
    }

    /**
     * Create tristate field.
     * 
     */
    public TristateTextField() {
        super();
        tristate = false;      
        getDocument().addDocumentListener(new TristateResetListener());
        defaultBackground=UIManager.getColor("TextField.background");
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.lib.swing.widgets.TristateComponent#isTristate()
     */
    @Override
    public boolean isTristate() {
        return tristate;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.lib.swing.widgets.TristateComponent#setTristate(boolean)
     */
    @Override
    public void setTristate(boolean value) {
        if (value) {
            tristate = true;
            setBackground(LaF.CLR_GRADIENT_BRIGTHER);
        } else {
            tristate = false;
            if(defaultBackground!=null)
                setBackground(defaultBackground);
        }
    }
    
    class TristateResetListener implements DocumentListener {

        @Override
        public void insertUpdate(DocumentEvent e) {
            // Any insertion, including one made by setText, ends the tristate and restores the
            // default background.
            setTristate(false);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            setTristate(false);
        }

        /**
         * Attribute-only changes are ignored, so they keep the tristate.
         */
        @Override
        public void changedUpdate(DocumentEvent e) {}
                
    }
}
