/*
 * Serves one websocket endpoint. onOpen picks the plugin-registered event handler whose path
 * equals the endpoint path, registers a connection under the session's polling ID, installs text
 * and binary message handlers, then flushes events queued for that ID in the HTTP session's event
 * cache. Every message first restores the login, session store and locale thread state from the
 * session's user properties, filled during the handshake. It then dispatches to the handler and
 * clears that state in finally. onClose removes the connection unless the close was a going-away
 * timeout.
 */
package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.authentication.base.LoginManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.io.StringBuilderWriter;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.FastStringReader;
import com.inet.lib.json.Json;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.SessionLocal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpointConfig;

/**
 * For communication over the WebSocket protocol
 */
@InternalApi
public class WebSocketEndpoint extends Endpoint {

    /**
     * Chosen in onOpen by matching path. It is then used by onClose and by both message handlers
     * of this instance.
     */
    private WebSocketEventHandler eventHandler;

    /**
     * @param session Session
     * @return String
     */
    public static String getPollingIDFromSession(Session session) {
        // A null session yields this empty string.
        String id = "";
        if (session != null) {
            // The fallback key is the raw query string, or the session ID when there is no query.
            String query = session.getQueryString();
            if (query == null) {
                query = session.getId();
            }
            Map<String, List<String>> parameters = session.getRequestParameterMap();
            if (parameters == null) {
                return query;
            }
            List<String> pollingIDs = parameters.get("id");
            if (pollingIDs == null || pollingIDs.isEmpty()) {
                return query;
            }
            // The first non-empty "id" value wins: "?id=&id=abc" gives "abc". If every value is
            // empty, the whole query string is returned instead.
            for (String pid : pollingIDs) {
                if (pid != null && !pid.isEmpty()) {
                    return pid;
                }
            }
            return query;
        }
        return id;
    }

