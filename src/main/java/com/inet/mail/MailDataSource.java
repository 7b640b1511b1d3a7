package com.inet.mail;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;

import javax.activation.DataSource;

/**
 * The interface allow to decide if the attachment is an inline element and get its content id.
 */
@InternalApi
public interface MailDataSource extends DataSource
{
    /**
     * Get the content id for the source.
     *
     * @return the content id.
     * @deprecated Use {@link #getCID()} instead
     */
    @Deprecated
    default String getContentId()
    {
        // Implementations must override this or getCID(). The default getCID() calls this method,
        // so overriding neither ends here.
        ErrorCode.throwAny( new AbstractMethodError( "Method getCID() not implemented." ) );
        return null;
    }

    /**
     * Get the encoded content id for the source.
     *
     * @return the encoded content id
     */
    default String getCID()
    {
        // Overriding only getContentId() is enough for this to work.
        return BaseEmail.encodeMIMEText( getContentId() );
    }

    /**
     * Checks if is inlined.
     *
     * @return true, if the attachments will be displayed inlined in the email-text.
     */
    boolean isInlined();
}
