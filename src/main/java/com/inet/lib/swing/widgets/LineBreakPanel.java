package com.inet.lib.swing.widgets;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel label that may show multiple lines of text, breaking lines at
 * word boundaries.
 * 
 * @see JLabel
 */
public class LineBreakPanel extends JPanel {

   private LineBreakMeasurer measurer;
   
   private int beginIndex;
   
   private int endIndex;
   
   private AttributedString text;

   /**
    * Taken once when the class loads, from the default label font of the look and feel active at
    * that time.
    */
   private static final Hashtable<TextAttribute, Object> ATTRIBUTES = 
                                   new Hashtable<TextAttribute, Object>();
   
   static {
       
       Font font = new JLabel().getFont();
       ATTRIBUTES.put(TextAttribute.FAMILY, font.getFamily());
       ATTRIBUTES.put(TextAttribute.SIZE, new Float(font.getSize()));
       
   }

   /**
    * @param pStyledText the text to show, rendered in the default label font
    */
   public LineBreakPanel(final String pStyledText) {

       // Empty text is created without attributes, because AttributedString rejects attributes on
       // a string of length 0.
       text = pStyledText.length() == 0 ? new AttributedString(pStyledText)
                                        : new AttributedString(pStyledText, ATTRIBUTES);

   }

   /**
    * Paint this Component. The text is broken into lines that fit the
    * current width of the panel and drawn line by line.
    * 
    * @param graphics the Graphics2D context for drawing styled text
    */
   public void paintComponent(final Graphics graphics) {

       super.paintComponent(graphics);

       Graphics2D graphics2d = (Graphics2D)graphics;

       // The measurer is built once, with the FontRenderContext of the first Graphics, and reused
       // later.
       if (measurer == null) {

           AttributedCharacterIterator attributedCharacterIterator = text.getIterator();
           beginIndex = attributedCharacterIterator.getBeginIndex();
           endIndex = attributedCharacterIterator.getEndIndex();

           FontRenderContext frc = graphics2d.getFontRenderContext();
           measurer = new LineBreakMeasurer(attributedCharacterIterator, frc);
       }

       // Lines wrap at the current panel width, so the text breaks again after every resize.
       float wrappingWidth = getSize().width;
       float drawPosY = 0;

       // Set position to the index of the first character in the paragraph.
       measurer.setPosition(beginIndex);

       // Get lines from until the entire paragraph has been displayed.
       while (measurer.getPosition() < endIndex) {

           // Retrieve next layout. A cleverer program would also cache
           // these layouts until the component is re - sized.
           TextLayout layout = measurer.nextLayout(wrappingWidth);

           // Compute pen x position. If the paragraph is right -
           // to-left we
           // will align the TextLayouts to the right edge of the
           // panel.
           float drawPosX = layout.isLeftToRight() ? 0
                                                    : wrappingWidth - layout.getAdvance();

           // Move y-coordinate by the ascent of the layout.
           drawPosY += layout.getAscent();

           // Draw the TextLayout at (drawPosX, drawPosY).
           layout.draw(graphics2d, drawPosX, drawPosY);

           // Move y-coordinate in preparation for next layout.
           drawPosY += layout.getDescent() + layout.getLeading();
       }
   }
   
   
   public Dimension getPreferredSize() {
       
       // getGraphics returns null while the panel is not displayable, and then no text can be
       // measured.
       Graphics2D graphics2d = (Graphics2D)getGraphics();
       if (graphics2d == null) {
           // not visible
           return super.getPreferredSize();
       }
       
           if (measurer == null) {

               AttributedCharacterIterator attributedCharacterIterator = text.getIterator();
               beginIndex = attributedCharacterIterator.getBeginIndex();
               endIndex = attributedCharacterIterator.getEndIndex();

               FontRenderContext frc = graphics2d.getFontRenderContext();
               measurer = new LineBreakMeasurer(attributedCharacterIterator, frc);
           }

           float wrappingWidth = getSize().width;
           float drawPosY = 0;

           // Set position to the index of the first character in the paragraph.
           measurer.setPosition(beginIndex);

           // Get lines from until the entire paragraph has been displayed.
           while (measurer.getPosition() < endIndex) {

               // Retrieve next layout. A cleverer program would also cache
               // these layouts until the component is re - sized.
               TextLayout layout = measurer.nextLayout(wrappingWidth);

               // Compute pen x position. If the paragraph is right -
               // to-left we
               // will align the TextLayouts to the right edge of the
               // panel.
               float drawPosX = layout.isLeftToRight() ? 0
                                                        : wrappingWidth - layout.getAdvance();

               // Move y-coordinate by the ascent of the layout.
               drawPosY += layout.getAscent();

               // Draw the TextLayout at (drawPosX, drawPosY).
               layout.draw(graphics2d, drawPosX, drawPosY);

               // Move y-coordinate in preparation for next layout.
               drawPosY += layout.getDescent() + layout.getLeading();
           }
           
           Dimension pref = new Dimension();
           // The preferred width is the current width, so the panel keeps its width and the line
           // count sets the height.
           pref.width = (int) wrappingWidth; 
           // Total height of all lines plus 5 pixels.
           pref.height = (int) drawPosY + 5;
           
           return pref;
   }
   
   /**
    * Returns the size from the superclass, so the wrapped text height does not raise the minimum.
    */
   public Dimension getMinimumSize() {
       
       return super.getPreferredSize();
       
   }
   
}
