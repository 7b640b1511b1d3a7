package com.inet.search.index;

import com.inet.search.DisplayNameCustomizer;
import com.inet.search.DisplayNameWithListOfIncludedFields;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Helper class to gather all external information (fields, display name) of the search result.
 * 
 * @param <ID> unique id for each found element
 */
public class SearchResultEntryAdjuster<ID>
{

    private final ResultLineFactory resultLineFactory;

    private final DisplayNameCustomizer displayNameCustomizer;

    private final SearchTagProvider searchTagProvider;

    private final List<String> searchTextFields;

    private final AndSearchExpression searchExpression;

    /**
     * Create new instance with the needed information.
     * 
     * @param resultLineFactory factory to convert search information into readable text
     * @param displayNameCustomizer create the display name of each entry
     * @param searchTagProvider provides all {@link SearchTag}s
     * @param searchExpression the executed search expression
     */
    public SearchResultEntryAdjuster( @Nonnull ResultLineFactory resultLineFactory,
                                      @Nonnull DisplayNameCustomizer displayNameCustomizer,
                                      @Nonnull SearchTagProvider searchTagProvider,
                                      @Nonnull AndSearchExpression searchExpression )
    {
        this.resultLineFactory = resultLineFactory;
        this.displayNameCustomizer = displayNameCustomizer;
        this.searchExpression = searchExpression;
        this.searchTagProvider = searchTagProvider;

        // Sort the tags by priority value in descending order
        List<SearchTag> tags = new ArrayList<>( searchTagProvider.getTags() );
        // Tags are sorted by descending priority. Collections.sort is stable, so equal priorities
        // keep the provider order. Both field searches return the first key that fits, so higher
        // priority tags win.
        Collections.sort( tags, ( o1, o2 ) -> Integer.compare( o2.getPriority(), o1.getPriority() ) );

        // Collect all tag fields that are included in the text search :
        searchTextFields = tags.stream().filter( SearchTag::isIncludeInTextSearch ).map( SearchTag::getTag )
                        .collect( Collectors.toList() );

    }

    /**
     * Prepare the {@link SearchResultEntry} for human read.
     * 
     * @param resultEntry structure to adjust, not null
     * @param cacheEntry the original cache entry, not null
     */
    public void processEntry( @Nonnull SearchResultEntry<ID> resultEntry, @Nonnull Map<String, Object> cacheEntry )
    {
        DisplayNameWithListOfIncludedFields displayNameData = displayNameCustomizer.getDisplayNameAndListOfIncludedFieldsFor( searchTagProvider,
                                                                                                                             cacheEntry );
        // Find a field key for the second line that is not part of the display name and gives the user a hint on
        // the matched search result:
        List<String> displayNameFields = displayNameData.getIncludedFields();
        // A field named in the query conditions takes precedence over fields that only matched the
        // text search.
        String fieldKeyForSecondResultLine = findConditionField( searchExpression, displayNameFields );
        if( fieldKeyForSecondResultLine == null )
            fieldKeyForSecondResultLine = findSecondLineField( cacheEntry,
                                                               resultEntry.getMatchedFields(),
                                                               displayNameFields );
        resultEntry.setFieldsInculdeInDisplayName( displayNameData.getIncludedFields() );
        resultEntry.setDisplayName( displayNameData.getName() );
        resultEntry.setFieldKeyForSecondResultLine( fieldKeyForSecondResultLine );
        resultEntry.setResultLinesFactory( resultLineFactory );
        resultEntry.setCacheEntry( cacheEntry );
    }

    /**
     * Find a value to display in second line. Must not be used in main display name line and has to be non-null and not
     * empty. Should be matched by text search, if possible.
     * 
     * @param cacheEntry the map to find the missing field in
     * @param matchedFields set of already matched fields
     * @param displayNameIncludedFields list of fields that are included in the display name
     * @return the first unused field key of a non-empty textual entry, preferring matched fields, or <code>null</code> if none found
     */
    private String findSecondLineField( Map<String, Object> cacheEntry,
                                        Set<String> matchedFields,
                                        List<String> displayNameIncludedFields )
    {
        // First look for matched fields:
        for( String key : searchTextFields )
        {
            // First pass: keys the search matched that are not shown in the display name and hold
            // a value.
            if( !displayNameIncludedFields.contains( key )
                && matchedFields.contains( key )
                && hasContent( cacheEntry.get( key ) ) )
                return key;
        }

        // Second look for non-empty values:
        for( String key : searchTextFields )
        {
            // Matched keys are skipped because any matched key that passed the other tests was
            // already returned by the first pass.
            if( !matchedFields.contains( key )
                && !displayNameIncludedFields.contains( key )
                && hasContent( cacheEntry.get( key ) ) )

                return key;
        }

        // All field values are either empty or already used in display name
        return null;
    }

    /**
     * Null, an empty collection and an empty toString() count as no content. Whitespace such as "
     * " counts as content.
     */
    private static boolean hasContent( Object value )
    {
        if( value == null )
            return false;
        if( value instanceof Collection && ( (Collection<?>)value ).isEmpty() )
            return false;
        return !value.toString().isEmpty();
    }

    /**
     * 
     * Find a value of a query condition that is not used in the display name.
     * 
     * @param andSearchExpression the search query {@link AndSearchExpression}. Used to find the search fields
     * @param displayNameIncludedFields the fields that are already included in the display name, which are not useful
     *            for the second line display
     * @return the field key that was matched by the query and which is not used in the display name -- or
     *         <code>null</code> if these conditions cannot be met.
     */
    private String findConditionField( AndSearchExpression andSearchExpression, List<String> displayNameIncludedFields )
    {
        // If any of the expressions is not a condition, do not produce a special search field line
        if( !andSearchExpression.stream().allMatch( e -> e instanceof SearchCondition ) )
            return null;

        // Conditions are walked from last to first, so the last condition on a text search field
        // wins. An empty expression passes the allMatch check above and ends with null. A
        // condition without a left operand ends the whole search with null, and processEntry then
        // falls back to findSecondLineField.
        for( int i = andSearchExpression.size() - 1; i >= 0; i-- )
        {
            String leftOperand = ( (SearchCondition)andSearchExpression.get( i ) ).getLeftOperand();
            if( leftOperand == null )
                return null;

            if( searchTextFields.contains( leftOperand ) && !displayNameIncludedFields.contains( leftOperand ) )
                return leftOperand;
        }
        return null;
    }

}
