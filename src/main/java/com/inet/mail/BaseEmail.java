package com.inet.mail;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.Encryption;
import com.inet.logging.JavaLogHandler;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Implements the functionality to easy send E-Mail to one or more recipients, with or without attachements.
 */
@InternalApi
public abstract class BaseEmail implements Runnable
{
    protected static final ConfigValue<String> PROPERTY_SMTP_HOST = new ConfigValue<>(ConfigKey.MAIL_SMTPHOST);

    protected static final ConfigValue<Integer> PROPERTY_SMTP_PORT = new ConfigValue<>(ConfigKey.MAIL_SMTPPORT);

    protected static final ConfigValue<String> PROPERTY_POP3_HOST = new ConfigValue<>(ConfigKey.MAIL_POP3HOST);

    protected static final ConfigValue<Integer> PROPERTY_POP3_PORT = new ConfigValue<>(ConfigKey.MAIL_POP3PORT);

    protected static final ConfigValue<MailAuthenticationMethod> PROPERTY_EMAIL_AUTHENTICATION = new ConfigValue<MailAuthenticationMethod>(ConfigKey.MAIL_AUTHENTICATION) {
        @Override
        protected MailAuthenticationMethod convert(
                                                    @Nonnull
                                                    String strValue )
                throws IllegalArgumentException
        {
            // The base conversion is cast through Object to Integer, so at runtime it must yield
            // the numeric ID that fromID maps onto the enum; any other type fails with
            // ClassCastException.
            return MailAuthenticationMethod.fromID((Integer)(Object)super.convert(strValue));
        }
    };

    protected static final ConfigValue<String> PROPERTY_USER = new ConfigValue<>(ConfigKey.MAIL_USER);

    protected static final ConfigValue<MailEncryption> PROPERTY_MAIL_ENCRYPTION = new ConfigValue<MailEncryption>(
                                                                                                                   ConfigKey.MAIL_ENCRYPTION)
    {
        @Override
        protected MailEncryption convert(
                                          @Nonnull
                                          String strValue )
                throws IllegalArgumentException
        {
            return MailEncryption.valueOfImpl(strValue);
        }
    };

    protected static final ConfigValue<String> PROPERTY_PASSWORD = new ConfigValue<String>(ConfigKey.MAIL_PASSWORD)
    {
        @Override
        protected String convert(
                                  @Nonnull
                                  String strValue )
                throws IllegalArgumentException
        {
            // The setting is stored encrypted; get() returns the decrypted password.
            return Encryption.decrypt(strValue);
        }
    };

    protected static final ConfigValue<InternetAddress> PROPERTY_SENDER = new ConfigValue<InternetAddress>(ConfigKey.MAIL_SENDER)
    {
        @Override
        protected InternetAddress convert(
                                           @Nonnull
                                           String strValue )
                throws IllegalArgumentException
        {
            // Only the first parsable address is used as sender; null when the setting is blank or
            // no address could be parsed.
            InternetAddress[] addresses = BaseEmail.getAddresses(strValue, LogManager.getConfigLogger());
            return addresses != null && addresses.length > 0 ? addresses[0] : null;
        }
    };

    static final Logger mailLogger;

    static
    {
        mailLogger = LogManager.getLogger("Mail");
        new JavaLogHandler("com.sun.mail", mailLogger);
        new JavaLogHandler("javax.mail", mailLogger);
    }

