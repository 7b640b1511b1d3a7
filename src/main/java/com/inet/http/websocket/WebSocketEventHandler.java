package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonTypeResolver;
import com.inet.lib.util.StringFunctions;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An abstraction over {@link WebSocketEndpoint}.
 *
 */
@InternalApi
public abstract class WebSocketEventHandler {

    private String path;
    /**
     * Keyed by event name. A later addEvent with the same name replaces the earlier event,
     * including the built-in "ping".
     */
    private Map<String, WebSocketEvent<?>> events = new ConcurrentHashMap<>();
    /**
     * Keyed by polling ID. It is accessed from the open, close and message callbacks.
     */
    protected Map<String, WebsocketConnection> connections = new ConcurrentHashMap<>();
    private EventDataTypeResolver typeResolver;

    /**
     * Create an event handler for the given service.
     * @param path the service path to serve the event handler on.
     */
    public WebSocketEventHandler(String path) {
        this.path = path;
        // Every handler answers "ping" with a "pong" event that has null data.
        addEvent(new WebSocketEvent<Void>() {

            /**
             * THe ping event answers with "pong"
             */
            @SuppressWarnings("javadoc")
            public void handle(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, Void payload)
                    throws IOException {
                websocketConnection.sendEvent("pong", null);
            }

            @Override
            public String getEventName() {
                return "ping";
            }
        });
        // The resolver reads the events map live, so events added after construction are resolved
        // too.
        typeResolver = new EventDataTypeResolver(this);
    }

    /**
     * Retrieves the path of the url.
     *
     * @return the path of the url.
     */
    public String getPath() {
        return path;
    }

    /**
     * Adds an event to the list of accepted events.
     *
     * @param event Adds an event to list of accepted events
     */
    public void addEvent(WebSocketEvent<?> event) {
        events.put(event.getEventName(), event);
    }

    /**
     * Handle the events form the client. This method may catch all exceptions and log them.
     * @param json the json from the client
     * @param websocketConnection the connection to the client for sending back data
     * @throws IOException may throw exception when processing input stream
     */
    public void handleEvent(Reader json, WebsocketConnection websocketConnection) throws IOException {
        if(json == null) {
            return;
        }
        String eventName = null;
        try (EncodedReader r = new EncodedReader(json)) {
            // The resolver reads the event name from the partly filled object. It can only choose
            // the payload type if "event" is already set when "data" is parsed; otherwise data
            // keeps its plain JSON form.
            WebSocketEventData eventWithData = new Json().fromJson(r, WebSocketEventData.class, typeResolver);
            eventName = eventWithData.getEvent();

            @SuppressWarnings("unchecked")
            WebSocketEvent<Object> event = (WebSocketEvent<Object>)events.get(eventName);
            if (event == null) {
                throw new IllegalArgumentException("No event handler found for websocket event '" + eventName + "'.");
            }
            dispatchEvent(websocketConnection, event, eventWithData.getData());
        } catch (Throwable t) {
            if (eventName != null) {
                WebSocketServlet.LOGGER.error("Error handling event '" + eventName + "'");
            }
            WebSocketServlet.LOGGER.error(t);
            if (websocketConnection != null) {
                websocketConnection.sendEvent("error", StringFunctions.getUserFriendlyErrorMessage(t));
            }
        }
    }

    /**
     * Handle the events form the client. This method catch all exceptions and log them.
     * @param in the input stream from the client
     * @param websocketConnection the connection to the client for sending back data
     * @throws IOException may throw exception when processing input stream
     */
    public void handleEvent(InputStream in, WebsocketConnection websocketConnection) throws IOException {
        StringBuilder nameBuffer = new StringBuilder();
        // Registering the stream means closing the connection also closes a stream being read. It
        // is deregistered in finally.
        websocketConnection.addCloseable(in);
        try {
            int data;
            // Binary frame layout: the event name, a '\n', then the payload, which stays in the
            // stream for the event to read, as in "upload\n<bytes>". Each byte becomes one char.
            while ((data = in.read()) != '\n') {
                if (data == -1) {
                    throw new EOFException(nameBuffer.toString());
                }
                nameBuffer.append((char)data);
                // Caps the name at 255 chars, so a frame without a newline is rejected once a
                // 256th char arrives instead of being read to the end.
                if (nameBuffer.length() > 255) {
                    throw new IllegalArgumentException("No event handler found for websocket event '" + nameBuffer + "'.");
                }
            }
            @SuppressWarnings("unchecked")
            WebSocketEvent<Object> event = (WebSocketEvent<Object>)events.get(nameBuffer.toString());
            if (event == null) {
                throw new IllegalArgumentException("No event handler found for websocket event '" + nameBuffer + "'.");
            }
            dispatchEvent(websocketConnection, event, in);
        } catch (Throwable t) {
            if (nameBuffer.length() > 0) {
                WebSocketServlet.LOGGER.error("Error handling event '" + nameBuffer + "'");
            }
            WebSocketServlet.LOGGER.error(t);
            websocketConnection.sendEvent("error", StringFunctions.getUserFriendlyErrorMessage(t));
        } finally {
            websocketConnection.removeCloseable(in);
        }
    }

    private <IN> void dispatchEvent(WebsocketConnection connection, WebSocketEvent<IN> event, Object payload)
            throws IOException {
        // getPayload lets the event convert the raw value to its INPUT type before handle is
        // called.
        event.handle(this, connection, event.getPayload(payload));
    }


    /**
     * @param pollingID The pollingID.
     * @return Connection The connection associated with this pollingID.
     */
    public WebsocketConnection getConnection(String pollingID) {
        return connections.get(pollingID);
    }


    /**
     * @param pollingID The pollingID.
     * @param connection The connection to associate with this pollingID.
     */
    public void setConnection(String pollingID, WebsocketConnection connection) {
        connections.put(pollingID, connection);
    }

    /**
     * @param pollingID The pollingID.
     */
    public void removeConnection(String pollingID) {
        // Removing a connection also closes everything registered on it.
        WebsocketConnection websocketConnection = connections.remove(pollingID);
        if (websocketConnection != null) {
            websocketConnection.closeAll();
        }
    }

    /**
     * Class to resolve the event class name from the {@link WebSocketEventData} and than resolve to the generic type of {@link WebSocketEvent}.
     *
     */
    private static class EventDataTypeResolver extends JsonTypeResolver {

        private WebSocketEventHandler handler;

        /**
         * @param handler the event handler of the web socket.
         */
        public EventDataTypeResolver(WebSocketEventHandler handler) {
            this.handler = handler;
        }

        @Override
        protected Type getGenericType(Object object, Field field) {
            // This applies only to the data field of WebSocketEventData. Every other field uses
            // default typing.
            if (field.getDeclaringClass() == WebSocketEventData.class && field.getName().endsWith("data")) {
                String eventName = ((WebSocketEventData)object).getEvent();
                WebSocketEvent<?> event = handler.events.get(eventName);
                if (event != null) {
                    // Only the event class's direct generic superclass is inspected, such as new
                    // WebSocketEvent<Foo>(){...} or class X extends WebSocketEvent<Foo>. Deeper
                    // subclasses or a raw type fall back to default typing.
                    Type superclass = event.getClass().getGenericSuperclass();
                    if (superclass instanceof ParameterizedType) {
                        Type[] types = ((ParameterizedType)superclass).getActualTypeArguments();
                        if (types != null && types.length > 0) {
                            return types[0];
                        }
                    }
                }
            }
            return super.getGenericType(object, field);
        }

    }
}
