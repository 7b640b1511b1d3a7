package com.inet.shared.servlet;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.EncodingFunctions;

import java.lang.reflect.Method;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A HttpServletRequest that has separated the server port and the context path to support reverse proxies.
 */
@InternalApi
public class ProxyHttpServletRequest extends HttpServletRequestWrapper
{

    /**
     * Filled lazily by getSessionCookieName and shared by all instances. Once set, it is never
     * reset.
     */
    private static String sessionCookieName;

    /**
     * Creates a new instance of the wrapper.
     *
     * @param request the request to wrap
     */
    ProxyHttpServletRequest( HttpServletRequest request )
    {
        super( request );
    }

    /**
     * Create a new {@link ProxyHttpServletRequest} if the request is not already a ProxyHttpServletRequest. Because it is possible to have multiple
     * filters and servlets in the chain it may happen that {@link ProxyHttpServletRequest} is already available.
     *
     * @param request the request of the client.
     * @return the new ProxyHttpServletRequest or just the parameter if it is already a ProxyHttpServletRequest.
     */
    public static ProxyHttpServletRequest wrapRequestIfNeeded( HttpServletRequest request )
    {
        // Several filters or servlets in one chain may call this, so an existing wrapper is reused
        // instead of being wrapped again.
        if( request instanceof ProxyHttpServletRequest ) {
            return (ProxyHttpServletRequest)request;
        }
        return new ProxyHttpServletRequest( request );
    }

    @Override
    public String getRequestURI()
    {
        // A "context" parameter replaces the whole path after the proxy context. It gets a leading
        // "/" and is URL-encoded, so proxy "/p" with context "app/x" gives "/p" followed by the
        // encoded "/app/x".
        String originalContext = getParameter( "context" );
        String proxyContext = getProxyContext( this );

        if( originalContext != null && proxyContext != null ) {
            if( originalContext.length() > 0 && !originalContext.startsWith( "/" ) ) {
                originalContext = "/" + originalContext;
            }
            return proxyContext + EncodingFunctions.encodeUrlPath( originalContext );
        }

        if( proxyContext != null ) {
            // The container's context path prefix is swapped for the proxy context. Context
            // "/app", URI "/app/x" and proxy "/p" give "/p/x".
            String originalContextPath = super.getContextPath();
            String uri = super.getRequestURI();
            // If the URI does not start with the raw context path, the URI is taken to hold the
            // encoded form, so the encoded prefix length is cut instead.
            if( !uri.startsWith( originalContextPath ) ) {
                originalContextPath = EncodingFunctions.encodeUrlPath( originalContextPath );
            }
            return proxyContext + uri.substring( originalContextPath.length() );
        }
        return super.getRequestURI();
    }

    /**
     * @see HttpServletRequest#getContextPath()
     * @return the context path
     */
    @Override
    public String getContextPath()
    {
        String proxyContext = getProxyContext( this );

        if( proxyContext == null ) {
            return super.getContextPath();
        }

        return proxyContext;
    }

    /**
     * @see HttpServletRequest#getRequestURL()
     * @return the url of the request
     */
    @Override
    public StringBuffer getRequestURL()
    {
        // getHttpServerPort always returns a new buffer, so appending here changes nothing shared.
        StringBuffer httpServerPort = getHttpServerPort( this );
        httpServerPort.append( getRequestURI() );
        return httpServerPort;
    }

    /**
     * Get the value of a request header.
     *
     * @param headerName the name of the header
     * @return the value as String
     * @see HttpServletRequest#getHeader(String)
     */
    @Override
    public String getHeader( String headerName )
    {
        if( headerName.equalsIgnoreCase( "host" ) ) {
            String httpServerPort = getParameter( "http_server_port" );
            if( httpServerPort != null ) {
                int pos = httpServerPort.indexOf( "://" );
                if( pos > 0 ) {
                    String hostName = httpServerPort.substring( pos + 3 );
                    return hostName;
                }
            }
        }
        return super.getHeader( headerName );
    }

    /**
     * Get the application context of the proxy. If no context is available null is returned.
     *
     * @param req the request to analyze
     * @return the context or null
     */
    public static String getProxyContext( HttpServletRequest req )
    {
        // The parameter takes precedence over the X-Forwarded-Context header. One trailing "/" is
        // removed and a leading "/" is added: "p/" becomes "/p" and "/" becomes "". An empty
        // result is still non-null and still counts as a proxy context.
        String context = req.getParameter( "application_context" );

        if( context == null ) {
            context = req.getHeader( "X-Forwarded-Context" );
        }

        if( context != null ) {
            if( context.endsWith( "/" ) ) {
                context = context.substring( 0, context.length() - 1 );
            }
            if( context.length() > 0 && !context.startsWith( "/" ) ) {
                context = '/' + context;
            }
        }

        return context;
    }

    /**
     * Get the application context. If no proxy context is available the context path of the request is returned.
     *
     * @param req the request to analyze
     * @return the context
     */
    public static String getContextPath( HttpServletRequest req )
    {
        String contextPath = getProxyContext( req );

        if( contextPath == null ) {
            return req.getContextPath();
        }

        return contextPath;
    }

