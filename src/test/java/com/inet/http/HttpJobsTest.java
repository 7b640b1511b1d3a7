/*
 * Starts the server once, with two plugin zips written into a temporary plugins folder, and then
 * drives it over HTTP and websocket with the JDK client, checking status codes, headers and
 * bodies. Each zip holds only a plugin.properties that names a class of this test as entry point,
 * so the plugin code runs from the test class path. JobsPlugin registers JobsServlet under /jobs,
 * a header-setting filter, a websocket event handler served on /jobs-ws and the OsLogin provider.
 * Each call to client() starts a fresh cookie jar, so a session lasts only across requests made
 * with the same client. The static setup must run before any test, since the server and its
 * plugins exist only after it.
 */
package com.inet.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.TestServer;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.BasicAuthenticationProvider;
import com.inet.authentication.base.BasicLoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.error.HttpFailedException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebSocketServlet;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.plugins.theme.server.ThemeService;
import com.inet.shared.servlet.PortChecker;
import com.inet.shared.servlet.ServletUtils;
import com.inet.theme.ReflectionThemeService;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.CookieManager;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server over HTTP on the loopback address, with the plugin zips "httpjobs" (a servlet, a filter, a websocket and
 * the login of the operating system, see {@link JobsPlugin}) and "theme" in the plugins folder.
 */
public class HttpJobsTest {

    /**
     * Shared by the static setup: the plugin zips are written into this folder before the server
     * is told to use it as its plugin folder.
     */
    @TempDir
    static Path plugins;

    /**
     * Runs once before all tests; the zips must exist before setPluginDir and TestServer.start so
     * that the plugins are found when the server starts.
     */
    @BeforeAll
    static void start() throws Exception {
        zip( "httpjobs", JobsPlugin.class );
        // The theme plugin uses the plugin class of ThemeService directly, while the jobs plugin
        // uses a subclass of it defined below.
        zip( "theme", ThemeService.Plugin.class );
        ServerPluginManager.getInstance().setPluginDir( plugins.toString() );
        Properties settings = new Properties();
        // This setting is what the server later answers on /robots.txt, as the helper test checks.
        settings.setProperty( "robots.txt", "User-agent: *" );
        // A JSON list of provider settings naming "system" and "guest"; the login test uses an
        // account of the "system" source and the anonymous test the guest account.
        settings.setProperty( "authentication.settings", "[{\"provider\":\"system\"},{\"provider\":\"guest\"}]" );
        TestServer.start( settings );
    }

    @Test
    public void servletOfAPluginByItsPath() throws Exception {
        // Same echo request as the helper test, but only the filter header, the version header and
        // the first echo line are checked here.
        HttpResponse<String> resp = send( client(), "/jobs/echo", "X-Forwarded-For", "10.0.0.7" );
        assertEquals( 200, resp.statusCode() );
        assertEquals( "httpjobs", resp.headers().firstValue( "X-Filtered" ).get() ); // the filter of the plugin
        assertEquals( "1.0.0", resp.headers().firstValue( "X-Server-Version" ).get() );
        // The echo line joins servlet path and path info with a space, so /jobs/echo reads as
        // "/jobs /echo".
        assertTrue( resp.body().startsWith( "path=/jobs /echo\n" ), resp.body() );

        // A path that only begins with the letters of /jobs does not reach the servlet, and the
        // server answers the 404 with its own text.
        resp = send( client(), "/jobsx" );
        assertEquals( 404, resp.statusCode() );
        assertTrue( resp.body().contains( "Access denied or the file does not exist: /jobsx" ), resp.body() );
    }

