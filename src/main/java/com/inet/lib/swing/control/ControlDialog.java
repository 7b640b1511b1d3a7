/*
 * Builds a modal dialog that arranges title, content, navigation, button and status bars around a
 * ControlManager. It wires property-change listeners so the manager sits at the centre: the bars
 * and the dialog send requests to it, and it sends results back to each of them. Callers use the
 * static create methods, which resolve the owner to a Dialog or Frame; a private constructor then
 * fixes the navigation side and calls buildLayout. Closing the window fires ROLLBACK, and the
 * dialog disposes itself only when the manager answers with CLOSE. Later, removeNotify detaches
 * the dialog's listeners and drops the manager.
 */
package com.inet.lib.swing.control;

import com.inet.lib.search.Searchable;
import com.inet.lib.search.Searcher;
import com.inet.lib.swing.LaF;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;


public class ControlDialog extends JDialog implements PropertyChangeListener {


    public final static String CONTROL_SCROLLABLE = "CONTROL_SCROLLABLE";

    /**
     * Key in the dialog properties whose value must be a JComponent; it is placed under the title
     * bar in the north panel.
     */
    public final static String CLIENT_BAR_COMPONENT = "CLIENT_BAR_COMPONENT";

    /**
     * Key in the dialog properties; the title bar is left out only when its value is the
     * Boolean.TRUE instance, because buildLayout compares by reference.
     */
    public final static String TITLE_BAR_HIDE = "TITLE_BAR_HIDE";

    private TitleBar titleBar;
    private StatusBar statusBar;
    private ButtonBar buttonBar;
    private NavigationBar navigationBar;
    private ContentBar contentBar;

    /**
     * Side of the content area where the navigation bar goes, kept in the caller's case, e.g.
     * "south"; any value other than the four BorderLayout sides is replaced by "West".
     */
    private String layoutPosition;

    private ControlManager manager;

    /**
     * Defaults the navigation bar to the west side.
     */
    private ControlDialog(ControlManager manager, Dialog owner, String title, Properties dialogProperties) {
        this(manager, owner, title, dialogProperties, "West");
    }

    private ControlDialog(ControlManager manager, Frame owner, String title, Properties dialogProperties) {
        this(manager, owner, title, dialogProperties, "West");
    }

    /**
     * layoutPosition must not be null, since equalsIgnoreCase is called on it; an unknown value
     * such as "Center" falls back to "West".
     */
    private ControlDialog(ControlManager manager, Dialog owner, String title, Properties dialogProperties,
                          String layoutPosition) {
        super(owner, title, true);
        if (layoutPosition.equalsIgnoreCase("West") || layoutPosition
                .equalsIgnoreCase("East") || layoutPosition
                .equalsIgnoreCase("South") || layoutPosition
                .equalsIgnoreCase("North")) {
            this.layoutPosition = layoutPosition;
        } else {
            this.layoutPosition = "West";
        }
        // The field has to be set first, because buildLayout reads it to choose and place the
        // navigation bar.
        buildLayout(manager, dialogProperties);
    }

    /**
     * Same side check as the Dialog-owner constructor, for a Frame owner.
     */
    private ControlDialog(ControlManager manager, Frame owner, String title, Properties dialogProperties,
                          String layoutPosition) {
        super(owner, title, true);
        if (layoutPosition.equalsIgnoreCase("West") || layoutPosition
                .equalsIgnoreCase("East") || layoutPosition
                .equalsIgnoreCase("South") || layoutPosition
                .equalsIgnoreCase("North")) {
            this.layoutPosition = layoutPosition;
        } else {
            this.layoutPosition = "West";
        }
        buildLayout(manager, dialogProperties);
    }