    /**
     * Create an array of internet addresses from an String that contains recipients separated by ;.
     *
     * @param addressesString the addresses as string with ; as separator
     * @param logger a Logger for corrupt addresses
     * @return an array of all recipients
     */
    protected static InternetAddress[] getAddresses( String addressesString, Logger logger )
    {
        // Null or whitespace-only input yields an empty array.
        if( addressesString == null || addressesString.trim().length() == 0 )
        {
            return new InternetAddress[0];
        }
        ArrayList<InternetAddress> addressList = new ArrayList<>();
        // Only ';' splits the string; each token must parse as one address.
        StringTokenizer st = new StringTokenizer( addressesString, ";" );
        while( st.hasMoreTokens() )
        {
            try
            {
                InternetAddress adr = new InternetAddress( st.nextToken() );
                addressList.add( adr );
            }
            catch( AddressException e )
            {
                // A corrupt address is logged and skipped; the other addresses are still returned.
                logger.error( e );
            }
        }
        int s = addressList.size();
        // Yields null, not an empty array, when there were tokens but none of them parsed.
        if( s == 0 )
        {
            return null;
        }
        return addressList.toArray( new InternetAddress[s] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        try
        {
            // Uses the configured sender and server settings, read at the time of sending.
            send();
        }
        catch( Throwable e )
        {
            // Catches everything so that no error escapes the thread; it is logged instead.
            getLogger().error( e );
        }
    }

    /**
     * Sends the Email with a special sender address.
     *
     * @param absender the from address of the email
     * @throws MessagingException
     */
    public void send( InternetAddress absender )
        throws MessagingException
    {
        // Settings are read on every call, so changes to the configuration apply to the next mail.
        send( //
              PROPERTY_SMTP_HOST.get(), //
              PROPERTY_SMTP_PORT.get().toString(), //
              PROPERTY_POP3_HOST.get(), //
              PROPERTY_POP3_PORT.get().toString(), //
              PROPERTY_EMAIL_AUTHENTICATION.get(), //
              PROPERTY_MAIL_ENCRYPTION.get(), //
              PROPERTY_USER.get(), //
              PROPERTY_PASSWORD.get(), //
              absender //
        );
    }

    /**
     * Sends the Email
     *
     * @throws MessagingException
     */
    public void send()
        throws MessagingException
    {
        send( PROPERTY_SENDER.get() );
    }

    /**
     * Real implementation of the email sender
     *
     * @param smtpHost the smtp host that is used to send the Mail
     * @param smtpPort the port of the smtp host
     * @param pop3Host the pop3 host for authenticate with pop3
     * @param pop3Port the port of the pop3 host
     * @param authentication the email authentication method
     * @param mailEncryption the encryption of the connection
     * @param user the username to login at the smtp or pop3 server
     * @param password the password to login at the smtp or pop3 server
     * @param absenderOrNull the from address of the email, if not null, this will override the general from option of the mail settings
     * @return null, or the result of the authenticationFailedHook if it returned one
     * @throws MessagingException
     */
    protected Object send( //
                           String smtpHost, //
                           String smtpPort, //
                           String pop3Host, // may be null for no pop3 authentication
                           String pop3Port, // may be null for no pop3 authentication
                           MailAuthenticationMethod authentication, //
                           MailEncryption mailEncryption, //
                           String user, //
                           String password, //
                           InternetAddress absenderOrNull )
        throws MessagingException
    {
        // JavaMail and the activation framework look up their providers through the context class
        // loader, so it is pointed at the loader of this class before the session is created.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        Properties props = new Properties();
        // A missing or empty port falls back to 25.
        if( smtpPort == null || smtpPort.isEmpty() )
        {
            smtpPort = "25";
        }
        props.setProperty( "mail.smtp.host", smtpHost );
        props.setProperty( "mail.smtp.port", smtpPort );
        // Both values are milliseconds: 60 seconds to connect, 10 minutes for each read.
        props.setProperty( "mail.smtp.connectiontimeout", "60000" );
        props.setProperty( "mail.smtp.timeout", "600000" ); // 10 minutes
        // POP3 settings are only set when given, so JavaMail defaults apply otherwise.
        if( pop3Host != null )
        {
            props.setProperty( "mail.pop3.host", pop3Host );
        }
        if( pop3Port != null )
        {
            props.setProperty( "mail.pop3.port", pop3Port );
        }
        // SMTP AUTH is only enabled for SMTP or POP3_AND_SMTP; plain POP3 relies on the POP login
        // below.
        if( authentication == MailAuthenticationMethod.SMTP || authentication == MailAuthenticationMethod.POP3_AND_SMTP )
        {
            props.setProperty( "mail.smtp.auth", "true" );
        }
        try
        {
            // The factory is only used when SSL is enabled below. If it cannot be created, the
            // error is logged and JavaMail falls back to its default factory.
            MailSSLSocketFactory sf = new MailSSLSocketFactory();
            sf.setTrustAllHosts( false );
            props.put( "mail.smtp.ssl.socketFactory", sf );
        }
        catch( GeneralSecurityException e )
        {
            if( mailLogger.isError() )
                mailLogger.error( e );
        }
        switch( mailEncryption )
        {
            case STARTTLS:
                props.put( "mail.smtp.starttls.enable", "true" );
                break;
            case SSL:
                props.put( "mail.smtp.ssl.enable", "true" );
                break;
            // Neither flag set means a plain unencrypted connection.
            default:
                props.remove( "mail.smtp.ssl.enable" );
                props.remove( "mail.smtp.starttls.enable" );
        }

        // Get a Session object
        Session session = Session.getInstance( props, null );

        // POP before SMTP Authentication
        if( authentication == MailAuthenticationMethod.POP3 || authentication == MailAuthenticationMethod.POP3_AND_SMTP )
        {
            // POP before SMTP: a POP3 login that is closed right away. Any failure, including a
            // blank host, is only logged at debug level and sending goes on.
            try
            {
                if( pop3Host != null && pop3Host.trim().length() > 0 )
                {
                    Store store = session.getStore( "pop3" );
                    store.connect( user, password );
                    store.close();
                }
            }
            catch( Throwable e )
            {
                getLogger().debug( e );
            }
        }

        // The message is built before the transport connects, so errors in the content surface
        // without opening a connection.
        final MimeMessage message = createMessage(session, absenderOrNull);

        Transport tr = session.getTransport( "smtp" );
        try
        {
            // NONE connects without credentials; every other method passes user and password, POP3
            // included.
            if( authentication == MailAuthenticationMethod.NONE )
            {
                tr.connect();
            }
            else
            {
                tr.connect( user, password );
            }
        }
        catch(AuthenticationFailedException afe)
        {
            // The default hook rethrows, so send fails. A non-null result ends send here without
            // sending. A null result goes on to sendMessage with this transport, so such a hook
            // must leave tr connected.
            Object hookResult = authenticationFailedHook(afe, tr, session, props);
            if( hookResult != null )
            {
                return hookResult;
            }
        }
        // Every message returned by willSend is sent with its own recipients, BCC included, over
        // the one connection.
        for( MimeMessage msg : willSend( message, session ) )
        {
            tr.sendMessage( msg, msg.getAllRecipients() );
        }

        tr.close();
        return null;
    }

    /**
     * Creates an MimeMessage object; each attachment is being added. In case of inline attachments, a special multipart
     * 'related' part is created and the inline attachments are added/embedded.
     *
     * @param session
     * @param absenderOrNull
     * @return
     * @throws MessagingException
     */
    private MimeMessage createMessage( Session session, InternetAddress absenderOrNull )
        throws MessagingException
    {
        final MimeMessage message = new MimeMessage( session );
        message.setSentDate( new Date() );
        message.setSubject( this.getSubject(), "UTF-8" );
        // Without a sender the From header is left unset here.
        if( absenderOrNull != null )
        {
            message.setFrom( absenderOrNull );
        }

        message.addRecipients( Message.RecipientType.TO, this.getTo() );
        InternetAddress[] cc = this.getCc();
        if( cc != null )
        {
            message.addRecipients( Message.RecipientType.CC, cc );
        }
        InternetAddress[] bcc = this.getBcc();
        if( bcc != null )
        {
            message.addRecipients( Message.RecipientType.BCC, bcc );
        }

        Properties props = getHeaders();
        if( props != null )
        {
            for( Map.Entry<Object, Object> es : props.entrySet() )
            {
                // Keys and values must be Strings or the cast fails. setHeader replaces a header
                // of the same name, so these entries can override headers set above, such as the
                // subject.
                message.setHeader( (String)es.getKey(), (String)es.getValue() );
            }
        }

        // A plain MimeMultipart, used when there are no attachments, holds only the body.
        Multipart rootContainer = new MimeMultipart();
        MailDataSource[] attachments = getFiles();
        if( attachments != null && attachments.length > 0 )
        {
            // prepare and assemble the message
            switch( AttachmentLayout.classify(attachments) )
            {
                case NONE_INLINED:
                    // standard structure: <text> + <attachments>
                    rootContainer = new MimeMultipart( "mixed" );
                    this.addMessageBody( rootContainer );
                    this.addAttachments(rootContainer, attachments);
                    break;
                // The body and the inline parts go into one nested 'related' part, followed by the
                // regular attachments, all inside 'mixed'.
                case SOME_INLINED:
                    // structure as for there are only "ALL_INLINED"; the inline related
                    // 'related' part is treated as an ordinary attachment
                    rootContainer = new MimeMultipart( "mixed" );
                    this.addInlineRelatedPart(rootContainer, attachments);
                    this.addAttachments(rootContainer, attachments);
                    break;
                case ALL_INLINED:
                    /*
                     * related structure: <text> + <inlined parts>
                     */
                    rootContainer = new MimeMultipart( "related" );
                    this.addMessageBody( rootContainer );
                    this.addInlineParts( rootContainer, attachments );
                    break;
            }
        }
        else
            this.addMessageBody( rootContainer );

        message.setContent( rootContainer );
        // Updates the derived headers such as Message-ID and the MIME headers before the message
        // is sent.
        message.saveChanges();
        return message;
    }

    /**
     * Adds a body part which multipart that contains all the inlined attachments.
     *
     * <pre>
     * <code>
     * rootContainer
     *      inline_dispositions
     *          body
     *          inl_1
     *          inl_2
     *          ...
     * // this is how the email client shows
     *      Sender | Subject
     *      body text
     *      inl_1 -> inlined
     *      inl_2 -> inlined
     *      ...
     * </code>
     * </pre>
     *
     * @param rootContainer
     * @param attachments
     * @throws MessagingException
     */
    private void addInlineRelatedPart( Multipart rootContainer, MailDataSource[] attachments )
        throws MessagingException
    {
        // 'related' groups the body with its inline parts so that cid: references in the body
        // resolve to them.
        final MimeMultipart inline_dispositions = new MimeMultipart( "related" );
        this.addMessageBody(inline_dispositions);
        this.addInlineParts(inline_dispositions, attachments);

        // wrap 'inline_dispositions' in body part
        final MimeBodyPart parent = new MimeBodyPart();
        parent.setContent( inline_dispositions );
        rootContainer.addBodyPart( parent );
    }

    /**
     * Iterates all given attachments, and adds the given (as not inlined) to the given rootContainer.
     *
     * <pre>
     * <code>
     * rootContainer
     *      attachment_1
     *      attachment_2
     *      ..
     * // this is how the email client shows:
     * Sender | Subject
     * attachment_1 -> [name.extension]
     * attachment_2 -> [name.extension]
     * ...
     * </code>
     * </pre>
     *
     * @param rootContainer
     * @param attachments
     * @throws MessagingException
     */
    private void addAttachments( Multipart rootContainer, MailDataSource[] attachments )
        throws MessagingException
    {
        for( MailDataSource attachment : attachments )
        {
            // Inline attachments are skipped; addInlineParts adds them to the 'related' part.
            if( !attachment.isInlined() )
            {
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler( new DataHandler( attachment ) );
                part.setFileName( attachment.getName() );
                part.setDisposition( "attachment" );
                rootContainer.addBodyPart( part );
            }
        }
    }

    /**
     * Iterates all given attachments and adds all those with "Inlined" = true to the given rootContainer.
     *
     * <pre>
     * <code>
     * rootContainer
     *      inlined_1
     *      inlined_2
     *      ...
     * // this is how the email client shows
     * Sender | Subject
     *      inlined_1 -> inlined
     *      inlined_2 -> inlined
     * </code>
     * </pre>
     *
     * @param rootContainer
     * @param attachments
     * @throws MessagingException
     */
    private void addInlineParts( Multipart rootContainer, MailDataSource[] attachments )
        throws MessagingException
    {
        for( MailDataSource attachment : attachments )
        {
            if( attachment.isInlined() )
            {
                final MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler( new DataHandler( attachment ) );
                part.setFileName( attachment.getName() );
                part.setDisposition( "inline" );
                rootContainer.addBodyPart( part );

                String cid = attachment.getCID();
                // Content-ID needs the angle brackets; the body refers to the part as cid:<value>
                // without them.
                part.setContentID( '<' + cid + '>' );
                /*
                 * Contains the content id without the enclosing '<>'.
                 */
                part.addHeader( "X-Attachment-Id", cid );
            }
        }
    }

    /**
     * Adds the message/body part to the given rootContainer.
     *
     * @param rootContainer
     * @throws MessagingException
     */
    private void addMessageBody( Multipart rootContainer )
        throws MessagingException
    {
        final MimeBodyPart part = new MimeBodyPart();
        // The subtype completes the text type, e.g. "HTML" gives text/HTML, always with UTF-8.
        part.setText( this.getMessage(), "UTF-8", getMessageMime() );
        rootContainer.addBodyPart(part);
    }

    /**
     * Represents the different possible structure for the email.
     *
     */
    private enum AttachmentLayout
    {
        ALL_INLINED,
        NONE_INLINED,
        SOME_INLINED;

        /**
         * Determines the structure of the message regarding the inlined attachments.
         *
         * @param attachments
         * @return
         */
        public static AttachmentLayout classify( MailDataSource[] attachments )
        {
            // Example: 3 attachments with 1 inlined gives SOME_INLINED, 3 of 3 gives ALL_INLINED,
            // 0 gives NONE_INLINED.
            if( attachments == null )
            {
                throw new IllegalArgumentException( "given array of attachments must not be null" );
            }
            final int inline_count = AttachmentLayout.countInlined(attachments);
            if( inline_count == 0 )
            {
                return AttachmentLayout.NONE_INLINED;
            }
            else if( inline_count == attachments.length )
            {
                return AttachmentLayout.ALL_INLINED;
            }

            return AttachmentLayout.SOME_INLINED;
        }

        private static int countInlined( MailDataSource[] attachments )
        {
            int count = 0;
            for( MailDataSource attachment : attachments )
            {
                if( attachment.isInlined() )
                {
                    count++;
                }
            }
            return count;
        }

    }

    /**
     * Will be called after the message is created and before the messages sends. In normal cases the returned
     * collection contains only one message, but it is possible to return more for special cases. <br>
     * Can be used to change messages by using an external program.
     * 
     * @param m the current mime message
     * @param session the session for creating new messages
     * @return the messages that should be send now.
     * @throws MessagingException an message exception
     */
    protected Collection<MimeMessage> willSend( MimeMessage m, Session session )
        throws MessagingException
    {
        // A modifiable list that holds only m; overrides may return several messages or replaced
        // ones.
        return new ArrayList<MimeMessage>()
        {
            {
                this.add( m );
            }
        };
    }

    /**
     * Extension point; will be called when a {@link AuthenticationFailedException} occurs while connecting to send
     * a mail.
     *
     * @param afe the {@link AuthenticationFailedException}that occurred
     * @param tr the transport object for sending
     * @param session the session for creating new messages
     * @param props the properties of the session
     * @throws AuthenticationFailedException if the exception can not be handled
     * @return an implementation specific result
     */
    protected Object authenticationFailedHook( //
                                               AuthenticationFailedException afe, //
                                               Transport tr, //
                                               Session session, //
                                               Properties props ) //
                                                   throws AuthenticationFailedException
    {
        throw afe;
    }

    /**
     * The subject of the E-Mail
     *
     * @return the subject
     * @throws MessagingException
     */
    protected abstract String getSubject()
        throws MessagingException;

    /**
     * The receiver of the E-Mail
     *
     * @return the list of the recipients
     * @throws MessagingException
     */
    protected abstract InternetAddress[] getTo()
        throws MessagingException;

    /**
     * The receiver of the E-Mail
     *
     * @return the list of the recipients
     * @throws MessagingException
     */
    @Nullable
    protected InternetAddress[] getCc()
        throws MessagingException
    {
        return null;
    }

    /**
     * The receiver of the E-Mail
     *
     * @return the list of the recipients
     * @throws MessagingException
     */
    @Nullable
    protected InternetAddress[] getBcc()
        throws MessagingException
    {
        return null;
    }

    /**
     * Header properties for the E-Mail
     *
     * @return the properties that should be added to the message
     */
    @Nullable
    protected Properties getHeaders()
    {
        return null;
    }

    /**
     * The body of the E-Mail
     *
     * @return the message
     * @throws MessagingException
     */
    protected abstract String getMessage()
        throws MessagingException;

    /**
     * The MIME subtype of the message text.
     * 
     * @return the MIME subtype of the message text, defaults to "HTML".
     * @throws MessagingException if any error occurs
     */
    @Nonnull
    protected String getMessageMime()
        throws MessagingException
    {
        return "HTML";
    }

    /**
     * The attachements
     *
     * @return the list of attachements
     * @throws MessagingException
     */
    @Nullable
    protected MailDataSource[] getFiles()
        throws MessagingException
    {
        return null;
    }

    /**
     * Returns the logger of the implementation, or at least the normal {@code Mail} logger.
     *
     * @return the logger to use
     */
    @Nonnull
    protected abstract Logger getLogger();

    /**
     * Encodes the text as URL path and then according to RFC 2047 with UTF-8.
     *
     * @param text the text to encode
     * @return the encoded text
     */
    public static String encodeMIMEText( String text )
    {
        try
        {
            // URL path encoding runs before the RFC 2047 step. If a step fails, the text from the
            // last completed step is returned.
            text = EncodingFunctions.encodeUrlPath(text);
            text = MimeUtility.encodeText(text, "UTF-8", null);
        }
        catch( Exception e )
        {
            LogManager.getConfigLogger().error( e );
        }
        return text;
    }
}
