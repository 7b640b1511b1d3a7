/*
 * Forwards servlet request start and end events to every ServletRequestListener registered with
 * the plugin manager. The list is fetched only while the plugin manager reports the INIT state.
 * Before that, each event reaches no listener and the lookup is retried on the next event. Once
 * fetched, the list is kept for good.
 */
package com.inet.http;

import com.inet.annotations.InternalApi;
import com.inet.plugin.ServerPluginManager;

import java.util.List;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

@InternalApi
/**
 * This request listener searches for other {@link ServletRequestListener} and
 * informs this listener
 */
public class ExpandableServletRequestListener implements ServletRequestListener {

    private List<ServletRequestListener> listeners;

    @SuppressWarnings( "unchecked" )
    private void loadListeners() {
        if( listeners == null && ServerPluginManager.getInstance().getState() == ServerPluginManager.ServerPluginManagerState.INIT ) {
            listeners = ServerPluginManager.getInstance().get( ServletRequestListener.class );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestDestroyed( ServletRequestEvent sre ) {
        loadListeners();
        // Still null while the plugin manager was not in INIT, so the event is dropped.
        if( listeners != null ) {
            for( ServletRequestListener listener : listeners ) {
                listener.requestDestroyed( sre );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestInitialized( ServletRequestEvent sre ) {
        loadListeners();
        if( listeners != null ) {
            for( ServletRequestListener listener : listeners ) {
                listener.requestInitialized( sre );
            }
        }
    }
}
