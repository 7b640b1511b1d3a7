package com.inet.lib.swing;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.border.TitledBorder;

/**
 * Extend {@link TitledBorder} with 2px spacing on left and right side.
 */
public class InetTitledBorder extends TitledBorder {

	/**
	 * @see TitledBorder#TitledBorder(String)
	 * @param title the title
	 */
	public InetTitledBorder(String title) {
		super(title);
	}

	/* (non-Javadoc)
	 * @see javax.swing.border.TitledBorder#getBorderInsets(java.awt.Component)
	 */
	@Override
	public Insets getBorderInsets( Component c ) {
		Insets borderInsets = super.getBorderInsets( c );
		// Adds 2 px on both sides on top of the titled border's own insets, so a left inset of 5
		// becomes 7.
		borderInsets.left += 2;
		borderInsets.right += 2;
		return borderInsets;
	}

	/* (non-Javadoc)
	 * @see javax.swing.border.TitledBorder#getBorderInsets(java.awt.Component, java.awt.Insets)
	 */
	@Override
	public Insets getBorderInsets( Component c, Insets insets ) {
		Insets borderInsets = super.getBorderInsets( c, insets );
		// Both overloads add the same spacing so layout and painting agree.
		borderInsets.left += 2;
		borderInsets.right += 2;
		return borderInsets;
	}

}
