/*
 * JCheckBox whose constructors all pass straight to the superclass. The only change is getInsets,
 * which reports a zero left inset so the box sits flush with its left edge.
 */
package com.inet.lib.swing.widgets;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;

/**
 * Extendet CheckBox. Provides a defined indent (0 pixel).
 */
public class InetCheckBox extends JCheckBox {

  public InetCheckBox() {
    super();
  }

  public InetCheckBox(Action a) {
    super(a);
  }

  public InetCheckBox(Icon icon, boolean selected) {
    super(icon, selected);
  }

  public InetCheckBox(Icon icon) {
    super(icon);
  }

  public InetCheckBox(String text, boolean selected) {
    super(text, selected);
  }

  public InetCheckBox(String text, Icon icon, boolean selected) {
    super(text, icon, selected);
  }

  public InetCheckBox(String text, Icon icon) {
    super(text, icon);
  }

  public InetCheckBox(String text) {
    super(text);
  }


  @Override
  public Insets getInsets() {
    final Insets insets = super.getInsets();
    // Returns a new Insets rather than changing the superclass's object, and passes null through
    // unchanged.
    if(insets!=null) return new Insets(insets.top, 0, insets.bottom, insets.right);
    return insets;
  }
}
