/*
 * Numeric input field for a double that must lie between an inclusive minimum and maximum. Callers
 * read and write it only through setValue and getValue, because setText and getText throw. approve
 * checks the text: empty text gives the missing-content message, unparsable text the format
 * message, an out-of-range value the range message, and an accepted value null. The bound setters
 * keep minimum at or below maximum, refresh the range message text and the allowed characters, and
 * then retest the current input.
 */
package com.inet.lib.swing.widgets;

import com.inet.lib.core.LibBase;
import com.inet.lib.log.LogMessage;

import java.awt.Color;

/**
 *
 * An input field which accepts double values within a range.
 *
 */
public class DoubleInputField extends ValidatingInputField {

  //class constants

  private static final String ALLOWED_NORMAL = "-.1234567890";
  /**
   * Without the minus sign, so no negative number can be typed.
   */
  private static final String ALLOWED_POSITIVE = ".1234567890";

  //instance variables

  private double minimum;
  private double maximum;

  private LogMessage missingContentMessage;
  private LogMessage invalidFormatMessage;
  private LogMessage rangeMessage;

  private String allowedCharSet;

  //constructors

  public DoubleInputField() {
    this(0d, false, -Double.MAX_VALUE, Double.MAX_VALUE, Color.red);
  }

  public DoubleInputField(double initial, Color errcol) {
    this(initial, true, -Double.MAX_VALUE, Double.MAX_VALUE, errcol);
  }

  public DoubleInputField(double imin, double imax) {
    this(Math.max(Math.min(imax, 0d), imin), false, imin, imax, Color.red);
  }

  public DoubleInputField(double initial, boolean init) {
    this(initial, init, -Double.MAX_VALUE, Double.MAX_VALUE, Color.red);
  }

  public DoubleInputField(double initial, boolean init, double imin, double imax) {
    this(initial, init, imin, imax, Color.red);
  }

  public DoubleInputField(double initial, boolean init, double imin, double imax, Color errcol) {
    super(errcol);

    minimum = imin;
    maximum = imax;

    missingContentMessage = new LogMessage(2,
        LibBase.getInstance().msg("inet.lib.missingcontent"));
    invalidFormatMessage = new LogMessage(2,
        LibBase.getInstance().msg("inet.lib.invalidformat"));
    rangeMessage = new LogMessage(2,
        LibBase.getInstance().msg("inet.lib.valuenotinrange", minimum, maximum));

    // The minus sign is allowed only when the minimum is negative. The check looks at the minimum
    // alone.
    if(minimum>=0) allowedCharSet = ALLOWED_POSITIVE;
    else allowedCharSet = ALLOWED_NORMAL;

    if(init) setValue(initial);
    retestInput();
  }

  //public methods

  public void setMinimum(double newmin) {
    minimum = newmin;
    // Bounds are swapped rather than rejected. With min 0 and max 10, setMinimum(20) gives min 20
    // > 10, so after the swap min is 10 and max is 20: the new value becomes the maximum.
    if(minimum>maximum) swapBounds();
    rangeMessage.setMessage(LibBase.getInstance().msg("inet.lib.valuenotinrange", minimum, maximum));
    if(minimum>=0) allowedCharSet = ALLOWED_POSITIVE;
    else allowedCharSet = ALLOWED_NORMAL;
    retestInput();
  }

  public double getMinimum() {
    return minimum;
  }

  public void setMaximum(double newmax) {
    maximum = newmax;
    // Mirrors setMinimum. With min 5 and max 10, setMaximum(2) leaves min 2 and max 5.
    if(maximum<minimum) swapBounds();
    rangeMessage.setMessage(LibBase.getInstance().msg("inet.lib.valuenotinrange", minimum, maximum));
    if(minimum>=0) allowedCharSet = ALLOWED_POSITIVE;
    else allowedCharSet = ALLOWED_NORMAL;
    retestInput();
  }

  public double getMaximum() {
    return maximum;
  }

  @Override
  public final void setText(String text) {
    // Internal code reaches the text through super.setText and super.getText instead.
    throw new UnsupportedOperationException();
  }

  @Override
  public final String getText() {
    throw new UnsupportedOperationException();
  }

  public void setValue(double newvalue) {
    super.setText("" + newvalue);
    retestInput();
  }

  public double getValue() {
    try {
      double dblValue = Double.parseDouble(super.getText());
      // Both unparsable text (including empty) and out-of-range values come back as NaN, so
      // callers must test with Double.isNaN.
      if(dblValue<minimum || dblValue>maximum) return Double.NaN;
      else return dblValue;
    }
    catch(NumberFormatException e) {
      return Double.NaN;
    }
  }

  @Override
  public String toString() {
    return ""+getValue();
  }

  //overriden methods

  @Override
  protected String allowedChars() {
    return allowedCharSet;
  }

  @Override
  protected LogMessage approve() {
    String value = super.getText();

    // Empty text is checked first. parseDouble would also throw on "", which would report a format
    // error instead of missing content.
    if(value.length()>0) {
      try {
        double dblValue = Double.parseDouble(value);
        // Both bounds are inclusive.
        if(dblValue>=minimum && dblValue<=maximum) return null;
        else return rangeMessage;
      }
      catch(NumberFormatException e) {
        return invalidFormatMessage;
      }
    }
    else return missingContentMessage;
  }

  //private methods

  private void swapBounds() {
    double tmp = minimum;
    minimum = maximum;
    maximum = tmp;
  }
}
