package com.inet.lib.search;

import java.util.List;

/**
 * Interface for components that can be a source for searches.
 */
public interface Searchable {

    /**
     * Sets the objects to be activated when a search entry is chosen. This usually is one or more toggle buttons a
     * panel is in the ControlPanelEditor.
     * 
     * @param activateObjects the objects to activate
     */
    public void setActivateObjects( Object... activateObjects );

    /**
     * Creates a list of {@link SearchEntry} objects for the component.
     * 
     * @param utils utility class with <tt>getSearchEntries()</tt> for many component types.
     * @return the list of SearchEntry objects
     */
    public List<SearchEntry> getSearchEntries( SearchUtils utils );

    /**
     * Method to set the {@code Searcher} for a panel. This enables the panel to decide if a {@code SearchEntry} should
     * call <tt>search()</tt> or try to find a
     * reasonable action.
     * 
     * @param searcher reference to the Searcher
     */
    public void setSearcher( Searcher searcher );
}
