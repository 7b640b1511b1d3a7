package com.inet.lib.search;

import com.inet.lib.i18n.Msg;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Search for components in an application.<br>
 * Add a <tt>PropertyChangeListener</tt> to the Searcher to see the results of an update or search
 * process.
 */
public class Searcher {

    /** PropertyChangeSupport for notify listeners when an update or search was successfully done. */
    private PropertyChangeSupport changeSupport;

    /** Complete List of {@code SearchEntry} objects created by the last call of <tt>update()</tt>. */
    private List<SearchEntry> entries = new ArrayList<SearchEntry>();

    /** The component of the searched application with which the search is started. */
    private JComponent rootComponent;

    /** TreeSet of class names that should be ignored while searching. */
    private TreeSet<String> ignoreMatches;

    /** The object that should collect the {@code SearchEntry} objects when searching. */
    private SearchUtils searchUtils = new SearchUtils();

    /** Listmodel/-item that will be placed to the list when no search results are there. */
    private static String noResultsText = Msg.getMsg( "Search.no_results" );

    /** Comparator that sorts {@code SearchEntrys} of equally "good" search results. */
    private Comparator<SearchEntry> priorityComparator = new Comparator() {

        /**
         * Compares two {@code SearchEntry} in accordance of there priority.
         * 
         * @param o1 the first {@code SearchEntry} to compare
         * @param o2 the second {@code SearchEntry} to compare
         * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or
         *         greater than the second.
         */
        public int comparePriority( SearchEntry o1, SearchEntry o2 ) {
            // Higher priority sorts first: with priorities 5 and 2 this gives 2 - 5 = -3, so the
            // entry with 5 comes before the one with 2.
            return o2.getPrio() - o1.getPrio();
        }

        /*
         * (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare( Object o1, Object o2 ) {
            return comparePriority( (SearchEntry)o1, (SearchEntry)o2 );
        }
    };

    /** The current running search thread. */
    private Thread searchThread;

    /**
     * Creates a new instance.
     */
    public Searcher() {
        // Both constructors must call this, because the listener support and the ignore set are
        // only created here.
        initialize();
    }

    /**
     * Creates a new instance and sets the <tt>rootComponent</tt>.
     * 
     * @param root the root component to start searching with
     */
    public Searcher( JComponent root ) {
        this.rootComponent = root;
        initialize();
    }

    /**
     * Method that initializes the Searcher.
     */
    private void initialize() {
        changeSupport = new PropertyChangeSupport( this );
        ignoreMatches = new TreeSet<String>();
    }

    /**
     * Updates the current list of SearchEntries by searching the root component again. If this Searcher is used in
     * another thread than the Event Dispatching Thread (EDT), be aware that you can run into concurrency problems. To
     * avoid that, make sure that the searched component is in it's initial state, or use
     * {@code SwingUtilities.invokeAndWait(Runnable)} to have the updating of the Search Entries running in the
     * EDT.
     */
    public synchronized void update() {
        entries.clear();
        // While the update runs, the list holds this placeholder, which matches every search with
        // score 100, so a search reading the list meanwhile returns it.
        final SearchEntry loading = new SearchEntry( "loading...", null ) {
            @Override
            public int isResultOf( String[] search ) {
                return 100;
            }
        };
        entries.add( loading );
        // The ignore set is handed over again on every update, so changes from addIgnoreMatch take
        // effect at the next update().
        searchUtils.setIgnoreMatchesList( ignoreMatches );
        entries.addAll( searchUtils.getSearchEntries( rootComponent ) );
        // The placeholder is removed before listeners are told, so the final list holds only the
        // collected entries.
        entries.remove( loading );
        SwingUtilities.invokeLater( new Runnable() {
            /*
             * (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            public void run() {
                // Old and new values differ, so the event is always delivered; it is fired on the
                // EDT.
                changeSupport.firePropertyChange( "update", false, true );
            }
        } );
    }

    /**
     * Sets the root component that should be searched.
     * 
     * @param root the root component to search
     */
    public void setRootComponent( JComponent root ) {
        this.rootComponent = root;
    }

    /**
     * Starts searching for {@code SearchEntrys} that match the given search string. This method runs as thread. If
     * there was a thread running before, it's canceled.
     * 
     * @param searchString the search string
     * @param silentSearch whether the search is silent; passed as the source of the fired "match" event
     */
    public void search( final String searchString, final boolean silentSearch ) {
        if( rootComponent == null ) {
            // A search needs a root component, even though the entries come from the last
            // update().
            throw new IllegalStateException( "No root component set" );
        }
        if( searchThread != null ) {
            // The earlier thread is not stopped at once: it still collects and sorts, and only
            // skips firing its result.
            searchThread.interrupt();
        }
        searchThread = new Thread() {
            @Override
            public void run() {
                DefaultListModel listModel = new DefaultListModel();
                List<SearchEntry> priorityList = new ArrayList<SearchEntry>();
                if( entries != null ) {
                    // Collect the entries that match the search string
                    Iterator<SearchEntry> iter = entries.iterator();
                    while( iter.hasNext() ) {
                        SearchEntry entry = iter.next();
                        // The search string is split on runs of whitespace into terms; entries
                        // without a display name never match, and a score above zero counts as a
                        // hit.
                        if( entry.getDisplayName() != null && entry.isResultOf( searchString.split( "\\s+" ) ) > 0 ) {
                            priorityList.add( entry );
                        }
                    }
                }
                SearchEntry[] sortedEntries = priorityList.toArray( new SearchEntry[priorityList.size()] );
                // Arrays.sort on objects is stable, so entries of equal priority keep the order
                // they had after update().
                Arrays.sort( sortedEntries, priorityComparator );
                for( int i = 0; i < sortedEntries.length; i++ ) {
                    listModel.addElement( sortedEntries[i] );
                }
                if( listModel.isEmpty() ) {
                    // With no hits the model holds one String instead of SearchEntry objects, so
                    // listeners must not assume the element type.
                    listModel.addElement( noResultsText );
                }
                // A search replaced by a newer call fires nothing, so only the latest search
                // reaches the listeners.
                if( isInterrupted() ) {
                    return;
                }
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        // The event source is the silentSearch flag, the old value is the search
                        // string and the new value is the result model; it is fired on the EDT.
                        changeSupport.firePropertyChange( new PropertyChangeEvent( Boolean.valueOf( silentSearch ), "match", searchString, listModel ) );
                    }
                } );
            }
        };
        searchThread.start();
    }

    /**
     * Adds an object to the list of objects that will be ignored while a search through the GUI is requested.
     * 
     * @param ignore the object to ignore. Could be either a String with the name or the class of the ignored object
     * @return {@code true} if the object is not already in the list of ignore objects
     */
    public boolean addIgnoreMatch( String ignore ) throws ClassCastException {
        // The ignore list is a TreeSet, so a duplicate returns false and a null value throws a
        // NullPointerException.
        return ignoreMatches.add( ignore );
    }

    /**
     * Removes an object from the list of to ignore objects.
     * 
     * @param ignore the object to ignore. Could be either a String with the name or the class of the ignored object
     * @return {@code true} if the object was found in the list of to ignore objects and has successfully removed
     */
    public boolean removeIgnoreMatch( String ignore ) throws ClassCastException {
        return ignoreMatches.remove( ignore );
    }

    /**
     * Method to add a property change listener to the Searcher. If there was an update or successful search, the result
     * will be notified, and the listener will be called.
     * 
     * @param listener the property change listener to add
     */
    public void addPropertyChangeListener( PropertyChangeListener listener ) {
        changeSupport.addPropertyChangeListener( listener );
    }

    /**
     * Method to remove a property change listener from the Searcher. Been called for the same listener multiple times,
     * it has to be removed for the same amount of times.
     * 
     * @param listener the property change listener to remove.
     */
    public void removePropertyChangeListener( PropertyChangeListener listener ) {
        changeSupport.removePropertyChangeListener( listener );
    }
}
