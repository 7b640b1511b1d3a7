package com.inet.shared.servlet;

import com.inet.http.error.ServletErrorHandler;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.fs.ResourceFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class with helper methods for servlets.
 */
public class ServletUtils
{

    /**
     * HTTP header names are case-insensitive, so this lower case name sets the same header as
     * Last-Modified.
     */
    private static final String LAST_MODIFIED = "last-modified";

    private static final String IF_MODIFIED_SINCE = "If-Modified-Since";

    private static final String EXPIRES = "Expires";

    /**
     * Shared by all threads and null until setServletContext is called.
     */
    private static ServletContext servletContext;

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> formatterCache = new ThreadLocal<>();

    /**
     * Check the timestamp of the file and only send the file if the timestamp is changed.
     *
     * @param request the request from the client
     * @param response the response where the information are saved
     * @param timestamp the timestamp of the current object in milliseconds
     * @return false, if the timestamp of the file does not be used in the client browser (the data must be transferred)
     */
    public static boolean checkLastModified( HttpServletRequest request, HttpServletResponse response, long timestamp )
    {
        // The default max age is 10 * 60 * 1000 = 600000 ms, which is ten minutes.
        return checkLastModified( request, response, timestamp, 10 * 60 * 1000 );
    }

    /**
     * Check the timestamp of the file and only send the file if the timestamp is changed.
     *
     * @param request the request from the client
     * @param response the response where the information are saved
     * @param timestamp the timestamp of the current object in milliseconds
     * @param maxAge the maxAge for the caching age
     * @return false, if the timestamp of the file does not be used in the client browser (the data must be transferred)
     */
    public static boolean checkLastModified( HttpServletRequest request, HttpServletResponse response, long timestamp, int maxAge )
    {
        SimpleDateFormat formatter = getFormatter();
        Date date = new Date( timestamp );
        response.setHeader( LAST_MODIFIED, formatter.format( date ) );
        // maxAge is in milliseconds and is added to the current time; 0 or less sends no Expires
        // header.
        if( maxAge > 0 ) {
            response.setHeader( EXPIRES, formatter.format( new Date( System.currentTimeMillis() + maxAge ) ) );
        }
        // Without If-Modified-Since the client has no cached copy, so the data is always sent.
        String oldTimestamp = request.getHeader( IF_MODIFIED_SINCE );
        if( oldTimestamp != null ) {
            try {
                // An unparsable date ends in the catch below, and the content is then sent in
                // full.
                Date d = formatter.parse( oldTimestamp );
                // milliseconds are not stored so compare only the second
                if( (d.getTime() / 1000) != (date.getTime() / 1000) ) {
                    // Any other second, older or newer, means the cached copy does not match.
                    return false;
                }
                // the response may already be committed
                try {
                    response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
                } catch( IllegalStateException e ) {
                    LogManager.getConfigLogger().debug( e );
                }
                // Returns true even if the status could not be set; the caller then sends no body.
                return true;
            } catch( ParseException ex ) {
                // ignore
            }
        }
        return false;
    }

    /**
     * Send binary data from URL.openStream() to an OutputStream.
     *
     * @param conn the connection object
     * @param outputStream the OutputStream for data
     * @throws IOException if an IO error occurs.
     */
    public static void sendBinaryData( URLConnection conn, OutputStream outputStream ) throws IOException
    {
        // The overload closes the connection's input stream after copying.
        sendBinaryData( conn.getInputStream(), outputStream );
    }

    /**
     * Send binary data from an InputStream to an OutputStream.
     *
     * @param inputStream the InputStream with the data
     * @param outputStream the OutputStream for data
     * @throws IOException if an IO error occurs.
     */
    public static void sendBinaryData( InputStream inputStream, OutputStream outputStream ) throws IOException
    {
        // The input stream is closed even on failure, but the output stream stays open for the
        // caller.
        try( InputStream is = inputStream ) {
            IOFunctions.copyData( is, outputStream );
        } catch( IOException e ) {
            // ignore if the connection was closed by the client
            if( !ServletErrorHandler.isClientAbort( e ) ) {
                throw e;
            }
        }
    }