    /**
     * Returns the locale in the session.
     * @param session The current session.
     * @return The locale of this session.
     */
    public static Locale getLocaleFromSession(Session session) {
        // Default is the current thread's client locale, which the handshake configurator sets.
        Locale locale = ClientLocale.getThreadLocale();
        if (session != null) {
            Map<String, List<String>> parameters = session.getRequestParameterMap();
            if (parameters == null) {
                return locale;
            }

            List<String> localeParams = parameters.get("locale");
            if (localeParams == null || localeParams.isEmpty()) {
                return locale;
            }
            // The first non-empty "locale" parameter is parsed with LocaleUtils.valueOf. Without
            // one, the thread locale stands.
            for (String lid : localeParams) {
                if (lid != null && !lid.isEmpty()) {
                    return LocaleUtils.valueOf(lid);
                }
            }
        }
        return locale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClose(Session session, javax.websocket.CloseReason closeReason) {
        super.onClose(session, closeReason);
        // A going-away close whose reason mentions "timeout" (case-insensitive) leaves the
        // connection registered under its polling ID.
        if (closeReason.getCloseCode() == CloseReason.CloseCodes.GOING_AWAY && closeReason.getReasonPhrase() != null && closeReason.getReasonPhrase().toLowerCase().contains("timeout")) {
            return;
        }
        // Removing also calls closeAll on the removed connection, closing the streams it still
        // tracks.
        this.eventHandler.removeConnection(WebSocketEndpoint.getPollingIDFromSession(session));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpen(Session session, EndpointConfig endpointConfig) {
        String path = ((ServerEndpointConfig)endpointConfig).getPath();

        // The first handler whose path equals this endpoint's path is used, and later matches are
        // ignored.
        for (WebSocketEventHandler handler : ServerPluginManager.getInstance().get(WebSocketEventHandler.class)) {
            if (path.equals(handler.getPath())) {
                eventHandler = handler;
                break;
            }
        }

        String pid = getPollingIDFromSession(session);
        // Any earlier connection under the same polling ID is removed and closed, so a reconnect
        // replaces it.
        eventHandler.removeConnection(pid);
        WebsocketConnection connection = new WebsocketConnection(session, pid);

        eventHandler.setConnection(pid, connection);
        // Text frames are wrapped in a reader and parsed as a JSON event envelope.
        session.addMessageHandler(new MessageHandler.Whole<String>() {
            @Override
            public void onMessage(String message) {
                try {
                    // restore all thread local objects from the user properties of the session
                    LoginManager.initUserAccount((HttpSession)session.getUserProperties().get(HttpSession.class.getName()));
                    SessionStore.setWebSocketSession(session);
                    ClientLocale.setThreadLocale(getLocaleFromSession(session));

                    String id = getPollingIDFromSession(session);
                    // The connection is looked up again by ID rather than captured, so messages
                    // for a replaced or removed connection are dropped.
                    final WebsocketConnection connection = eventHandler.getConnection(id);
                    if (connection == null) {
                        return;
                    }
                    // Handler failures are logged and sent to the client as an "error" event
                    // instead of being propagated.
                    try {
                        eventHandler.handleEvent(new FastStringReader(message), connection);
                    } catch (Throwable t) {
                        WebSocketServlet.LOGGER.error(t);
                        connection.sendEvent("error", StringFunctions.getUserFriendlyErrorMessage(t));
                    }
                } catch(RuntimeException | Error t) {
                    WebSocketServlet.LOGGER.error(t);
                    throw t;
                } finally {
                    // Clearing thread-bound state stops a pooled container thread from carrying
                    // this session's user or store into another session's work.
                    SessionStore.reset();
                    SessionLocal.allRemoveThreadFromSession();
                }
            }
        });
        // Binary frames start with the event name, terminated by a newline. The stream is handed
        // to the handler unread.
        session.addMessageHandler(new MessageHandler.Whole<InputStream>() {
            @Override
            public void onMessage(InputStream message) {
                try {
                    // restore all thread local objects from the user properties of the session
                    LoginManager.initUserAccount((HttpSession)session.getUserProperties().get(HttpSession.class.getName()));
                    SessionStore.setWebSocketSession(session);
                    ClientLocale.setThreadLocale(getLocaleFromSession(session));

                    String id = getPollingIDFromSession(session);
                    final WebsocketConnection connection = eventHandler.getConnection(id);
                    if (connection == null) {
                        return;
                    }
                    try {
                        eventHandler.handleEvent(message, connection);
                    } catch (Throwable t) {
                        WebSocketServlet.LOGGER.error(t);
                        connection.sendEvent("error", StringFunctions.getUserFriendlyErrorMessage(t));
                    }
                } catch(RuntimeException | Error t) {
                    WebSocketServlet.LOGGER.error(t);
                    throw t;
                } finally {
                    SessionStore.reset();
                    SessionLocal.allRemoveThreadFromSession();
                }
            }
        });
        // send the events that were queued for this polling ID before the socket was opened
        @SuppressWarnings("unchecked")
        HashMap<String, ArrayList<WebSocketEventData>> map = WebSocketServlet.getEventCache((HttpSession)session.getUserProperties().get(HttpSession.class.getName()));
        // The map is null when the HTTP session has no event cache, and then nothing is flushed.
        if (map != null) {
            ArrayList<WebSocketEventData> events = map.get(pid);
            if (events != null) {
                for (WebSocketEventData e : events) {
                    // Each queued event is serialised to JSON text on its own before sending.
                    StringBuilderWriter w = new StringBuilderWriter();
                    try (EncodedWriter out = new EncodedWriter(w)) {
                        new Json().toJson(e, out);
                    } catch (IOException ex) {
                        WebSocketServlet.LOGGER.error(ex);
                        if (connection != null) {
                            connection.sendEvent("error", StringFunctions.getUserFriendlyErrorMessage(ex));
                        }
                    }
                    // Sent asynchronously in queue order.
                    session.getAsyncRemote().sendText(w.toString());
                }
                // Clearing the list keeps these events from being sent again on a later open with
                // the same polling ID.
                events.clear();
            }
        }
    }
}
