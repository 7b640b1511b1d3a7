package com.inet.lib.swing.control;

import com.inet.lib.swing.InetTitlePanel;

import java.beans.PropertyChangeEvent;
import java.util.Properties;

/**
 * Title bar for the ControlList. It handles the selection of an control, to set the new title,
 * icon and description.
 *
 */
public class TitleBar extends InetTitlePanel implements ControlBar {

  /**
   * {@inheritDoc}
   */
  public void propertyChange( PropertyChangeEvent evt ) {
    // The new value must be a Control, as StatusBar fires it.
    if( evt.getPropertyName().equals( "SELECTED" ) ) {
      Control con = (Control)evt.getNewValue();
      setDescription( con.getDescription() );
      setTitle( con.getName() );
      setIcon( con.getIcon() );
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public void setBarProperties( Properties properties )
  {
  }
}
