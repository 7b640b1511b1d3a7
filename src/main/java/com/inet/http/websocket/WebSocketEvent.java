package com.inet.http.websocket;

import com.inet.annotations.InternalApi;

import java.io.IOException;

/**
 * Represents an event to be sent via WebSockets and its handling function.
 *
 */
@InternalApi
public abstract class WebSocketEvent<INPUT> {

    /**
     * Handles the event.
     *
     * @param eventHandler the WebSocketEventHandler to use.
     * @param websocketConnection the websocket to use.
     * @param payload the payload to use.
     * @throws IOException when writing to the websocket fails.
     */
    public abstract void handle(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, INPUT payload) throws IOException;

    /**
     * Retrieve the event name to identify the event.
     *
     * @return a unique event name
     */
    public abstract String getEventName();

    /**
     * Try to convert the provided payload to the generic type of the event. This is needed since the {@link WebSocketEventData} is only serialized as plain json without class names.
     *
     * @param payload the payload as a generic object. This can be either a Map, Array, or BaseType.
     * @return in most cases the provided payload can directly be returned. But in some cases conversion to a different type is needed.
     */
    @SuppressWarnings("unchecked")
    public INPUT getPayload(Object payload) {
        // This is an unchecked cast, so a payload of the wrong type only fails where handle uses
        // it. Subclasses override this method when plain JSON values (Map, List, base types) need
        // converting.
        return (INPUT)payload;
    }

}
