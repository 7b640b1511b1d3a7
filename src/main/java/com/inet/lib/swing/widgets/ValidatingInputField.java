package com.inet.lib.swing.widgets;

import com.inet.lib.log.LogMessage;
import com.inet.lib.swing.api.InputConstraint;
import com.inet.lib.swing.api.ValidatingEditor;
import com.inet.lib.swing.event.ValidatingMediator;
import com.inet.lib.swing.event.ValidationEvent;
import com.inet.lib.swing.event.ValidationListener;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A prepared JTextPane that supports the restriction on allowed chars in a text field. It also verifies the input if
 * a {@link com.inet.lib.swing.api.InputConstraint} is given. This implementation also allows to check for a maximum number of chars in
 * the text.
 *
 */
public abstract class ValidatingInputField extends JTextPane implements ValidatingEditor
{
	/**
	 * The color to use for 'invalid' regions of the text.
	 */
	private Color errorColor;
	
	/**
	 * The message describing why the text contents is not 'valid', or null if it is valid.
	 */
	private LogMessage validityMessage;
	
	/**
	 * Reference to the internally used <code>StyledDocument</code>.
	 */
	private DefaultStyledDocument styledDocument;

	/**
	 * Reference to the <code>AttributeSet</code> for the document.
	 */
	private SimpleAttributeSet attributes;
	
	/**
	 * Reference to a <code>InputConstraint</code> when such a constraint is currently set.
	 */
	private InputConstraint constraint;
	
	/**
	 * Maximum number of allowed characters in the input field. A value of 0 indicates no limitation.
	 */
	private int maximumLength;
	
	/**
	 * Reference to the internally used <code>ValidatingMediator</code>.
	 */
	private ValidatingMediator mediator;
	
	/**
	 * Internal flag to detect the special case of being emptied by setting a new and empty content via calling
	 * <code>setText()</code>. When this flag is set, no user input was made to clear the text. If that text was marked
	 * as valid by the subclass, the whole object must be marked as valid.
	 */
	private boolean emptiedByText;
	
	/**
	 * Constructs a new ValidatingInputField component.
	 *
	 * @param	errorColor		The color to use for invalid regions of the text
	 */
	public ValidatingInputField(Color errorColor)
	{
		// The document is replaced before styledDocument is cast. The cast holds only because
		// ValidatingDocument extends DefaultStyledDocument.
		super();
		
		// Prepare the internal data structures
		setDocument(new ValidatingDocument());
		setBorder(new BevelBorder(BevelBorder.LOWERED));
		styledDocument = (DefaultStyledDocument)getDocument();
	    attributes = new SimpleAttributeSet();
	    constraint = null;
	    
	    // Prepare the control behaviour
	    this.errorColor = errorColor;
	    this.maximumLength = 0;
	    this.validityMessage = null;
	    mediator = new ValidatingMediator();
	    
	    // The attribute set starts with the current foreground, which is used for valid text.
	    StyleConstants.setForeground(attributes, getForeground());  
	}
	
	/**
	 * Sets the maximum number of characters allowed by this component. If set to zero, the number of chars is not
	 * limited at all.
	 *
	 * @param	newMaxLength			The new maximum number of chars
	 */
	public void setMaximumLength(int newMaxLength)
	{
		maximumLength = newMaxLength;
	}
	
	/**
	 * Returns the maximum length of the input field (in number of chars allowed). A value of 0 indicates no limit.
	 * 
	 * @return	The maximum number of allowed characters.
	 */
	public int getMaximumLength() {
		return maximumLength;
	}
	
	/**
	 * Returns the number of character in this widget.
	 * 
	 *  @return 	The number of chars in this widget (as reported from the internal document).
	 */
	public int getLength() {
		return styledDocument.getLength();
	}
	
	/**
	 * Adds a <code>ValidationListener</code> to the internal mediator
	 * object. Only add <b>one</b> observer. Otherwise <b>no</b> validation
	 * status changes can be observed. 
	 *
	 * @param l reference to a <code>ValidationListener</code>
	 */
	@Override
    public void addValidationListener(ValidationListener l) {
		mediator.addValidationListener(l);
	}
	
