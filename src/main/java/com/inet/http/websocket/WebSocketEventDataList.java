package com.inet.http.websocket;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The events sent in one answer of the polling fallback of the websockets. The element type is kept in the generic
 * super class so that a JSON reader can create the {@link WebSocketEventData} elements.
 */
@InternalApi
public class WebSocketEventDataList extends ArrayList<WebSocketEventData> {

    private static final long serialVersionUID = 1L;

    /**
     * Create an empty list, for JSON deserialization.
     */
    public WebSocketEventDataList() {
        // Needed by the JSON reader, which creates the list empty and then adds the elements.
        super();
    }

    /**
     * Create a list with the given events.
     *
     * @param events the events
     */
    public WebSocketEventDataList(Collection<WebSocketEventData> events) {
        // Copies the events, so later changes to the given collection are not seen.
        super(events);
    }
}