    @Test
    public void httpHelpersOnTheWay() throws Exception {
        // One client for all requests, so its cookie carries the session and the locale set by the
        // first request reaches the second.
        HttpClient client = client();
        // Worked case: locale=de becomes the thread locale, the address forwarded from loopback
        // becomes the remote address, and the .png file name maps to image/png.
        HttpResponse<String> resp = send( client, "/jobs/echo?locale=de&file=logo.png", "X-Forwarded-For", "10.0.0.7" );
        assertEquals( "path=/jobs /echo\nurl=" + TestServer.url() + "jobs/echo\nlocale=de\nremote=10.0.0.7\nsameport=true\nmime=image/png\n",
                      resp.body() );
        // the locale stays in the session; a reverse proxy gives the URL
        resp = send( client, "/jobs/echo?file=x.unknownext", "X-Forwarded-Host", "proxy.example", "X-Forwarded-Proto", "https",
                     "X-Forwarded-Context", "/app" );
        // Host, scheme and context come from the forwarded headers; remote is the loopback address
        // because no X-Forwarded-For is sent, and an unknown extension maps to
        // application/octet-stream.
        assertEquals( "path=/jobs /echo\nurl=https://proxy.example/app/jobs/echo\nlocale=de\nremote=127.0.0.1\nsameport=true\n"
                        + "mime=application/octet-stream\n", resp.body() );
        // a client on another machine is no proxy of this server: it can't name another address
        SessionStore.setHttpServletRequest( (HttpServletRequest)Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                                                                                         ( proxy, method, args ) -> method.getName().equals( "getHeader" ) ? "10.0.0.7" : "192.0.2.5" ) );
        // The fake request answers every getHeader call with the forwarded address and every other
        // String call with the direct one; the expected result is the direct address.
        assertEquals( "192.0.2.5", SessionStore.getRemoteAddr() );
        // Called after the check so the fake request set above does not stay in the store for
        // later code on this thread.
        SessionStore.reset();

