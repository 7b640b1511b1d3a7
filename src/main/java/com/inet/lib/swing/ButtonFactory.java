package com.inet.lib.swing;

import com.inet.lib.util.SwingFunctions;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Used for defining different styled buttons.
 */
public class ButtonFactory {

    /* The mouse adapter that enables the border paint if mouse is over a button or button is selected. */
    private static MouseAdapter hoverListener = new MouseAdapter() {
        // One listener instance is shared by every button styled here, and it casts the event
        // source to AbstractButton, so attach it only to AbstractButton instances.
        @Override
        public void mouseEntered(MouseEvent ev) {
            AbstractButton button = (AbstractButton)ev.getSource();
            // Disabled buttons never get a hover border.
            if (button.isEnabled()) {
                button.setBorderPainted(true);
            }
        }

        @Override
        public void mouseExited(MouseEvent ev) {
            AbstractButton button = (AbstractButton)ev.getSource();
            // A selected toggle button keeps its border after the mouse leaves, so the border also
            // marks the selection.
            if (button instanceof JToggleButton && button.getModel().isSelected()) {
                return;
            }
            button.setBorderPainted(false);
        }

    };

    /**
     * Get a JToolBar with fixed proportions.
     *
     * @param orientation The orientation of the toolbar.
     * @return The toolbar.
     */
    public static JToolBar createFixedToolBar(int orientation) {
        // Actions added to this toolbar get the same toolbar styling as createToolBarButton:
        // 26x26, text hidden, border only on hover. The cast holds because the added component is
        // a JButton.
        JToolBar toolBar = new JToolBar(orientation) {

            @Override
            public JButton add(Action a) {
                return (JButton)super.add(createToolBarButton(a, null));
            }

        };
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        return toolBar;
    }

    /**
     * Get a plain JButton with an icon.
     *
     * @param icon The icon.
     * @return The button
     */
    public static JButton createPlainButton(Icon icon) {
        return new JButton(icon);
    }

    /**
     * Get a plain JButton with an icon and a tooltip text.
     *
     * @param icon The icon.
     * @param tooltip The tooltip text.
     * @return The button
     */
    public static JButton createPlainButton(Icon icon, String tooltip) {
        JButton button = createPlainButton(icon);
        button.setToolTipText(tooltip);
        return button;
    }

    /**
     * Get a plain JButton with a text.
     *
     * @param txt The text for the button.
     * @return The button.
     */
    public static JButton createPlainButton(String txt) {
        return new JButton(txt);
    }

    /**
     * Get a default JButton.
     *
     * @param a The action of the button.
     * @return The button.
     */
    public static JButton createPlainButton(Action a) {
        return new JButton(a);
    }

    /**
     * Get a button for the toolbar.
     *
     * @param action The button's action.
     * @param tooltip The tooltip for the button.
     * @return The button.
     */
    public static JButton createToolBarButton(Action action, String tooltip) {
        return styleToolBarButton(new JButton(action), tooltip);
    }

    /**
     * Get a button for the toolbar that shows a text as well.
     *
     * @param action The button's action.
     * @param tooltip The tooltip for the button.
     * @return The button.
     */
    public static JButton createToolBarTextButton(Action action, String tooltip) {
        return styleTextButton(new JButton(action), tooltip);
    }

    /**
     * Get a button for the toolbar that shows a text.
     *
     * @param text The button's text.
     * @param tooltip The tooltip for the button.
     * @return The button.
     */
    public static JButton createToolBarButton(String text, String tooltip) {
        return styleTextButton(new JButton(text), tooltip);
    }

    /**
     * Get a button for the toolbar that shows an icon.
     *
     * @param icon The button's icon.
     * @param tooltip The tooltip for the button.
     * @return The button.
     */
    public static JButton createToolBarButton(Icon icon, String tooltip) {
        return styleToolBarButton(new JButton(icon), tooltip);
    }

    /**
     * Get a button for the toolbar with the given margin and size.
     *
     * @param action The button's action.
     * @param tooltip The tooltip for the button.
     * @param margin The margin for the button.
     * @param width The button's width.
     * @param height The button's height.
     * @return The button.
     */
    public static JButton createToolBarButton(Action action, String tooltip, Insets margin, int width, int height) {
        return styleFixedSizeButton(new JButton(action), tooltip, margin, width, height);
    }

    /**
     * Define style for the toolBar.
     *
     * @param <T> Concrete type of the button.
     * @param button The button to be changed.
     * @param tooltip The tooltip for the button.
     * @return The changed button.
     */
    private static <T extends AbstractButton> T styleToolBarButton(T button, String tooltip) {
        // Standard toolbar button: 2 px margin on every side inside a fixed 26x26 size.
        return styleFixedSizeButton(button, tooltip, new Insets(2, 2, 2, 2), 26, 26);
    }

    /**
     * Define style for all fixed size buttons.
     *
     * @param <T> Concrete type of the button.
     * @param button The button to be changed.
     * @param tooltip The tooltip for the button.
     * @param margin The margin for the button.
     * @param width The button's width.
     * @param height The button's height.
     * @return The changed button.
     */
    private static <T extends AbstractButton> T styleFixedSizeButton(T button, String tooltip, Insets margin, int width,
            int height) {

        // A null or empty tooltip leaves the existing tooltip in place, such as one a JButton
        // takes from its Action.
        if (tooltip != null && !tooltip.isEmpty()) {
            button.setToolTipText(tooltip);
        }
        if (margin != null) {
            button.setMargin(margin);
        }
        // Only the icon shows; the action's name is not drawn as text.
        button.setHideActionText(true);
        SwingFunctions.setFixedSize(button, width, height);
        // Transparent and borderless until the hover listener paints the border.
        button.setOpaque(false);
        button.setBorderPainted(false);
        button.addMouseListener(hoverListener);
        return button;
    }

