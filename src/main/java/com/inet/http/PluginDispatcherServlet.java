/*
 * Acts as the single entry servlet. service stores the response for the thread and the request in
 * SessionStore, then hands both to the FilterLoader, which calls back into doFilter because this
 * class is itself the FilterChain. doFilter adds server headers, wraps the request, runs the login
 * step, derives the request path and passes it to dispatch. dispatch answers a few fixed files
 * itself and otherwise asks the shared PluginServletMapper for a PluginServlet. The static mapper
 * is rebuilt whenever the PluginServlet extensions change, and thread state is cleared after every
 * request.
 */
package com.inet.http;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.cache.CacheManager;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.error.BaseException;
import com.inet.error.ErrorCodeHelper;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.FilterLoader;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.DynamicExtensionListener;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;
import com.inet.thread.SessionLocal;
import com.inet.thread.job.manager.JobManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Servlet supporting the declarative configuration via extension points and forwarding filter calls to FilterLoader.
 */
public class PluginDispatcherServlet extends HttpServlet implements FilterChain {

    /**
     * Lets ProxySessionListener, which only receives a session event, reach the response of the
     * request that created the session.
     */
    private static SessionLocal<HttpServletResponse> responseHolder = new SessionLocal<HttpServletResponse>();
    private static PluginServletMapper servletMapper;
    /**
     * Registered only once, even if init runs again, so extension changes trigger a single rebuild
     * each.
     */
    private static DynamicExtensionListener<PluginServlet> servletListener;

    private static String serverVersion;
    private static String serverUid;
    private FilterLoader filterLoader;

    private static final ConfigValue<String> crossdomainXml = new ConfigValue<>( ConfigKey.CROSSDOMAIN_XML );
    private static final ConfigValue<String> robotsTxt = new ConfigValue<>( ConfigKey.ROBOTS_TXT );

    @Override
    public void init( ServletConfig config ) throws ServletException {
        super.init( config );
        ServletUtils.setServletContext( config.getServletContext() );
        // Passing the current mapper (null on first init) lets the new one init only newly added
        // servlets and destroy those that disappeared.
        servletMapper = new PluginServletMapper( config, servletMapper );
        if( servletListener == null ) {
            servletListener = new DynamicExtensionListener<PluginServlet>() {
                @Override
                public void valuesChanged( List<PluginServlet> values ) {
                    try {
                        // On a failed rebuild the exception is logged and the previous mapper
                        // stays in use, since the assignment never happens.
                        servletMapper = new PluginServletMapper( config, servletMapper );
                    } catch( ServletException e ) {
                        LogManager.getConfigLogger().error( e );
                    }
                }
            };
            DynamicExtensionManager.getInstance().registerListener( PluginServlet.class, servletListener );
        }
        serverVersion = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getVersion().toVersionString();
        serverUid = Persistence.getInstance().getUID();
        // The loader gets this servlet as its FilterChain, so after the filters it ends in
        // doFilter below.
        filterLoader = new FilterLoader( this );
    }

    @Override
    public void destroy() {
        // Shuts down the plugin servlets first, then the persistence cache cleaner, filters, log
        // spooler, memory observer and job manager.
        servletMapper.destroyServlets();
        Persistence.stopCacheCleaner();
        filterLoader.destroy();
        LogManager.stopSpooler();
        CacheManager.stopMemoryObserver();
        JobManager.stop();
        super.destroy();
    }

    @Override
    public void service( ServletRequest request, ServletResponse response ) throws ServletException, IOException {
        try {
            // Stored before filtering so that a session created anywhere during this request can
            // still reach the response.
            responseHolder.set( (HttpServletResponse)response );
            SessionStore.setHttpServletRequest( (HttpServletRequest)request );
            filterLoader.doFilter( request, response );
        } catch( ClientMessageException e ) {
            ServletErrorHandler.sendErrorPage( (HttpServletRequest)request, (HttpServletResponse)response, e );
            return;
        } catch( Throwable t ) {
            // Client aborts end quietly, with no log entry and no error page.
            if( ServletErrorHandler.isClientAbort( t ) ) {
                return;
            }
            // Authorization failures are logged at debug level on the login logger, every other
            // error as an application error.
            if( ErrorCodeHelper.isUnauthorizedCode( t ) ) {
                LoginProcessor.LOGGER.debug( t );
            } else {
                LogManager.getApplicationLogger().error( t );
            }
            ServletErrorHandler.sendErrorPage( (HttpServletRequest)request, (HttpServletResponse)response, t );
            return;
        } finally {
            // Runs on every outcome so no request or session-local value stays on the thread for
            // its next request.
            SessionStore.reset();
            SessionLocal.allRemoveThreadFromSession();
        }
    }

