package com.inet.mail;

import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

/**
 * Class to connect to a mail server and determine if it's settings are correct. A test
 * mail is sent to validate the configuration.
 */
public class MailServerProbe extends BaseEmail
{
    private String smtpHost;

    private int smtpPort;

    /**
     * Null unless set; it is passed to send as is.
     */
    private MailAuthenticationMethod authenticationMethod;

    private String user;

    private String password;

    private String pop3Host;

    private int pop3Port;

    private MailEncryption encryption;

    /**
     * Parsed into recipients by getTo(). Without a sender, its first address also becomes the
     * sender.
     */
    private String emailRecipient;

    private String subject;

    private String message;

    private String sender;

    /**
     * Create {@link MailServerProbe} with default encryption and message.
     */
    @Deprecated
    public MailServerProbe()
    {
        // Requires an ApplicationDescription registered with the plugin manager; its name goes
        // into the default subject and message.
        LogManager.deprecatedMessage();
        encryption = MailEncryption.NONE;
        ApplicationDescription appDesc = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
        subject = "Validation email from " + appDesc.getApplicationName();
        message = "This is a test email from " + appDesc.getApplicationName() + '.';
    }

    /**
     * Create {@link MailServerProbe} with default encryption.
     *
     * @param subject the subject
     * @param message the message
     */
    public MailServerProbe( String subject, String message )
    {
        // Encryption starts as NONE, which also enables the STARTTLS retry in
        // authenticationFailedHook.
        encryption = MailEncryption.NONE;
        this.subject = subject;
        this.message = message;
    }

    /**
     * Set the smtp host to use.
     *
     * @param smtpHost the smtp host
     * @return itself.
     */
    public MailServerProbe setSmtpHost( String smtpHost )
    {
        this.smtpHost = smtpHost;
        return this;
    }

    /**
     * Set the smtp port.
     *
     * @param smtpPort the port
     * @return itself
     */
    public MailServerProbe setSmtpPort( int smtpPort )
    {
        this.smtpPort = smtpPort;
        return this;

    }

    /**
     * Set the test sender.
     *
     * @param address the mail address
     * @return itself
     */
    public MailServerProbe setSender( String address )
    {
        sender = address;
        return this;
    }

    /**
     * Set the authentication mode.
     *
     * @param authenticationMethod the mode
     * @return itself
     */
    public MailServerProbe setAuthenticationMethod( MailAuthenticationMethod authenticationMethod )
    {
        this.authenticationMethod = authenticationMethod;
        return this;

    }

    /**
     * Set the user.
     *
     * @param user the user
     * @return itself
     */
    public MailServerProbe setUser( String user )
    {
        this.user = user;
        return this;
    }

    /**
     * Set the password for the user as cleartext.
     *
     * @param password the password
     * @return itself
     */
    public MailServerProbe setPassword( String password )
    {
        this.password = password;
        return this;
    }

    /**
     * Set the pop3 server to check the user.
     *
     * @param pop3Host the pop3 host
     * @return itself
     */
    public MailServerProbe setPop3Host( String pop3Host )
    {
        this.pop3Host = pop3Host;
        return this;
    }

    /**
     * Set the pop3 port to check the user.
     *
     * @param pop3Port the pop3 port
     * @return itself
     */
    public MailServerProbe setPop3Port( int pop3Port )
    {
        this.pop3Port = pop3Port;
        return this;
    }

    /**
     * Set the encryption used for the transport.
     *
     * @param encryption the encryption
     * @return itself
     */
    public MailServerProbe setEncryption( MailEncryption encryption )
    {
        this.encryption = encryption;
        return this;
    }

    /**
     * Set the recipient of the test email.
     *
     * @param email the mail address
     * @return itself
     */
    public MailServerProbe setEmailRecipient( String email )
    {
        this.emailRecipient = email;
        return this;
    }