    private void buildLayout(ControlManager manager, Properties dialogProperties) {
        // Document modality is used only when the owner is showing and the toolkit supports it;
        // otherwise the modality from the super constructor's modal flag stays.
        if (getParent().isVisible() && Toolkit.getDefaultToolkit()
                .isModalityTypeSupported(Dialog.ModalityType.DOCUMENT_MODAL)) {
            setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        }
        this.manager = manager;
        titleBar = new TitleBar();
        titleBar.setBarProperties(dialogProperties);
        statusBar = new StatusBar();
        statusBar.setBarProperties(dialogProperties);
        statusBar.addPropertyChangeListener(manager);
        buttonBar = new ButtonBar(manager);
        buttonBar.setBarProperties(dialogProperties);
        buttonBar.registerActions(getRootPane());
        contentBar = new ContentBar(manager);
        contentBar.setBarProperties(dialogProperties);
        // A navigation bar is made only for two or more controls; with zero or one it stays null,
        // which the check before placing it relies on. West and East get a side bar, North and
        // South a button bar, each with its own border.
        if (manager.getControlCount() > 1) {
            if (layoutPosition.equalsIgnoreCase("West")) {
                navigationBar = new SideNavigationBar(manager);
                navigationBar.setBorder(LaF.getBorder(10));
            } else if (layoutPosition.equalsIgnoreCase("East")) {
                navigationBar = new SideNavigationBar(manager);
                navigationBar.setBorder(LaF.getBorder(6));
            } else if (layoutPosition.equalsIgnoreCase("North")) {
                navigationBar = new ButtonNavigationBar(manager);
                navigationBar.setBorder(LaF.getBorder(2));
            } else if (layoutPosition.equalsIgnoreCase("South")) {
                navigationBar = new ButtonNavigationBar(manager);
                navigationBar.setBorder(LaF.getBorder(1));
            }
            // Two-way wiring: the bar hears selection changes from the manager and sends its own
            // requests back to it.
            navigationBar.setBarProperties(dialogProperties);
            manager.addPropertyChangeListener(navigationBar);
            navigationBar.addPropertyChangeListener(manager);
        }
        // Every bar and the dialog listen to the manager, and the button bar and the dialog also
        // report to it, so a button press reaches commit or rollback and the resulting CLOSE comes
        // back here.
        manager.addPropertyChangeListener(titleBar);
        manager.addPropertyChangeListener(statusBar);
        manager.addPropertyChangeListener(contentBar);
        manager.addPropertyChangeListener(buttonBar);
        buttonBar.addPropertyChangeListener(manager);
        manager.addPropertyChangeListener(this);
        addPropertyChangeListener(manager);
        JPanel barPanel = new JPanel();
        barPanel.setLayout(new BorderLayout());
        barPanel.add(buttonBar, BorderLayout.NORTH);
        barPanel.add(statusBar, BorderLayout.SOUTH);
        getContentPane().setLayout(new BorderLayout());
        // The value is cast without a check, so anything other than a JComponent or null throws
        // ClassCastException here.
        JComponent clientBarComponent = (JComponent) dialogProperties.get(CLIENT_BAR_COMPONENT);
        JPanel northPanel = new JPanel(new BorderLayout());
        JPanel barContentPanel = new JPanel();
        barContentPanel.setLayout(new BorderLayout(0, 0));
        if (dialogProperties.get(TITLE_BAR_HIDE) != Boolean.TRUE) {
            northPanel.add(titleBar, BorderLayout.CENTER);
        }
        if (clientBarComponent != null) {
            northPanel.add(clientBarComponent, BorderLayout.SOUTH);
        }
        getContentPane().add(northPanel, BorderLayout.NORTH);
        barContentPanel.add(contentBar, BorderLayout.CENTER);
        getContentPane().add(barPanel, BorderLayout.SOUTH);
        if (navigationBar != null) {
            // The constraint is rebuilt in BorderLayout spelling, e.g. "nORTH" becomes "North", so
            // a side given in any case is accepted.
            barContentPanel.add(navigationBar.getComponent(),
                    layoutPosition.substring(0, 1).toUpperCase() + layoutPosition.substring(1).toLowerCase());
        }
        getContentPane().add(barContentPanel, BorderLayout.CENTER);
        contentBar.setBorder(LaF.getBorder(2));
        buttonBar.setBorder(LaF.getBorder(2));
        // The window is not closed directly; closing goes through the manager's rollback, and
        // dispose happens only if rollback() returns true and CLOSE is fired.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // closing the window is treated as a rollback request
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                firePropertyChange(ControlManager.PROPERTY_ROLLBACK, null, ControlManager.VALUE_FIRE);
            }
        });
        // Selecting the current control again, now that all bars listen, calls its select() and
        // sends a SELECTED event so the bars show it from the start.
        if (manager.getSelected() != null) {
            manager.setSelected(manager.getSelected());
        }
        // After packing, each dimension is clamped to the usable screen, e.g. a packed width of
        // 1400 on bounds 1280 wide becomes 1280 while the height stays.
        pack();
        Rectangle maxScreen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        if (getWidth() > maxScreen.width) {
            setSize(maxScreen.width, getHeight());
        }
        if (getHeight() > maxScreen.height) {
            setSize(getWidth(), maxScreen.height);
        }
        setLocationRelativeTo(getOwner());
    }

    /**
     * Any CLOSE event disposes the dialog, whatever its value.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals(ControlManager.PROPERTY_CLOSE)) {
            dispose();
        }
    }

    /**
     * Once the native peer goes away, removes every listener on the dialog, the manager included;
     * getControlManager returns null from then on.
     */
    public void removeNotify() {
        super.removeNotify();
        PropertyChangeListener[] ls = this.getPropertyChangeListeners();
        for (PropertyChangeListener propertyChangeListener : ls) {
            removePropertyChangeListener(propertyChangeListener);
        }
        manager = null;
    }

    public ControlManager getControlManager() {
        return manager;
    }

    /**
     * A null searcher is ignored. The root pane is the search root, and only a button navigation
     * bar (North or South) gets a search panel. Every control is cast to Searchable, so each must
     * implement it.
     */
    public void setSearcher(Searcher searcher) {
        if (searcher != null) {
            searcher.setRootComponent(getRootPane());
            if (navigationBar instanceof ButtonNavigationBar) {
                ((ButtonNavigationBar) navigationBar).addSearchPanel(searcher);
            }
            for (int i = 0; i < manager.getControlCount(); i++) {
                ((Searchable) manager.getControl(i)).setSearcher(searcher);
            }
        }
    }

    /**
     * Uses empty dialog properties and the west side.
     */
    public static ControlDialog create(ControlManager manager, Component owner, String title) {
        return create(manager, owner, title, new Properties());
    }

    /**
     * A component that is neither a Dialog nor a Frame is replaced by its window ancestor. A null
     * owner, or one with no ancestor, goes to the Frame constructor; an ancestor that is neither
     * type fails the cast to Frame.
     */
    public static ControlDialog create(ControlManager manager, Component owner, String title,
                                       Properties dialogProperties) {
        if (owner != null && !(owner instanceof Dialog) && !(owner instanceof Frame)) {
            owner = SwingUtilities.getWindowAncestor(owner);
        }
        if (owner instanceof Dialog) {
            return new ControlDialog(manager, (Dialog) owner, title, dialogProperties);
        }
        return new ControlDialog(manager, (Frame) owner, title, dialogProperties);
    }

    /**
     * Uses empty dialog properties with the given side.
     */
    public static ControlDialog create(ControlManager manager, Component owner, String title, String layoutPosition) {
        return create(manager, owner, title, new Properties(), layoutPosition);
    }

    public static ControlDialog create(ControlManager manager, Component owner, String title,
                                       Properties dialogProperties, String layoutPosition) {
        if (owner != null && !(owner instanceof Dialog) && !(owner instanceof Frame)) {
            owner = SwingUtilities.getWindowAncestor(owner);
        }
        if (owner instanceof Dialog) {
            return new ControlDialog(manager, (Dialog) owner, title, dialogProperties, layoutPosition);
        }
        return new ControlDialog(manager, (Frame) owner, title, dialogProperties, layoutPosition);
    }

}
