/*
 * Builds a TLS socket factory whose SSLContext is initialised with the trust managers from
 * getTrustManagers, then forwards every socket and cipher-suite call to the factory that context
 * produces. The constructor sets the delegate field before any other method can run, and all
 * overrides read only that field. By default the single trust manager's check methods return
 * without throwing for any chain. getDefault gives a static way to obtain an instance and wraps
 * the checked setup exceptions in a RuntimeException.
 */
package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Used for testings whith SSL if we have a self signed certificate
 *
 */
@InternalApi
public class TrustAllSSLSocketFactory extends SSLSocketFactory
{

    /**
     * Sockets created here get their TLS behaviour entirely from the context built in the
     * constructor; this class adds none of its own.
     */
    private final SSLSocketFactory delegate;

    /**
     * Constructor
     *
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    public TrustAllSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException
    {
        SSLContext context = SSLContext.getInstance( "TLS" );
        // getTrustManagers is overridable and runs during construction, so an override executes
        // before any subclass constructor body and must not rely on subclass fields. The null key
        // managers and null random source let the provider defaults apply.
        context.init( null, getTrustManagers(), null );
        this.delegate = context.getSocketFactory();
    }

    /**
     * Get the default factory
     *
     * @return the factory
     */
    public static SocketFactory getDefault()
    {
        try
        {
            return new TrustAllSSLSocketFactory();
        }
        catch( Exception ex )
        {
            // The cause is the NoSuchAlgorithmException or KeyManagementException from context
            // setup, so callers of getDefault only see unchecked failures.
            throw new RuntimeException( ex );
        }
    }

    /**
     * Get all trust managers
     *
     * @return the trust managers
     */
    protected TrustManager[] getTrustManagers()
    {
        // A fresh array and manager are built on each call; the constructor reads it once while
        // initialising the context.
        return new TrustManager[]{ new TrustAllManager() };
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public java.net.Socket createSocket( Socket s, String host, int port, boolean autoClose ) throws IOException
    {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // TLS socket also closes s.
        return delegate.createSocket( s, host, port, autoClose );
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket( String host, int port ) throws IOException, UnknownHostException
    {
        return delegate.createSocket( host, port );
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket( InetAddress host, int port ) throws IOException
    {
        return delegate.createSocket( host, port );
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket( String host, int port, InetAddress localHost, int localPort )
        throws IOException, UnknownHostException
    {
        return delegate.createSocket( host, port, localHost, localPort );
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket( InetAddress address, int port, InetAddress localAddress, int localPort )
        throws IOException
    {
        return delegate.createSocket( address, port, localAddress, localPort );
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public Socket createSocket() throws IOException
    {
        return delegate.createSocket();
    }

    private static class TrustAllManager implements X509TrustManager
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public void checkClientTrusted( X509Certificate[] xcs, String string ) throws CertificateException
        {
            // do nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void checkServerTrusted( X509Certificate[] xcs, String string ) throws CertificateException
        {
            // do nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            // The interface expects a non-null array, so an empty one reports that no specific
            // issuers are named.
            return new X509Certificate[0];
        }

    }
}
