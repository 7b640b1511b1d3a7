package com.inet.logging;

import com.inet.annotations.InternalApi;

/**
 * Describes the source of a logging event, for example the request or the task for which a message was logged. It is
 * created by a {@link SourceFactory} and given to the {@link LoggingEvent} of the message.
 */
@InternalApi
public interface SourceDescription
{
}
