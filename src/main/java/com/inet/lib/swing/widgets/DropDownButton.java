/*
 * Panel with a main button in the center and an ArrowButton to the east; the arrow opens a popup
 * menu of actions. A single DropDownHandler listens to both buttons and to every menu item, and it
 * tells them apart by event source. Picking a menu item makes that item's action the main button's
 * action. setActions rebuilds the menu, sizes the main button to fit the largest action, and then
 * chooses the default action. Events reach this panel's own listeners only when propagateActions
 * is set, and they are re-sent with this panel as source.
 */
package com.inet.lib.swing.widgets;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicBorders;

/**
 * A Drop-Down button class. This class allows definition of a button bar which
 * consists of a button and a small drop down list of actions.
 *
 */
public class DropDownButton extends JPanel {

  /**
   * The shared key for the invocation icon of drop down actions.
   */
  public static final String INVOCATION_ICON = "icon.invocation";

  //instance variables

  private Action[] actions;
  private JMenuItem[] menuItems;
  private JPopupMenu popupMenu;
  private JButton mainButton;
  private ArrowButton arrowButton;
  private DropDownHandler handler;
  private boolean menuBelow;
  private boolean onlyIcons;

  /**
   * Raw Vector of ActionListener. fireActionPerformed copies it to an array first, so a listener
   * that adds or removes listeners during dispatch does not disturb the loop.
   */
  private Vector listeners;
  private String actionCommand;

  //if this is set to true the buttons actions as well a the actions in the
  //menu are dispatched
  private boolean propagateActions;

  //constructors

  public DropDownButton() {
    // Zero gaps so the main button and the arrow button sit against each other.
    super(new BorderLayout(0, 0));
    initFields();
    initComponents();
  }

  public DropDownButton(List actions) {
    this(actions, null);
  }

  /**
   * Every list element must be an Action, or toArray throws ArrayStoreException. A null default
   * falls back to the first action.
   */
  public DropDownButton(List actions, Action defaction) {
    this();
    Action[] actions1 = new Action[actions.size()];
    actions.toArray(actions1);
    setActions(actions1, defaction);
  }

  //listener methods

  public void addActionListener(ActionListener listener) {
    listeners.add(listener);
  }

  public void removeActionListener(ActionListener listener) {
    listeners.remove(listener);
  }

