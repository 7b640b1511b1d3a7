package com.inet.http;

import com.inet.annotations.InternalApi;

/**
 * Exception that can be used to send a message to the client.
 */
@InternalApi
public class ClientMessageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param message the message for the client
     */
    public ClientMessageException( String message ) {
        // PluginDispatcherServlet.service turns this into an error page directly, without logging
        // it as it does other throwables.
        super( message );
    }
}
