/*
 * A formatted text field for numbers that turns its background red and pops up a range tooltip
 * while the typed text lies outside optional bounds. Every insert or remove in the document
 * reaches the inner listener, which calls updateBackground; that checks the text with isValueValid
 * and then shows or hides the popup. Losing focus or moving the mouse over the field also hides
 * the popup. The tooltipPopup field holds at most one popup at a time. The bound setters only
 * store values, so new bounds take effect at the next edit of the text.
 */
package com.inet.lib.swing.widgets;

import com.inet.lib.core.LibBase;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputAdapter;

public class NumberField extends JFormattedTextField {

    public static final int INTEGER_STYLE = 0;
    public static final int NUMBER_STYLE = 1;

    private Color invalidBackground = new Color(255, 179, 179);
    private Number minValue;
    private boolean minInclusive;
    private Number maxValue;
    private boolean maxInclusive;
    private NumberFieldListener listener;
    private Popup tooltipPopup;

    public NumberField() {

        this(NumberFormat.getIntegerInstance());
    }

    public NumberField(int style) {

        this(style == INTEGER_STYLE ? NumberFormat.getIntegerInstance() : NumberFormat.getNumberInstance());
    }

    public NumberField(NumberFormat format) {

        super(format);
        // COMMIT keeps the current text when focus is lost: text that parses becomes the value,
        // and unparseable text stays visible rather than being reverted.
        setFocusLostBehavior(JFormattedTextField.COMMIT);
        setColumns(10);
        // Grouping is turned off on the passed format object itself, so a caller that shares that
        // instance sees the change as well.
        format.setGroupingUsed(false);
        listener = new NumberFieldListener();
        addMouseListener(listener);
        addMouseMotionListener(listener);
        getDocument().addDocumentListener(listener);
        addFocusListener(listener);
    }

    private class NumberFieldListener extends MouseInputAdapter implements FocusListener, DocumentListener {

        /**
         * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
         */
        public void changedUpdate(DocumentEvent e) {

            // ignore format changes
        }

        /**
         * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
         */
        public void insertUpdate(DocumentEvent e) {

            updateBackground();
        }

        /**
         * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
         */
        public void removeUpdate(DocumentEvent e) {

            updateBackground();
        }

        /**
         * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
         */
        public void focusGained(FocusEvent e) {

            // nothing
        }

        /**
         * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
         */
        public void focusLost(FocusEvent e) {

            hideTooltip();
        }