    /**
     * Probe the server and check if the configuration is valid. A test email is send to validate the sending.
     *
     * @return the result
     */
    public MailServerProbeResult probe()
    {
        MailServerProbeResult result;
        // use the class loader of the mail API as context class loader while probing
        ClassLoader cl = Session.class.getClassLoader();
        Thread currentThread = Thread.currentThread();
        // The original loader is saved and restored in finally. If the new one cannot be set, the
        // probe still runs with the current loader.
        ClassLoader ccl = currentThread.getContextClassLoader();
        try
        {
            currentThread.setContextClassLoader( cl );
        }
        catch( SecurityException e )
        {
            if( mailLogger.isError() )
            {
                mailLogger.error( e );
            }
        }
        try
        {
            // Checked before any connection is made; this early return still runs the finally
            // block.
            if( smtpHost == null || smtpHost.isEmpty() )
            {
                return new MailServerProbeResult( MailServerProbeResult.Status.UNKNOWN_HOST_SMTP, "SMTP host not set" );
            }

            final InternetAddress from;
            if( sender != null )
            {
                from = new InternetAddress( sender );
            }
            else
            {
                // Without an explicit sender, the first recipient is used. No recipient gives
                // INVALID_SENDER before connecting.
                InternetAddress[] to = getTo();
                if( to == null || to.length == 0 )
                {
                    return new MailServerProbeResult( MailServerProbeResult.Status.INVALID_SENDER, "Sender is empty." );
                }
                // use the first recipient as sender
                from = to[0];
            }
            // Ports are passed as text, so an unset port becomes "0". A MailServerProbeResult
            // returned by send is passed through as is; any other return value counts as OK.
            Object send = send( smtpHost, Integer.toString( smtpPort ), pop3Host, Integer.toString( pop3Port ), authenticationMethod, encryption, user, password, from );
            if( send instanceof MailServerProbeResult )
            {
                result = (MailServerProbeResult)send;
            }
            else
            {
                result = new MailServerProbeResult( MailServerProbeResult.Status.OK );
            }
        }
        catch( NoSuchProviderException e )
        {
            // This catch must stay ahead of the MessagingException one, because
            // NoSuchProviderException is a subclass of it. A missing provider is reported as
            // INTERNAL_FAILURE, not a login failure.
            if( mailLogger.isDebug() )
            {
                mailLogger.debug( "Mail probe failure: " + e );
            }
            result = new MailServerProbeResult( MailServerProbeResult.Status.INTERNAL_FAILURE, StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
        catch( MessagingException e )
        {
            if( mailLogger.isDebug() )
            {
                mailLogger.debug( "Mail probe failure: " + e );
            }
            // distinguish an unknown smtp host from a login failure
            try
            {
                // If the host resolves, the messaging failure is reported as LOGIN_FAILURE_SMTP.
                // Only a failed lookup yields UNKNOWN_HOST_SMTP.
                InetAddress.getByName( smtpHost );
                result = new MailServerProbeResult( MailServerProbeResult.Status.LOGIN_FAILURE_SMTP, StringFunctions.getUserFriendlyErrorMessage( e ) );
            }
            catch( UnknownHostException e1 )
            {
                return new MailServerProbeResult( MailServerProbeResult.Status.UNKNOWN_HOST_SMTP, StringFunctions.getUserFriendlyErrorMessage( e1 ) );
            }
        }
        catch( Throwable e )
        {
            // Catches errors as well as exceptions, so probe() reports every other failure as
            // INTERNAL_FAILURE instead of throwing.
            if( mailLogger.isDebug() )
            {
                mailLogger.debug( "Mail probe failure: " + e );
            }
            result = new MailServerProbeResult( MailServerProbeResult.Status.INTERNAL_FAILURE, StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
        finally
        {
            try
            {
                // Runs on every path, including the returns inside the try block.
                currentThread.setContextClassLoader( ccl );
            }
            catch( SecurityException e )
            {
                if( mailLogger.isError() )
                {
                    mailLogger.error( e );
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object authenticationFailedHook( AuthenticationFailedException afe, Transport transport, Session session, Properties props )
        throws AuthenticationFailedException
    {
        // Only unencrypted setups are retried; with STARTTLS or SSL, the original failure is
        // rethrown.
        if( encryption == MailEncryption.NONE )
        {
            try
            {
                // The failed transport is closed before a new session is built from the same
                // props.
                transport.close();
                // retry with STARTTLS to find out whether the server requires it
                props.put( "mail.smtp.starttls.enable", "true" );
                // props is changed in place, so the caller's properties keep STARTTLS enabled
                // afterwards.
                session = Session.getInstance( props, null );
                transport = session.getTransport( "smtp" );
                transport.connect( smtpHost, smtpPort, user, password );
                // Reached only when the login succeeds with STARTTLS; the probe then reports
                // STARTTLS_REQUIRED instead of a login failure.
                return new MailServerProbeResult( MailServerProbeResult.Status.STARTTLS_REQUIRED );
            }
            catch( MessagingException ex )
            {
                // ignore and throw the original exception
            }
        }
        // A failed retry is discarded, so callers see the original authentication error.
        throw afe;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSubject()
    {
        return subject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected InternetAddress[] getTo()
    {
        // Recipients are parsed from emailRecipient on each call.
        return getAddresses( emailRecipient, getLogger() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getMessage()
    {
        return message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Logger getLogger()
    {
        return LogManager.getConfigLogger();
    }
}