    /**
     * Define style for buttons with text.
     *
     * @param <T> Concrete type of the button.
     * @param button The button to be changed.
     * @param tooltip The tooltip for the button.
     * @return The changed button.
     */
    private static <T extends AbstractButton> T styleTextButton(T button, String tooltip) {
        if (tooltip != null && !tooltip.isEmpty()) {
            button.setToolTipText(tooltip);
        }
        // Unlike styleFixedSizeButton, no fixed size is set and action text stays visible, so the
        // button grows with its text.
        button.setMargin(new Insets(2, 2, 2, 2));
        button.setOpaque(false);
        button.setBorderPainted(false);
        button.addMouseListener(hoverListener);
        return button;
    }

    /**
     * Get a small button for e.g. a context toolbar.
     *
     * @param action The button's action
     * @param tooltip The tooltip for the button
     * @return The button
     */
    public static JButton createSmallButton(Action action, String tooltip) {
        // Same styling as a toolbar button, but fixed at 16x16.
        return styleFixedSizeButton(new JButton(action), tooltip, new Insets(2, 2, 2, 2), 16, 16);
    }

    /**
     * Get a toggle button for the toolbar.
     *
     * @param action The button's action.
     * @param tooltip The tooltip for the button.
     * @return The button.
     */
    public static JToggleButton createToggleButton(Action action, String tooltip) {
        return styleToolBarButton(new JToggleButton(action) {
            /**
             * Paints the border only while the button is selected.
             *
             * @see javax.swing.JToggleButton#setSelected(boolean)
             */
            @Override
            public void setSelected(boolean b) {
                super.setSelected(b);
                // The border follows the new selection state, so a selected toggle stays framed
                // when the hover listener would otherwise remove it.
                setBorderPainted(b);
            }

        }, tooltip);
    }

    /**
     * Get a toggle button for the toolbar.
     *
     * @param icon The button's icon.
     * @param tooltip The tooltip for the button.
     * @return The button.
     */
    public static JToggleButton createToggleButton(Icon icon, String tooltip) {
        JToggleButton button = new JToggleButton(icon) {

            /**
             * Requests the focus when selected and paints the border only while the button is selected.
             *
             * @see javax.swing.JToggleButton#setSelected(boolean)
             */
            @Override
            public void setSelected(boolean b) {
                // The "selected" client property records the previous state. Reselecting an
                // already selected button focuses the button itself; any other selection sends
                // focus to the focus cycle root instead.
                if (b) {
                    if (getClientProperty("selected") != null && (boolean)getClientProperty("selected")) {
                        this.requestFocus();
                    } else {
                        // if there was no focus before, the user had probably pressed a button with the mouse
                        if (getFocusCycleRootAncestor() != null) {
                            getFocusCycleRootAncestor().requestFocus();
                        }
                    }
                    // Store the state for the next call; this must happen before
                    // super.setSelected, which does not read it.
                    putClientProperty("selected", true);
                } else {
                    putClientProperty("selected", false);
                }
                super.setSelected(b);
                setBorderPainted(b);
            }
        };
        button.setOpaque(false);
        button.setBorderPainted(false);
        button.addMouseListener(hoverListener);
        // This is set unconditionally, unlike the style helpers, so a null tooltip clears any
        // existing one.
        button.setToolTipText(tooltip);
        return button;
    }

    /**
     * Define style of a dropdown button and that of its invocation button.
     *
     * @param invocationButton The button, that executes some action.
     * @param selectionButton The button, that selects the action which is performed by invocationButton.
     */
    public static void createDropDownButton(JButton invocationButton, JButton selectionButton) {
        // Zero right margin here and zero left margin on the selection button let the two buttons
        // sit flush, looking like one control.
        styleFixedSizeButton(invocationButton, null, new Insets(2, 2, 2, 0), 26, 26);
        selectionButton.setHideActionText(true);
        selectionButton.setMargin(new Insets(2, 0, 2, 2));
        selectionButton.setOpaque(false);
        selectionButton.setBorderPainted(false);
        // This uses its own listener instead of hoverListener, so hovering the selection button
        // also highlights the invocation button.
        selectionButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent ev) {
                AbstractButton selButton = (AbstractButton)ev.getSource();
                if (selButton.isEnabled()) {
                    selButton.setBorderPainted(true);
                }
                if (invocationButton.isEnabled()) {
                    invocationButton.setBorderPainted(true);
                    // Rollover is forced on the invocation button's model so it shows the hover
                    // look while the mouse is over its neighbour.
                    invocationButton.getModel().setRollover(true);
                }
            }

            @Override
            public void mouseExited(MouseEvent ev) {
                ((AbstractButton)ev.getSource()).setBorderPainted(false);
                // On exit both borders are cleared, whatever the enabled state.
                invocationButton.setBorderPainted(false);
                invocationButton.getModel().setRollover(false);
            }

        });
    }

}
