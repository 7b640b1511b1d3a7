package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.websocket.Extension;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.server.HttpConnection;
import org.eclipse.jetty.server.Request;

/**
 * Modifies the handshake to add the session to be accessible by the {@link WebSocketEndpoint#onOpen(javax.websocket.Session, javax.websocket.EndpointConfig)}
 */
@InternalApi
public class GetHttpSessionConfigurator extends ServerEndpointConfig.Configurator {

    @Override
    public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
        super.modifyHandshake(config, request, response);
        HttpSession session = (HttpSession)request.getHttpSession();
        Map<String, Object> userProperties = config.getUserProperties();
        userProperties.put(HttpSession.class.getName(), session);

        Locale locale = (Locale)session.getAttribute(Locale.class.getName());
        if (locale == null) {
            locale = Locale.getDefault();
        }
        userProperties.put(Locale.class.getName(), locale);
        ClientLocale.setThreadLocale(locale);
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
    }

    /**
     * Checks if the origin is valid: a browser may open the websocket only from a page of the host it requests, which
     * a proxy names in X-Forwarded-Host. A client that sends no origin is no browser and is accepted.
     *
     * @param originHeaderValue The origin header value from the request.
     * @return <code>true</code> if there is no origin or its host is the requested host.
     */
    public boolean checkOrigin(String originHeaderValue) {
        if (originHeaderValue == null) {
            return true;
        }
        Request request = HttpConnection.getCurrentConnection().getHttpChannel().getRequest();
        String host = request.getHeader("X-Forwarded-Host");
        host = host == null ? request.getServerName() : URI.create("http://" + host.split(",")[0].trim()).getHost();
        return host != null && host.equalsIgnoreCase(URI.create(originHeaderValue).getHost());
    }

    /**
     * Returns a new instance of the specified class.
     *
     * @param <T> The type of the endpoint.
     * @param endpointClass The class to instantiate.
     * @return A new instance of the specified class.
     * @throws InstantiationException If the class cannot be instantiated.
     */
    public <T> T getEndpointInstance(Class<T> endpointClass) throws InstantiationException {
        try {
            return endpointClass.newInstance();
        } catch (IllegalAccessException e) {
            InstantiationException ex = new InstantiationException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Returns the negotiated extensions.
     *
     * @param theInstalledExtensions The installed extensions.
     * @param theSupportedExtensions The supported extensions.
     * @return An empty list of extensions.
     */
    public List<Extension> getNegotiatedExtensions(List<Extension> theInstalledExtensions, List<Extension> theSupportedExtensions) {
        return Collections.emptyList();
    }

    /**
     * Returns the negotiated protocol.
     *
     * @param theSupportedProtocols The supported protocols.
     * @param theRequestedProtocols The requested protocols.
     * @return An empty string.
     */
    public String getNegotiatedSubprotocol(List<String> theSupportedProtocols, List<String> theRequestedProtocols) {
        return "";
    }

}
