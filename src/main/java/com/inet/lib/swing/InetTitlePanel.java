package com.inet.lib.swing;

import com.inet.lib.swing.gradient.ColorGradientPanel;
import com.inet.lib.swing.gradient.LimitedBorderGradientPosition;
import com.inet.lib.util.SwingFunctions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel for the top of the page containing the title, icon and desctiption.
 */
public class InetTitlePanel extends JPanel {
	
	private final static int DEFAULT_WIDTH = 500;
	private ColorGradientPanel gradientPanel;
	private JLabel titleLabel;
	private JLabel descriptionLabel;
	private JLabel iconLabel;
	private int wrapWidth;
	private int minHeight = 65;
	
	/**
	 * Creates a panel without any content.
	 */
	public InetTitlePanel() {
		this( -1 );
	}
	
	/**
	 * Create a title with the config.
	 * @param title title
	 * @param description description
	 * @param icon icon
	 */
	public InetTitlePanel( String title, String description, Icon icon ) {
		this( -1 );
		setTitle( title );
		setDescription( description );
		setIcon( icon );
	}
	
	/**
	 * Creates a title panel.
	 * @param wrapWidth wrap width of the description. If smaller or equal 0 then the default with is 500.
	 */
	public InetTitlePanel( int wrapWidth ) {
		super( new BorderLayout() );
		setWrapWidth( wrapWidth );
		buildLayout();
	}
	
	/**
	 * Set the wrapwidth of the description
	 * @param wrapWidth wrapwidth
	 */
    private void setWrapWidth( int wrapWidth ) 
    { 
	// Values below 1 fall back to 500. The constructors that pass -1 therefore wrap at 500.
	this.wrapWidth = (wrapWidth < 1) ? DEFAULT_WIDTH : wrapWidth;
    }
	
	/**
	 * Init the layout and add all components.
	 */
	private void buildLayout() 
	{
		LimitedBorderGradientPosition pos = new LimitedBorderGradientPosition(1, 2, 170);
		gradientPanel = new ColorGradientPanel(Color.white, LaF.CLR_GRADIENT, pos);
		titleLabel = new JLabel(); 
		descriptionLabel = new JLabel();
		iconLabel = new JLabel(); 
		
		titleLabel.setName( "InetTitlePanel.Title" );
		descriptionLabel.setName( "InetTitlePanel.Description" );
	    
		setBackground(Color.white);
		add(gradientPanel, BorderLayout.CENTER);
		
		gradientPanel.setLayout(new GridBagLayout());
		
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		descriptionLabel.setVerticalAlignment(JLabel.TOP);

		// The title sits in row 0. The description in row 1 takes all extra space (weights 1,1).
		// The icon spans both rows in column 1.
		gradientPanel.add(titleLabel, 		new GridBagConstraints(0,0, 1,1, 0,0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,10,5,2), 0, 0));
		gradientPanel.add(descriptionLabel, new GridBagConstraints(0,1, 1,1, 1,1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2,20,5,5), 0, 0));
		gradientPanel.add(iconLabel, 		new GridBagConstraints(1,0, 1,2, 0,0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10,37,10,10), 0, 0));
		
		gradientPanel.setBorder(SwingFunctions.createSideBorder(1));
	}
	
	/**
	 * Set the title
	 * @param title title
	 */
	public void setTitle( String title )
	{
		if( title == null )
			title = "";
		this.titleLabel.setText( title );
	}
	
	/**
	 * Set the title icon. Displays an transparent icon if null.
	 * @param icon the icon
	 */
	public void setIcon( Icon icon )
	{
		// An empty 32x32 ARGB image is fully transparent and keeps the icon column at a fixed
		// size.
		if( icon == null )
			icon = new ImageIcon( new BufferedImage( 32, 32, BufferedImage.TYPE_INT_ARGB ) );
		this.iconLabel.setIcon( icon );
	}
	
	/**
	 * Set the description.
	 * @param description description
	 */
	public void setDescription( String description )
	{
		if( description == null )
			description = "";

	    	// The text is first laid out wrapped at wrapWidth, and that size is frozen as the
	    	// preferred size. Then the unwrapped HTML is set, and the label keeps the measured
	    	// size. The size must be set before the text is replaced.
	    	descriptionLabel.setText( "<html><div style='width=" + this.wrapWidth +
				          "' width='" + this.wrapWidth + "'>" +
				          description + "</div></html>" );
		// The UI delegate is asked directly because the label's own getPreferredSize would return
		// the size frozen by an earlier call.
		Dimension prefSize = descriptionLabel.getUI().getPreferredSize( descriptionLabel );
		descriptionLabel.setPreferredSize( prefSize );
		descriptionLabel.setText( "<html>" + description + "</html>" );

	}

	
	/* (non-Javadoc)
	 * @see javax.swing.JComponent#getPreferredSize()
	 */
	@Override
	public Dimension getPreferredSize() {
		final Dimension size = super.getPreferredSize();
		// minHeight starts at 65 and only grows. The panel never reports less than the largest
		// height seen so far, even after a shorter description.
		minHeight = Math.max(minHeight, size.height);
		size.height = minHeight;
		return size;
	}
}
