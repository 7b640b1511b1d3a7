package com.inet.http.error;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.error.ErrorCodeHelper;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A error handler for all server request that are not json or html based.
 *
 */
@InternalApi
public class ServletErrorHandler
{

    /**
     * Send an error page to for theHttpRequest and the error.
     *
     * @param req http request
     * @param resp http response
     * @param error the error on the server
     */
    public static void sendErrorPage( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                      @Nonnull Throwable error )
    {
        ServerPluginManager sm = ServerPluginManager.getInstance();
        List<ServletErrorHandlerProvider> errorHandler = sm.get( ServletErrorHandlerProvider.class );
        // first try to find an error handler by a plugin
        if( errorHandler.size() > 0 )
        {
            // Each provider is paired with the priority it reports for this particular request and
            // error.
            List<PrioritizedProvider> errorHandler2 = new ArrayList<>();
            for( ServletErrorHandlerProvider pvider : errorHandler )
            {
                int priority = pvider.priority( req, resp, error );
                errorHandler2.add( new PrioritizedProvider( priority, pvider ) );
            }
            // Sorting is descending, so index 0 holds the highest priority; Collections.sort is
            // stable, so ties keep the plugin order.
            Collections.sort( errorHandler2 );
            PrioritizedProvider first = errorHandler2.get( 0 );
            // If even the highest priority is negative, no provider claims the error and the
            // built-in page is sent.
            if( first.priority >= 0 )
            {
                first.getProvider().sendErrorPage( req, resp, error );
                return;
            }
        }

        try
        {
            // then use default error handling if there is no plugin error handler
            int statusCode = ErrorCodeHelper.getHttpStatusCode( error );
            resp.setStatus( statusCode );
            ServletOutputStream out = resp.getOutputStream();
            StringWriter string = new StringWriter();
            string.append( "<html><head><meta http-equiv='Content-Type' content='text/html;charset=UTF-8'/><title>Error " );
            string.append( statusCode + "" ); //$NON-NLS-1$
            string.append( "</title></head><body><h2>HTTP ERROR: " );
            string.append( statusCode + "" ); //$NON-NLS-1$
            string.append( "</h2><p>Problem accessing " );
            // The URI comes from the client, so it is encoded before it is placed in the HTML.
            string.append( StringFunctions.encodeHTML( req.getRequestURI() ) );
            string.append( ". Reason:<pre>    " );
            // Whether the stack trace is shown depends on both the error and the request.
            if( ErrorCodeHelper.isHideStackTraceToUser( error, req ) )
            {
                // hide the stack trace from the user
                string.append( StringFunctions.encodeHTML( error.toString() ) );
            }
            else
            {
                // all other errors will include a full stack trace
                StringWriter trace = new StringWriter();
                error.printStackTrace( new PrintWriter( trace ) );
                string.append( StringFunctions.encodeHTML( trace.toString() ) );
            }
            string.append( "</pre></p><hr /><i><small>Powered by " );
            string.append( sm.getSingleInstance( ApplicationDescription.class ).getApplicationName() );
            string.append( "</small></i>" );
            // Encoded as UTF-8 to match the charset declared in the meta tag.
            out.write( string.toString().getBytes( StandardCharsets.UTF_8 ) );
        }
        catch( IOException e )
        {
            LogManager.getConfigLogger().error( e );
        }
    }

    /**
     * Is the error a client abort we should only hide.
     *
     * @param error the error to check
     * @return true if this is a client abort
     */
    public static boolean isClientAbort( @Nonnull Throwable error )
    {
        // Matching by class name means neither container has to be on the classpath; subclasses of
        // these exceptions do not match.
        switch( error.getClass().getName() )
        {
            case "org.eclipse.jetty.io.EofException": // jetty
            case "org.apache.catalina.connector.ClientAbortException": // tomcat
                return true;
            default:
                return false;
        }
    }

    /**
     * Handle if unautorized {@link HttpServletRequest#authenticate(HttpServletResponse)} did not handle the request.
     *
     * @param req the request to process
     * @param resp the response to use
     * @return true if the server can send a response back. false if there was a login page redirect.
     * @throws IOException if an io error occurred
     */
    public static boolean handleUnautorized( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        resp.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
        LoginProcessor.getCurrent();
        // tracks whether the output stream of the response was requested
        final boolean[] committed = new boolean[1];
        class UnauthorizedHttpResponseWrapper extends HttpServletResponseWrapper
        {

            public UnauthorizedHttpResponseWrapper( HttpServletResponse response )
            {
                super( response );
            }

            @Override
            public ServletOutputStream getOutputStream() throws IOException
            {
                committed[0] = true;
                return super.getOutputStream();
            }

            @Override
            public void sendError( int sc ) throws IOException
            {
                // The status is already 401, so a second sendError(401) is swallowed; this keeps
                // the response open for the caller. Other codes pass through.
                if( sc != HttpServletResponse.SC_UNAUTHORIZED )
                {
                    super.sendError( sc );
                }
            }

            @Override
            public void flushBuffer() throws IOException
            {
                // Flushing is ignored until the output stream has been requested, so a login
                // handler cannot commit an empty response.
                if( committed[0] )
                {
                    super.flushBuffer();
                }
            }
        }
        resp = new UnauthorizedHttpResponseWrapper( resp );

        // Remembered so that a login of a different user by forceLogin can be detected.
        GUID oldUser = UserManager.getInstance().getCurrentUserAccountID();
        if( LoginManager.forceLogin( req, resp ) )
        {
            GUID currentUser = UserManager.getInstance().getCurrentUserAccountID();
            // a new user has logged in
            if( currentUser != null && !Objects.equals( oldUser, currentUser ) )
            {

                String RequestPage = req.getParameter( "RequestPage" );
                if( RequestPage != null )
                {
                    RequestPage = ServletUtils.createRedirectURL( req, RequestPage );
                    // use redirect if a new user login was made
                    resp.sendRedirect( RequestPage );
                    // false tells the caller that a redirect was sent and nothing more may be
                    // written.
                    return false;
                }
            }
        }
        // true only if no login handler requested the output stream, so the caller may still write
        // its own body.
        return !committed[0];
    }

    /**
     * Orders providers by priority, highest first.
     */
    private static class PrioritizedProvider implements Comparable
    {

        private int priority;

        private ServletErrorHandlerProvider provider;

        PrioritizedProvider( int priority, ServletErrorHandlerProvider provider )
        {
            this.priority = priority;
            this.provider = provider;
        }

        ServletErrorHandlerProvider getProvider()
        {
            return provider;
        }

        public int comparePriority( PrioritizedProvider o )
        {
            // The arguments are reversed to give descending order; for example, 300 sorts before
            // -300.
            return Integer.compare( o.priority, priority );
        }

        @Override
        public int compareTo( Object arg0 )
        {
            return comparePriority( (PrioritizedProvider)arg0 );
        }
    }
}
