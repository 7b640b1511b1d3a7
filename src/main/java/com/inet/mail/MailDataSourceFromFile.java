package com.inet.mail;

import com.inet.annotations.InternalApi;

import java.io.File;

import javax.activation.FileDataSource;

/**
 * Sources are used to attach files to emails. These variant uses a file as source.
 */
@InternalApi
public class MailDataSourceFromFile extends FileDataSource implements MailDataSource
{

    /**
     * Null for the one-argument constructor, which makes the file a normal attachment.
     */
    private String contentId;

    /**
     * Create an attachment for a file.
     *
     * @param file the file
     * @param contentId the content id
     */
    public MailDataSourceFromFile( File file, String contentId )
    {
        super( file );
        this.contentId = contentId;
    }

    /**
     * Create an attachment for a file.
     *
     * @param file the file
     */
    public MailDataSourceFromFile( File file )
    {
        // FileDataSource opens the file only when its stream is requested, so a missing file fails
        // later.
        super( file );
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
        // Any non-null id, even an empty one, marks it inline.
        return contentId != null;
    }

}