    /**
     * Send a static content if the URL is found, or send a "File Not Found" error message if the URL is not found.
     *
     * @param fileFromPlugin the URL where to find the file
     * @param request the HttpServletRequest that is used for this operation
     * @param response the HttpServletResponse that is used for this operation
     * @throws IOException if an IO error occurs.
     */
    public static void sendStaticContent( URL fileFromPlugin, HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        if( fileFromPlugin == null ) {
            sendFileNotExist( request, response );
        } else {
            // openConnection does not read anything yet; the stream is opened in the URLConnection
            // overload.
            sendStaticContent( fileFromPlugin.openConnection(), request, response );
        }
    }

    /**
     * Send a static content if the file is found, or send a "File Not Found" error message if the file is not found.
     *
     * @param file the file to send
     * @param request the HttpServletRequest that is used for this operation
     * @param response the HttpServletResponse that is used for this operation
     * @throws IOException if an IO error occurs.
     */
    public static void sendStaticContent( ResourceFile file, HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        if( file == null ) {
            sendFileNotExist( request, response );
        } else {
            String mimeType = getMimeType( file.getName() );
            try {
                // If getInputStream throws FileNotFoundException, the 404 page is sent instead of
                // the content.
                sendStaticContent( mimeType, file.lastModified(), (int)file.length(), file.getInputStream(), request, response );
            } catch( FileNotFoundException e ) {
                sendFileNotExist( request, response );
            }
            file.getName();
        }
    }

    /**
     * Send a local file, or send a "File Not Found" error message if the file is null or does not exist.
     *
     * @param file the file to send
     * @param request the HTTP request
     * @param response the HTTP response to write to
     * @throws IOException if an IO error occurs.
     */
    public static void sendStaticContent( File file, HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        if( file == null ) {
            sendFileNotExist( request, response );
            return;
        }

        String mimeType = getMimeType( file.getName() );
        // The stream is opened before any header is set, so a missing file reaches the catch and
        // gets a clean 404.
        try (FileInputStream is = new FileInputStream( file )) {
            sendStaticContent( mimeType, file.lastModified(), (int)file.length(), is, request, response );
        } catch( FileNotFoundException e ) {
            sendFileNotExist( request, response );
        }
    }

    /**
     * Get the MimeType for a filename.
     *
     * @param filename the filename
     * @return the MimeType
     */
    public static String getMimeType( String filename )
    {
        return MimeTypes.getMimeType( filename );
    }

    /**
     * Send the static content of a connection.
     *
     * @param conn the connection object of the content.
     * @param request the HttpServletRequest that is used for this operation
     * @param response the HttpServletResponse that is used for this operation
     * @throws IOException if an IO error occurs.
     */
    public static void sendStaticContent( URLConnection conn, HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        // getContentLength is -1 when unknown, so no Content-Length is set; getLastModified is 0
        // when unknown.
        sendStaticContent( getMimeType( conn.getURL().getFile() ), conn.getLastModified(), conn.getContentLength(), conn.getInputStream(), request,
            response );
    }

    /**
     * Send a static content from an InputStream to the output of the response.
     *
     * @param mimeType the mime type of the InputStream
     * @param timestamp the timestamp of the current object in milliseconds
     * @param contentLength the length in bytes or -1 if unknown
     * @param inputStream the InputStream from the URL
     * @param request the HttpServletRequest that is used for this operation
     * @param response the HttpServletResponse that is used for this operation
     * @throws IOException if an IO error occurs.
     */
    public static void sendStaticContent( String mimeType, long timestamp, int contentLength, InputStream inputStream, HttpServletRequest request,
                                          HttpServletResponse response ) throws IOException
    {
        // When no other stream is given, for example a GZIP one, the response stream is the
        // target.
        sendStaticContent( mimeType, timestamp, contentLength, inputStream, request, response, response.getOutputStream() );
    }

