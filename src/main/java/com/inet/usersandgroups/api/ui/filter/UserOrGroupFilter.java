package com.inet.usersandgroups.api.ui.filter;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.ui.Type;

import java.util.Iterator;
import java.util.Set;

/**
 * A filter of the users and groups UI that restricts the listed users or groups. Instances are registered as
 * extension; the extension name identifies the filter.
 */
public interface UserOrGroupFilter extends NamedExtension
{
    /**
     * @return the name of the filter shown to users, may be null for filters that are not offered to users
     */
    String getDisplayName();

    /**
     * @return the priority for the order of the filters
     */
    int getPriority();

    /**
     * @return whether the filter is offered to the current user
     */
    boolean isApplicable();

    /**
     * @return the text that is put in front of the search phrase of the filter
     */
    String getSearchPrefix();

    /**
     * @return whether the filter lists users or groups
     */
    Type getFilterType();

    /**
     * Removes the entries that do not pass this filter.
     *
     * @param resultIterator the iterator over the search result; entries are removed with {@link Iterator#remove()}
     * @param filterType whether the entries are users or groups
     */
    void filterEntries( Iterator<SearchResultEntry<GUID>> resultIterator, Type filterType );

    /**
     * @return the search tags that can be used in the search phrase of this filter
     */
    Set<SearchTag> getSupportedSearchTags();
}
