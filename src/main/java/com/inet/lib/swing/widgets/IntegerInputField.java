package com.inet.lib.swing.widgets;

import com.inet.lib.core.LibBase;
import com.inet.lib.log.LogMessage;

import java.awt.Color;

/**
 * An input field for integer values with or without positive number range.
 */
public class IntegerInputField extends ValidatingInputField {
    
    /**
     * Only digits, so the minus sign cannot be typed; used while the minimum is 0 or above.
     */
    private final static String ALLOWED_POSITIVE = "1234567890";
    
    /**
     * Adds the minus sign; used while negative values are inside the range.
     */
    private final static String ALLOWED_NORMAL = "-1234567890";

    private long minimum;
    
    private long maximum;
    
    /**
     * Returned by getValue() whenever the text is empty, unparsable or out of range.
     */
    private long defaultValue;
    
    private LogMessage missingMessage;
    
    private LogMessage invalidFormatMessage;
    
    private LogMessage rangeMessage;
    
    private String allowedCharSet;

    
    /**
     * Create a new input field with an initial value of 0 and no range, putting
     * a tooltip if the input does not comply with the rules.
     */
    public IntegerInputField() {
        
        // Init is false, so the field starts empty and getValue() answers 0 until a valid number
        // is typed.
        this(0, false, Long.MIN_VALUE, Long.MAX_VALUE, Color.red);
        
    }

    
    /**
     * Create a new input field with the given initial value and no range, putting
     * a tooltip if the input does not comply with the rules.
     * 
     * @param initial
     *      initial value
     * @param errcol
     *      color to show error in
     */
    public IntegerInputField(long initial, Color errcol) {
        
        this(initial, true, Long.MIN_VALUE, Long.MAX_VALUE, errcol);
        
    }

    
    /**
     * Create a new input field without an initial value and the given range, putting
     * a tooltip if the input does not comply with the rules.
     * 
     * @param imin
     *      minimum limit
     * @param imax
     *      maximum limit
     */
    public IntegerInputField(long imin, long imax) {
        
        // Clamps 0 into the range to get the default, e.g. (5, 10) gives 5, (-10, -3) gives -3 and
        // (-5, 5) gives 0. The field starts empty.
        this(Math.max(Math.min(imax, 0), imin), false, imin, imax, Color.red);
        
    }
    
    
    /**
     * Create a new input field with the given value without no range limitations, 
     * putting a tooltip if the input does not comply with the rules.
     * 
     * @param init
     *      initialize with the default initial value
     * @param initial
     *      initial value
     */
    public IntegerInputField(long initial, boolean init) {

    	this(initial, init, Long.MIN_VALUE, Long.MAX_VALUE, Color.red);
    	
    }
    
    
    /**
     * Create a new input field with the given limitations, putting
     * a tooltip if the input does not comply with the rules.
     * 
     * @param initial
     *      initial value
     * @param init
     *      initialize with the default initial value
     * @param imin
     *      minimum limit
     * @param imax
     *      maximum limit
     */
    public IntegerInputField(long initial, boolean init, long imin, long imax) {

    	this(initial, init, imin, imax, Color.red);
    	
    }
    
    
    /**
     * Create an input field to accept only integer values.
     * 
     * @param initial
     *      initial value
     * @param init
     *      whether to initialize with the initial value or not. If <code>true</code>, then
     *      the resulting text-field will show this value
     * @param  imin
     *      lower limit for values
     * @param imax
     *      upper limit for values
     * @param errcol
     *      background color to show if the input is invalid
     */
    public IntegerInputField(long initial, boolean init, long imin, long imax, Color errcol) {

        super(errcol);
        
        minimum = imin;
        
        maximum = imax;
        
        defaultValue = initial;
        
        missingMessage = new LogMessage(2, 
                                        LibBase.getInstance().msg("inet.lib.missingcontent"));
        
        invalidFormatMessage = new LogMessage(2, 
                LibBase.getInstance().msg("inet.lib.invalidformat"));
        
        // The range text is built from the current bounds, so both setters rebuild it.
        rangeMessage = new LogMessage(2, 
                LibBase.getInstance().msg("inet.lib.valuenotinrange",
                                          new Long(minimum), new Long(maximum)));

        // A non-negative minimum makes a minus sign useless, so it is filtered out at input.
        if (minimum >= 0)
            allowedCharSet = ALLOWED_POSITIVE;
        else
            allowedCharSet = ALLOWED_NORMAL;
        
        if (init)
            setValue(initial);

        // Runs even when init is false, so an empty field is checked against approve() from the
        // start.
        retestInput();
    }
    
    
    /**
     * Set a minimum value for this field.
     * 
     * @param  newmin
     *      the new minimum for this field
     */
    public void setMinimum(long newmin) {
    
        minimum = newmin;
        
        // Keeps minimum <= maximum, e.g. setMinimum(10) with maximum 5 leaves the range 5..10.
        if (minimum > maximum) swapBounds();

        rangeMessage.setMessage(LibBase.getInstance().msg("inet.lib.valuenotinrange",
                                                          new Long(minimum), new Long(maximum)));

        // Recomputed after the swap because the minimum may have changed.
        if (minimum >= 0)
            allowedCharSet = ALLOWED_POSITIVE;
        else
            allowedCharSet = ALLOWED_NORMAL;
        
        retestInput();
        
    }
    
    
    /**
     * Get this input field's lower limit.
     * 
     * @return 
     *      the minimum bound for this input field's value
     */
    public long getMinimum() {
    
        return minimum;
        
    }

    
    /**
     * Set a maximum value for this field.
     * 
     * @param  newmax
     *      the new maximum for this field
     */
    public void setMaximum(long newmax) {
    
        maximum = newmax;
        
        // Same swap as in setMinimum, e.g. setMaximum(-1) with minimum 0 leaves the range -1..0.
        if (maximum < minimum) swapBounds();

        rangeMessage.setMessage(LibBase.getInstance().msg("inet.lib.valuenotinrange",
                                                          new Long(minimum), new Long(maximum)));
        
        if (minimum >= 0)
            allowedCharSet = ALLOWED_POSITIVE;
        else
            allowedCharSet = ALLOWED_NORMAL;
        
        retestInput();
        
    }
    
    
    /**
     * Get this input field's upper limit.
     * 
     * @return 
     *      the maximum bound for this input field's value
     */
    public long getMaximum() {
    
        return maximum;
        
    }
    
    
    /**
     * Forbidden method, throw UnsupportedOperationException.
     */
    @Override
    public final void setText(String text) {

        // Raw text access is blocked; values go through setValue() and getValue(), and this class
        // reads the text with super.getText().
        throw new UnsupportedOperationException();
        
    }
    
    
    /**
     * Forbidden method, throw UnsupportedOperationException.
     */
    @Override
    public final String getText() {
        
        throw new UnsupportedOperationException();
        
    }

    
    /**
     * Set the value of this input field.
     * 
     * @param newvalue
     *      the value to display
     */
    public void setValue(long newvalue) {
        
        // Not clamped: an out-of-range value is still shown and then flagged by approve().
        super.setText("" + newvalue);
        
        retestInput();
        
    }
    
    
    /**
     * Get the value of this input field.
     * 
     * @return
     *      the value of this IntegerInputField or the initial value if
     *      no valid content is set
     */
    public long getValue() {
        
        try {
            
            // The text is never thrown back; a parse failure or a value outside the bounds gives
            // defaultValue.
            long parseLong = Long.parseLong(super.getText());
            if (parseLong >= minimum && parseLong <= maximum)
                return parseLong;
            else
                return defaultValue;
        
        } catch (NumberFormatException e) {
        
            return defaultValue;
            
        }
        
    }
    
    
    /**
     * Convenient toString(): return getValue() as a String.
     */
    public String toString() {

        // Shows the default value, not the typed text, while the input is invalid.
        return "" + getValue();
        
    }
    

    /**
     * @see com.inet.lib.swing.widgets.ValidatingInputField#allowedChars()
     */
    protected String allowedChars() {
        
        return allowedCharSet;
        
    }
    
    
    /**
     * @see com.inet.lib.swing.widgets.ValidatingInputField#approve()
     */
    protected LogMessage approve() {

        String text = super.getText();
        // Empty text reports missing content; a lone "-" or a number beyond the long range reports
        // a bad format. Null means the input is valid.
        if (text.length() > 0) {
            try {
                
                long parseLong = Long.parseLong(text);
                if (parseLong >= minimum && parseLong <= maximum)
                    return null;
                else
                    return rangeMessage;
                
            } catch (NumberFormatException e) {
            
                return invalidFormatMessage;
                
            }
        }
        
        return missingMessage;
    }
    
    
    /**
     * Swap interval bounds on error.
     */
    private void swapBounds() {
        
        // Exchanges the two bounds, so whichever setter ran, the smaller value becomes the
        // minimum.
        long temp = minimum;
        
        minimum = maximum;
        
        maximum = temp;
        
    }

}
