package com.inet.lib.swing.widgets;

import com.inet.lib.core.LibBase;
import com.inet.lib.swing.InetTitleLine;
import com.inet.lib.util.PreferencesUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A simple swing component that can be expanded and collapsed.
 */
public class ExpandableComponent extends JPanel {

  private static final String PREFS_NODE_PATH = PreferencesUtils.getRelativePrefPath(ExpandableComponent.class) + "/expandablecomponent";

  /**
   * This is null when the node can't be read, and every preference access checks for that.
   */
  private static final Preferences userPrefs = PreferencesUtils.isUserReadable(PREFS_NODE_PATH)
  ? PreferencesUtils.userRoot().node(PREFS_NODE_PATH) : null;

  /**
   * This is evaluated once at class load. The state is written only when it is true.
   */
  private static final boolean CAN_WRITE_TO_USER_PREFS =
  PreferencesUtils.isUserWriteable(PREFS_NODE_PATH);

  private static final Icon expandedIcon = LibBase.getInstance().getIcon("navi_down.gif");
  private static final Icon collapsedIcon = LibBase.getInstance().getIcon("navi_right.gif");

  private JLabel expandLabel;
  private JPanel headerPanel;
  private Component content;
  private Component spacer;
  private String prefsKey;
  private boolean expanded;

  /**
   * The listener is created in the field initializer, before the constructor body runs. So the
   * icon label, the title label and callers of getMouseHandler all share one listener.
   */
  private MouseListener mouseHandler = getMouseHandler();

  /**
   * Creates a new expandable component. The content initially will be expanded.<br>
   */
  public ExpandableComponent() {
    this(null, true);
  }

  /**
   * Creates a new expandable component.<br>
   * @param expanded if <code>true</code> the content will be initially visible otherwise not.
   */
  public ExpandableComponent(boolean expanded) {
    this(null, expanded);
  }

  /**
   * Creates a new expandable component. The content initially will be expanded.<br>
   * If a preference node is available, the prefsKey will be used to load and store
   * the last state. If you don't want to make a component expandable by default
   * you can also call setExpanded() so the last state won't be taken into account.
   *
   * @param prefsKey the preference node key.
   * @see ExpandableComponent#setExpanded(boolean)
   */
  public ExpandableComponent(String prefsKey) {
    this(prefsKey, true);
  }

