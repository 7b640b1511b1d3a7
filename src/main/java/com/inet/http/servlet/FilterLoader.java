/*
 * Builds and runs the servlet filter chain placed in front of a base chain. The filter list is
 * assembled lazily on the first request, and again after the configured filter names change: an
 * upload limit filter, then a multipart filter, then the plugin filters, then the filters named in
 * the setting. doFilter starts at the first filter and passes it a chain of FilterChainLink
 * objects that ends in the base chain. destroy tears the filters down and forces the next request
 * to rebuild them.
 */
package com.inet.http.servlet;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.http.servlet.multipart.MultiPartFilter;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A class to load and prepare the fitlers.
 *
 */
public class FilterLoader
{

    private final FilterChain baseChain;

    private boolean initialized;

    private List<Filter> filters;

    private Filter limitFilter;

    private FilterChain chain;

    private static NopFilterConfig filterConfig = new NopFilterConfig();

    /**
     * Changing the setting clears initialized, so the next doFilter rebuilds the whole chain with
     * the new filter names.
     */
    private final ConfigValue<String> filterNamesSetting = new ConfigValue<String>( ConfigKey.SERVLET_FILTER )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // force a reload of the filters on the next request
            FilterLoader.this.initialized = false;
        }
    };

    public FilterLoader( FilterChain chain )
    {
        baseChain = chain;
    }

    /**
     * limitFilter and chain are only valid after initialization; initFilters rechecks the flag
     * under the lock, so a request that waited for another one returns without rebuilding.
     */
    public void doFilter( ServletRequest req, ServletResponse resp ) throws IOException, ServletException
    {
        if( !initialized )
        {
            initFilters();
        }
        limitFilter.doFilter( req, resp, chain );
    }

    /**
     * Destory fillters and reset this class.
     */
    public synchronized void destroy()
    {
        if( filters != null )
        {
            for( int i = 0; i < filters.size(); i++ )
            {
                filters.get( i ).destroy();
            }
        }
        filters = null;
        initialized = false;
    }

    private synchronized void initFilters()
    {
        if( initialized )
        {
            // maybe another request was faster in initialization
            return;
        }
        // Destroying first releases the filters of an earlier build before the list is assembled
        // anew.
        destroy();
        List<Filter> filters = ServerPluginManager.getInstance().get( Filter.class );
        try
        {
            limitFilter = new UploadLimitFilter();
            chain = baseChain;
            // the multipart filter follows directly after the upload limit filter
            filters.add( 0, new MultiPartFilter() );
            // Inserting at index 0 twice gives the order upload limit, multipart, then the plugin
            // filters.
            filters.add( 0, limitFilter );
            String names = filterNamesSetting.get();
            if( names != null && !names.isEmpty() )
            {
                List<Filter> configFilter = LoaderUtils.objectsForNames( names, Filter.class );
                filters.addAll( configFilter );
            }
            for( int i = 0; i < filters.size(); i++ )
            {
                Filter filter = filters.get( i );
                // Every filter gets the same config, which offers no parameters, an empty name and
                // a null servlet context.
                filter.init( filterConfig );
            }
            // build the chain from the end; the first filter is called directly in doFilter
            for( int i = filters.size() - 1; i > 0; i-- )
            {
                // For [limit, multipart, A] this yields chain = Link(multipart, Link(A, base));
                // the loop stops before index 0 because doFilter calls the limit filter itself.
                Filter filter = filters.get( i );
                chain = new FilterChainLink( filter, chain );
            }
        }
        catch( Throwable e )
        {
            // The error is only logged; the finally block and the flag below still take effect, so
            // the partly built list is kept and no rebuild happens until the setting changes or
            // destroy runs.
            LogManager.getConfigLogger().error( e );
        }
        finally
        {
            this.filters = filters;
        }
        initialized = true;
    }

    /**
     * Binds one filter to the rest of the chain, so the filter's call to chain.doFilter reaches
     * the next link.
     */
    static class FilterChainLink implements FilterChain
    {
        private final Filter filter;

        private final FilterChain next;

        FilterChainLink( Filter filter, FilterChain next )
        {
            this.filter = filter;
            this.next = next;
        }

        @Override
        public void doFilter( ServletRequest req, ServletResponse resp ) throws IOException, ServletException
        {
            filter.doFilter( req, resp, next );
        }

    }

    static class NopFilterConfig implements FilterConfig
    {

        @Override
        public ServletContext getServletContext()
        {
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Enumeration getInitParameterNames()
        {
            return Collections.enumeration( Collections.emptyList() );
        }

        @Override
        public String getInitParameter( String name )
        {
            return null;
        }

        @Override
        public String getFilterName()
        {
            return "";
        }
    }
}
