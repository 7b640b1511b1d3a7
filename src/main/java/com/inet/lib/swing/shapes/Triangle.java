package com.inet.lib.swing.shapes;

import java.awt.Polygon;

/**
 *
 * Class Triangle is an extension for java.awt.Polygon, producing plain Triangle objects.
 * Helpful for using triangles in your Swing components.
 *
 */
public class Triangle extends Polygon {

  //class constants

  /**
   * Defines a Triangle object which points to the left direction.
   */
  public static final int TRIANGLE_LEFT = 1;
  /**
   * Defines a Triangle object which points to the right direction.
   */
  public static final int TRIANGLE_RIGHT = 2;
  /**
   * Defines a Triangle object which points downward.
   */
  public static final int TRIANGLE_DOWN = 3;
  /**
   * Defines a Triangle object which points upward.
   */
  public static final int TRIANGLE_UP = 4;

  //instance variables

  private int triangleType;

  /**
   * These buffers are reused by every calculate() call and hold the last three points added,
   * offsets included.
   */
  private int[] xCoords = new int[3];
  private int[] yCoords = new int[3];

  private int width;
  private int height;

  /**
   * Both offsets start at zero and are added to every point only when calculate() runs.
   */
  private int offsetX;
  private int offsetY;

  /**
   * Creates a Triangle object which points upward and has a default size
   * of 16x16 pixels.
   */
  public Triangle() {
    this(Triangle.TRIANGLE_UP, 16, 16);
  }

  /**
   * Creates a Triangle object which points to the specified direction and has
   * a default size of 16x16 pixels.
   *
   * @param type One for TRIANGLE_LEFT, Two for TRIANGLE_RIGHT, three for TRIANGLE_DOWN,
   * and four for TRIANGLE_UP.
   */
  public Triangle(int type) {
    this(type, 16, 16);
  }

  /**
   * Creates a Triangle object which points to the specified direction
   * and has the specified size.
   *
   * @param type One for TRIANGLE_LEFT, two for TRIANGLE_RIGHT, three for TRIANGLE_DOWN,
   * and four for TRIANGLE_UP.
   * @param minwidth The width of the component in pixels (the height is set to minwidth).
   */
  public Triangle(int type, int minwidth) {
    this(type, minwidth, minwidth);
  }

  /**
   * Creates a Triangle object which points to the specified direction
   * and has the specified size.
   *
   * @param type One for TRIANGLE_LEFT, two for TRIANGLE_RIGHT, three for TRIANGLE_DOWN,
   * and four for TRIANGLE_UP.
   * @param minwidth The width of the component in pixels.
   * @param minheight The height of the component in pixels.
   */
  public Triangle(int type, int minwidth, int minheight) {
    //save type
    triangleType = type;

    //initialize component
    width = minwidth;
    height = minheight;

    offsetX = 0;
    offsetY = 0;

    //calculate co-ordinates on demand
    reset();
    // calculate() appends to the polygon, so it has to follow reset(). The default 16x16 upward
    // triangle gets the points (0,16), (15,16) and (7,0).
    calculate();
  }

  /**
   * Sets the new offset for the x coordinates of the triangle.
   * @param newxoffset the new offset for future x positions.
   */
  public void setOffsetX(int newxoffset) {
    // The value is only stored here. Existing points move only after reset() and calculate().
    offsetX = newxoffset;
  }

  /**
   * Returns the offset for the x values of all points.
   * @return the current offset for x coordinates.
   */
  public int getOffsetX() {
    return offsetX;
  }

  /**
   * Sets the new offset for the y coordinates of the triangle.
   * @param newyoffset the new offset for future y positions.
   */
  public void setOffsetY(int newyoffset) {
    offsetY = newyoffset;
  }

  /**
   * Returns the offset for the y values of all points.
   * @return the current offset for y coordinates.
   */
  public int getOffsetY() {
    return offsetY;
  }

  /**
   * Returns the minimum width of the component.
   * @return the width set by the constructor.
   */
  public int getWidth() {
    return width;
  }

  /**
   * Sets a new width for the component without updating the preferred and
   * minimum sizes, components size or layout.
   * @param newwidth the new width.
   */
  public void setWidth(int newwidth) {
    // The polygon keeps its old points until reset() and calculate() run again. The same holds for
    // setHeight and setTriangleType.
    width = newwidth;
  }

  /**
   * Returns the minimum height of the component.
   * @return the height set by the constructor.
   */
  public int getHeight() {
    return height;
  }

  /**
   * Sets a new height for the component without updating the preferred and
   * minimum sizes, components size or layout.
   * @param newheight the new height.
   */
  public void setHeight(int newheight) {
    height = newheight;
  }

  /**
   * Resets the triangle type.
   * @param newtriangletype the new triangle point direction.
   */
  public void setTriangleType(int newtriangletype) {
    if (triangleType != newtriangletype) {
      triangleType = newtriangletype;
    }
  }

  /**
   * Returns the current triangle type.
   * @return the triangle point direction.
   */
  public int getTriangleType() {
    return triangleType;
  }

  /**
   * Calculates the co-ordinates for the used Polygon.
   */
  public void calculate() {
    //get dimensions
    int maxX = getWidth() - 1;
    int height = getHeight();
    // start and end lie height/2 on either side of width/2 and are then used as y values. For
    // width 20 and height 10 they are 5 and 15.
    int start = (getWidth() / 2) - (height / 2);
    int end = (getWidth() / 2) + (height / 2);

    //calculate co-oridnate arrays for the arrow
    switch (triangleType) {
      // A type outside 1..4 matches no case and leaves the arrays as they were, which is all zeros
      // on first use.
      case TRIANGLE_LEFT:
        xCoords[0] = 0;      yCoords[0] = height / 2;
        xCoords[1] = maxX;   yCoords[1] = start;
        xCoords[2] = maxX;   yCoords[2] = end;
        break;
      case TRIANGLE_RIGHT:
        xCoords[0] = 0;      yCoords[0] = start;
        xCoords[1] = 0;      yCoords[1] = end;
        xCoords[2] = maxX;   yCoords[2] = height / 2;
        break;
      case TRIANGLE_DOWN:
        xCoords[0] = 0;      yCoords[0] = start;
        xCoords[1] = maxX;   yCoords[1] = start;
        xCoords[2] = maxX / 2;   yCoords[2] = end;
        break;
      case TRIANGLE_UP:
        xCoords[0] = 0;      yCoords[0] = end;
        xCoords[1] = maxX;   yCoords[1] = end;
        xCoords[2] = maxX / 2;   yCoords[2] = start;
        break;
    }

    //update the Polygon with these points
    for(int i=0;i<xCoords.length;i++) {
      // Offsets are added only at this point. Each call appends three more points, so without
      // reset() first the polygon grows to six.
      xCoords[i]+=offsetX;
      yCoords[i]+=offsetY;
      super.addPoint(xCoords[i], yCoords[i]);
    }
  }
}
