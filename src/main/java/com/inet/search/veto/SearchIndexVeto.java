package com.inet.search.veto;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.search.index.IndexSearchEngine;

import javax.annotation.Nonnull;

/**
 * Veto for operations which should be canceled while an index is still created.
 */
@InternalApi
public class SearchIndexVeto
{
    /** The veto semaphore holder. */
    private VetoSemaphore      semaphore;

    /** The name of the index which will be created. */
    private String             indexName;

    /** The search engine which is the owner of this veto. */
    private IndexSearchEngine  searchEngine;

    /**
     * Constructs a new index veto.
     * 
     * @param indexName the name of the index which will be created. This parameter
     *            is only for the status message.
     */
    public SearchIndexVeto( @Nonnull String indexName )
    {
        this.indexName = indexName;
        final I18nMessages messages = new I18nMessages( "com.inet.search.veto.LanguageResources", this );
        // While an engine is set, the status shows its running index count. Otherwise it shows the
        // last message that was set.
        semaphore = new VetoSemaphore( messages )
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public String getStatusMessage()
            {
                IndexSearchEngine engine = SearchIndexVeto.this.searchEngine;
                if( engine != null )
                {
                    return messages.getMsg( "executingInitOfIndex", indexName, engine.getRunningIndexCount() );
                }
                return super.getStatusMessage();
            }
        };
        // This is the fallback message until setStatusToStartingInitOfIndex supplies an engine.
        semaphore.setStatusMessage( "waitingForInitOfIndex", indexName );
    }

    public VetoSemaphore getVetoSemaphore()
    {
        return semaphore;
    }

    /**
     * Sets the search engine whose running index count is shown in the status message.
     * 
     * @param searchEngine the search engine which creates the index
     */
    public void setStatusToStartingInitOfIndex( IndexSearchEngine searchEngine )
    {
        // After a finish or failure the semaphore is null, and the engine is no longer recorded.
        if( semaphore != null )
        {
            this.searchEngine = searchEngine;
        }
    }

    /**
     * Set the progress of the currently creation of the index.
     * 
     * @param processedEntries the number of file elements which has been seen in this index
     *            creation.
     * @param totalEntryCount the number of file elements that will approximate seen while this
     *            index creation.
     */
    public synchronized void setProgress( int processedEntries, int totalEntryCount )
    {
        if( semaphore != null )
        {
            int percent;
            // A total of 0 or less reports 0 percent instead of dividing by zero.
            if( totalEntryCount > 0 )
            {
                // Integer division rounds down: 3 of 8 gives 37. More processed entries than the
                // total give more than 100.
                percent = 100 * processedEntries / totalEntryCount;
            }
            else
            {
                percent = 0;
            }
            semaphore.setStatusPercentage( percent );
        }
    }

    /**
     * Set the status to the message for finished index creation.
     */
    public synchronized void setStatusToFinishedInitOfIndex()
    {
        if( semaphore != null )
        {
            // Clearing the engine first makes getStatusMessage return the finished message rather
            // than the running count.
            searchEngine = null;
            semaphore.setStatusPercentage( 100 );
            semaphore.setStatusMessage( "finishedInitOfIndex", indexName );
            semaphore.complete( null );
            // With the semaphore cleared, all later status calls do nothing, so only the first
            // finish or failure takes effect.
            semaphore = null;
        }
    }

    /**
     * Set the status to the message for failed index creation.
     */
    public synchronized void setStatusToFailedInitOfIndex()
    {
        if( semaphore != null )
        {
            semaphore.setStatusMessage( "failedInitOfIndex", indexName );
            // the semaphore is not completed here
            semaphore = null;
        }
    }
}
