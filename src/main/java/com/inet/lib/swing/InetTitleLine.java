package com.inet.lib.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A simple title with underline line.
 */
public class InetTitleLine extends JPanel {

	private JLabel textLabel;

	private JPanel separator = new JPanel() {

		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.setColor(InetLookAndFeel.ILNF_BUTTON_COLOR);
			// The bar is 4 px tall, centred vertically and starting 5 px from the left. For a
			// height of 20 it covers y 8 to 12.
			g.fillRect(5, getHeight() / 2 - 2, getWidth() - 7, 4);
			g.setColor(Color.WHITE);
			g.drawLine(5, getHeight() / 2 - 1, getWidth() - 3, getHeight() / 2 - 1);
			g.setColor(Color.BLACK);
			// The black outline is drawn last so it stays on top of the fill and the white
			// highlight line.
			g.drawRect(5, getHeight() / 2 - 2, getWidth() - 7, 4);
		}

	};

	/**
	 * Creates a panel with a title above a line.
	 * 
	 * @param title the title
	 */
	public InetTitleLine( String title ) {
		setLayout( new BorderLayout() );
		this.textLabel = new JLabel( title ) {

			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				// The extra 5 px keeps a gap between the bold text and the line.
				return new Dimension( d.width + 5, d.height );
			}

		};
		this.textLabel.setFont( this.textLabel.getFont().deriveFont( Font.BOLD ) );
		add( this.textLabel, BorderLayout.WEST );
		// CENTER gets all remaining width, so the line always stretches to the panel's right edge.
		add( this.separator, BorderLayout.CENTER );
	}

	/**
	 * Creates a panel with a title above a line. The empty border allows to insert any left inset in front of the text
	 * 
	 * @param title the title
	 * @param emptyBorderLeft the left empty border
	 */
	public InetTitleLine( String title, int emptyBorderLeft ) {
		this( title );
		this.textLabel.setBorder( BorderFactory.createEmptyBorder( 0, emptyBorderLeft, 0, 0 ) );
	}

	/**
	 * Set the text
	 * 
	 * @param title title
	 */
	public void setText( String title ) {
		this.textLabel.setText( title );
	}

	/**
	 * Get the label of the text
	 * 
	 * @return the label
	 */
	public JLabel getTextLabel() {
		return this.textLabel;
	}

}
