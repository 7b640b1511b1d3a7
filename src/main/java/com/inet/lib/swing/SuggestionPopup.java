package com.inet.lib.swing;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.text.JTextComponent;

/**
 * A suggestions popup window.
 *
 */
public abstract class SuggestionPopup extends JPopupMenu
{
    private JTextComponent textComponent;
    private JList list;
    private SuggestionInputListener listener;
    private int clickCount;
    private boolean openOnClick;
    
    private MouseListener listMouseListener = new MouseAdapter() {
		@Override
		public void mouseClicked( MouseEvent e ) {
			super.mouseClicked( e );
			// The suggestion is applied only when the count matches clickCount exactly (default
			// 2). With a count of 1, a double click's second event (count 2) does not apply it
			// again.
			if(e.getClickCount() == clickCount ) {
				applySuggestion();
				hidePopup();
				e.consume();
			}
		}
	};
	 
    public SuggestionPopup( Window owner, JTextComponent textEditor ) {
		list = new JList();
		listener = new SuggestionInputListener();
		// By default a double click applies a row. Clicks on the text component only hide the
		// popup.
		clickCount = 2;
		openOnClick = false;
		
		// This runs during construction, before subclass fields are initialised and while
		// textComponent is still null.
		initListener();
		setName( "completionPopup" );
		// Only a JTextField opens the hidden popup with the Down key. Other text components keep
		// Down for themselves.
		if( textEditor instanceof JTextField) {
			
			textEditor.addKeyListener( new KeyAdapter() {
		
				@Override
				public void keyPressed( KeyEvent e ) {
					// This is guarded by !isVisible(), so once the popup is open Down is left to
					// the navigation in SuggestionInputListener.
					if( !isVisible() && e.getKeyCode() == KeyEvent.VK_DOWN ) {
						showPopup();
					}
				}
			});
			
		}
		// setupList registers listeners on textComponent, so it must be assigned first.
		textComponent = textEditor;
		setupList();
		list.addMouseListener( getListMouseListener() );
		list.addKeyListener( listener );
    }
    
    protected void initListener() {
    }
    
    /**
     * Allow to show and hide the popup with one or two mouseclicks. Use {@link #setClickCount(int)} to set which click count is required.
     * @param open <code>true</code> if the popup should be opened/hidden { @link #setClickCount(int) } mouseclicks.
     */
    public void setOpenOnClick(boolean open) {
    	openOnClick = open;
    }
    
    /**
     * Set the required mouseclicks to activate a row.
     * @param count 1 or 2 clicks
     */
    public void setClickCount(int count) {
    	clickCount = count;
    }
    
    public abstract void applySuggestion();

    /**
     * Get the mouselistener of the gui list.
     * @return the listener
     */
    protected MouseListener getListMouseListener() {
		return listMouseListener;
	}
    
    public JList getList() {
    	return list; 
    }

    private void setupList() {
		// One listener instance handles keys, clicks and moves of the text component and also keys
		// of the list.
		textComponent.addKeyListener(listener);
		textComponent.addMouseListener(listener);
		textComponent.addComponentListener(listener);
		
		JScrollPane scrollPane = new JScrollPane(list);
		this.add(scrollPane);
		scrollPane.setViewportView(list);
		list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		list.setVisibleRowCount(12); // set the number of rows to show
		
		// no border around the list inside the popup
		scrollPane.setBorder(null);
    }
    
    
    @Override
    public Dimension getPreferredSize() {
    	Dimension pref = super.getPreferredSize();
    	// The popup is always as wide as the text component. Only its height comes from the
    	// content.
    	return new Dimension(textComponent.getWidth(), pref.height);
    }
    
    public JTextComponent getTextComponent() {
    	return textComponent;
    }
    
    public void selectionUp() {
    	int selection = list.getSelectedIndex();
    	// Moving up stops at index 0. With no selection (-1) nothing changes.
    	if( selection >= 1 ) {
    		list.setSelectedIndex(selection - 1);
    		list.ensureIndexIsVisible( selection - 1 );
    	}
        this.repaint();
    }
    
