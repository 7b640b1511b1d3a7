package com.inet.lib.log;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * A message with its log level: 1 error, 2 warning, 3 info, 4 debug.
 */
@InternalApi
public class LogMessage {

    /**
     * Fixed at creation; only the text can change later.
     */
    private final int level;

    private String message;

    /**
     * Creates a message.
     * @param level the log level: 1 error, 2 warning, 3 info, 4 debug
     * @param message the text
     */
    public LogMessage( int level, @Nonnull String message ) {
        // The level is not checked, so values outside 1 to 4 are kept as given.
        this.level = level;
        this.message = message;
    }

    /**
     * Replaces the text, for example when the values that the text names have changed.
     * @param message the new text
     */
    public void setMessage( @Nonnull String message ) {
        this.message = message;
    }

    /**
     * Returns the text.
     * @return the text
     */
    @Override
    public String toString() {
        return message;
    }
}