  /**
   * Creates a new expandable component.<br>
   * If a preference node is available, the prefsKey will be used to load and store
   * the last state, and the user settings will take precedence over the expanded
   * parameter. If you don't want to make a component expandable by default
   * you can also call setExpanded() so the last state won't be taken into account.
   *
   * @param prefsKey the preference node key.
   * @param expanded if <code>true</code> the content will be initially visible otherwise not.
   * @see ExpandableComponent#setExpanded(boolean)
   */
  public ExpandableComponent(String prefsKey, boolean expanded) {
    // This goes to super because the setLayout override ignores every call. The routing in add()
    // depends on ExpandLayout.
    super.setLayout(new ExpandLayout(5, 10));

    this.prefsKey = prefsKey;
    // A stored value overrides the expanded argument. expanded has to be set before currentIcon()
    // and the add calls below, which read isExpanded().
    if(prefsKey!=null && userPrefs!=null) this.expanded = userPrefs.getBoolean(prefsKey, expanded);
    else this.expanded = expanded;

    expandLabel = new JLabel(currentIcon());
    headerPanel = new JPanel(new BorderLayout(5, 10));
    // The spacer is as wide as the icon, so the content is indented under the title.
    spacer = Box.createHorizontalStrut(expandLabel.getPreferredSize().width);

    // headerPanel is the only NORTH component placed directly. Any other NORTH component becomes
    // the title inside it.
    add(headerPanel, BorderLayout.NORTH);
    headerPanel.add(expandLabel, BorderLayout.WEST);
    // ExpandLayout records this as the spacer and hides it while collapsed.
    add(spacer, BorderLayout.WEST);

    expandLabel.addMouseListener(getMouseHandler());
    expandLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

  private Icon currentIcon() {
    return isExpanded()?expandedIcon:collapsedIcon;
  }

  /**
   * Sets the title component of this expandable component.<br>
   * @see ExpandableComponent#addContent(Component)
   * @param comp the title component
   */
  public void addTitle(Component comp) {
    // The text label of a title line toggles the state too, just like the icon.
    if(comp instanceof InetTitleLine) {
      JLabel label = ((InetTitleLine)comp).getTextLabel();
      label.addMouseListener(getMouseHandler());
      label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
    add(comp, BorderLayout.NORTH);
  }

  /**
   * Gets the title component. If no component was set, <code>null</code> will
   * be returned.
   *
   * @return the title component
   */
  public Component getTitle() {
    // This is null until a title has been added.
    return ((BorderLayout) headerPanel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
  }

  /**
   * Returns the label used to display the expand state icon.
   *
   * @return the label used to display the expand state.
   */
  public JLabel getExpandLabel() {
    return expandLabel;
  }

  /**
   * Sets the content component which is only visible while expanded.
   * @param comp the component to display as the content.
   */
  public void addContent(Component comp) {
    // ExpandLayout records it as the content and shows it only while expanded. A later call
    // replaces the reference.
    add(comp, BorderLayout.CENTER);
  }

  /**
   * Gets the content component or <code>null</code> if none is set.
   *
   * @return the content component
   */
  public Component getContent() {
    return content;
  }

  /**
   * Sets the expanded state of this component.
   * @param newExpanded if <code>true</code> the content will become visible otherwise not.
   */
  public void setExpanded(boolean newExpanded) {
    // Only mouse presses store the state. This setter leaves the preference untouched.
    if(expanded!=newExpanded) {
      expanded = newExpanded;

      spacer.setVisible(newExpanded);
      if(content!=null) content.setVisible(newExpanded);
      expandLabel.setIcon(currentIcon());

      revalidate();
      repaint();
    }
  }

  /**
   * Gets the mouse listener used to perform the expand/collapse actions.<br>
   * This method allows to link an arbitrary component to the same expand/collapse
   * action as performed by clicking on this component.
   *
   * @return the mouse listener used by this component.
   */
  public MouseListener getMouseHandler() {
    if(mouseHandler==null) {
      mouseHandler = new MouseAdapter() {
        // The state toggles on press, not on release or click.
        public @Override void mousePressed(MouseEvent e) {
          setExpanded(!isExpanded());
          if(prefsKey!=null && userPrefs!=null && CAN_WRITE_TO_USER_PREFS)
            userPrefs.putBoolean(prefsKey, isExpanded());
        }
      };
    }
    return mouseHandler;
  }

  /**
   * Gets the current expanded state.
   * @return <code>true</code> if the content is visible otherwise <code>false</code>.
   */
  public boolean isExpanded() {
    return expanded;
  }

  /**
   * Calls are ignored so the routing layout can't be replaced.
   */
  @Override
  public final void setLayout(LayoutManager mgr) {
    //ignore
  }

  //private class ExpandLayout

  private class ExpandLayout extends BorderLayout {

    public ExpandLayout(int hgap, int vgap) {
    	super(hgap, vgap);
    }

    public @Override void addLayoutComponent(Component comp, Object constraints) {
    	// Other constraints are not laid out at all. That includes null from add(comp) as well as
    	// SOUTH and EAST.
    	if(constraints instanceof String) {
	      if(constraints.equals(BorderLayout.NORTH)) {
          // The title goes into the header's CENTER, beside the icon label in WEST. A new title
          // replaces the old one in that slot.
          if(comp==headerPanel) super.addLayoutComponent(comp, constraints); // header panel
          else headerPanel.add(comp, BorderLayout.CENTER); //title
	      }
        else if(constraints.equals(BorderLayout.CENTER)) {
          content = comp; //content
          super.addLayoutComponent(comp, constraints);
          comp.setVisible(isExpanded());
	      }
        else if(constraints.equals(BorderLayout.WEST)) {
          spacer = comp; //spacer
          super.addLayoutComponent(comp, constraints);
          comp.setVisible(isExpanded());
	      }
	    }
    }
  }

  @Override
  public Dimension getMaximumSize() {
    // The width may grow freely while the height stays at the preferred size, so a vertical
    // BoxLayout does not stretch it.
    return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
  }
}
