package com.inet.classloader;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Internal {@link Driver} implementation that delegates all calls to a wrapped driver.
 */
final class ForwardingDriver implements Driver
{
  /**
   * The wrapped driver instance.
   */
  private final Driver delegate;

  /**
   * New instance delegating all calls to the given {@code delegate}.
   *
   * @param delegate the wrapped driver instance
   */
  ForwardingDriver( Driver delegate )
  {
    // No null check is made here, so a null delegate only fails with a NullPointerException on the
    // first forwarded call.
    this.delegate = delegate;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Connection connect( String url, Properties info ) throws SQLException
  {
    // Exceptions and return values of the delegate pass through unchanged, including a null result
    // for a URL it does not accept.
    return delegate.connect( url, info );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean acceptsURL( String url )
    throws SQLException
  {
    return delegate.acceptsURL( url );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DriverPropertyInfo[] getPropertyInfo( String url, Properties info )
    throws SQLException
  {
    return delegate.getPropertyInfo( url, info );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMajorVersion()
  {
    return delegate.getMajorVersion();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMinorVersion()
  {
    return delegate.getMinorVersion();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean jdbcCompliant()
  {
    return delegate.jdbcCompliant();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    return delegate.getParentLogger();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    // Returns the wrapped driver's text, so logs and driver listings show the delegate rather than
    // this wrapper.
    return delegate.toString();
  }
}
