package com.inet.http.websocket;

import com.inet.annotations.JsonData;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Wrapping class to send data with an event field over websockets. This class is really needed to make the {@link WebSocketEventHandler.EventDataTypeResolver} work.
 *
 */
@JsonData
public class WebSocketEventData {

    /**
     * The field names "event" and "data" are the JSON keys and are also looked up by name in
     * getDeclaredFields. Renaming either field breaks both.
     */
    private String event;
    private Object data;

    private WebSocketEventData() {
        // for JSON deserialization
    }

    /**
     * @param event type of event
     * @param data the object to use as the event data
     */
    public WebSocketEventData(String event, Object data) {
        this.event = event;
        this.data = data;
    }

    /**
     * @return object containing the data of the event
     */
    public Object getData() {
        return data;
    }

    /**
     * @return type of event
     */
    public String getEvent() {
        return event;
    }

    /**
     * Required to create the data object for the {@link WebSocketEventHandler.EventDataTypeResolver}
     *
     * @return fields for this class.
     */
    public static Field[] getDeclaredFields() {
        // If a lookup fails, the error is logged and the returned array simply lacks that field.
        ArrayList<Field> fields = new ArrayList<>();
        try {
            fields.add(WebSocketEventData.class.getDeclaredField("event"));
            fields.add(WebSocketEventData.class.getDeclaredField("data"));
        } catch (NoSuchFieldException e) {
            WebSocketServlet.LOGGER.error(e);
        } catch (SecurityException e) {
            WebSocketServlet.LOGGER.error(e);
        }
        return fields.toArray(new Field[fields.size()]);
    }
}
