package com.inet.lib.swing.control;

import com.inet.lib.core.LibBase;

/**
 * The Class SimpleControlManager.
 */
public class SimpleControlManager extends ControlManager
{
  /**
   * Creates a manager without controls.
   */
  protected SimpleControlManager()
  {
  }

  /**
   * Instantiates a new simple control manager for {@link Control} objects
   *
   * @param controls the controls
   */
  public SimpleControlManager( final Control[] controls )
  {
    super( controls );
  }

  /**
   * {@inheritDoc} In this implementation rollback and cleanUp are called on all controls.
   * Errors are logged and not passed on.
   */
  public boolean rollback()
  {
    for( int i = 0; i < getControlCount(); i++ )
    {
      try
      {
        Control control = getControl( i );
        control.rollback();
        control.cleanUp();
      }
      catch( Throwable th )
      {
        LibBase.getInstance()
               .getLogHandler()
               .error( th.getClass().getSimpleName() + " on rollback :" + th.getMessage() );
        for( StackTraceElement ste : th.getStackTrace() )
        {
          LibBase.getInstance().getLogHandler().error( ste.toString() );
        }

      }
    }
    return true;
  }

  /**
   * Check all controls in their order. The first control that returns a message is set as
   * the control of the message and becomes the selected control.
   *
   * @param onCommit passed on to {@link Control#verify(boolean)}
   * @return new Message or null, when all controls accept the current values.
   */
  public Message verify( boolean onCommit )
  {
    for( int i = 0; i < getControlCount(); i++ )
    {
      Control control = getControl( i );
      Message msg = control.verify( onCommit );
      if( msg != null )
      {
        msg.setControl( control );
        setSelected( control );
        return msg;
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String help()
  {
    Control control = getSelected();
    if( control != null )
    {
      return control.help();
    }
    return null;
  }

  /**
   * Try to commit all control:<br>
   * Execute verify -&gt; when an error is found, then fire the STATUS property with the message.
   * Otherwise commit all controls.
   */
  public boolean commit()
  {
    Message msg = verify( true );
    if( msg == null || msg.getType() != 1 )
    {
      firePropertyChange( "STATUS", Message.NONE );
      for( int i = 0; i < getControlCount(); i++ )
      {
        Control control = getControl( i );
        control.commit();
        control.cleanUp();
      }
      return true;
    }
    else
    {
      firePropertyChange( "STATUS", msg );
    }
    return false;
  }

  /**
   * {@inheritDoc} In this implementation controls apply in there order.
   */
  public boolean apply()
  {
    for( int i = 0; i < getControlCount(); i++ )
    {
      getControl( i ).apply();
    }
    return true;
  }
}
