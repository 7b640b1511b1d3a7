package com.inet.config.structure.model;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A message from the change listener
 */
@JsonData
public class ConfigValidationMsg
{
    /**
     * Tells the frontend how to react to a message. See each constant for the required UI.
     */
    public enum Type
    {
        /**
         * The change can not run directly and must be confirmed.
         * The frontend must present a popup with the message and a restart button. Only restart on click.
         */
        Confirmation,

        /**
         * The change from the property needs a restart. The frontend must present a popup with the message and
         * three buttons (restart now, restart later, never mark as changed). If option restart later is taken a
         * notification must appear in the UI to restart later.
         */
        Restart,

        /**
         * The frontend must mark the property with a popup and ask the user for a restart like the above option
         * restart later.
         */
        AskRestart,
        /**
         * A valid change for the property
         */
        Valid,

        /**
         * A invalid change for the property
         */
        Invalid,
        
        /**
         * warning message
         */
        Warning,

        /**
         * Show a popup
         */
        Popup,
        
        /**
         * Reload
         */
        Reload
    }

    @Nonnull
    private final Type type;

    @Nonnull
    private final String msg;

    /**
     * Key may be null, unlike type and msg.
     */
    private final String key;

    /**
     * Create new message
     * 
     * @param type the msg type
     * @param msg the message
     * @param key the category key
     */
    public ConfigValidationMsg( @Nonnull Type type, @Nonnull String msg, @Nonnull ConfigKey key )
    {
        // Stores only the string key of the ConfigKey.
        this( type, msg, key.getKey() );
    }

    /**
     * Create new message
     * 
     * @param type the msg type
     * @param msg the message
     * @param key the category key
     */
    public ConfigValidationMsg( @Nonnull Type type, @Nonnull String msg, @Nullable String key )
    {
        this.type = type;
        this.msg = msg;
        this.key = key;
    }

    @Nonnull
    public String getMsg()
    {
        return msg;
    }

    @Nonnull
    public Type getType()
    {
        return type;
    }

    @Nullable
    public String getKey()
    {
        return key;
    }
}