    @Override
    public void doFilter( ServletRequest req, ServletResponse res ) throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;
        response.setHeader( "X-Server-Version", serverVersion );
        response.setHeader( "X-Server-UID", serverUid );

        response.setHeader( "X-DNS-Prefetch-Control", "off" );

        // From here on only the possibly wrapped request is used, for login, locale and dispatch.
        HttpServletRequest wrappedrequest = ProxyHttpServletRequest.wrapRequestIfNeeded( request );

        // A false result ends the request here without reaching any servlet.
        if( !LoginManager.initHttpRequest( wrappedrequest, response ) ) {
            return;
        }
        // Replaces the raw request stored in service, so code reading SessionStore from now on
        // sees the wrapped one.
        SessionStore.setHttpServletRequest( wrappedrequest );
        ClientLocale.setThreadLocale( wrappedrequest );

        String contextPath = wrappedrequest.getContextPath();
        String servletPath = wrappedrequest.getServletPath();
        String pathInfo = wrappedrequest.getPathInfo();
        String requestURI = wrappedrequest.getRequestURI();
        // If the raw URI carries the context path encoded, the context path is encoded too so its
        // length matches the prefix cut off below.
        if( !requestURI.startsWith( contextPath ) ) {
            // the request URI contains the context path in encoded form
            contextPath = EncodingFunctions.encodeUrlPath( contextPath );
        }
        String path = EncodingFunctions.decodeUrlPath( requestURI.substring( contextPath.length() ) );
        if( path.isEmpty() ) {
            path = "/";
        }
        if( pathInfo == null ) {
            servletPath = "";
        } else {
            path = path.substring( servletPath.length() );
        }
        if( servletPath.length() > 0 ) {
            servletPath = EncodingFunctions.encodeUrlPath( servletPath );
        }
        dispatch( contextPath + servletPath, path, wrappedrequest, response );
    }

    /**
     * Forward a request to a specified path.
     * 
     * @param path to forward to
     * @param request used for getting information
     * @param response used to render answer
     * @throws ServletException e
     * @throws IOException e
     */
    public static void forward( String path, HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        // Unlike doFilter, this skips the headers, wrapping and login step and uses the request's
        // own context path as prefix.
        dispatch( request.getContextPath(), path, request, response );
    }

    @SuppressWarnings("rawtypes")
    private static void dispatch( String contextPath, String requestPath, HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        // These fixed paths are answered here and never reach a plugin servlet or set the X-User
        // header.
        switch( requestPath ) {
            case "/crossdomain.xml":
                sendConfigValue( crossdomainXml, request, response );
                return;
            case "/robots.txt":
                sendConfigValue( robotsTxt, request, response );
                return;
            case "/favicon.ico":
                sendFavicon( request, response, false );
                return;
            case "/favicon.icns":
                sendFavicon( request, response, true );
                return;
        }

        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        if( currentUserAccountID != null ) {
            response.setHeader( "X-User", currentUserAccountID.toString() );
        }
        // Gives the longest path spec matching on a segment boundary, else the default servlet,
        // else null.
        PluginServlet servlet = servletMapper.findServlet( requestPath );
        if( servlet != null ) {
            String pathSpec = servlet.getPathSpec();
            // A root-mapped servlet keeps only qualifying requests; selectServlet otherwise swaps
            // in the default servlet, which may be null.
            if( "/".equals( pathSpec ) ) {
                servlet = servletMapper.selectServlet( servlet, requestPath, request );
            }
            // The default servlet always gets "/" as servlet path whatever its own spec, so "/foo"
            // gives it pathInfo "foo".
            if( servletMapper.isDefaultServlet( servlet ) ) {
                pathSpec = "/";
            }
            if( servlet != null ) {
                String servletPath = pathSpec;
                // Example: spec "/report" with path "/report/abc" gives pathInfo "/abc", while
                // path "/report" gives null.
                String pathInfo = requestPath.length() <= servletPath.length() ? null : requestPath.substring( servletPath.length() ); // null or the rest of the path after the servlet path
                servlet.service( new HttpServletRequestWrapper( request ) {

                    @Override
                    public String getPathInfo() {
                        return pathInfo;
                    }

                    @Override
                    public String getServletPath() {
                        return servletPath;
                    }

                    @Override
                    public String getContextPath() {
                        return contextPath;
                    }

                    @Override
                    public String getParameter( String name ) {
                        // These two names always return the computed values, hiding any real
                        // request parameter of the same name.
                        if( "context".equals( name ) ) {
                            return pathInfo;
                        } else if( "application_context".equals( name ) ) {
                            return contextPath;
                        }
                        return super.getParameter( name );
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public Enumeration getParameterNames() {
                        // Real entries with those names are removed and re-added only for non-null
                        // values, so the listed names match what getParameter answers.
                        ArrayList list = Collections.list( super.getParameterNames() );
                        list.remove( "context" );
                        list.remove( "application_context" );
                        if( pathInfo != null ) {
                            list.add( "context" );
                        }
                        if( contextPath != null ) {
                            list.add( "application_context" );
                        }
                        return Collections.enumeration( list );
                    }
                }, response );
                return;
            }
        }
        // Reached when no servlet matched, or when the root servlet was rejected and no default
        // exists.
        ServletErrorHandler.sendErrorPage( request, response, new BaseException( BaseErrorCode.AccessDeniedOrFileNotExists, null, requestPath ) { /**/ } );
    }

    private static void sendConfigValue( ConfigValue<String> cv, HttpServletRequest request, HttpServletResponse response ) throws IOException {
        // Missing or blank configuration is answered as a missing file; otherwise the text goes
        // out as UTF-8 with a MIME type looked up by the config key name.
        String file = cv.get();
        if( file == null || file.trim().isEmpty() ) {
            ServletUtils.sendFileNotExist( request, response );
        } else {
            String mimeType = ServletUtils.getMimeType( cv.getConfigKey().getKey() );
            if( mimeType != null ) {
                response.setContentType( mimeType );
            }
            response.getOutputStream().write( file.getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    private static void sendFavicon( HttpServletRequest request, HttpServletResponse response, boolean icns ) throws IOException {
        // The icns flag picks the icon variant; a null URL is answered as a missing file.
        URL url = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getRemoteGuiInformation().getFaviconURL( icns );
        if( url == null ) {
            ServletUtils.sendFileNotExist( request, response );
        } else {
            ServletUtils.sendStaticContent( url, request, response );
        }
    }

    /**
     * The listener for sessions that will modify the cookie path for the proxy. Register {@link ProxySessionListener} to enable the feature.
     */
    public static class ProxySessionListener implements HttpSessionListener {
        @Override
        public void sessionDestroyed( HttpSessionEvent se ) {
            // nothing to do
        }

        @Override
        public void sessionCreated( HttpSessionEvent se ) {
            // Both values come from thread state set during service; without a stored request
            // nothing is adjusted.
            HttpServletResponse response = responseHolder.get();
            HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
            if( httpServletRequest == null ) {
                return;
            }
            ProxyHttpServletRequest request = null;
            // Walks the wrapper chain from outside in, so request ends as the innermost proxy
            // wrapper and httpServletRequest as the unwrapped container request.
            while( httpServletRequest instanceof HttpServletRequestWrapper ) {
                if( httpServletRequest instanceof ProxyHttpServletRequest ) {
                    request = (ProxyHttpServletRequest)httpServletRequest;
                }
                httpServletRequest = (HttpServletRequest)((HttpServletRequestWrapper)httpServletRequest).getRequest();
            }
            // With no proxy wrapper in the chain, the raw request is wrapped here just to set the
            // cookie.
            if( request == null ) {
                request = ProxyHttpServletRequest.wrapRequestIfNeeded( httpServletRequest );
            }
            request.setSessionCookieForProxy( se.getSession(), httpServletRequest, response );
        }
    }
}
