/*
 * One search hit for an entry id, recording which fields matched which terms plus the data needed
 * to render and rank it. Matches accumulate through the constructor and addMatch; the caller then
 * sets the cache entry, line factory, display name and keys, and the two result lines are built
 * lazily by the ResultLineFactory and then cached. compareResults orders hits by match count,
 * priority, exact match, whether the second-line field starts with the last matched term, display
 * value and finally display name.
 */
package com.inet.search.index;

import com.inet.lib.util.StringFunctions;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResultEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class IndexResultEntry<ID> implements SearchResultEntry<ID>
{

    private final ID                   entryId;

    @Nonnull
    private final HashMap<String, List<String>> matchedFields = new HashMap<>();

    /**
     * Once any match is exact this stays true; later non-exact matches never reset it.
     */
    private boolean                    exactMatch;

    private int                        matchCount;

    private int                        priority;

    private Comparable                 displayName;

    private String                     firstResultLine;

    private String                     secondResultLine;

    private ResultLineFactory          lineFactory;

    private Map<String, Object>        cacheEntry;

    private String                     secondLineKey;

    private List<String>               displayFields;

    /**
     * Field of the first match; setCacheEntry reads this field's value to derive displayValue.
     */
    private String                     displayKey;

    private String                     displayValue;

    private final IndexSearchEngine    engine;

    IndexResultEntry( ID entryId, boolean exactMatch, String matchKey, String matchTerm, @Nullable IndexSearchEngine engine )
    {
        this.entryId = entryId;
        this.engine = engine;
        // addMatch runs first, but an empty term records nothing while displayKey still takes the
        // key.
        addMatch( exactMatch, matchKey, matchTerm );
        this.displayKey = matchKey;
    }

    /**
     * Increment the match count.
     */
    void incrementMatchCount()
    {
        matchCount++;
    }

    void addMatch( boolean exactMatch, String matchedField, String matchedTerm )
    {
        // An empty term is ignored entirely, including its exact flag.
        if( StringFunctions.isEmpty( matchedTerm ) )
        {
            return;
        }
        if( exactMatch )
        {
            this.exactMatch = exactMatch;
        }
        List<String> terms = matchedFields.get( matchedField );
        if( terms == null )
        {
            terms = new ArrayList<>();
            matchedFields.put( matchedField, terms );
        }
        // Duplicate terms per field are dropped: adding "abc" twice for "name" keeps one copy.
        if( !terms.contains( matchedTerm ) )
        {
            terms.add( matchedTerm );
        }
    }

    @Override
    public void setResultLinesFactory( ResultLineFactory lineFactory )
    {
        this.lineFactory = lineFactory;
    }

    @Override
    public void setCacheEntry( Map cacheEntry )
    {
        this.cacheEntry = cacheEntry;
        if( engine != null )
        {
            // displayValue is set only with an engine and a non-null cache value under displayKey;
            // otherwise it stays null and sorts last in compareResults.
            Object value = cacheEntry.get( displayKey );
            if( value != null )
            {
                this.displayValue = engine.getTag( displayKey ).getDisplayValue( value );
            }
        }
    }

    @Override
    public void setFieldsInculdeInDisplayName( List fieldsIncludeInDisplayName )
    {
        this.displayFields = fieldsIncludeInDisplayName;
    }

    @Override
    public void setDisplayName( @Nullable Comparable value )
    {
        this.displayName = value;
    }

    @Override
    public void setFieldKeyForSecondResultLine( String fieldKeyForSecondResultLine )
    {
        this.secondLineKey = fieldKeyForSecondResultLine;
    }

    void setPriority( int priority )
    {
        this.priority = priority;
    }

    @Override
    public ID getId()
    {
        return entryId;
    }

    @Override
    public String getFirstResultLine()
    {
        // Built once from the state at the first call; later matches or name changes do not alter
        // the cached line, and lineFactory must be set by then.
        if( firstResultLine == null )
        {
            String nonStringDisplayName = displayName == null ? null : displayName.toString();
            firstResultLine = lineFactory.createFirstResultLine( matchedFields, nonStringDisplayName, displayFields );
        }
        return firstResultLine;
    }

    @Override
    public String getSecondResultLine()
    {
        if( secondResultLine == null )
        {
            secondResultLine = lineFactory.createSecondResultLine( matchedFields, cacheEntry, secondLineKey, engine );
        }
        return secondResultLine;
    }

    @Override
    public Set<String> getMatchedFields()
    {
        return matchedFields.keySet();
    }

    boolean matchesSecondLineKey()
    {
        // Tests whether the cached value of the second-line field starts with the most recently
        // added term, ignoring case; terms ["ab", "Jo"] and value "John" give
        // "john".startsWith("jo"), so true.
        List<String> l = matchedFields.get( secondLineKey );
        if( l != null && !l.isEmpty() )
        {
            String lastTerm = l.get( l.size() - 1 ).toLowerCase();
            Object v = cacheEntry.get( secondLineKey );
            String secondResultLine = v == null ? "" : v.toString();
            return secondResultLine.toLowerCase().startsWith( lastTerm );
        }
        return false;
    }

    public int compareResults( SearchResultEntry<ID> e )
    {
        // The cast means entries can only be compared with other IndexResultEntry instances.
        IndexResultEntry<ID> other = (IndexResultEntry<ID>)e;
        // first sort by match count
        if( matchCount != other.matchCount )
        {
            // higher count before lower count
            return matchCount > other.matchCount ? -1 : 1;
        }
        if( priority != other.priority )
        {
            // higher priority before lower priority
            return priority > other.priority ? -1 : 1;
        }
        if( exactMatch != other.exactMatch )
        {
            // exact match before non-exact match
            return exactMatch ? -1 : 1;
        }
        if( matchesSecondLineKey() != other.matchesSecondLineKey() )
        {
            // matching second line before non-matching
            return matchesSecondLineKey() ? -1 : 1;
        }
        // Reference inequality is a quick filter; equal strings reach the collator, give 0 and
        // fall through to the display name.
        if( displayValue != other.displayValue )
        {
            int res;
            if( displayValue == null )
            {
                res = 1;
            }
            else if( other.displayValue == null )
            {
                res = -1;
            }
            else
            {
                res = StringFunctions.getCollator().compare( displayValue, other.displayValue );
            }
            if( res != 0 )
            {
                return res;
            }
        }
        // The same reference or both null gives 0; otherwise a null name sorts after a non-null
        // one.
        if( displayName == other.displayName )
        {
            return 0;
        }
        if( displayName == null )
        {
            return 1;
        }
        if( other.displayName == null )
        {
            return -1;
        }
        // When this name is a String the other name is cast to String and compared with the
        // collator; other types use their natural ordering.
        if( displayName.getClass() == String.class )
        {
            return StringFunctions.getCollator().compare( (String)displayName, (String)other.displayName );
        }
        return displayName.compareTo( other.displayName );
    }

    @Override
    public int compareTo( SearchResultEntry<ID> o )
    {
        return compareResults( o );
    }

}
