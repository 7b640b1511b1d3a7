/*
 * Runs a GreenMail SMTP server with one user on a free loopback port, and starts the test server
 * with mail settings pointing at it. Mails are then sent through the server's own mail classes.
 * TestMail feeds recipients, body, headers and files into BaseEmail, and each test takes the MIME
 * structure of the received mail apart again. Received mail is purged before every test because
 * the mail server is shared. The probe tests check MailServerProbe results for good and broken
 * settings, and the last test covers validation of address lists in user data.
 */
package com.inet.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.inet.TestServer;
import com.inet.config.ConfigKey;
import com.inet.lib.util.Encryption;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Mail over SMTP to a GreenMail server on loopback, with the server's mail settings pointing at it.
 */
public class MailTest {

    /**
     * Started in start and stopped in stop; shared by all tests.
     */
    private static GreenMail greenMail;

    /**
     * The port GreenMail picked, read after it started.
     */
    private static int port;

    @TempDir
    Path dir;

    /** A mail as a plugin writes one: recipients, text and attachments. */
    private static class TestMail extends BaseEmail {
        /**
         * The recipient fields hold whole lists as one string, split by getAddresses on every
         * call.
         */
        private final String to, cc, bcc, message;

        /**
         * May be empty; the varargs constructor allows a mail without files.
         */
        private final MailDataSource[] files;

        TestMail( String to, String cc, String bcc, String message, MailDataSource... files ) {
            this.to = to;
            this.cc = cc;
            this.bcc = bcc;
            this.message = message;
            this.files = files;
        }

        @Override
        protected String getSubject() {
            // The non-ASCII subject checks that the subject header survives encoding and decoding.
            return "Bericht für März";
        }

        @Override
        protected InternetAddress[] getTo() {
            // getAddresses leaves malformed entries out, as layoutsAndRecipients shows.
            return getAddresses( to, getLogger() );
        }

        @Override
        protected InternetAddress[] getCc() {
            // null means no Cc recipients at all, not an empty list.
            return cc == null ? null : getAddresses( cc, getLogger() );
        }

        @Override
        protected InternetAddress[] getBcc() {
            return bcc == null ? null : getAddresses( bcc, getLogger() );
        }

        @Override
        protected Properties getHeaders() {
            Properties headers = new Properties();
            // Passed through as a custom header of the sent message.
            headers.setProperty( "X-Report", "42" );
            return headers;
        }

        @Override
        protected String getMessage() {
            return message;
        }

        @Override
        protected MailDataSource[] getFiles() {
            return files;
        }

        @Override
        protected Logger getLogger() {
            return LogManager.getLogger( "Mail" );
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 with dynamicPort lets GreenMail choose a free port.
        greenMail = new GreenMail( new ServerSetup( 0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP ).dynamicPort() );
        // The login and password defined here are the ones the server settings below use.
        greenMail.setUser( "mailer@example.com", "mailer", "s3cret" );
        greenMail.start();
        port = greenMail.getSmtp().getPort();
        Properties settings = new Properties();
        settings.setProperty( ConfigKey.MAIL_SMTPHOST.getKey(), "127.0.0.1" );
        settings.setProperty( ConfigKey.MAIL_SMTPPORT.getKey(), Integer.toString( port ) );
        // Authentication is on and encryption off, since this GreenMail setup speaks plain SMTP.
        settings.setProperty( ConfigKey.MAIL_AUTHENTICATION.getKey(), "1" );
        settings.setProperty( ConfigKey.MAIL_ENCRYPTION.getKey(), "NONE" );
        settings.setProperty( ConfigKey.MAIL_USER.getKey(), "mailer" );
        // The setting holds the password in the form produced by Encryption.encrypt.
        settings.setProperty( ConfigKey.MAIL_PASSWORD.getKey(), Encryption.encrypt( "s3cret" ) );
        // Becomes the From header of the sent mails.
        settings.setProperty( ConfigKey.MAIL_SENDER.getKey(), "Report Server <server@example.com>" );
        TestServer.start( settings );
    }

    @AfterAll
    static void stop() {
        greenMail.stop();
    }

    @BeforeEach
    void purge() throws Exception {
        // Emptying all mailboxes keeps message counts and lookups limited to the current test.
        greenMail.purgeEmailFromAllMailboxes();
    }

