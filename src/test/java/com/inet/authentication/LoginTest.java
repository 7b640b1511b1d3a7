/*
 * Tests the login machinery: two plugin providers are registered before the shared test server
 * starts, and each test then rewrites "authentication.settings" to choose which login methods
 * LoginManager offers. Servlet requests, sessions and responses are built as
 * java.lang.reflect.Proxy objects that answer only the few methods the login code calls, so login
 * processors can be driven directly without HTTP; other tests send real HTTP requests to
 * TestServer.url(). Both PasswordLogin and TestDigest check credentials against the shared
 * PASSWORDS map. Digest logins are tested by reading the nonce from the WWW-Authenticate challenge
 * and computing the client response with the RFC 2617 formula in digestHeader.
 */
package com.inet.authentication;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.servlet.http.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.plugin.ApplicationDescription;
import com.inet.authentication.base.BasicAuthenticationProvider;
import com.inet.authentication.base.BasicLoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.digest.DigestAccessAuthWUI;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Logins: the login methods that the configuration names, served by providers that a plugin registers; basic and
 * digest logins; the account that the first login creates if new users are allowed; the anonymous login without a
 * guest account.
 */
public class LoginTest {

    /**
     * The only credentials that the basic and the digest logins accept; "jürgen" with "grün" has
     * non-ASCII characters, so its Latin-1 bytes differ from its UTF-8 bytes, which the Latin-1
     * case in basicLogin relies on.
     */
    static final Map<String, String> PASSWORDS = Map.of( "ada", "secret", "newbie", "pw1", "late", "pw2", "jürgen", "grün" );

    /** a login of a plugin that checks user name and password */
    static class PasswordLogin extends BasicLoginProcessor {
        /**
         * The login source this processor reports; it decides under which LoginSettings the
         * account is found or created, and TestSystemProvider passes "system" here instead of its
         * own name.
         */
        private final String source;
        /**
         * Stays null unless the password matched, so getLoginID returns null for a refused login,
         * which the tests assert.
         */
        private String       login;

        PasswordLogin( AuthenticationDescription description, String source ) {
            super( description );
            this.source = source;
        }

        /**
         * Returns true whether or not the password matched; the outcome is carried only by the
         * login field. For an unknown user PASSWORDS.get gives null and equals(null) is false, so
         * no login is set.
         */
        @Override
        protected boolean transferClientLoginData( @Nonnull String user, @Nonnull String password, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res ) {
            if( password.equals( PASSWORDS.get( user ) ) ) {
                login = user;
            }
            return true;
        }

        public String getLoginID() { return login; }
        public String getLoginSource() { return source; }
        public boolean isWebUserInRole( String role ) { return false; }
    }

    /** a provider of a plugin for basic logins */
    static class TestProvider extends BasicAuthenticationProvider {
        /**
         * Serves both as the extension name that the "provider" entries of the configuration refer
         * to and as the login source passed to PasswordLogin, so "testbasic" logins are stored as
         * LoginSettings with source "testbasic".
         */
        private final String name;

        TestProvider( String name ) { this.name = name; }
        public String name() { return name; }
        public int getPriority() { return 10; }
        public String getDisplayName( HashMap<String, String> settings ) { return "Test " + name; }
        public LoginProcessor create( AuthenticationDescription description ) { return new PasswordLogin( description, name ); }
        /**
         * Returns the settings unchanged, so the configured values reach the provider as they are.
         */
        public Map<String, String> applySettings( Map<String, String> settings, Configuration config ) { return settings; }
    }

    /** a system login of a plugin */
    static class TestSystemProvider extends TestProvider implements SystemAuthenticationProvider {
        /**
         * Registered under the name "testsystem", but its logins report the source "system";
         * configuredLoginMethods shows that a configured "system" entry resolves to this provider.
         */
        TestSystemProvider() { super( "testsystem" ); }
        public LoginProcessor create( AuthenticationDescription description ) { return new PasswordLogin( description, "system" ); }
    }

