/*
 * Answers failed JSON requests from application clients with a small JSON object instead of an
 * HTML page. priority claims the error only for JSON or binary JSON responses of application
 * requests. sendErrorPage then sets a status, picks a writer that matches the content type and
 * serializes the error through ExceptionJsonizer, whose wrapper exposes only an HTML-encoded,
 * user-friendly message.
 */
package com.inet.http.error;

import com.inet.annotations.JsonData;
import com.inet.authentication.base.LoginManager;
import com.inet.error.ErrorCodeHelper;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Plugable error handler to send an json object with a description of the error.
 */
public class JsonErrorHandlerProvider implements ServletErrorHandlerProvider
{

    @Override
    public int priority( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull Throwable error )
    {
        // only responsible for json responses of application requests
        String contentType = resp.getContentType();
        if( contentType != null
            && (contentType.equals( "application/json" ) || contentType.equals( "application/binary-json" ))
            && LoginManager.isApplicationRequest( req ) )
        {
            // ServletErrorHandler sorts providers by descending priority and calls the top one
            // only if its priority is at least zero, so -300 below leaves the error to another
            // provider or the default HTML page.
            return 300;
        }
        return -300;
    }

    @Override
    public void sendErrorPage( HttpServletRequest req, HttpServletResponse resp, Throwable error )
    {
        if( error != null && ServletErrorHandler.isClientAbort( error ) )
        {
            return;
        }

        if( resp.getStatus() == 200 )
        {
            // 200 is the default status and indicate that no error was set by the caller
            resp.setStatus( ErrorCodeHelper.getHttpStatusCode( error ) );
        }
        try
        {
            Writer writer;
            // The binary JSON content type needs the encoded writer; every other type, including
            // plain JSON, is written as UTF-8 text.
            if( "application/binary-json".equals( resp.getContentType() ) )
            {
                writer = new EncodedWriter( resp.getOutputStream() );
            }
            else
            {
                writer = new UTF8StreamWriter( resp.getOutputStream() );
            }
            ExceptionJsonizer.toJson( error, writer );
            writer.close();
        }
        catch( Throwable e )
        {
            // Failures while writing, including a client closing the connection midway, are
            // swallowed; only those that are not client aborts are logged.
            if( !ServletErrorHandler.isClientAbort( e ) )
            {
                LogManager.getConfigLogger().error( e );
            }
        }
    }

    /**
     * Converts an exception to a json object.
     */
    public static class ExceptionJsonizer
    {
        public static void toJson( Throwable exception, Writer writer ) throws IOException
        {
            new Json().toJson( new JsonizableException( exception ), writer );
        }

        /**
         * Exception wrapper object to hide excessive fields in the json.
         */
        @JsonData
        private static class JsonizableException
        {
            private String error;

            public JsonizableException( Throwable exception )
            {
                // The JSON carries just this one field, for example {"error":"..."}; HTML encoding
                // makes markup characters in the message appear as text if a page displays it.
                this.error = StringFunctions.encodeHTML( StringFunctions.getUserFriendlyErrorMessage( exception ) );
            }
        }
    }
}
