/*
 * Status message with a type and text, optionally tied to a control; ControlManager turns
 * TYPE_ERROR into a disabled commit and any other type into an enabled one.
 */
package com.inet.lib.swing.control;

import java.util.Hashtable;

public class Message extends Hashtable<String, Object> {

    public static final int TYPE_NONE = -1;
    public static final int TYPE_INFO = 0;
    public static final int TYPE_ERROR = 1;
    public static final int TYPE_WARNING = 2;

    private int type;
    private String message;
    private Control control;

    public Message(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public void setControl(Control cntrl) {
        control = cntrl;
    }

    public Control getControl() {
        return control;
    }

    /**
     * Shared status meaning no problem, with a single space as its text; the manager sends it when
     * verification finds nothing.
     */
    public final static Message NONE = new Message(Message.TYPE_NONE, " ");
}
