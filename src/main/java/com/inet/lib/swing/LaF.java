package com.inet.lib.swing;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

/**
 * Standart Look and Feel definitions so that all Elements of the xxx Export and Import Editor, plugin, expert, extlibs, install, etc. have the same look and feel.
 */
public final class LaF
{
	
	/** Integeres for margin sizes. */
	public static final int MARGIN = 10;
	public static final int GAP = 10;
	public static final int GAP_DEPENDED = 20;
	public static final int GAP_HALF = 5;
	public static final int DIVIDER_SIZE = 6;
	
	public static final Color TITELD_BORDER_SHADOW = new Color(148,145,140);
	
	/** The colors for the panel header gradients */
	public static final Color CLR_GRADIENT = new Color(142,180,212);
	
	
	public static final Color CLR_GRADIENT_BRIGTHER = new Color(198,217,233);
	
	public static final Color jfcGreenBright	= new Color( 85, 255, 85 );
	public static final Color jfcGreenDark		= new Color( 59, 178, 59 );

	public static final Color jfcRedBright		= new Color( 255, 85, 85 );
	public static final Color jfcRedDark		= new Color( 178, 59, 59 );

	public static final Color jfcBlueBright		= new Color( 85, 85, 255 );
	public static final Color jfcBlueDark		= new Color( 59, 59, 178 );
	
	public static final Color iconOrange		= new Color( 222, 125, 51 );
	
	public static final Color iconGreyBorder = new Color( 92, 92, 92 );
	
	/** The color for the background in each editor window */
	private static Color editorPageBgColor = new Color(110,130,145);
	
	/**
	 * Bit flags that can be combined: BORDER_TOP | BORDER_LEFT = 5 means top and left.
	 */
	public static final int BORDER_TOP = 1;
	public static final int BORDER_BOTTOM = 2;
	public static final int BORDER_LEFT = 4;
	public static final int BORDER_RIGHT = 8;
	
	/**
	 * Center the given window over its parent.
	 * @param window The window to be centered.
	 */
	public static void center(Window window) {
	    // Pack first so the preferred size is known before it is clamped to the screen.
	    window.pack();
	    Dimension paneSize = window.getSize();
	    Container owner = window.getParent();
	    
	    Toolkit toolkit = Toolkit.getDefaultToolkit();
	    Insets screenInsets = toolkit.getScreenInsets(window.getGraphicsConfiguration());
	    Dimension screenSize = toolkit.getScreenSize();
	    // The usable screen area excludes insets such as taskbars.
	    Rectangle screenBounds = new Rectangle(screenInsets.left, screenInsets.top, screenSize.width - screenInsets.left - screenInsets.right, screenSize.height - screenInsets.top - screenInsets.bottom);
	    
	    // A window larger than the usable area is shrunk to fit it.
	    paneSize.width = Math.min( paneSize.width, screenBounds.width );
	    paneSize.height = Math.min( paneSize.height, screenBounds.height );
	    window.setSize( paneSize );

	    Rectangle refBounds;
	    // The window is centered over its owner only while the owner is showing; otherwise it is
	    // centered on the screen.
	    if( owner != null && owner.isShowing() ) {
			refBounds = owner.getBounds();
	    } else {
	      refBounds = screenBounds;
	    }
	    int x = refBounds.x + (refBounds.width - paneSize.width) / 2;
	    int y = refBounds.y + (refBounds.height - paneSize.height) / 2;
	    // The right and bottom edges are kept inside the usable area, then x and y are kept at 0
	    // or above. Example: a 400 px wide window, computed x=900 and a 1000 px wide area give
	    // x=600.
	    window.setLocation(Math.max(Math.min(x, screenBounds.x + screenBounds.width - paneSize.width), 0),
	    				   Math.max(Math.min(y, screenBounds.y + screenBounds.height - paneSize.height), 0));
	}
	