    /** a digest login of a plugin, knows the passwords of the users */
    static class TestDigest extends DigestAccessAuthWUI {
        TestDigest() { super( null ); }
        /**
         * Returns HA1 of RFC 2617, the MD5 of "user:realm:password" made with the inherited md5,
         * or null for a user missing from PASSWORDS.
         */
        protected String getHashValueOfA1( String user, String realm ) {
            String password = PASSWORDS.get( user );
            return password == null ? null : md5( user + ':' + realm + ':' + password );
        }
        public String getLoginSource() { return "testdigest"; }
        public boolean isWebUserInRole( String role ) { return false; }
    }

    /**
     * Runs once for the class; the providers are registered before TestServer.start so that they
     * already exist when the server is set up.
     */
    @BeforeAll
    public static void start() throws Exception {
        // The system provider is registered first, which matches the order "testsystem",
        // "testbasic" that configuredLoginMethods expects when both are configured.
        ServerPluginManager.getInstance().register( AuthenticationProvider.class, new TestSystemProvider() );
        ServerPluginManager.getInstance().register( AuthenticationProvider.class, new TestProvider( "testbasic" ) );
        TestServer.start();
    }

    /**
     * Changes the current configuration at runtime; each test sets "authentication.settings"
     * itself first, since JUnit fixes no order among the tests.
     */
    static void configure( String key, String value ) {
        ConfigurationManager.getInstance().getCurrent().put( key, value );
    }

