package com.inet.http.servlet;

import com.inet.annotations.InternalApi;
import com.inet.permissions.url.URLPermissionChecker;
import com.inet.thread.SessionLocal;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

/**
 * Gather all session informations the server might need. Session should be used per request or longer.
 */
@InternalApi
public class SessionStore
{

    private static final SessionLocal<SessionStore.RequestState> state = new SessionLocal<>();

    /**
     * Get the http session
     * 
     * @return the http session
     */
    public static HttpSession getHttpSession()
    {
        RequestState rs = state.get();
        if( rs == null )
        {
            return null;
        }
        if( rs.session != null )
        {
            return rs.session;
        }
        if( rs.request == null )
        {
            return null;
        }
        rs.session = rs.request.getSession();
        return rs.session;
    }

    /**
     * Get the HttpServletRequest if this thread is processing a HTTP request set via
     * {@link #setHttpServletRequest(HttpServletRequest)}.
     *
     * @return the HttpServletRequest if this thread is processing a HTTP request or null
     */
    @Nullable
    public static HttpServletRequest getHttpServletRequest()
    {
        RequestState rs = state.get();
        return rs != null ? rs.request : null;
    }

    /**
     * Set the current http request and resolve the remote address.
     *
     * @param request the current request
     */
    public static void setHttpServletRequest( HttpServletRequest request )
    {
        RequestState rs = new RequestState();
        rs.request = request;
        rs.resolveRemoteAddr();
        state.set( rs );
    }

    /**
     * Set the current WebSocket session and initialize the current HttpSession from the WebSocketSession.
     *
     * @param session the current websocket session
     */
    public static void setWebSocketSession( Session session )
    {
        RequestState rs = new RequestState();
        rs.session = (HttpSession)session.getUserProperties().get( HttpSession.class.getName() );
        rs.webSocketSession = session;
        rs.resolveRemoteAddr();
        state.set( rs );
    }

    /**
     * Resets the current HttpSession and may be the current HttpServletRequest.
     */
    public static void reset()
    {
        RequestState rs = state.get();
        // the HttpSession is valid beyond the end of the request
        // only the HttpServletRequest should be reseted
        if( rs != null )
        {
            rs.request = null;
        }
        state.removeThreadFromSession();
    }

    /**
     * Get the request address if this thead is proessing a HTTP request or a WebSocket request. If there is no address
     * or not http or websocket request null is the result.
     *
     * @return the request address or null
     */
    public static String getRemoteAddr()
    {
        RequestState rs = state.get();
        if( rs == null )
        {
            return null;
        }
        return rs.remoteAddr;
    }

    private static class RequestState
    {

        private HttpServletRequest request;

        private HttpSession session;

        private Session webSocketSession;

        private String remoteAddr;

        private void resolveRemoteAddr()
        {
            if( request != null )
            {
                // only a proxy on this machine is trusted to name the client
                String ip = request.getHeader( "X-Forwarded-For" );
                if( ip == null || !URLPermissionChecker.isLocalHost( request.getRemoteAddr() ) )
                {
                    ip = request.getRemoteAddr();
                }
                remoteAddr = ip;
            }
            else if( webSocketSession != null )
            {
                HttpSession session = this.session;
                if( session != null )
                {
                    remoteAddr = (String)session.getAttribute( "RemoteAddr" );
                }
                else
                {
                    remoteAddr = null;
                }
            }
            else
            {
                remoteAddr = null;
            }
        }
    }
}