	/**
	 * Removes the specified <code>ValidationListener</code> from the internal
	 * mediator.
	 *
	 * @param l reference to a <code>ValidationListener</code> to remove
	 */
	@Override
    public void remValidationListener(ValidationListener l) {
		mediator.remValidationListener(l);
	}
	
	/**
	 * Sets the <code>InputConstraint</code> to use.
	 *
	 * @param	newConstraint	The input constraint to use.
	 */
	public void setConstraint(InputConstraint newConstraint)
	{
		// Null is rejected, so once a constraint is set it can be replaced but never cleared.
		if (newConstraint == null) throw new IllegalArgumentException();
		constraint = newConstraint;
	}
	
	/**
	 * Returns true if and only if the container with focus cycle root has a focus cycle policy which specifies that this container's children must be searched in a cyclic order.
	 *
	 * @return always <b>false</b>
	 */
	@Override
    public boolean isFocusCycleRoot() { return false; }
	
	/**
	 * Returns true for JInternalFrame and any lightweight components that need to participate in the focus cycle.
	 * Returns false for all other heavyweight components (they shouldn't get key events from normal operation anyway).
	 *
	 * @return always <b>false</b>
	 */
	@Override
    public boolean isManagingFocus() { return false; }
	
	/**
	 * Returns true if and only if the current state of the
	 * input is valid.
	 *
	 * @return true if and only if the input is valid
	 */
	@Override
    public boolean isValidInput()
	{
		// Reflects only the last retestInput. Before the first edit the message is null, so the
		// input counts as valid.
		return validityMessage == null;
	}

	/**
	 * Returns the message describing the invalid input.
	 *
	 * @return the message, or <b>null</b> if the input is valid
	 */
    public LogMessage getValidityMessage()
	{
		return validityMessage;
	}
	
	/**
	 * Sets the current text color of this text field.
	 * When the color is changed, the whole content is repainted in the correct color.
	 *
	 * @param	fgcol	The new text color for this widget
	 */
	@Override
    public void setForeground(Color fgcol)
	{
		super.setForeground(fgcol);
		// isValid is the AWT layout-validity check, not isValidInput. The null check matters
		// because the superclass constructor can call this method before attributes exists.
		if (isValid() && attributes != null) {
			StyleConstants.setForeground(attributes, getForeground());
			styledDocument.setCharacterAttributes(0, styledDocument.getLength(), attributes, false);
		}
	}
	
	/**
	 * Changes the errorColor to the new value.
	 * When the value is changed the whole content of the text field is repainted in the correct color.
	 * Also if a <code>null</code> color is passed, the <code>Color.red</code> is set.
	 *
	 * @param errCol the new color for invalid regions of this widget
	 */
	public void setErrorColor(Color errCol)
	{
		errorColor = errCol != null ? errCol : Color.red;
		// Again the layout-validity check from AWT, not the input validity.
		if (!isValid()) {
			StyleConstants.setForeground(attributes, errorColor);
			styledDocument.setCharacterAttributes(0, styledDocument.getLength(), attributes, false);
		}
	}

	/**
	 * Returns this widgets current error color.
	 *
	 * @return	The current error color to mark invalid regions in the widget
	 */
	public Color getErrorColor() { return errorColor; }
	
