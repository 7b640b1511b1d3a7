package com.inet.http.websocket;

import com.inet.annotations.InternalApi;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.Extension;
import javax.websocket.server.ServerEndpointConfig;

/**
 * The configuration of a websocket path served by a {@link WebSocketEndpoint}. The handshake stores the http session
 * in the user properties with the {@link GetHttpSessionConfigurator}.
 */
@InternalApi
public class WebSocketServerEndpoint implements ServerEndpointConfig {

    private final String path;

    /**
     * A ConcurrentHashMap: putting a null key or value throws NullPointerException.
     */
    private final Map<String, Object> userProperties = new ConcurrentHashMap<>();

    /**
     * One configurator per config object, used for every handshake on this path.
     */
    private final Configurator configurator = new GetHttpSessionConfigurator();

    /**
     * Create the configuration for a path.
     *
     * @param path the path of the websocket, the path of the {@link WebSocketEventHandler}
     */
    public WebSocketServerEndpoint(String path) {
        this.path = path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getEndpointClass() {
        // Subclasses may return another endpoint class. WebSocketServlet does this for the public
        // path with AnonymousWebSocketEndpoint.
        return WebSocketEndpoint.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath() {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getSubprotocols() {
        // No subprotocol or extension is offered, and no encoder or decoder is installed.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Extension> getExtensions() {
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Configurator getConfigurator() {
        return configurator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Class<? extends Encoder>> getEncoders() {
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Class<? extends Decoder>> getDecoders() {
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getUserProperties() {
        return userProperties;
    }
}