    /**
     * This method contains additional parameter outputStream. Purpose is, for the case where the file must be compressed, to send direct to the
     * GZIPOutputStream.
     *
     * @param mimeType the mime type of the InputStream
     * @param timestamp the timestamp of the current object in milliseconds
     * @param contentLength the length in bytes or -1 if unknown
     * @param inputStream the InputStream from the URL
     * @param request the HttpServletRequest that is used for this operation
     * @param response the HttpServletResponse that is used for this operation
     * @param outputStream the outputStream to write. This is extra only different to the output of the response in the case, if the outputstream is
     *            used for the GZIPOutputStream
     * @throws IOException if an IO error occurs.
     */
    public static void sendStaticContent( String mimeType, long timestamp, int contentLength, InputStream inputStream, HttpServletRequest request,
                                          HttpServletResponse response, OutputStream outputStream ) throws IOException
    {
        // The content type is set before the cache check, so 304 and HEAD responses carry it too.
        if( mimeType != null ) {
            response.setContentType( mimeType );
        }
        // A matching If-Modified-Since ends here with status 304. The stream is closed because
        // nothing else will read it.
        if( checkLastModified( request, response, timestamp ) ) {
            if( inputStream != null ) {
                inputStream.close();
            }
            return;
        }

        // HEAD gets the headers only; Content-Length is never set in this case.
        if( "HEAD".equals( request.getMethod() ) ) {
            if( inputStream != null ) {
                inputStream.close();
            }
            return;
        }

        // A length of 0 or -1 leaves the Content-Length header unset.
        if( contentLength > 0 ) {
            response.setContentLength( contentLength );
        }
        sendBinaryData( inputStream, outputStream );
        // This flushes buffered data to the client but does not close the stream.
        outputStream.flush();
    }

    /**
     * Send dynamic content without checking the last modified timestamp.
     *
     * @param mimeType the mime type of the InputStream
     * @param contentLength the length in bytes or -1 if unknown
     * @param inputStream the InputStream from the URL
     * @param request the HttpServletRequest that is used for this operation
     * @param response the HttpServletResponse that is used for this operation
     * @throws IOException if an IO error occurs.
     */
    public static void sendDynamicContent( String mimeType, int contentLength, InputStream inputStream, HttpServletRequest request,
                                           HttpServletResponse response ) throws IOException
    {
        // Unlike sendStaticContent, this sets no Last-Modified or Expires header and never answers
        // with 304.
        if( mimeType != null ) {
            response.setContentType( mimeType );
        }

        if( "HEAD".equals( request.getMethod() ) ) {
            if( inputStream != null ) {
                inputStream.close();
            }
            return;
        }

        if( contentLength > 0 ) {
            response.setContentLength( contentLength );
        }

        OutputStream outputStream = response.getOutputStream();
        sendBinaryData( inputStream, outputStream );
        outputStream.flush();
    }