	/**
	 * Create the title panel with icon and description, as in all wizards.
	 * @param title the title of the panel
	 * @param description the description why this panel is here
	 * @param icon the icon
	 * @return the title panel
	 */
	public static final InetTitlePanel createNorthPanel( String title, String description, Icon icon )
	{
		InetTitlePanel titlePanel = new InetTitlePanel();
		titlePanel.setTitle( title );
		titlePanel.setDescription( description );
		titlePanel.setIcon( icon );
		return titlePanel;
	}

	/**
	 * Returns the global editor page background color.
	 * @return the global editor page background color
	 */
	public static Color getEditorPageBGColor()
	{
		return editorPageBgColor;
	}
	
	/**
	 * Returns a inset border, where you defind on which edge you would like to draw the border line. The border line consists of a brighter and a darker line.
	 * @param borderSide Can be LaF.BORDER_TOP, LaF.BORDER_BOTTOM, LaF.BORDER_LEFT or LaF.BORDER_RIGHT. You can sum up the constants, so you get a border on every side of the component.
	 * @return the matt border for the element
	 */
	public static Border getBorder(int borderSide)
	{
		return getBorder(borderSide, null);
	}
	
	/**
	 * Returns a inset border, where you defind on which edge you would like to draw the border line. The border line consists of a brighter and a darker line.
	 * @param borderSide Can be LaF.BORDER_TOP, LaF.BORDER_BOTTOM, LaF.BORDER_LEFT or LaF.BORDER_RIGHT. You can sum up the constants, so you get a border on every side of the component.
	 * @param bordersInset Defines the inset in the border on the given sides in pixel. Can be null if no inset is needed. If null an inset of 0 pixel on each side is used.
	 * @return the matt border for the element
	 */
	public static Border getBorder(int borderSide, Insets bordersInset)
	{
		// A null inset means no space inside the lines.
		if (bordersInset == null)
			bordersInset = new Insets(0, 0, 0, 0);
		
		boolean borderTop = (borderSide & BORDER_TOP) != 0;
		boolean borderBottom = (borderSide & BORDER_BOTTOM) != 0;
		boolean borderLeft = (borderSide & BORDER_LEFT) != 0;
		boolean borderRight = (borderSide & BORDER_RIGHT) != 0;
		
		final Color brigther = InetLookAndFeel.ILNF_DEFAULTBACKGROUND.brighter();
		final Color darker = InetLookAndFeel.ILNF_DEFAULTBACKGROUND.darker();
		
		Border matteOuter = null;
		Border matteInner = null;
		
		// Only a single top or single left edge puts the darker line outside; every other value,
		// including combinations such as 5, puts the brighter line outside.
		if (borderSide == BORDER_TOP || borderSide == BORDER_LEFT)
		{
			matteOuter = BorderFactory.createMatteBorder(borderTop ? 1 : 0, borderLeft ? 1 : 0, borderBottom ? 1 : 0, borderRight ? 1 : 0, darker);
			matteInner = BorderFactory.createMatteBorder(borderTop ? 1 : 0, borderLeft ? 1 : 0, borderBottom ? 1 : 0, borderRight ? 1 : 0, brigther);
		}
		else
		{
			matteOuter = BorderFactory.createMatteBorder(borderTop ? 1 : 0, borderLeft ? 1 : 0, borderBottom ? 1 : 0, borderRight ? 1 : 0, brigther);
			matteInner = BorderFactory.createMatteBorder(borderTop ? 1 : 0, borderLeft ? 1 : 0, borderBottom ? 1 : 0, borderRight ? 1 : 0, darker);
		}
		
		// The inset lies inside both lines.
		Border emptyBorder = BorderFactory.createEmptyBorder(bordersInset.top, bordersInset.left, bordersInset.bottom, bordersInset.right); 
		
		return BorderFactory.createCompoundBorder( BorderFactory.createCompoundBorder(matteOuter, matteInner), emptyBorder);
	}
		 
}
