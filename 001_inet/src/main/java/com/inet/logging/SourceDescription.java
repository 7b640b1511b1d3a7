package com.inet.logging;

import com.inet.annotations.InternalApi;

/**
 * Describes the source of a logging event, for example the request or the task for which a message was logged. It is
 * created by a {@link SourceFactory} and can be read by a {@link LoggingAppender} with
 * {@link LoggingEvent#getSourceDescription()}.
 */
@InternalApi
public interface SourceDescription
{
}