    /**
     * Get the server URL like "http://localhost:8080". It this value is not included as parameter then the ServletRequest URL is decomposed.
     *
     * @param req the request of the client.
     * @return the prefix of the url like "http://server:port".
     */
    public static StringBuffer getHttpServerPort( HttpServletRequest req )
    {
        // This value is returned verbatim, with no normalisation.
        String httpServer = req.getParameter( "http_server_port" );
        if( httpServer != null ) {
            return new StringBuffer( httpServer );
        }
        String scheme = "http://";
        try {
            scheme = req.getScheme() + "://";
        } catch( Exception exc ) {
            // ignore, keep the default scheme
        }
        String server = req.getServerName();
        String port = String.valueOf( req.getServerPort() );
        // Forwarded headers override the container's values. X-Forwarded-Host clears the port
        // because a port carried in the host value is split off below.
        if( req.getHeader( "X-Forwarded-Proto" ) != null ) {
            scheme = req.getHeader( "X-Forwarded-Proto" ) + "://";
        }
        if( req.getHeader( "X-Forwarded-Port" ) != null ) {
            port = req.getHeader( "X-Forwarded-Port" );
        }
        if( req.getHeader( "X-Forwarded-Host" ) != null ) {
            server = req.getHeader( "X-Forwarded-Host" );
            port = "";
        } else if( req.getHeader( "X-Forwarded-Server" ) != null ) {
            server = req.getHeader( "X-Forwarded-Server" );
        }
        // A bare IPv6 address contains several colons. Bracketing it ("::1" becomes "[::1]") makes
        // the split below look for a port only after "]".
        boolean isIpv6WithBrackets = server.indexOf( ']' ) >= 0;
        boolean isIpv6 = server.indexOf( ':' ) != server.lastIndexOf( ':' );
        if( isIpv6 && !isIpv6WithBrackets ) {
            server = '[' + server + ']';
        }
        // A port found in the host overrides any earlier port: "host:8080" gives server "host" and
        // port "8080", and "[::1]:8443" gives "[::1]" and "8443".
        int p = server.indexOf( ']' );
        if( p < 0 ) {
            p = server.lastIndexOf( ':' );
        } else {
            p = server.indexOf( ':', p );
        }
        if( p != -1 ) {
            port = server.substring( p + 1 );
            server = server.substring( 0, p );
        }
        if( server != null ) {
            server = server.trim();
        }
        if( "http://".equals( scheme ) && "80".equals( port ) ) {
            port = "";
        }
        if( "https://".equals( scheme ) && "443".equals( port ) ) {
            port = "";
        }
        StringBuffer port_prefix = new StringBuffer();
        port_prefix.append( scheme );
        port_prefix.append( server );
        if( port.length() > 0 ) {
            port_prefix.append( ':' ).append( port );
        }
        return port_prefix;
    }

    /**
     * Sets the session cookies. If need send a cookie with same name but different path to support accessing with multiple proxies.
     *
     * @param session the currently used HttpSession
     * @param request the currently used HttpServletRequest
     * @param response the currently used HttpServletResponse
     */
    public void setSessionCookieForProxy( HttpSession session, HttpServletRequest request, HttpServletResponse response )
    {
        String path = getContextPath();
        // The encoded form of the proxy path is used when the request URI carries it encoded, so
        // the cookie path matches what the client requests.
        if( !getRequestURI().startsWith( path ) ) {
            path = EncodingFunctions.encodeUrlPath( path );
        }
        // An extra cookie is sent only when the proxy path differs from the container's context
        // path, whose own session cookie already covers that path.
        if( !request.getContextPath().equals( path ) ) {
            String name = getSessionCookieName();
            boolean exists = false;
            Cookie[] cookies = request.getCookies();
            if( cookies != null ) {
                for( Cookie c : cookies ) {
                    String p = c.getPath();
                    // A cookie counts as already present only if its name matches, its path is
                    // unset or a prefix of the proxy path, and its value is this session's id.
                    if( name.equals( c.getName() ) && (p == null || path.startsWith( p )) ) {
                        if( session.getId().equals( c.getValue() ) ) {
                            exists = true;
                            break;
                        }
                    }
                }
            }
            if( !exists ) {
                Cookie cookie = new Cookie( name, session.getId() );
                cookie.setHttpOnly( true );
                cookie.setPath( path );
                response.addCookie( cookie );
            }
        }
    }

    /**
     * Get the Name of the Cookie that save the session ID.
     *
     * @return the name
     */
    private static String getSessionCookieName()
    {
        if( sessionCookieName == null ) {
            try {
                ServletContext servletContext = ServletUtils.getServletContext();
                // The cookie name is read by reflection. setAccessible permits the call when the
                // implementing class is not public. Any failure, including a servlet API without
                // this method, falls back to "JSESSIONID".
                Method getSessionCookieConfig = servletContext.getClass().getMethod( "getSessionCookieConfig" );
                getSessionCookieConfig.setAccessible( true );
                Object sessionCookieConfig = getSessionCookieConfig.invoke( servletContext );
                Method getName = sessionCookieConfig.getClass().getMethod( "getName" );
                getName.setAccessible( true );
                sessionCookieName = (String)getName.invoke( sessionCookieConfig );
                if( sessionCookieName == null ) {
                    sessionCookieName = "JSESSIONID";
                }
            } catch( Throwable th ) {
                sessionCookieName = "JSESSIONID";
            }
        }
        return sessionCookieName;
    }

    /**
     * Check for a registered reverse proxy.
     *
     * @param request the request of a client
     * @return true, if a RPROXY header exists
     */
    public static boolean isProxyRequest( HttpServletRequest request )
    {
        // Only host or server headers mark a proxy request. X-Forwarded-Context alone does not.
        return request.getHeader( "X-Forwarded-Host" ) != null || request.getHeader( "X-Forwarded-Server" ) != null;
    }
}
