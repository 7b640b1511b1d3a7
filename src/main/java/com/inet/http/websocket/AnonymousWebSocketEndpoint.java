/*
 * Runs a websocket connection opened below the public prefix under the guest account. The opened
 * flag ties onOpen to onClose, so the base close logic runs only for connections the base endpoint
 * actually opened.
 */
package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.permissions.AnonymousLoginProcessor;
import com.inet.permissions.AnonymousServlet;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpointConfig;

/**
 * The websocket endpoint below {@link AnonymousServlet#PUBLIC}: the connection uses the guest account and is served
 * by the {@link WebSocketEventHandler} of the path without the public prefix. Without a guest account the
 * connection is closed.
 */
@InternalApi
public class AnonymousWebSocketEndpoint extends WebSocketEndpoint {

    /**
     * Set only after the base onOpen returns; a connection that was closed for lack of a guest
     * account never reaches the base, so onClose skips it.
     */
    private boolean opened;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpen(Session session, EndpointConfig endpointConfig) {
        String guestAccountName = LoginManager.getGuestAccountName();
        if (guestAccountName == null) {
            try {
                session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "No guest account"));
            } catch (IOException e) {
                WebSocketServlet.LOGGER.debug(e);
            }
            return;
        }
        HttpSession httpSession = (HttpSession)session.getUserProperties().get(HttpSession.class.getName());
        if (httpSession != null) {
            Object login = httpSession.getAttribute(LoginManager.WEB_USER_INFO);
            LoginProcessor guestLogin = login instanceof LoginProcessor ? ((LoginProcessor)login).unwrap(AnonymousLoginProcessor.class) : null;
            // The session's login is kept only if it unwraps to an anonymous login for the same
            // guest ID; any other login, or none, is replaced by a new guest login.
            if (guestLogin == null || !Objects.equals(guestAccountName, guestLogin.getLoginID())) {
                httpSession.setAttribute(LoginManager.WEB_USER_INFO, new AnonymousLoginProcessor(guestAccountName));
            }
        }
        String path = ((ServerEndpointConfig)endpointConfig).getPath();
        if (path.startsWith(AnonymousServlet.PUBLIC)) {
            path = path.substring(AnonymousServlet.PUBLIC.length());
        }
        // The base endpoint gets a new configuration that carries the path without the prefix, not
        // the original endpoint configuration.
        super.onOpen(session, new WebSocketServerEndpoint(path));
        opened = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClose(Session session, CloseReason closeReason) {
        if (opened) {
            super.onClose(session, closeReason);
        }
    }
}
