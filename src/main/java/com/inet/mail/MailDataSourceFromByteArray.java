package com.inet.mail;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.util.ByteArrayDataSource;

/**
 * Sources are used to attach files to emails. These variant uses a byte array as source.
 */
@InternalApi
public class MailDataSourceFromByteArray extends ByteArrayDataSource implements MailDataSource
{
    /**
     * Null when built without a content id; the source is then an attachment, not inline.
     */
    private String contentId;

    /**
     * Create a data source from a byte array.
     *
     * @param is the data
     * @param contentType the content type
     * @throws IOException when an I/O error occurs
     */
    public MailDataSourceFromByteArray( InputStream is, String contentType ) throws IOException
    {
        // ByteArrayDataSource reads the whole stream into memory here, so the data is held by this
        // object.
        super( is, contentType );
    }

    /**
     * Create a data source from a byte array.
     *
     * @param is the data
     * @param contentType the content type
     * @param contentId the content id
     * @throws IOException when an I/O error occurs
     */
    public MailDataSourceFromByteArray( InputStream is, String contentType, String contentId ) throws IOException
    {
        this( is, contentType );
        this.contentId = contentId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentId()
    {
        return contentId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInlined()
    {
        // Any non-null id, even an empty one, makes the source inline.
        return contentId != null;
    }

}