        /**
         * @see javax.swing.event.MouseInputListener#mousePressed(java.awt.event.MouseEvent)
         */
        public void mousePressed(MouseEvent e) {

            if (!hasFocus()) {
                // A press on an unfocused field is followed by focus handling that can move the
                // caret, so the position from before the press is saved here.
                final int caretPosition = getCaretPosition();
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {

                        // The saved position is applied later on the event thread, and only if it
                        // still fits the document, which may have become shorter in the meantime.
                        if (caretPosition >= 0 && caretPosition <= getDocument().getLength()) {
                            setCaretPosition(caretPosition);
                        }
                    }
                });
            }
        }

        /**
         * @see javax.swing.event.MouseInputListener#mouseMoved(java.awt.event.MouseEvent)
         */
        public void mouseMoved(MouseEvent e) {

            hideTooltip();
        }
    }

    private void updateBackground() {

        if (isValueValid()) {
            // A valid value brings back the look-and-feel background that matches the enabled
            // state, replacing the red tint.
            setBackground(isEnabled() ? UIManager.getColor("TextField.background") : UIManager.getColor("TextField.inactiveBackground"));
            hideTooltip();
        } else {
            setBackground(invalidBackground);
            showTooltip();
        }
    }

    private void showTooltip() {

        // The popup needs a bound to describe and text that parses, so empty or garbled input gets
        // the red background but no tooltip.
        if ((minValue == null) && (maxValue == null)) {
            return; // no range given
        }

        if (parseValue() == null) {
            return; // no value entered
        }

        if (tooltipPopup != null) {
            return; // tooltip is already shown
        }

        // getLocationOnScreen works only on a component that is showing, and the popup appears
        // only for the field that owns the focus, 2 pixels below its bottom edge.
        if (isDisplayable() && isShowing() && isFocusOwner()) {
            JToolTip toolTip = new JToolTip();

            toolTip.setTipText(buildTooltipText());

            Point screenPoint = getLocationOnScreen();

            tooltipPopup = PopupFactory.getSharedInstance().getPopup(this, toolTip, screenPoint.x, screenPoint.y + getHeight() + 2);
            tooltipPopup.show();
        }
    }

    private void hideTooltip() {

        if (tooltipPopup != null) {
            tooltipPopup.hide();
            tooltipPopup = null;
        }
    }

    /**
     * Falls ein Maximalwert, aber kein Minimalwert existieren soll, so ist
     * 'pMinValue' einfach auf null zu setzen.<br/>
     * 
     * @param pMinValue schon fertig geparster Wert, also bspw. ein
     *            BigInteger-Objekt.
     * @param pMinInclusive ist die Grenze mit berüchsichtigt?
     */
    public void setMinValue(final Number pMinValue, final boolean pMinInclusive) {

        minValue = pMinValue;
        minInclusive = pMinInclusive;
    }

    /**
     * Falls ein Minimalwert, aber kein Maximalwert existieren soll, so ist
     * 'pMaxValue' einfach auf null zu setzen.<br/>
     * 
     * @param pMaxValue schon fertig geparster Wert, also bspw. ein
     *            BigInteger-Objekt.
     * @param pMaxInclusive ist die Grenze mit berüchsichtigt?
     */
    public void setMaxValue(final Number pMaxValue, final boolean pMaxInclusive) {

        maxValue = pMaxValue;
        maxInclusive = pMaxInclusive;
    }

    /**
     * Liefert einen Tooltiptext, der die eingebene Grenze anzeigen soll.<br/>
     * 
     * @return der (HTML-)Text
     */
    private String buildTooltipText() {

        String message = null;

        if ((minValue != null) && (maxValue != null)) {
            // Interval notation: an inclusive bound faces inward and an exclusive one outward, so
            // an inclusive 0 and an exclusive 10 render as "[0" and "10[".
            int minChar = minInclusive ? '[' : ']';
            int maxChar = maxInclusive ? ']' : '[';
            String msgId = "inet.lib.valuenotinrange";
            String minText = "<b>" + (char) minChar + formatNumber(minValue) + "</b>";
            String maxText = "<b>" + formatNumber(maxValue) + (char) maxChar + "</b>";
            message = LibBase.getInstance().msg(msgId, minText, maxText);
        } else {
            if (minValue != null) {
                // With only one bound, the inclusive flag picks the message key, and the value
                // goes in as the second argument after an empty one.
                String msgId = minInclusive ? "inet.lib.notgreaterequal" : "inet.lib.notgreater";
                String valText = "<b>" + formatNumber(minValue) + "</b>";
                message = LibBase.getInstance().msg(msgId, "", valText);
            } else if (maxValue != null) {
                String msgId = maxInclusive ? "inet.lib.notlowerequal" : "inet.lib.notlower";
                String valText = "<b>" + formatNumber(maxValue) + "</b>";
                message = LibBase.getInstance().msg(msgId, "", valText);
            }
        }

        // The result is null only when neither bound is set, a case that showTooltip has already
        // ruled out.
        return message == null ? message : ("<html>" + message + "</html>");
    }

    private String formatNumber(final Number number) {

        try {
            return getFormatter().valueToString(number);
        } catch (ParseException e) {
            // If the formatter cannot render the bound, it appears as empty text in the message.
            return "";
        }
    }

    private boolean isValueValid() {

        Number value = parseValue();
        
        if (value == null) {
            // Blank text counts as valid and non-blank text that fails to parse counts as invalid,
            // so clearing the field never turns it red.
            if (getText().trim().length()>0) return false;
        } else {
            // Both sides are compared as doubles. With an exclusive minimum of 5, the input 5
            // gives 5 <= 5 and is rejected; with an inclusive minimum of 5 it passes.
            double d = value.doubleValue();

            if (minValue != null) {
                // negative: minimum erlaubt
                if (minInclusive? (d < minValue.doubleValue()) : (d <= minValue.doubleValue())) {
                    return false;
                }
            }

            if (maxValue != null) {
                // negative: maximum erlaubt
                if (maxInclusive? (d > maxValue.doubleValue()) : (d >= maxValue.doubleValue())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    public void setEnabled(boolean pEnable) {

        super.setEnabled(pEnable);
        if (!pEnable) {
            // Only disabling changes the background here; after enabling, the colour is set again
            // by updateBackground at the next edit.
            setBackground(UIManager.getColor("TextField.inactiveBackground"));
        }
    }

    private Number parseValue() {

        try {
            // A ParseException becomes null, which callers read as "no value entered".
            return (Number)(getFormatter().stringToValue(getText()));
        } catch (ParseException pe) {
            return null;
        }
    }

    public Number getNumber() {

        // This yields null for blank, unparseable or out-of-range text. It parses the current text
        // again instead of using the committed value, so uncommitted edits count.
        if (isValueValid()) {
            try {
                return (Number)(getFormatter().stringToValue(getText()));
            } catch (ParseException pe) {
            }
        }
        return null;
    }

    public void setNumber(Number number) {

        // setValue goes through the formatter and changes the document, which fires the listener
        // and updates the background and tooltip.
        setValue(number);
    }

    public void setNumber(int number) {

        setNumber(new Integer(number));
    }

    public void setNumber(long number) {

        setNumber(new Long(number));
    }

    public void setNumber(float number) {

        setNumber(new Float(number));
    }

    public void setNumber(double number) {

        setNumber(new Double(number));
    }

}