	/**
	 * Sets the enabled state of this text field.
	 * If this text field should be read-only, use the {@link #setEditable(boolean)} method instead.
	 *
	 * @param enabled true, if the text field should be enabled
	 */
	@Override
    public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Recolors with the current message, so enabling again brings back the error or normal
		// color.
		applyValidationStyle(validityMessage);
	}
	
	/**
	 * Returns the characters that are allowed to be entered into the text input.
	 *
	 * @return a String that contains all allowed characters
	 */
	protected abstract String allowedChars();
	
	/**
	 * Tests if the text entered into this text field is 'valid'. Such a 'valid' status must be checked by implementing
	 * each class individually. Calling <code>retestInput()</code> in an
	 * reimplementation of this method triggers endless recursion and crashes the program.
	 *
	 * @return a Message object to log about the invalid input or <b>null</b>, if the input is valid
	 */
	protected abstract LogMessage approve();
	
	/**
	 * Requests a new test of the current editor contents by calling the
	 * <code>approve</code> method. Depending on the result, the current
	 * validity flag is set and when the approve test returns true, the given
	 * <code>InputConstraints</code> are tested, too.
	 * This method is used when the non validating input is changed and not
	 * only when the user enters some chars into the field.
	 */
	public final void retestInput()
	{
		LogMessage lastValidityMessage = validityMessage;
		validityMessage = approve();
		
		// The constraint is consulted only when approve passes, and it receives this field.
		if ((validityMessage == null) && (constraint != null)) {
			validityMessage  = constraint.confirmInput(this);
		}
		
		applyValidationStyle(validityMessage);
		// This compares references. A new message object with the same content still fires an
		// event, while null followed by null does not.
		if (lastValidityMessage != validityMessage) {
			mediator.fireValidationEvent(ValidationEvent.create(this, validityMessage));
		}
	}
	
	/**
	 * Depending on the validity status and on the enabled status all chars
	 * contained in the document are set to one of the default color scheme
	 */
	private void applyValidationStyle(LogMessage validMessage) {
		if (isEnabled()) {
			if (validMessage == null) {
				// Text longer than maximumLength gets the error color but leaves validityMessage
				// null, so isValidInput stays true. For example, with a maximum of 5, six
				// characters are red yet valid.
				if (maximumLength > 0) {
					if (styledDocument.getLength() > maximumLength) {
						StyleConstants.setForeground(attributes, getErrorColor());
					} else {
						StyleConstants.setForeground(attributes, getForeground());
					}
				} else {
					StyleConstants.setForeground(attributes, getForeground());
				}
			} else { 
				StyleConstants.setForeground(attributes, getErrorColor());
			}
		} else {
			StyleConstants.setForeground(attributes, getDisabledTextColor());
		}
		// The whole text gets one color. Passing false merges the foreground into the existing
		// attributes instead of replacing them.
		styledDocument.setCharacterAttributes(0, styledDocument.getLength(), attributes, false);
    }

	/**
	 * Sets this components contents to the passed String. Internally, the method checks, whether the string is emtpy or
	 * not and sets up the internal flag that decides about 'dependent' revalidation checks. That are checks which must
	 * occur after a revalidation of the contents (when the new contents is considered 'valid' but containes no value).
	 *
	 * @param t The new contents of this field
	 */
	@Override
	public void setText(String t) {
		emptiedByText = (t == null || t.length() == 0);
		super.setText(t);
	}
	
	/**
	 * 'Internal' <code>DefaultStyledDocument</code> implementation for the editor
	 * class that manages insertion and deletion of the content in a far more
	 * intelligent way as it would be implemented for a 'normal' subclassing of a
	 * <code>JTextPane</code>
	 */
	private class ValidatingDocument extends DefaultStyledDocument
	{
	    /**
	     * A null string is ignored. If any character is not allowed, the whole string is dropped
	     * silently, so pasting "12a" with only digits allowed inserts nothing. Length is not
	     * limited here.
	     */
	    @Override
	    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
	    {
	        // Don't do anything when no chars are to be inserted
	        if (str == null) return;
	        
	        // See if the String can be inserted, reject it if any char is not allowed
	        for (int i = 0; i < str.length(); i++) {
	            if (allowedChars().indexOf(str.charAt(i)) == -1) {
	                return;
	            }
	        }

	        // Insert the content and re evaluate the content (input)
	        super.insertString(offs, str, a);
	        // Runs after the document holds the new text, so approve sees the result of the
	        // insertion.
	        retestInput();
	    }

	    @Override
	    public void remove(int offs, int len) throws BadLocationException
	    {
	        // Let all the other classes remove this content...
	        super.remove(offs, len);

	        // clear the 'emptiedByText' flag and retest the remaining input
	        emptiedByText = false;
	        // Every removal clears emptiedByText before revalidation.
	        retestInput();
	    }
	}
}