    private Path file( String name, byte[] data ) throws IOException {
        return Files.write( dir.resolve( name ), data );
    }

    /**
     * Returns the first message stored for the given recipient, or fails the test if there is
     * none.
     */
    private static MimeMessage received( String recipient ) throws MessagingException {
        for( MimeMessage msg : greenMail.getReceivedMessagesForDomain( recipient ) ) {
            return msg;
        }
        throw new AssertionError( "no mail for " + recipient );
    }

    private static String text( BodyPart part ) throws Exception {
        // Reads the decoded content of the part as UTF-8 text.
        return new String( part.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
    }

    @Test
    void sendWithAttachmentsAndInlineImage() throws Exception {
        // toURI followed by new File only works while the resource is a plain file on the
        // classpath.
        byte[] png = Files.readAllBytes( new File( com.inet.http.WebServer.class.getResource( "logo.png" ).toURI() ).toPath() );
        // A byte-array source has no name of its own, so it is set explicitly and appears as the
        // attachment's file name.
        MailDataSourceFromByteArray csv = new MailDataSourceFromByteArray( new ByteArrayInputStream( "a;b\n1;2\n".getBytes() ), "text/csv" );
        csv.setName( "data.csv" );
        // The body refers to cid:logo1, and the third file carries that content id, so it goes
        // inline next to the body instead of becoming an attachment.
        new TestMail( "anna@example.com;bob@example.org", "carl@example.net", "dora@example.com", "<p>Numbers: <img src=\"cid:logo1\"></p>",
                      new MailDataSourceFromFile( file( "report.txt", "Quarterly numbers".getBytes() ).toFile() ), csv,
                      new MailDataSourceFromFile( file( "logo.png", png ).toFile(), "logo1" ) ).send();

        // Two To, one Cc and one Bcc recipient give 4 stored copies.
        assertEquals( 4, greenMail.getReceivedMessages().length ); // one per recipient, also the blind copy
        MimeMessage msg = received( "bob@example.org" );
        assertEquals( "Bericht für März", msg.getSubject() );
        assertEquals( "Report Server <server@example.com>", msg.getFrom()[0].toString() );
        assertEquals( "[anna@example.com, bob@example.org]", Arrays.toString( msg.getRecipients( RecipientType.TO ) ) );
        assertEquals( "carl@example.net", msg.getRecipients( RecipientType.CC )[0].toString() );
        // The blind copy is delivered, but no Bcc header is left in the message.
        assertNull( msg.getHeader( "Bcc" ) );
        assertEquals( "42", msg.getHeader( "X-Report" )[0] );

        // Expected tree: multipart/mixed holding a multipart/related part (HTML plus inline
        // image), then report.txt, then data.csv.
        Multipart root = (Multipart)msg.getContent();
        assertTrue( root.getContentType().startsWith( "multipart/mixed" ), root.getContentType() );
        assertEquals( 3, root.getCount() );
        Multipart related = (Multipart)root.getBodyPart( 0 ).getContent();
        assertTrue( related.getContentType().startsWith( "multipart/related" ) );
        assertTrue( related.getBodyPart( 0 ).isMimeType( "text/html" ) );
        assertTrue( text( related.getBodyPart( 0 ) ).contains( "cid:logo1" ) );
        BodyPart image = related.getBodyPart( 1 );
        assertEquals( "<logo1>", image.getHeader( "Content-ID" )[0] );
        assertEquals( "inline", image.getDisposition() );
        assertTrue( Arrays.equals( png, image.getInputStream().readAllBytes() ) );
        assertEquals( "report.txt", root.getBodyPart( 1 ).getFileName() );
        assertEquals( "attachment", root.getBodyPart( 1 ).getDisposition() );
        assertEquals( "Quarterly numbers", text( root.getBodyPart( 1 ) ) );
        assertEquals( "data.csv", root.getBodyPart( 2 ).getFileName() );
        // Line endings are normalized because the transfer may turn them into CRLF.
        assertEquals( "a;b\n1;2\n", text( root.getBodyPart( 2 ) ).replace( "\r\n", "\n" ) );
    }

    @Test
    void layoutsAndRecipients() throws Exception {
        // only attachments: body first, then the files
        new TestMail( "anna@example.com", null, null, "text", new MailDataSourceFromFile( file( "a.txt", "A".getBytes() ).toFile() ) ).send();
        Multipart root = (Multipart)received( "anna@example.com" ).getContent();
        assertTrue( root.getContentType().startsWith( "multipart/mixed" ) );
        // The plain text body comes first, before the file.
        assertEquals( "text", text( root.getBodyPart( 0 ) ) );
        assertEquals( "a.txt", root.getBodyPart( 1 ).getFileName() );

        // only inline parts: a related message
        greenMail.purgeEmailFromAllMailboxes();
        // With only an inline file, the root itself is a multipart/related part with the body and
        // the image.
        new TestMail( "anna@example.com", null, null, "<img src=\"cid:i1\">", new MailDataSourceFromFile( file( "i.png", new byte[] { 1, 2 } ).toFile(), "i1" ) ).send();
        root = (Multipart)received( "anna@example.com" ).getContent();
        assertTrue( root.getContentType().startsWith( "multipart/related" ) );
        assertEquals( 2, root.getCount() );
        assertEquals( "<i1>", root.getBodyPart( 1 ).getHeader( "Content-ID" )[0] );

        // a malformed recipient is left out, the others get the mail
        greenMail.purgeEmailFromAllMailboxes();
        // The middle entry is malformed and dropped, leaving two valid recipients.
        new TestMail( "anna@example.com;bad@@address;bob@example.org", null, null, "text" ).send();
        root = (Multipart)received( "anna@example.com" ).getContent();
        // Without files, the root holds the body only.
        assertEquals( 1, root.getCount() );
        assertEquals( 2, greenMail.getReceivedMessages().length );
    }

    /**
     * A probe with SMTP authentication as the configured user, sent to two recipients separated by
     * ";".
     */
    private static MailServerProbe probe( String host, int smtpPort, String password ) {
        return new MailServerProbe( "Probe", "Probe body" ).setSmtpHost( host ).setSmtpPort( smtpPort ).setAuthenticationMethod( MailAuthenticationMethod.SMTP )
                        .setUser( "mailer" ).setPassword( password ).setEmailRecipient( "admin@example.com;ops@example.com" );
    }

    @Test
    void probe() throws Exception {
        MailServerProbeResult result = probe( "127.0.0.1", port, "s3cret" ).probe();
        assertEquals( MailServerProbeResult.Status.OK, result.getStatus(), result.getMessage() );
        MimeMessage msg = received( "ops@example.com" );
        assertEquals( "Probe", msg.getSubject() );
        // Without an explicit sender, the first recipient becomes the From address.
        assertEquals( "admin@example.com", msg.getFrom()[0].toString() ); // the first recipient is the sender

        // the deprecated constructor names the registered application; an explicit sender
        greenMail.purgeEmailFromAllMailboxes();
        // The deprecated no-argument constructor supplies a default subject; the sender is set
        // explicitly here.
        @SuppressWarnings( "deprecation" )
        MailServerProbe appProbe = new MailServerProbe().setSmtpHost( "127.0.0.1" ).setSmtpPort( port ).setAuthenticationMethod( MailAuthenticationMethod.SMTP )
                        .setUser( "mailer" ).setPassword( "s3cret" ).setSender( "server@example.com" ).setEmailRecipient( "admin@example.com" );
        assertEquals( MailServerProbeResult.Status.OK, appProbe.probe().getStatus() );
        msg = received( "admin@example.com" );
        assertEquals( "Validation email from inetcore", msg.getSubject() );
        Address from = msg.getFrom()[0];
        assertEquals( "server@example.com", from.toString() );
    }

    @Test
    void probeFailures() throws Exception {
        MailServerProbeResult result = probe( "127.0.0.1", port, "wrong" ).probe();
        // A wrong password yields LOGIN_FAILURE_SMTP.
        assertEquals( MailServerProbeResult.Status.LOGIN_FAILURE_SMTP, result.getStatus() );

        int closedPort;
        // Opening and closing a server socket yields a port number that nothing listens on any
        // longer.
        try( ServerSocket socket = new ServerSocket( 0 ) ) {
            closedPort = socket.getLocalPort();
        }
        result = probe( "127.0.0.1", closedPort, "s3cret" ).probe();
        // A refused connection gets the same status as a failed login, and its message names the
        // port.
        assertEquals( MailServerProbeResult.Status.LOGIN_FAILURE_SMTP, result.getStatus() );
        assertTrue( result.getMessage().contains( Integer.toString( closedPort ) ), result.getMessage() );

        // An empty host is caught before any connection attempt and gets its own message.
        result = probe( "", port, "s3cret" ).probe();
        assertEquals( MailServerProbeResult.Status.UNKNOWN_HOST_SMTP, result.getStatus() );
        assertEquals( "SMTP host not set", result.getMessage() );
        // The ".invalid" top-level domain is reserved and never resolves.
        assertEquals( MailServerProbeResult.Status.UNKNOWN_HOST_SMTP, probe( "mail.invalid", port, "s3cret" ).probe().getStatus() );

        // An empty recipient list leaves no address to fall back on as sender, so the probe stops
        // with INVALID_SENDER.
        result = probe( "127.0.0.1", port, "s3cret" ).setEmailRecipient( "" ).probe();
        assertEquals( MailServerProbeResult.Status.INVALID_SENDER, result.getStatus() );
        // None of the failed probes delivered a mail.
        assertEquals( 0, greenMail.getReceivedMessages().length );
    }

    @Test
    void emailAddressesOfUsers() throws Exception {
        MutableUserData data = new MutableUserData();
        // Both ";" and "," separate addresses, and blanks around them are allowed.
        data.put( UsersAndGroups.FIELD_EMAIL, "anna@example.com; bob@example.org" );
        FieldValidationException ex = assertThrows( FieldValidationException.class, () -> data.put( UsersAndGroups.FIELD_EMAIL, "anna@example.com, nonsense,x@y" ) );
        // The message ends with the invalid entries, joined by ", ".
        assertTrue( ex.getMessage().endsWith( "nonsense, x@y" ), ex.getMessage() );

        // stored values keep the valid addresses only, or the default if none is valid, shortened to the limit
        assertEquals( "anna@example.com;bob@example.org", UsersAndGroups.FIELD_EMAIL.getValidOrDefaultValue( "nonsense; anna@example.com,bob@example.org", null ) );
        assertEquals( "", UsersAndGroups.FIELD_EMAIL.getValidOrDefaultValue( "nonsense", null ) );
        // Each address is 1 + 23 + 12 = 36 characters long: two joined by ";" make 73, three make
        // 110. The expected value keeps two, so the stored limit lies between 73 and 109
        // characters.
        String many = "a12345678901234567890123@example.com;b12345678901234567890123@example.com;c12345678901234567890123@example.com";
        assertEquals( many.substring( 0, many.lastIndexOf( ';' ) ), UsersAndGroups.FIELD_EMAIL.getValidOrDefaultValue( many, null ) );

        List<String> valid = EmailAddressUtils.getValidEmailAddressesFrom( "Anna <anna@example.com>; nonsense, bob@example.org" );
        // An entry with a display name is kept as written.
        assertEquals( List.of( "Anna <anna@example.com>", "bob@example.org" ), valid );
        // getEmailAddress extracts the bare address from the display-name form.
        assertEquals( "anna@example.com", EmailAddressUtils.getEmailAddress( valid.get( 0 ), null ).getAddress() );
        // In this call the invalid entry is left out of the joined result.
        assertEquals( "bob@example.org", EmailAddressUtils.convertEmailAddressesToString( List.of( "bad", "bob@example.org" ), true ) );
        assertNull( EmailAddressUtils.getFirstEmailAddress( "a@b.c" ) ); // too short to be an address

        // a user without a name is shown with the first address
        data.put( UsersAndGroups.FIELD_EMAIL, "Anna <anna@example.com>;bob@example.org" );
        // The account is created from the same data object that was validated above.
        UserAccount account = UserManager.getInstance().createUserAccount( UserAccountType.Standard, data );
        assertEquals( "Anna <anna@example.com>", UserManager.getInstance().getUserAccount( account.getID() ).getDisplayName() );
    }
}
