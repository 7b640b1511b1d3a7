/*
 * Forwards servlet session events to every HttpSessionListener registered with the plugin manager.
 * That list is fetched on the first event and then kept in a field. On destruction it first binds
 * the session's user account to the thread and logs a security event, then notifies the listeners.
 * The thread's session state is cleared afterwards even when a listener throws.
 */
package com.inet.http;

import com.inet.annotations.InternalApi;
import com.inet.authentication.base.LoginManager;
import com.inet.http.servlet.SessionStore;
import com.inet.logging.SecurityEventLog;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.SessionLocal;

import java.util.List;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

@InternalApi
/**
 * This session listener searches for other {@link HttpSessionListener} and
 * informs this listener
 */
public class ExpandableHttpSessionListener implements HttpSessionListener {

    private List<HttpSessionListener> listeners;

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionCreated( HttpSessionEvent hse ) {
        loadListeners();
        for( HttpSessionListener listener : listeners ) {
            listener.sessionCreated( hse );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionDestroyed( HttpSessionEvent hse ) {
        loadListeners();
        try {
            // Done before the security log and the listeners run, so they can see the user of the
            // ending session.
            LoginManager.initUserAccount( hse.getSession() );
            SecurityEventLog.SessionDestroyed.log();
            for( HttpSessionListener listener : listeners ) {
                listener.sessionDestroyed( hse );
            }
        } finally {
            SessionStore.reset();
            SessionLocal.allRemoveThreadFromSession();
        }
    }

    @SuppressWarnings("unchecked")
    private void loadListeners() {
        // Only the first call fetches, so plugin listeners registered after that are not picked
        // up.
        if( listeners == null ) {
            listeners = ServerPluginManager.getInstance().get( HttpSessionListener.class );
        }
    }
}
