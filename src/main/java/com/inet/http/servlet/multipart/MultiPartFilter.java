package com.inet.http.servlet.multipart;

import com.inet.annotations.InternalApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

/**
 * Decodes the requests with multipart/form-data, as sent by HTML forms with file inputs. The form fields are made
 * available over the parameter API of the request ({@link ServletRequest#getParameter(String)}), for a file input
 * with the name of the file. The files are available over {@link HttpServletRequest#getParts()}. All other requests
 * pass unchanged.
 */
@InternalApi
public class MultiPartFilter implements Filter
{

    /**
     * The request attribute with which Jetty enables {@link HttpServletRequest#getParts()} for a request.
     */
    private static final String                 JETTY_MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";

    /**
     * Files of more than 1 MB are buffered in the temp directory.
     */
    private static final MultipartConfigElement MULTIPART_CONFIG       = new MultipartConfigElement( System.getProperty( "java.io.tmpdir" ), -1, -1, 1 << 20 );

    @Override
    public void init( FilterConfig filterConfig ) throws ServletException
    {
        // nothing to do
    }

    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
    {
        String contentType = request.getContentType();
        // Case-insensitive prefix compare over 19 chars, the length of "multipart/form-data".
        // "Multipart/Form-Data; boundary=x" matches. A null content type passes unchanged.
        if( contentType == null || !contentType.regionMatches( true, 0, "multipart/form-data", 0, 19 ) )
        {
            chain.doFilter( request, response );
            return;
        }
        // A multipart config already set by the container or another filter is kept.
        if( request.getAttribute( JETTY_MULTIPART_CONFIG ) == null )
        {
            request.setAttribute( JETTY_MULTIPART_CONFIG, MULTIPART_CONFIG );
        }
        // Multipart requests are assumed to be HTTP. Any other request type fails this cast.
        chain.doFilter( new MultiPartRequest( (HttpServletRequest)request ), response );
    }

    @Override
    public void destroy()
    {
        // nothing to do
    }

    /**
     * A request that adds the form fields of the multipart body to the parameters.
     */
    private static class MultiPartRequest extends HttpServletRequestWrapper
    {

        private Map<String, String[]> parameters;

        /**
         * Create a new instance.
         *
         * @param request the multipart request
         */
        MultiPartRequest( HttpServletRequest request )
        {
            super( request );
        }

        /**
         * Get the parameters of the query string and the form fields. A container that decodes the multipart body
         * itself can have the form fields in its parameters already; they are not added twice.
         *
         * @return the parameters
         */
        private synchronized Map<String, String[]> getParameters()
        {
            // Built once on first use, under the lock of this synchronized method. Every later
            // call returns the same unmodifiable map.
            if( parameters == null )
            {
                Map<String, String[]> params = new LinkedHashMap<>( super.getParameterMap() );
                Map<String, List<String>> formFields = new LinkedHashMap<>();
                String encoding = getCharacterEncoding();
                // Falls back to UTF-8 when the request names no encoding. An unknown encoding name
                // makes Charset.forName throw.
                Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName( encoding );
                try
                {
                    for( Part part : getParts() )
                    {
                        String name = part.getName();
                        // A name already present in the container parameters is skipped for all
                        // its parts. So a query parameter hides a form field with the same name.
                        if( params.containsKey( name ) )
                        {
                            continue;
                        }
                        String fileName = part.getSubmittedFileName();
                        // A file input yields the submitted file name, not its content. The
                        // content stays available through getParts.
                        String value = fileName != null ? fileName : readText( part, charset );
                        // Repeated names collect in part order: fields a=1 and a=2 give ["1",
                        // "2"].
                        formFields.computeIfAbsent( name, key -> new ArrayList<>() ).add( value );
                    }
                }
                catch( IOException | ServletException e )
                {
                    // The parameter API cannot throw checked exceptions. The field stays null, so
                    // the next call tries again.
                    throw new IllegalStateException( e );
                }
                for( Map.Entry<String, List<String>> entry : formFields.entrySet() )
                {
                    // Form fields come after the query parameters; the LinkedHashMap keeps this
                    // order for getParameterNames.
                    params.put( entry.getKey(), entry.getValue().toArray( new String[0] ) );
                }
                parameters = Collections.unmodifiableMap( params );
            }
            return parameters;
        }

        /**
         * Read the value of a form field.
         *
         * @param part the part of the form field
         * @param charset the encoding of the request
         * @return the value
         * @throws IOException if reading fails
         */
        private static String readText( Part part, Charset charset ) throws IOException
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try( InputStream in = part.getInputStream() )
            {
                byte[] buffer = new byte[4096];
                // Stops at end of stream (-1). With a non-empty buffer, read blocks until it
                // returns at least one byte.
                for( int count; (count = in.read( buffer )) > 0; )
                {
                    out.write( buffer, 0, count );
                }
            }
            // The whole field value is held in memory.
            return new String( out.toByteArray(), charset );
        }

        @Override
        public String getParameter( String name )
        {
            String[] values = getParameters().get( name );
            // Null both for an unknown name and for an empty value array.
            return values == null || values.length == 0 ? null : values[0];
        }

        @Override
        public String[] getParameterValues( String name )
        {
            String[] values = getParameters().get( name );
            // Cloned because the map is unmodifiable but its arrays are not.
            return values == null ? null : values.clone();
        }

        @Override
        public Map<String, String[]> getParameterMap()
        {
            // Unlike getParameterValues, the arrays inside this map are not copied.
            return getParameters();
        }

        @Override
        public Enumeration<String> getParameterNames()
        {
            return Collections.enumeration( getParameters().keySet() );
        }

    }

}
