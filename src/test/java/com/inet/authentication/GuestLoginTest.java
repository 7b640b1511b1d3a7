package com.inet.authentication;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.authentication.base.LoginManager;
import com.inet.permissions.AnonymousLoginProcessor;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The anonymous login with the guest account that the legacy setting {@code permission.guest.activated} turns on.
 */
public class GuestLoginTest {

    /**
     * Redirects are not followed, so a redirect to the login shows up as 302 instead of the status
     * of the login page.
     */
    static int get( String path ) throws Exception {
        HttpURLConnection con = (HttpURLConnection)new URL( TestServer.url() + path ).openConnection();
        con.setInstanceFollowRedirects( false );
        try {
            return con.getResponseCode();
        } finally {
            // This runs even when getResponseCode throws, so no connection is left open.
            con.disconnect();
        }
    }

    /** The job: a request of the public area logs in as the guest, whose account is created once. */
    @Test
    public void publicAreaGivesGuestAccount() throws Exception {
        Properties settings = new Properties();
        // This must be set on the first start in this JVM, because TestServer.start ignores
        // settings once the server runs.
        settings.setProperty( "permission.guest.activated", "true" );
        TestServer.start( settings );
        assertEquals( "guest", LoginManager.getGuestAccountName() );
        // The guest account does not exist before the first request of the public area.
        assertNull( UserManager.getInstance().findActiveUserAccount( "guest", "guest" ) );

        assertNotEquals( 302, get( "public/x" ) ); // no redirect to a login
        UserAccount guest = UserManager.getInstance().findActiveUserAccount( "guest", "guest" );
        assertEquals( UserAccountType.Guest, guest.getAccountType() );
        get( "public/y" );
        // The second request must not create another account: the guest name still resolves to the
        // first account's ID.
        assertEquals( guest.getID(), new AnonymousLoginProcessor( LoginManager.getGuestAccountName() ).getUserAccountID() );

        // new users are not allowed: the guest account is not a new user and still logs in
        com.inet.config.ConfigurationManager.getInstance().getCurrent().put( "authentication.allownewuser", "false" );
        assertNotNull( new AnonymousLoginProcessor( "visitor" ).getUserAccountID() );

        // the guest turned off again: the public area leads to the login
        com.inet.config.ConfigurationManager.getInstance().getCurrent().put( "authentication.settings", "[{\"provider\":\"system\"}]" );
        // Replacing the login methods with only "system" drops the guest name.
        assertNull( LoginManager.getGuestAccountName() );
        assertEquals( 302, get( "public/x" ) );
    }
}
