package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.io.StringBuilderWriter;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;
import javax.websocket.SendHandler;
import javax.websocket.Session;

/**
 * A connection to a client.
 */
@InternalApi
public class WebsocketConnection {

    /**
     * Exactly one of session and httpSession is set, depending on the constructor used; the other
     * stays null.
     */
    private Session                session;

    private HttpSession            httpSession;

    private String                 pollingID;

    private final List<Closeable>  closeables = new ArrayList<>();

    /**
     * Create a new instance.
     *
     * @param session  the {@link Session}
     * @param pollingID the polling ID
     */
    public WebsocketConnection( Session session, String pollingID ) {
        this.session = session;
        this.pollingID = pollingID;
    }


    /**
     * Create a new instance.
     *
     * @param httpSession the {@link HttpSession}
     * @param pollingID the polling ID
     */
    public WebsocketConnection( HttpSession httpSession, String pollingID ) {
        this.httpSession = httpSession;
        this.pollingID = pollingID;
    }

    /**
     * Get the related id of the connection.
     *
     * @return the id which can be used for reconnection
     */
    public String getPollingID() {
        return pollingID;
    }

    /**
     * Get the Session that part of the WebsocketConnection.
     *
     * @return the {@link Session} or null
     */
    public Session getSession() {
        return session;
    }

    /**
     * Get the Session that part of the WebsocketConnection.
     *
     * @return the {@link HttpSession}
     */
    public HttpSession getHttpSession() {
        return httpSession;
    }

    /**
     * Get an active HttpSession. It may be that {@link #getHttpSession()} is null but this method will then check
     * if the Session has an HttpSessionObject.
     *
     * @return the HttpSession
     */
    public HttpSession getActiveHttpSession() {
        // A set httpSession wins. Otherwise the HttpSession is looked up in the websocket
        // session's user properties under the HttpSession class name. Without either, the result
        // is null.
        if (httpSession != null) {
            return httpSession;
        } else if (session != null) {
            return (HttpSession)session.getUserProperties().get(HttpSession.class.getName());
        }
        return null;
    }

    /**
     * Send an event to the client.
     *
     * @param eventName the name of the event
     * @param value     the value of the event
     */
    public void sendEvent( String eventName, Object value ) {
        WebSocketEventData event = new WebSocketEventData(eventName, value);
        StringBuilderWriter out = new StringBuilderWriter();
        try (EncodedWriter jsonWriter = new EncodedWriter(out)) {
            new Json().toJson(event, jsonWriter);
        } catch (IOException ex) {
            // On a serialization failure the original event is not sent or cached; the client
            // receives an "error" event with a readable message instead.
            WebSocketServlet.LOGGER.error(ex);
            sendEvent( "error", StringFunctions.getUserFriendlyErrorMessage(ex) );
            return;
        }

        // Only an open websocket session gets the text directly. getAsyncRemote().sendText only
        // starts the send, so returning does not mean the client has it.
        if (session != null && session.isOpen()) {
            String message = out.toString();
            final SendHandler handler = null;
            session.getAsyncRemote().sendText(message);
        } else {
            // save an event if the connection is closed
            HashMap<String, ArrayList<WebSocketEventData>> eventCache = WebSocketServlet
                    .getEventCache(getActiveHttpSession());
            // This local polling ID hides the field. With a websocket session, the ID is read from
            // that session, not from the constructor argument.
            String pollingID = session != null ? WebSocketEndpoint.getPollingIDFromSession(session) : this.pollingID;
            // Without a polling ID or an event cache, the event is dropped.
            if ((pollingID != null) && (eventCache != null)) {
                ArrayList<WebSocketEventData> list = eventCache.get(pollingID);
                // The first cached event for a polling ID creates its list.
                if (list == null) {
                    list = new ArrayList<>();
                    eventCache.put(pollingID, list);
                }
                // Additions lock the list itself, so code that drains it must hold the same lock.
                synchronized (list) {
                    list.add(event);
                }
            }
        }
    }

    /**
     * Set the locale of the session to the current Thread.
     */
    public void setSessionLocale() {
        if (session != null) {
            // A websocket session takes priority. The HttpSession attribute is only read when no
            // websocket session exists.
            ClientLocale.setThreadLocale(WebSocketEndpoint.getLocaleFromSession(session));
        } else if (httpSession != null) {
            Object attribute = httpSession.getAttribute(Locale.class.getName());
            // A missing or non-Locale attribute leaves the thread locale unchanged.
            if (attribute instanceof Locale) {
                ClientLocale.setThreadLocale((Locale)attribute);
            }
        }
    }

    /**
     * Close all streams that are added by {@link #addCloseable(Closeable)}.
     */
    void closeAll() {
        // A failing close is ignored so the remaining closeables still get closed. The list is not
        // cleared afterwards.
        for (Closeable closeable : closeables) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Add a closeable as resource that is used by this session.
     *
     * @param closeable the closeable to add
     */
    void addCloseable( Closeable closeable ) {
        closeables.add(closeable);
    }

    /**
     * Remove a closeable from the resources of this session.
     *
     * @param closeable the closeable to remove
     */
    void removeCloseable( Closeable closeable ) {
        closeables.remove(closeable);
    }

}