    public void selectionDown() {
    	int selection = list.getSelectedIndex();
    	if( selection <= list.getModel().getSize() ) {
    		list.setSelectedIndex(selection + 1);
    		list.ensureIndexIsVisible( selection + 1 );
    	}
    	this.repaint();
    }
    
    /**
     * Get the position of the top left edge of the popup, when it is shown.
     * Per default, this method returns the position of the bottom left edge of the text field.
     * @return the position based on the parent text component.
     */
    protected Point getPopupPosition() {
    	// Coordinates are relative to the text component, because showPopup uses it as the
    	// invoker.
    	Point point = new Point( 0, this.textComponent.getHeight() );
    	return point;
    }
    
    public void showPopup() {
    	textComponent.requestFocusInWindow();
    	// An empty model never shows the popup. It hides any open one instead.
    	if (list.getModel().getSize() > 0) {
			Point point = getPopupPosition();
    		// The popup does not take focus, so keystrokes keep reaching the text component's key
    		// listener, which drives navigation.
    		this.setFocusable( false );
		    this.show( this.textComponent, point.x, point.y );
	    } else {
	    	hidePopup();
	    }
    }

    public void hidePopup() {
    	if( this.isVisible() ) {
    		this.setVisible( false );
    		// Focus is requested back only if the text component lost it while the popup was open.
    		if( !textComponent.isFocusOwner())
    			textComponent.requestFocusInWindow();
    	}
    }

	/**
	 * Listener for the text component and the list.
	 *
	 */
	class SuggestionInputListener extends MouseAdapter implements ComponentListener, KeyListener, MouseListener {
		
		public SuggestionInputListener() {
		}
	
		@Override
		public void mousePressed( MouseEvent e ) {
			
			// A press toggles the popup only when openOnClick is set. Otherwise every press on the
			// text component hides it.
			if(SuggestionPopup.this.openOnClick && !SuggestionPopup.this.isShowing())
			{
				SuggestionPopup.this.showPopup();
			} else {
				SuggestionPopup.this.hidePopup();
			}
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
		 */
		public void componentHidden( ComponentEvent e ) {
			// Position and width are derived from the text component, so hiding, moving or
			// resizing it closes the popup.
			SuggestionPopup.this.hidePopup();
		}
	
		/* (non-Javadoc)
		 * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
		 */
		public void componentMoved( ComponentEvent e ) {
			SuggestionPopup.this.hidePopup();
		}
	
		/* (non-Javadoc)
		 * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
		 */
		public void componentResized( ComponentEvent e ) {
			SuggestionPopup.this.hidePopup();
		}
	
		/* (non-Javadoc)
		 * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
		 */
		public void componentShown( ComponentEvent e ) {
		
		}
	
		/* (non-Javadoc)
		 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
		 */
		public void keyPressed( KeyEvent e ) {
			
			// Keys are handled only while the popup is visible. Otherwise they reach the component
			// unconsumed.
			if( SuggestionPopup.this.isVisible() ) {
				if( e.getKeyCode() == KeyEvent.VK_UP) {
					selectionUp();
					e.consume();
				} else if( e.getKeyCode() == KeyEvent.VK_DOWN  ) {
					selectionDown();
					e.consume();
				} else if( e.getKeyCode() == KeyEvent.VK_ENTER ) {
					// Enter applies the suggestion while the popup is still open, then hides it.
					applySuggestion();
					e.consume();
					hidePopup();
				} else if( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
					e.consume();
					hidePopup();
				}
			}
		}
	
		
		/* (non-Javadoc)
		 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
		 */
		public void keyReleased( KeyEvent e ) {
		}
	
		
		/* (non-Javadoc)
		 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
		 */
		public void keyTyped( KeyEvent e ) {
		}
	
	}

}
