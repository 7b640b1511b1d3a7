package com.inet.lib.swing.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;

/**
 *
 * Class ArrowButton is an extension for JButton, producing simple Arrow objects
 * instead of the default label.
 *
 */
public class ArrowButton extends JButton {
  
  //class constants
  
  /**
   * Defines an ArrowButton object which points to the left direction.
   */
  public static final int ARROW_LEFT = 1;
  /**
   * Defines an ArrowButton object which points to the right direction.
   */
  public static final int ARROW_RIGHT = 2;
  /**
   * Defines an ArrowButton object which points downward.
   */
  public static final int ARROW_DOWN = 3;
  /**
   * Defines an ArrowButton object which points upward.
   */
  public static final int ARROW_UP = 4;
    
  //instance variables

  private int arrowType;

  private int deltaX;

  private int[] xCoords = new int[3];
  private int[] yCoords = new int[3];
  
  /**
   * Creates an ArrowButton object which points upward and has a default width
   * of 16 pixels.
   */
  public ArrowButton() {
    // A height of 0 means the current height, which is 0 for a new button.
    this(ArrowButton.ARROW_UP, 16, 0);
  }
  
  /**
   * Creates an ArrowButton object which points to the specified direction and has 
   * a default width of 16 pixels.
   * 
   * @param type One for ARROW_LEFT, Two for ARROW_RIGHT, three for ARROW_DOWN,
   * and four for ARROW_UP. 
   */
  public ArrowButton(int type) {
    this(type, 16, 0);
  }

  /**
   * Creates an ArrowButton object which points to the specified direction
   * and has the specified width.
   *
   * @param type One for ARROW_LEFT, two for ARROW_RIGHT, three for ARROW_DOWN,
   * and four for ARROW_UP.
   * @param minwidth The width of the component in pixels (the height is the current height).
   */
  public ArrowButton(int type, int minwidth) {
    this(type, minwidth, 0);
  }

  /**
   * Creates an ArrowButton object which points to the specified direction
   * and has the specified size.
   * 
   * @param type One for ARROW_LEFT, two for ARROW_RIGHT, three for ARROW_DOWN,
   * and four for ARROW_UP.
   * @param minwidth The width of the component in pixels.
   * @param minheight The height of the component in pixels.
   */
  public ArrowButton(int type, int minwidth, int minheight) {
    arrowType = type;

    // The arrow is inset by this many pixels from the left and right edges.
    deltaX=3;
    
    //initialize component
    if(minwidth<=0)  minwidth  = getWidth();
    // Values of zero or less fall back to the current size, which is 0 for a button that has not
    // been laid out yet.
    if(minheight<=0) minheight = getHeight();
    // Minimum, preferred and current size are all set, so the size holds whether a layout reads
    // the minimum or the preferred size.
    setMinimumSize(new Dimension(minwidth, minheight));
    setPreferredSize(new Dimension(minwidth, minheight));
    setSize(new Dimension(minwidth, minheight));
  }

  /**
   * Sets the new delta value for the x coordinates of the arrow.
   * @param newdeltax the new delta value for future x positions.
   */
  public void setDeltaX(int newdeltax) {
    // This is used from the next paint on; no repaint is requested here.
    deltaX = newdeltax;
  }
	
  /**
   * Resets the arrow type and causes a repaint for the arrow component.
   * @param newarrowtype the new arrow point direction.
   */
  public void setArrowType(int newarrowtype) {
    // A repaint happens only when the type actually changes.
    if(arrowType!=newarrowtype) {
      arrowType = newarrowtype;
      repaint();
    }
  }	
	
  /**
   * Returns the current arrow type.
   * @return the arrow point direction.
   */
  public int getArrowType() {
    return arrowType;
  }
  
  /**
   * Draws a triangle into the graphical context of the button.
   * @param g the Graphics object to use.
   */
  @Override
  protected void paintComponent(Graphics g) {
    //draw button
    super.paintComponent(g);
    
    //get dimensions
    int maxX = getWidth() - 1;
    // The arrow is always 4 pixels tall and centred vertically. On a 16 pixel high button it spans
    // y 6 to 10.
    int arrowWidth = 4;
    int minYCoord = (getHeight() / 2) - (arrowWidth / 2);
    int maxYCoord = (getHeight() / 2) + (arrowWidth / 2);
    
    //calculate co-oridnate arrays for the arrow
    switch(arrowType) {
      // For a 16 pixel wide button with deltaX 3, x runs from 3 to 12 and the tip of up and down
      // arrows sits at 7. A type outside 1..4 keeps the previous coordinates, which are zeros
      // before any valid paint.
      case ARROW_LEFT:
        xCoords[0] = deltaX;        yCoords[0] = getHeight() / 2;
        xCoords[1] = maxX - deltaX; yCoords[1] = minYCoord;
        xCoords[2] = maxX - deltaX; yCoords[2] = maxYCoord;
        break;
      case ARROW_RIGHT:
        xCoords[0] = deltaX;        yCoords[0] = minYCoord;
        xCoords[1] = deltaX;        yCoords[1] = maxYCoord;
        xCoords[2] = maxX - deltaX; yCoords[2] = getHeight() / 2;
        break;
      case ARROW_DOWN:
        xCoords[0] = deltaX;        yCoords[0] = minYCoord;
        xCoords[1] = maxX - deltaX; yCoords[1] = minYCoord;
        xCoords[2] = maxX / 2;      yCoords[2] = maxYCoord;
        break;
      case ARROW_UP:
        xCoords[0] = deltaX;        yCoords[0] = maxYCoord;
        xCoords[1] = maxX - deltaX; yCoords[1] = maxYCoord;
        xCoords[2] = maxX / 2;      yCoords[2] = minYCoord;
        break;
    }
    
    //draw filled polygon based on co-ordinate arrays and current foreground color
    if(isEnabled()) g.setColor(getForeground());
    else g.setColor(Color.lightGray.darker());
    // This is drawn after super.paintComponent, so the arrow lies on top of the button face. A
    // disabled button uses a darker light grey instead of the foreground.
    g.fillPolygon(xCoords, yCoords, xCoords.length);
  }
}