  protected void fireActionPerformed(ActionEvent event) {
    if(!listeners.isEmpty()) {
      ActionListener[] actilis = new ActionListener[listeners.size()];
      listeners.toArray(actilis);
      String actionCommand = event.getActionCommand();
      // If the incoming event has no command, the panel's own command is used, which may itself be
      // null.
      if(actionCommand==null) actionCommand = getActionCommand();

      // Keeps the original timestamp and modifiers but replaces the source with this panel.
      ActionEvent newevent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				actionCommand, event.getWhen(), event.getModifiers());

      for(int i=0; i<actilis.length; i++) actilis[i].actionPerformed(newevent);
    }
  }

  //configuration methods

  public void setMenuBelow(boolean newmenubelow) {
    menuBelow = newmenubelow;
  }

  public boolean isMenuBelow() {
    return menuBelow;
  }

  //internal methods

  private void initFields() {
    // Must run before initComponents, which registers handler on both buttons.
    actions = new Action[0];
    menuItems = new JMenuItem[0];
    handler = new DropDownHandler();
    listeners = new Vector();
    menuBelow = true;
    onlyIcons = false;
    propagateActions = false;
    actionCommand = null;
  }

  private void initComponents() {
    mainButton = new OnlyIconsButton();
    // Uses ArrowButton's default 16-pixel width.
    arrowButton = new ArrowButton(ArrowButton.ARROW_DOWN);
    popupMenu = new JPopupMenu();

    arrowButton.setFocusable(false); //no focus paint
    arrowButton.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
    mainButton.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
    mainButton.addActionListener(handler);
    arrowButton.addActionListener(handler); //always
    // Moves the arrow's corners 4 pixels in from the button edges instead of ArrowButton's default
    // 3.
    arrowButton.setDeltaX(4);

    mainButton.setRolloverEnabled(true);
    arrowButton.setRolloverEnabled(true);
    mainButton.setBorder(createButtonBorder());
    arrowButton.setBorder(createButtonBorder());
    setBorder(null);

    add(mainButton, BorderLayout.CENTER);
    add(arrowButton, BorderLayout.EAST);
  }

  //access methods

  public Action[] getActions() {
    return actions;
  }

  public void setActions(Action[] newactions) {
    setActions(newactions, null);
  }

  /**
   * The handler is removed from the old menu items before menuItems is replaced. Otherwise the old
   * items would keep firing into the handler.
   */
  public void setActions(Action[] newactions, Action defaction) {
    //remove all old action listeners from components
    updateListeners(false);

    menuItems = new JMenuItem[newactions.length];
    actions = new Action[newactions.length];
    //copy actions
    System.arraycopy(newactions, 0, actions, 0, newactions.length);
    //remove all menu items from menu
    popupMenu.removeAll();

    // popupMenu.add(Action) creates and returns the JMenuItem, which is kept so its listener can
    // be removed later.
    for(int i=0; i<newactions.length; i++)
      menuItems[i] = popupMenu.add(newactions[i]);

    // updateSize must come before setCurrentAction, because it cycles every action through the
    // main button and leaves the last one installed.
    updateSize();

    // With an empty array the default stays null, and setCurrentAction(null) then clears any
    // existing action.
    if(defaction==null && newactions.length>0) defaction = newactions[0];
    setCurrentAction(defaction);
    //add all new action listeners to components
    updateListeners(true);
  }

  public void setCurrentAction(Action newcurrent) {
    Action action = mainButton.getAction();
    boolean needsUpdate = false;
    // Compares with equals, so passing the same action again does not reset the icon.
    if(action!=null && !action.equals(newcurrent)) needsUpdate = true;
    else if(action==null && newcurrent!=null) needsUpdate = true;
    if(needsUpdate) {
      mainButton.setAction(newcurrent);

      Object value = newcurrent!=null ? newcurrent.getValue(INVOCATION_ICON) : null;
      // An Icon stored under INVOCATION_ICON replaces the icon the action set; any other value is
      // ignored.
      if(value instanceof Icon) mainButton.setIcon((Icon) value);
    }
  }

  /**
   * Takes the largest minimum, preferred and current size over all actions, with heights starting
   * at 16. The main button's insets are added once after the loop. In icon-only mode, icons of
   * 16x16 and 24x20 with insets of 2 on each side give 28x24 for all three sizes.
   */
  private void updateSize() {
    int minWidth = 0;
    int minHeight = 16;
    int prefWidth = 0;
    int prefHeight = 16;
    int curWidth = 0;
    int curHeight = 16;

    for(int i=0; i<actions.length; i++) {
      // Installs each action in turn so the main button's reported sizes reflect that action's
      // text and icon.
      setCurrentAction(actions[i]);

      if(onlyIcons) {
        //if we only have icons then calc icon size

        Icon value = (Icon)actions[i].getValue(Action.SMALL_ICON);
        if(value!=null) {
          minWidth = Math.max(minWidth, value.getIconWidth());
          minHeight = Math.max(minHeight, value.getIconHeight());

          prefWidth = Math.max(prefWidth, value.getIconWidth());
          prefHeight = Math.max(prefHeight, value.getIconHeight());

          curWidth = Math.max(curWidth, value.getIconWidth());
          curHeight = Math.max(curHeight, value.getIconHeight());
        }
      }
      else {
        //normal button size calc

        Dimension minimum = mainButton.getMinimumSize();
        Dimension preferred = mainButton.getPreferredSize();
        Dimension current = mainButton.getSize();

        minWidth = Math.max(minWidth, minimum.width);
        minHeight = Math.max(minHeight, minimum.height);

        prefWidth = Math.max(prefWidth, preferred.width);
        prefHeight = Math.max(prefHeight, preferred.height);

        curWidth = Math.max(curWidth, current.width);
        curHeight = Math.max(curHeight, current.height);
      }
    }

    Insets insets = mainButton.getInsets();
    if(insets!=null) {
      minWidth += insets.left+insets.right;
      minHeight += insets.top+insets.bottom;

      prefWidth += insets.left+insets.right;
      prefHeight += insets.top+insets.bottom;

      curWidth += insets.left+insets.right;
      curHeight += insets.top+insets.bottom;
    }

    mainButton.setMinimumSize(new Dimension(minWidth, minHeight));
    mainButton.setPreferredSize(new Dimension(prefWidth, prefHeight));
    mainButton.setSize(new Dimension(curWidth, curHeight));
  }

  private void updateListeners(boolean add) {
    for(int i=0; i<menuItems.length; i++) {
      if(add) menuItems[i].addActionListener(handler);
      else menuItems[i].removeActionListener(handler);
    }
  }

  //JPanel overriden methods

  @Override
  public void setEnabled(boolean enabled) {
    // JPanel.setEnabled does not reach its children, so both buttons are set explicitly.
    super.setEnabled(enabled);

    mainButton.setEnabled(enabled);
    arrowButton.setEnabled(enabled);
  }

  public void setOnlyIcons(boolean newonlyicons) {
    if(onlyIcons!=newonlyicons) {
      onlyIcons = newonlyicons;
      // Re-applying the actions clears the text through OnlyIconsButton.setText and recomputes the
      // sizes, while keeping the current action as the default.
      setActions(actions, mainButton.getAction());
    }
  }

  public boolean isOnlyIcons() {
    return onlyIcons;
  }

  public void setPropagateActions(boolean enable) {
    propagateActions = enable;
  }

  public boolean isPropagateActions() {
    return propagateActions;
  }

  public void setActionCommand(String newactioncommand) {
    actionCommand = newactioncommand;
  }

  public String getActionCommand() {
    return actionCommand;
  }

  //helper methods

  private CompoundBorder createButtonBorder() {
    // Border colors are read from the look-and-feel defaults when each border is created.
    UIDefaults defaults = UIManager.getLookAndFeelDefaults();
    return new CompoundBorder(
        new BasicBorders.RolloverButtonBorder(defaults.getColor("controlShadow"),
                                 defaults.getColor("controlDkShadow"),
                                 defaults.getColor("controlHighlight"),
                                 defaults.getColor("controlLtHighlight")
    	    ),
    	new EmptyBorder (1, 1, 1, 1)
	);
  }

  //private class OnlyIconsButton

  private class OnlyIconsButton extends JButton {

    public OnlyIconsButton() {
      super();
    }

    public @Override void setText(String text) {
      // Text coming from an Action also goes through setText, so labels stay hidden while
      // onlyIcons is set.
      super.setText(onlyIcons?null:text);
    }
  }

  //private class DropDownHandler

  private class DropDownHandler implements ActionListener {

    //class methods

    public void actionPerformed(ActionEvent evt) {
      Object source = evt.getSource();
      // Any source other than the two buttons is cast to JMenuItem; updateListeners registers only
      // menu items besides them.
      if(source==arrowButton) {
        Dimension pmSize = popupMenu.getPreferredSize();
        // Widens the popup to at least the panel's width.
        if(pmSize.width<getSize().width) {
          popupMenu.setMinimumSize(new Dimension(getSize().width, pmSize.height));
          popupMenu.setPreferredSize(new Dimension(getSize().width, pmSize.height));
        }
        // A y of the panel height places the menu below it; 0 overlays it from the top edge.
        popupMenu.show(DropDownButton.this, 0, (menuBelow?getHeight():0));
      }
      else if(source==mainButton) {
        if(propagateActions) fireActionPerformed(evt);
      }
      else {
        JMenuItem item = (JMenuItem) source;
        // Choosing an item always switches the main action, even when events are not propagated.
        setCurrentAction(item.getAction());
        if(propagateActions) fireActionPerformed(evt);
      }
    }
  }
}