    /**
     * Send "File Not Found" error message.
     *
     * @param request the servlet request
     * @param response the servlet response
     * @throws IOException if an IO error occurs.
     */
    public static void sendFileNotExist( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        String pathInfo = request.getPathInfo();
        String servletPath = request.getServletPath();
        // getPathInfo is null when the servlet path covers the whole request path.
        String path = pathInfo == null ? servletPath : (servletPath + pathInfo);
        // The path comes from the request and is put into HTML, so it is encoded first.
        path = StringFunctions.encodeHTML( path );
        String page = "<html><head><title>File not found: " + path + "</title></head>\n" + "<body><h1>404 File not found: " + path
            + "</h1></body></html>";
        // The status and type can only change before the response is committed.
        try {
            response.setContentType( "text/html" );
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
        } catch( IllegalStateException ex ) {
            // ignore, response is already committed
        }
        // The page is written even if the status could not be set, so it follows any output
        // already sent.
        response.getOutputStream().write( page.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Get the servlet context.
     *
     * @return the servlet context
     */
    public static ServletContext getServletContext()
    {
        return servletContext;
    }

    /**
     * Set the servlet context
     *
     * @param servletContext the servlet context
     */
    public static void setServletContext( ServletContext servletContext )
    {
        ServletUtils.servletContext = servletContext;
    }

    /**
     * Get a SimpleDateFormat to be used for header content, like e.g. Last-Modified.
     *
     * @return a SimpleDateFormat, never null.
     */
    public static SimpleDateFormat getFormatter()
    {
        SimpleDateFormat formatter = formatterCache.get();
        if( formatter == null ) {
            // Locale.US keeps day and month names in English whatever the default locale is. The
            // zone must be GMT to match the literal 'GMT'.
            formatter = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US );
            formatter.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
            formatterCache.set( formatter );
        }
        return formatter;
    }

    /**
     * Create a redirect url that keep the query parameters in URL.
     * 
     * @param request the HttpServletRequest that is used for this operation
     * @param url the url to use
     * @return the url with fully qualified host name
     */
    public static String createRedirectURL( HttpServletRequest request, String url )
    {
        try {
            // An absolute URL is kept as it is; a relative one throws and is resolved against the
            // request.
            url = new URL( url ).toString();
        } catch( MalformedURLException ex ) {
            try {
                String contextPath = request.getRequestURI();
                if( contextPath != null ) {
                    // The URI is cut after its last slash, so a relative url resolves in the same
                    // directory; for example /app/page.html gives /app/.
                    int pos = contextPath.lastIndexOf( '/' );
                    if( pos >= 0 ) {
                        contextPath = contextPath.substring( 0, pos + 1 );
                    }
                    // If this base or the resolved URL is malformed, the url stays unchanged.
                    URL from = new URL( ProxyHttpServletRequest.getHttpServerPort( request ) + contextPath );
                    url = new URL( from, url ).toString();
                }
            } catch( MalformedURLException ex1 ) {
                // keep the original url
            }
        }
        // Parameters of the current request are carried over to the redirect target.
        String query = request.getQueryString();
        if( query != null ) {
            LinkedHashMap<String, String> query_map = parseQueryString( query );
            // If every parameter is ignored or empty, the url stays unchanged.
            if( query_map.size() > 0 ) {
                String base = url;
                int qpos = url.indexOf( '?' );
                if( qpos >= 0 ) {
                    base = url.substring( 0, qpos );
                    // Parameters already in the url replace request parameters of the same name,
                    // but keep the position of the first occurrence.
                    query_map.putAll( parseQueryString( url.substring( qpos + 1 ) ) );
                }
                StringBuilder urlWithParam = new StringBuilder( base );
                urlWithParam.append( '?' );
                for( Map.Entry<String, String> entry : query_map.entrySet() ) {
                    // Keys and values are appended as they appeared in the query, without encoding
                    // them again.
                    urlWithParam.append( entry.getKey() ).append( '=' ).append( entry.getValue() ).append( '&' );
                }
                // This removes the trailing '&'; the map is not empty, so there is at least one.
                urlWithParam.deleteCharAt( urlWithParam.length() - 1 );
                url = urlWithParam.toString();
            }
        }

        return url;
    }

    /**
     * parse all name/value pairs from the query string but ignore some key/values e.g. the "RequestPage" parameter.
     * 
     * @param query the query part of a url without initial question mark
     * @return the parsed values
     */
    private static LinkedHashMap<String, String> parseQueryString( String query )
    {
        // Empty parts from "&&" or from a leading or trailing '&' are skipped below.
        String[] param_array = query.split( "&" );
        LinkedHashMap<String, String> query_map = new LinkedHashMap<>();
        for( int i = 0; i < param_array.length; i++ ) {
            String param = param_array[i];
            if( param.length() == 0 ) {
                continue;
            }
            String value;
            String key;
            // Only the first '=' splits the pair, so a=b=c gives key a and value b=c; a key
            // without '=' gets an empty value.
            int pos = param.indexOf( '=' );
            if( pos >= 0 ) {
                key = param.substring( 0, pos );
                value = param.substring( pos + 1 );
            } else {
                key = param;
                value = "";
            }
            boolean ignore_key = false;
            // Names are compared case-sensitively.
            for( int j = 0; j < ignoredParameterNames.length; j++ ) {
                if( key.equals( ignoredParameterNames[j] ) ) {
                    ignore_key = true;
                    break;
                }
            }
            if( !ignore_key ) {
                // A repeated key keeps its first position and its last value.
                query_map.put( key, value );
            }
        }
        return query_map;
    }

    /**
     * These names are dropped from both query strings when a redirect URL is built.
     */
    private static final String[] ignoredParameterNames = new String[] { "RequestPage", "context", "application_context", "http_server_port",
                                                                         "http_server" };

    /**
     * Collect all parameters of the request.
     *
     * @param request the servlet request
     * @return a <code>Properties</code> object which maps parameter names to values.
     */
    public static Properties getAllParameters( HttpServletRequest request )
    {
        Logger log = LogManager.getApplicationLogger();
        Properties p = new Properties();
        Enumeration<?> names = request.getParameterNames();
        while( names.hasMoreElements() ) {
            String name = (String)names.nextElement();
            // getParameter gives only the first value of a repeated parameter.
            String value = request.getParameter( name );
            if( log.isDebug() ) {
                log.debug( "Property:" + name + "=" + value );
            }
            // Properties is a Hashtable and cannot hold null values.
            if( value != null ) {
                p.put( name, value );
            }
        }
        return p;
    }

}