    /** A request of an application (no Accept header) with the given headers and a session of its own. */
    static HttpServletRequest request( String method, String uri, Map<String, String> headers ) {
        // The session state of this one request; a new map per call gives each request a session
        // of its own, and basicLogin reads the stored login back under LoginManager.WEB_USER_INFO.
        Map<String, Object> attributes = new HashMap<>();
        HttpSession session = (HttpSession)Proxy.newProxyInstance( LoginTest.class.getClassLoader(), new Class[] { HttpSession.class }, ( p, m, a ) -> {
            switch( m.getName() ) {
                case "getAttribute": return attributes.get( a[0] );
                case "setAttribute": return attributes.put( (String)a[0], a[1] );
                case "removeAttribute": return attributes.remove( a[0] );
                default: return null;
            }
        } );
        // getHeader answers only from the given map, so there is no Accept header. Other boolean
        // methods must answer false because a proxy returning null for a primitive boolean result
        // throws a NullPointerException; getLocalPort 80 is why the description cookie name ends
        // in 80.
        return (HttpServletRequest)Proxy.newProxyInstance( LoginTest.class.getClassLoader(), new Class[] { HttpServletRequest.class }, ( p, m, a ) -> {
            switch( m.getName() ) {
                case "getHeader": return headers.get( a[0] );
                case "getSession": return session;
                case "getMethod": return method;
                case "getRequestURI": return uri;
                case "getLocalPort": return 80;
                default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        } );
    }

    /** A response that keeps its headers and cookies. */
    static HttpServletResponse response( Map<String, String> headers ) {
        // Headers and cookies go into one map; a cookie is stored under "Cookie " plus its name,
        // e.g. "Cookie AUTHENTICATION_DESCRIPTION_COOKIE80", so tests can read both from the same
        // map.
        return (HttpServletResponse)Proxy.newProxyInstance( LoginTest.class.getClassLoader(), new Class[] { HttpServletResponse.class }, ( p, m, a ) -> {
            switch( m.getName() ) {
                case "addHeader": return headers.put( (String)a[0], (String)a[1] );
                case "addCookie": return headers.put( "Cookie " + ((Cookie)a[0]).getName(), ((Cookie)a[0]).getValue() );
                default: return null;
            }
        } );
    }

    /**
     * Builds the Basic value from "user:password" in the given charset; for example ada and secret
     * in UTF-8 give "Basic YWRhOnNlY3JldA==".
     */
    static String basic( String user, String password, java.nio.charset.Charset charset ) {
        return "Basic " + Base64.getEncoder().encodeToString( (user + ':' + password).getBytes( charset ) );
    }

    /**
     * The authorization goes both to createLoginProcessor and into the Authorization header of a
     * new request with a fresh session.
     */
    static LoginProcessor basicLogin( String authorization ) {
        return LoginManager.createLoginProcessor( authorization, request( "GET", "/", Map.of( "Authorization", authorization ) ), response( new HashMap<>() ), true );
    }

    /** The job: the configured login methods are offered; the default "system" maps to the system login of a plugin. */
    @Test
    public void configuredLoginMethods() throws Exception {
        // The default entry "system" is served by the plugin provider "testsystem", and no guest
        // name is set.
        configure( "authentication.settings", "[{\"provider\":\"system\"}]" );
        assertEquals( List.of( "testsystem" ), names( LoginManager.getProviders() ) );
        assertNull( LoginManager.getGuestAccountName() );

        // Three entries: a real provider, an unknown name and a "guest" entry that only sets the
        // guest account name.
        configure( "authentication.settings", "[{\"provider\":\"testbasic\"},{\"provider\":\"nosuchlogin\"},{\"provider\":\"guest\",\"guest.username\":\"visitor\"}]" );
        assertEquals( List.of( "testbasic" ), names( LoginManager.getProviders() ) ); // an unknown method is left out
        assertEquals( "visitor", LoginManager.getGuestAccountName() );
        List<String> descriptions = new ArrayList<>();
        // Collects name, display name and basic support of each description; the display name
        // "Test testbasic" comes from TestProvider.getDisplayName.
        LoginManager.getAllAuthenticationDescriptions().forEach( d -> descriptions.add( d.getName() + "/" + d.getDisplayName() + "/" + d.getBasicSupport() ) );
        assertEquals( List.of( "testbasic/Test testbasic/Only" ), descriptions );

        // "logintype" selects which system provider serves the "system" entry; the order of the
        // entries is kept in the provider list.
        configure( "authentication.settings", "[{\"provider\":\"system\",\"logintype\":\"testsystem\"},{\"provider\":\"testbasic\"}]" );
        assertEquals( List.of( "testsystem", "testbasic" ), names( LoginManager.getProviders() ) );
        assertNull( LoginManager.getGuestAccountName() );
    }

    static List<String> names( List<AuthenticationProvider> providers ) {
        List<String> names = new ArrayList<>();
        providers.forEach( p -> names.add( p.name() ) );
        return names;
    }

    /** Basic logins: valid credentials log in and have an account, wrong ones are refused. */
    @Test
    public void basicLogin() throws Exception {
        configure( "authentication.settings", "[{\"provider\":\"testbasic\"}]" );
        Map<String, String> headers = new HashMap<>();
        HttpServletRequest req = request( "GET", "/", Map.of( "Authorization", basic( "ada", "secret", StandardCharsets.UTF_8 ) ) );
        // The same authorization is passed as argument and as request header; headers collects
        // what the login writes to the response.
        LoginProcessor ada = LoginManager.createLoginProcessor( basic( "ada", "secret", StandardCharsets.UTF_8 ), req, response( headers ), true );
        assertEquals( "ada", ada.getLoginID() );
        UserAccount account = UserManager.getInstance().getUserAccount( ada.getUserAccountID() );
        // The first login creates the account with exactly one login; LoginSettings compare by
        // source and login ID only, so the null settings do not matter.
        assertEquals( List.of( new LoginSettings( "testbasic", "ada", null ) ), account.getLoginSettings() );
        assertSame( ada, req.getSession().getAttribute( LoginManager.WEB_USER_INFO ) );
        // The chosen login method is remembered in a cookie; the suffix 80 comes from getLocalPort
        // of the proxy request.
        assertEquals( "testbasic", headers.get( "Cookie AUTHENTICATION_DESCRIPTION_COOKIE80" ) );
        // A second login in a fresh session finds the same account instead of creating another
        // one.
        assertEquals( account.getID(), basicLogin( basic( "ada", "secret", StandardCharsets.UTF_8 ) ).getUserAccountID() ); // the same account again

        // a client that sends Latin-1 instead of UTF-8
        assertEquals( "jürgen", basicLogin( basic( "jürgen", "grün", StandardCharsets.ISO_8859_1 ) ).getLoginID() );

        // wrong password, no password part, unknown user: no login
        LoginProcessor wrong = basicLogin( basic( "ada", "guess", StandardCharsets.UTF_8 ) );
        // With a wrong password PasswordLogin never sets its login, so there is neither a login ID
        // nor an account.
        assertNull( wrong.getLoginID() );
        assertNull( wrong.getUserAccountID() );
        // "adasecret" has no colon, so there is no password part to split off.
        assertNull( basicLogin( "Basic " + Base64.getEncoder().encodeToString( "adasecret".getBytes( StandardCharsets.UTF_8 ) ) ).getLoginID() );
        assertNull( basicLogin( basic( "nobody", "secret", StandardCharsets.UTF_8 ) ).getUserAccountID() );
        // another kind of authorization is not handled by a basic login
        assertNull( LoginManager.createLoginProcessor( "Bearer abc", request( "GET", "/", Map.of() ), response( new HashMap<>() ), true ) );
    }

    /** The job: /login/&lt;method&gt; with the right credentials keeps the login in the session and leads to the request page. */
    @Test
    public void loginServletOfAMethod() throws Exception {
        configure( "authentication.settings", "[{\"provider\":\"testbasic\"}]" );
        // The cookie manager keeps the session cookie, so the last request of this test belongs to
        // the logged-in session.
        HttpClient client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        // The builder is reused: copy() keeps the wrong-password header out of it, so the second
        // request carries one Authorization header only.
        HttpRequest.Builder login = HttpRequest.newBuilder( URI.create( TestServer.url() + "login/testbasic?RequestPage=/start" ) );
        HttpResponse<Void> resp = client.send( login.copy().header( "Authorization", basic( "ada", "guess", StandardCharsets.UTF_8 ) ).build(), BodyHandlers.discarding() );
        assertEquals( 401, resp.statusCode() );
        resp = client.send( login.header( "Authorization", basic( "ada", "secret", StandardCharsets.UTF_8 ) ).build(), BodyHandlers.discarding() );
        assertEquals( 302, resp.statusCode() );
        // The RequestPage "/start" is resolved against the server URL, which ends with a slash,
        // giving url + "start".
        assertEquals( TestServer.url() + "start", resp.headers().firstValue( "Location" ).get() );
        // the next request of the session, without credentials, is of the same user
        resp = client.send( HttpRequest.newBuilder( URI.create( TestServer.url() + "start" ) ).build(), BodyHandlers.discarding() );
        // The X-User header of the response carries the ID of the account that the session belongs
        // to.
        assertEquals( UserManager.getInstance().findActiveUserAccount( "testbasic", "ada" ).getID().toString(), resp.headers().firstValue( "X-User" ).get() );
    }

    /** The first login creates an account only if new users are allowed. */
    @Test
    public void newUsersAtFirstLogin() throws Exception {
        configure( "authentication.settings", "[{\"provider\":\"testbasic\"}]" );
        UserManager um = UserManager.getInstance();
        // With new users forbidden the password check still succeeds but no account may be
        // created.
        configure( "authentication.allownewuser", "false" );
        try {
            LoginProcessor late = basicLogin( basic( "late", "pw2", StandardCharsets.UTF_8 ) );
            assertEquals( "late", late.getLoginID() ); // the password is right
            assertNull( late.getUserAccountID() ); // but there is no account and none is created
            assertNull( um.findActiveUserAccount( "testbasic", "late" ) );
            // An account created directly with the matching login lets the same login succeed even
            // while new users are forbidden.
            GUID existing = um.createUserAccount( com.inet.usersandgroups.api.user.UserAccountType.Standard, new com.inet.usersandgroups.api.user.MutableUserData(),
                                                  new LoginSettings( "testbasic", "late", null ) ).getID();
            assertEquals( existing, basicLogin( basic( "late", "pw2", StandardCharsets.UTF_8 ) ).getUserAccountID() ); // an existing account logs in
        } finally {
            // Restored in finally so the rest of this test and the following tests run with new
            // users allowed, even if an assertion above fails.
            configure( "authentication.allownewuser", "true" );
        }
        LoginProcessor newbie = basicLogin( basic( "newbie", "pw1", StandardCharsets.UTF_8 ) );
        assertNotNull( newbie.getUserAccountID() );
        assertEquals( newbie.getUserAccountID(), um.findActiveUserAccount( "testbasic", "newbie" ).getID() );
    }

    /** Digest logins after RFC 2617: the response of the client is checked against the challenge of the server. */
    @Test
    public void digestLogin() throws Exception {
        // The realm is the application name; the client must hash with the same realm the
        // challenge announces.
        String realm = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getApplicationName();
        TestDigest digest = new TestDigest();
        // The nonce comes from this processor's own challenge for the URI.
        String nonce = challenge( digest, "/reports?id=1" );
        // nc "00000001" is the first use of the nonce.
        String valid = digestHeader( "ada", "secret", realm, nonce, "GET", "/reports?id=1", "00000001" );
        assertTrue( digest.transferClientLoginData( request( "GET", "/reports?id=1", Map.of( "Authorization", valid ) ), response( new HashMap<>() ) ) );
        assertEquals( "ada", digest.getLoginID() );
        assertNotNull( digest.getUserAccountID() );

        // each mistake is refused: password, realm, uri, method, counter, qop, user, nonce of another challenge, malformed header
        Map<String, Header> cases = new LinkedHashMap<>();
        cases.put( "password", n -> digestHeader( "ada", "wrong", realm, n, "GET", "/reports?id=1", "00000001" ) );
        cases.put( "realm", n -> digestHeader( "ada", "secret", "otherrealm", n, "GET", "/reports?id=1", "00000001" ) );
        cases.put( "uri", n -> digestHeader( "ada", "secret", realm, n, "GET", "/other", "00000001" ) );
        cases.put( "method", n -> digestHeader( "ada", "secret", realm, n, "POST", "/reports?id=1", "00000001" ) );
        cases.put( "counter", n -> digestHeader( "ada", "secret", realm, n, "GET", "/reports?id=1", "00000002" ) );
        // digestHeader always writes qop=auth, so the text is replaced afterwards; the response
        // hash then no longer matches the announced qop.
        cases.put( "qop", n -> digestHeader( "ada", "secret", realm, n, "GET", "/reports?id=1", "00000001" ).replace( "qop=auth", "qop=auth-int" ) );
        cases.put( "user", n -> digestHeader( "nobody", "secret", realm, n, "GET", "/reports?id=1", "00000001" ) );
        // Ignores n and uses the nonce of a challenge from another processor, so the nonce does
        // not match the one this login issued.
        cases.put( "nonce", n -> digestHeader( "ada", "secret", realm, challenge( new TestDigest(), "/reports?id=1" ), "GET", "/reports?id=1", "00000001" ) );
        // Has no uri, qop, nc, cnonce or response fields.
        cases.put( "malformed", n -> "Digest username=\"ada\", realm=\"" + realm + "\", nonce=\"" + n + "\"" );
        List<String> refused = new ArrayList<>();
        // Each mistake gets a new TestDigest and its own challenge, so a refusal cannot affect the
        // next case.
        for( Map.Entry<String, Header> mistake : cases.entrySet() ) {
            TestDigest login = new TestDigest();
            String header = mistake.getValue().create( challenge( login, "/reports?id=1" ) );
            login.transferClientLoginData( request( "GET", "/reports?id=1", Map.of( "Authorization", header ) ), response( new HashMap<>() ) );
            if( login.getLoginID() == null ) {
                refused.add( mistake.getKey() );
            }
        }
        // The LinkedHashMap keeps insertion order, so equal lists mean every case was refused.
        assertEquals( new ArrayList<>( cases.keySet() ), refused );

        // a nonce is used once: the same response again is refused
        TestDigest replay = new TestDigest();
        String first = challenge( replay, "/r" );
        String recorded = digestHeader( "ada", "secret", realm, first, "GET", "/r", "00000001" );
        // The first attempt with a wrong password uses the nonce; the assertion below shows that
        // the correct response with the same nonce is then refused too.
        replay.transferClientLoginData( request( "GET", "/r", Map.of( "Authorization", digestHeader( "ada", "wrong", realm, first, "GET", "/r", "00000001" ) ) ), response( new HashMap<>() ) );
        replay.transferClientLoginData( request( "GET", "/r", Map.of( "Authorization", recorded ) ), response( new HashMap<>() ) );
        assertNull( replay.getLoginID() );
    }

    /** Sends the challenge of the login for the request URI and returns its nonce. */
    static String challenge( TestDigest login, String uri ) {
        Map<String, String> headers = new HashMap<>();
        // Splits the URI as a servlet container would: "/reports?id=1" gives the request URI
        // "/reports" and the query string "id=1".
        int q = uri.indexOf( '?' );
        HttpServletRequest req = (HttpServletRequest)Proxy.newProxyInstance( LoginTest.class.getClassLoader(), new Class[] { HttpServletRequest.class }, ( p, m, a ) -> {
            switch( m.getName() ) {
                case "getRequestURI": return q < 0 ? uri : uri.substring( 0, q );
                case "getQueryString": return q < 0 ? null : uri.substring( q + 1 );
                default: return null;
            }
        } );
        login.requestLoginData( req, response( headers ) );
        String authenticate = headers.get( "WWW-Authenticate" );
        // The message argument shows the whole header if the check fails.
        assertTrue( authenticate.startsWith( "Digest realm=" ) && authenticate.contains( "qop=\"auth\"" ), authenticate );
        Matcher matcher = Pattern.compile( "nonce=\"([^\"]+)\"" ).matcher( authenticate );
        assertTrue( matcher.find() );
        return matcher.group( 1 );
    }

    /** Creates an Authorization header for a nonce. */
    interface Header {
        String create( String nonce ) throws Exception;
    }

    /** The Authorization header that a client computes after RFC 2617. */
    static String digestHeader( String user, String password, String realm, String nonce, String method, String uri, String nc ) throws Exception {
        // HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri); response =
        // MD5(HA1:nonce:nc:cnonce:auth:HA2) with a fixed client nonce and qop auth.
        String ha1 = hex( user + ':' + realm + ':' + password );
        String ha2 = hex( method + ':' + uri );
        String cnonce = "0a4f113b";
        String response = hex( ha1 + ':' + nonce + ':' + nc + ':' + cnonce + ":auth:" + ha2 );
        return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", qop=auth, nc=" + nc
               + ", cnonce=\"" + cnonce + "\", response=\"" + response + "\"";
    }

    static String hex( String text ) throws Exception {
        // BigInteger with signum 1 reads the digest as positive, and %032x pads with leading
        // zeros, so a digest starting with byte 0x0f gives "0f..." and always 32 hex digits.
        return String.format( "%032x", new BigInteger( 1, MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.UTF_8 ) ) ) );
    }

    /** Without a guest account the anonymous login gives nothing: the public path leads to the login. */
    @Test
    public void anonymousWithoutGuest() throws Exception {
        // Only the system login is configured, so there is no guest account name.
        configure( "authentication.settings", "[{\"provider\":\"system\"}]" );
        assertNull( LoginManager.getGuestAccountName() );
        HttpURLConnection con = (HttpURLConnection)new URL( TestServer.url() + "public/help/x" ).openConnection();
        con.setInstanceFollowRedirects( false );
        assertEquals( 302, con.getResponseCode() );
        // The redirect drops the "public/" part of the path: public/help/x leads to help/x.
        assertEquals( TestServer.url() + "help/x", con.getHeaderField( "Location" ) );
        con.disconnect();
        // The refused anonymous request created no guest account.
        assertNull( UserManager.getInstance().findActiveUserAccount( "guest", "guest" ) );
    }
}