        // The regex drops any parameter after the media type, such as a charset, so only
        // "text/plain" is compared.
        resp = send( client, "/robots.txt" );
        assertEquals( "text/plain", resp.headers().firstValue( "Content-Type" ).get().replaceAll( ";.*", "" ) );
        assertEquals( "User-agent: *", resp.body() );
        // Neither a setting nor a file exists for this name, so the server answers with its own
        // 404 page.
        resp = send( client, "/crossdomain.xml" );
        assertEquals( 404, resp.statusCode() );
        assertTrue( resp.body().contains( "404 File not found: /crossdomain.xml" ), resp.body() );
    }

    @Test
    public void anonymousServletServesTheGuest() throws Exception {
        // A path under /public runs the same servlet without any login; the test expects the
        // server to serve it as the guest account and report that account's ID in X-User.
        HttpResponse<String> resp = send( client(), "/public/jobs/echo" );
        assertEquals( 200, resp.statusCode() );
        UserAccount guest = UserManager.getInstance().findActiveUserAccount( "guest", "guest" );
        assertEquals( UserAccountType.Guest, guest.getAccountType() );
        assertEquals( guest.getID().toString(), resp.headers().firstValue( "X-User" ).get() );
        // getRequestURL keeps the /public prefix, while servlet path and path info are the same as
        // on /jobs/echo.
        assertTrue( resp.body().startsWith( "path=/jobs /echo\nurl=" + TestServer.url() + "public/jobs/echo\n" ), resp.body() );
    }

    @Test
    public void protectedRequestNeedsTheLoginOfAnAccount() throws Exception {
        // The account's login settings name the "system" source, the same source the provider's
        // login processor reports, and the test expects a successful Basic login to resolve to
        // this account.
        UserAccount alice = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData(),
                                                                         new LoginSettings( "system", "alice", null ) );
        HttpClient client = client();
        // Without credentials forceLogin answers 401 with a Basic challenge and the servlet
        // returns without writing a body.
        HttpResponse<String> resp = send( client, "/jobs/private" );
        assertEquals( 401, resp.statusCode() );
        assertEquals( "Basic realm=\"inetcore\"", resp.headers().firstValue( "WWW-Authenticate" ).get() );
        // With another password the login processor keeps no login ID, and the server still
        // answers 401.
        resp = send( client, "/jobs/private", "Authorization", basic( "alice", "wrong" ) );
        assertEquals( 401, resp.statusCode() );

        // The provider's shared password makes the processor keep the user name as login ID, so
        // the servlet greets it and X-User holds the account's ID.
        resp = send( client, "/jobs/private", "Authorization", basic( "alice", OsLogin.PASSWORD ) );
        assertEquals( 200, resp.statusCode() );
        assertEquals( "hello alice", resp.body() );
        assertEquals( alice.getID().toString(), resp.headers().firstValue( "X-User" ).get() );
        resp = send( client, "/jobs/private" ); // the session keeps the login
        assertEquals( "hello alice", resp.body() );
    }

    @Test
    public void errorsAsJsonOrAsPage() throws Exception {
        // The servlet sets a JSON content type and throws a 409; with a JSON Accept header the
        // error comes back as a JSON object whose message has its angle brackets HTML-escaped.
        HttpResponse<String> resp = send( client(), "/jobs/fail", "Accept", "application/json" );
        assertEquals( 409, resp.statusCode() );
        assertEquals( "{\"error\":\"the &lt;job&gt; failed\"}", resp.body() );

        // With an HTML Accept header the same exception becomes an error page that names the
        // status, the path and the exception with its escaped message.
        resp = send( client(), "/jobs/fail", "Accept", "text/html" );
        assertEquals( 409, resp.statusCode() );
        assertTrue( resp.body().contains( "<h2>HTTP ERROR: 409</h2><p>Problem accessing /jobs/fail." ), resp.body() );
        assertTrue( resp.body().contains( "HttpFailedException: the &lt;job&gt; failed" ), resp.body() );
        // The servlet throws AccessDeniedException for this path, and without a login the expected
        // status is 401.
        assertEquals( 401, send( client(), "/jobs/denied" ).statusCode() ); // a login is required
    }

    @Test
    public void uploadLimit() throws Exception {
        // A small body is read to its end: the upload branch counts 1000 zero bytes.
        assertEquals( "read 1000", upload( 1000 ).body() );
        // One byte over Integer.MAX_VALUE, that is 2147483648 bytes, which the server rejects with
        // a 500 naming the 2GB limit.
        HttpResponse<String> resp = upload( (long)Integer.MAX_VALUE + 1 );
        assertEquals( 500, resp.statusCode() );
        assertTrue( resp.body().contains( "Exceeded maximum upload limit of 2GB" ), resp.body() );
    }

    @Test
    public void websocketEventIsAnswered() throws Exception {
        // Filled by the client endpoint's message handler on the websocket thread and drained by
        // event() on the test thread.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Endpoint client = new Endpoint() {
            @Override
            public void onOpen( Session session, EndpointConfig config ) {
                session.addMessageHandler( new MessageHandler.Whole<String>() {
                    @Override
                    public void onMessage( String message ) {
                        received.add( message );
                    }
                } );
            }
        };
        // The server URL with the ws scheme in place of http, so the handshake goes to the same
        // host and port.
        URI uri = URI.create( TestServer.url().replace( "http:", "ws:" ) + "jobs-ws?id=j1" );
        try( Session session = ContainerProvider.getWebSocketContainer().connectToServer( client, ClientEndpointConfig.Builder.create().build(), uri ) ) {
            // A JSON message with the event name and its data; the plugin's "greet" handler
            // answers with a "greeting" event carrying "hello " and the name.
            session.getBasicRemote().sendText( "{\"event\":\"greet\",\"data\":\"Ada\"}" );
            assertEquals( Map.of( "event", "greeting", "data", "hello Ada" ), event( received ) );
            // A misspelled event name has no handler, so the server answers with an "error" event
            // that names it.
            session.getBasicRemote().sendText( "{\"event\":\"gret\",\"data\":\"Ada\"}" );
            assertEquals( Map.of( "event", "error", "data", "No event handler found for websocket event 'gret'." ), event( received ) );
        }
        // a browser opens it from a page of this server, but not from a page of another site
        String origin = TestServer.url().substring( 0, TestServer.url().length() - 1 );
        // The origin is the server URL without its trailing slash, which matches the server's own
        // origin, so the handshake succeeds.
        ContainerProvider.getWebSocketContainer().connectToServer( client, withOrigin( origin ), uri ).close();
        // A foreign origin makes the handshake fail, which the client reports as an IOException.
        assertThrows( IOException.class, () -> ContainerProvider.getWebSocketContainer().connectToServer( client, withOrigin( "http://foreign.example" ), uri ) );
    }

    /**
     * Builds a client config whose configurator puts the given Origin header into the handshake
     * request.
     */
    private static ClientEndpointConfig withOrigin( String origin ) {
        return ClientEndpointConfig.Builder.create().configurator( new ClientEndpointConfig.Configurator() {
            @Override
            public void beforeRequest( Map<String, List<String>> headers ) {
                headers.put( "Origin", List.of( origin ) );
            }
        } ).build();
    }

    @Test
    public void themeOfTheThemePlugin() throws Exception {
        // The current configuration is changed in place; the last put clears the theme name again.
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // With no theme name set, serveCorporateTheme writes nothing, and the servlet reports no
        // available themes and no default colors, shown as [] and {}.
        assertEquals( "no theme of [] {}", send( client(), "/jobs/theme" ).body() );
        config.put( "theme.themename", "corporate" );
        config.put( "theme.themecolors", "{\"primary\":\"#336699\",\"accent\":\"#ff8800\"}" );
        HttpResponse<String> resp = send( client(), "/jobs/theme" );
        assertEquals( "text/css", resp.headers().firstValue( "Content-Type" ).get() );
        // The CSS names the theme and the plugin id "jobs" and lists the colors as custom
        // properties sorted by name, accent before primary.
        assertEquals( "/* corporate of jobs */\n:root { --accent: #ff8800; --primary: #336699; }\n", resp.body() );
        // colors that can not be read: the plugin reports an error and the default theme is served
        config.put( "theme.themecolors", "{primary" );
        // Colors that can not be read make the service fall back to serveDefaultTheme, which the
        // servlet overrides to write this text.
        assertEquals( "/* default theme */", send( client(), "/jobs/theme" ).body() );
        config.put( "theme.themename", "" );
    }

    /**
     * Writes a zip with one plugin.properties entry giving the id, version 1.0.0 and the
     * entry-point class; ISO-8859-1 is the encoding of properties files.
     */
    private static void zip( String id, Class<? extends ServerPlugin> entrypoint ) throws IOException {
        try( ZipOutputStream out = new ZipOutputStream( Files.newOutputStream( plugins.resolve( id + ".zip" ) ) ) ) {
            out.putNextEntry( new ZipEntry( "plugin.properties" ) );
            out.write( ("id=" + id + "\nversion=1.0.0\nentrypoint=" + entrypoint.getName() + "\n").getBytes( StandardCharsets.ISO_8859_1 ) );
        }
    }

    /**
     * Each client has its own CookieManager, so a session is shared only by requests from the same
     * client.
     */
    private static HttpClient client() {
        return HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
    }

    /**
     * The leading slash of the path is dropped because TestServer.url() ends with one; headers are
     * name/value pairs and are set only when some are given.
     */
    private static HttpResponse<String> send( HttpClient client, String path, String... headers ) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( TestServer.url() + path.substring( 1 ) ) );
        if( headers.length > 0 ) {
            request.headers( headers );
        }
        return client.send( request.build(), BodyHandlers.ofString() );
    }

    private static HttpResponse<String> upload( long length ) throws Exception {
        // Produces length zero bytes without holding them in memory; bulk reads return at most the
        // bytes left, and -1 once none are left.
        InputStream zeros = new InputStream() {
            long left = length;

            @Override
            public int read() {
                return left-- > 0 ? 0 : -1;
            }

            @Override
            public int read( byte[] b, int off, int len ) {
                // left is a long and may exceed the int range, so the minimum with len is taken
                // before the cast; len 8192 with left 2147483648 gives 8192.
                int count = (int)Math.min( len, left );
                left -= count;
                return count > 0 ? count : -1;
            }
        };
        // The known length is passed with the publisher, so the request declares that
        // Content-Length instead of a body of unknown size.
        HttpRequest request = HttpRequest.newBuilder( URI.create( TestServer.url() + "jobs/upload" ) )
                                         .POST( BodyPublishers.fromPublisher( BodyPublishers.ofInputStream( () -> zeros ), length ) ).build();
        return client().send( request, BodyHandlers.ofString() );
    }

    /**
     * Basic auth header value: user and password joined by a colon, encoded as UTF-8 and then as
     * Base64.
     */
    private static String basic( String user, String password ) {
        return "Basic " + Base64.getEncoder().encodeToString( (user + ':' + password).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Waits up to 10 seconds for the next websocket message and parses its JSON into a map, for
     * comparison with Map.of.
     */
    private static Map<?, ?> event( BlockingQueue<String> received ) throws Exception {
        String message = received.poll( 10, TimeUnit.SECONDS );
        return new Json().fromJson( new EncodedReader( new StringReader( message ) ), HashMap.class );
    }

    /**
     * The plugin "httpjobs": its servlet "/jobs", a filter that marks the answers, the websocket "/jobs-ws" with the
     * event "greet" and the login of the operating system. Its other hooks are the empty ones of the theme stand-in.
     */
    public static class JobsPlugin extends ThemeService.Plugin {

        /**
         * Registers each extension of the plugin with the manager; the event handler is registered
         * on its own and is also passed to the websocket servlet that serves it on /jobs-ws.
         */
        @Override
        public void registerExtension( @Nonnull ServerPluginManager spm ) {
            spm.register( PluginServlet.class, new JobsServlet() );
            // The filter sets X-Filtered before passing the request on, so the header is on every
            // answer that goes through it.
            spm.register( Filter.class, new Filter() {
                @Override
                public void init( FilterConfig config ) {
                    // nothing to do
                }

                @Override
                public void doFilter( ServletRequest req, ServletResponse resp, FilterChain chain ) throws IOException, ServletException {
                    ((HttpServletResponse)resp).setHeader( "X-Filtered", "httpjobs" );
                    chain.doFilter( req, resp );
                }

                @Override
                public void destroy() {
                    // nothing to do
                }
            } );
            // The instance initializer adds the "greet" event when the handler is created; its
            // data is a name, and the answer is a "greeting" event sent on the same connection.
            WebSocketEventHandler events = new WebSocketEventHandler( "/jobs-ws" ) {
                {
                    addEvent( new WebSocketEvent<String>() {
                        @Override
                        public void handle( WebSocketEventHandler handler, WebsocketConnection connection, String name ) {
                            connection.sendEvent( "greeting", "hello " + name );
                        }

                        @Override
                        public String getEventName() {
                            return "greet";
                        }
                    } );
                }
            };
            spm.register( WebSocketEventHandler.class, events );
            // The websocket servlet uses the same path as the event handler, so messages on
            // /jobs-ws reach these events.
            spm.register( PluginServlet.class, new WebSocketServlet( events, spm ) {
                @Override
                @Nonnull
                public String getPathSpec() {
                    return "/jobs-ws";
                }
            } );
            // The login provider whose processor accepts any user name that comes with the shared
            // password.
            spm.register( AuthenticationProvider.class, new OsLogin() );
        }
    }

    /**
     * The servlet "/jobs" of the plugin.
     */
    static class JobsServlet extends HttpServlet implements PluginServlet {

        /**
         * The servlet's mount path; requests below it arrive with the rest in getPathInfo, so
         * /jobs/echo gives "/echo".
         */
        @Override
        @Nonnull
        public String getPathSpec() {
            return "/jobs";
        }

        /**
         * Chooses the answer by path info; branches that send their own answer or throw return
         * before the final write.
         */
        @Override
        public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
            String answer;
            // String.valueOf turns a missing path info into the text "null", since a switch on a
            // null String would throw; that text falls to the default branch and gets a 404.
            switch( String.valueOf( req.getPathInfo() ) ) {
                case "/echo":
                    // Each line holds one value that the helper test compares: paths, request URL,
                    // thread locale, remote address, the port check and the MIME type of the file
                    // parameter.
                    answer = "path=" + req.getServletPath() + " " + req.getPathInfo() + "\nurl=" + req.getRequestURL() + "\nlocale="
                                    + ClientLocale.getThreadLocale() + "\nremote=" + SessionStore.getRemoteAddr() + "\nsameport="
                                    + new PortChecker().isSameAsPortThatServerIsListeningOn( req.getLocalPort() ) + "\nmime="
                                    + ServletUtils.getMimeType( req.getParameter( "file" ) ) + "\n";
                    break;
                case "/private":
                    // forceLogin returns false when it has already answered, for example with the
                    // 401 Basic challenge, so nothing more is written.
                    if( !LoginManager.forceLogin( req, resp ) ) {
                        return;
                    }
                    answer = "hello " + LoginProcessor.getCurrent().getLoginID();
                    break;
                case "/denied":
                    throw new AccessDeniedException();
                case "/fail":
                    // The content type is set before the throw; the 409 status and the message
                    // come from the exception.
                    resp.setContentType( "application/json" );
                    throw new HttpFailedException( HttpServletResponse.SC_CONFLICT, "the <job> failed" );
                case "/upload":
                    long count = 0;
                    InputStream in = req.getInputStream();
                    // Reads in 64 KiB chunks and only counts the bytes, so the body is never held
                    // in memory; the count is a long because a body can exceed the int range.
                    byte[] buffer = new byte[1 << 16];
                    for( int n; (n = in.read( buffer )) >= 0; ) {
                        count += n;
                    }
                    answer = "read " + count;
                    break;
                case "/theme":
                    try {
                        // An anonymous subclass for the plugin id "jobs" whose default theme is a
                        // fixed comment written straight to the response.
                        ReflectionThemeService themes = new ReflectionThemeService( "jobs", false ) {
                            @Override
                            protected boolean serveDefaultTheme( HttpServletResponse response ) throws IOException {
                                response.getOutputStream().write( "/* default theme */".getBytes( StandardCharsets.UTF_8 ) );
                                return true;
                            }
                        };
                        // true means the service has already written the CSS or the default theme,
                        // so the servlet must not write an answer of its own.
                        if( themes.serveCorporateTheme( req, resp ) ) {
                            return;
                        }
                        answer = "no theme of " + themes.listAvailableThemes() + " " + themes.getDefaultColors();
                    } catch( Throwable e ) {
                        throw new ServletException( e );
                    }
                    break;
                default:
                    ServletUtils.sendFileNotExist( req, resp );
                    return;
            }
            // Reached only by the branches that set answer; it is written as UTF-8 without a
            // content type being set here.
            resp.getOutputStream().write( answer.getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    /**
     * Stand-in for the login of the operating system, which a plugin provides: the password of every user is
     * {@link #PASSWORD}.
     */
    static class OsLogin extends BasicAuthenticationProvider implements SystemAuthenticationProvider {

        /**
         * Accepted for every user name; any other password leaves the login ID null.
         */
        static final String PASSWORD = "Secret-1";

        @Override
        @Nonnull
        public String name() {
            return "os";
        }

        @Override
        public int getPriority() {
            return 100;
        }

        @Override
        @Nonnull
        public String getDisplayName( HashMap<String, String> settings ) {
            return "Operating system";
        }

        /**
         * Each description gets a new processor that remembers the user accepted by its last
         * transferClientLoginData call.
         */
        @Override
        public LoginProcessor create( AuthenticationDescription description ) {
            return new BasicLoginProcessor( description ) {
                // Set by transferClientLoginData and returned as the login ID; null until a
                // matching password is sent.
                private String login;

                @Override
                protected boolean transferClientLoginData( String user, String password, HttpServletRequest req, HttpServletResponse resp ) {
                    login = PASSWORD.equals( password ) ? user : null;
                    return true;
                }

                @Override
                public String getLoginID() {
                    return login;
                }

                @Override
                @Nonnull
                public String getLoginSource() {
                    return "system";
                }

                @Override
                public boolean isWebUserInRole( String role ) {
                    return false;
                }
            };
        }

        /**
         * Returns a copy of the given settings and does not touch the configuration.
         */
        @Override
        @Nonnull
        public Map<String, String> applySettings( Map<String, String> settings, Configuration config ) {
            return new HashMap<>( settings );
        }
    }
}
