package com.inet.search;

import com.inet.annotations.InternalApi;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * An identifier that associates a set of records to a value. For example a 'book' tag could correspond to a set of records
 * for all books. Similarly, 'filter' would be a name tag for a set of tags containing "fantasy", "realistic", "drama",
 * "action" and so on.
 */
@InternalApi
public class SearchTag
{
    /**
     * Equality and hash code depend on the tag name alone, so two tags with the same name but a
     * different type or priority are equal.
     */
    @Nonnull
    private final String tag;

    /**
     * The tokenizer may be null, but only for Integer, Long and IntegerMap; the constructor
     * enforces this.
     */
    private SearchTokenizer tokenizer;

    @Nonnull
    private SearchDataType dataType;

    private int priority;

    @Nonnull
    private final String displayName;

    private final boolean includeInTextSearch;

    /**
     * Creates a criterion for the given tag name, that aggregates records based on the default tokenizer
     * @param tag tag name of the new criterion
     * @param priority priority of the new criterion
     */
    public SearchTag( @Nonnull String tag, int priority )
    {
        // By default the tokenizer is TextSearchTokenizer.DEFAULT, the display name is the tag
        // name and the tag is included in text search.
        this( tag, TextSearchTokenizer.DEFAULT, priority, tag, true );
    }

    /**
     * Creates a criterion for the given tag name, that aggregates records based on the given tokenizer
     * @param tag tag name of the new criterion
     * @param tokenizer tokenizer used by the new criterion
     * @param priority priority of the new criterion
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchTokenizer tokenizer, int priority )
    {
        this( tag, tokenizer, priority, tag, true );
    }

    /**
     * Creates a criterion for the given tag name, that aggregates records based on the given tokenizer
     * @param tag tag name of the new criterion
     * @param tokenizer tokenizer used by the new criterion
     * @param priority priority of the new criterion
     * @param includeInTextSearch used for full text search
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchTokenizer tokenizer, int priority, boolean includeInTextSearch )
    {
        this( tag, tokenizer, priority, tag, includeInTextSearch );
    }

    /**
     * Creates a criterion for the given tag name, that will be displayed as the 'displayName' and aggregates records based on the given tokenizer
     * @param tag tag name of the new criterion
     * @param tokenizer the tokenizer used by the new criterion
     * @param priority used for sorting criterion, SearchTag with lower value will be used first on search
     * @param displayName displayName of the new criterion; used to display the criterion to a user
     * @param includeInTextSearch used for full text search
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchTokenizer tokenizer, int priority, @Nonnull String displayName, boolean includeInTextSearch )
    {
        this( tag, SearchDataType.String, tokenizer, priority, displayName, includeInTextSearch );
    }

    /**
     * Creates a criterion for the given tag name, that will be displayed as the 'displayName' and stores values of the given data type
     * @param tag tag name of the new criterion
     * @param dataType the dataType of the stored value
     * @param priority used for sorting criterion, SearchTag with lower value will be used first on search
     * @param displayName displayName of the new criterion; used to display the criterion to a user
     * @param includeInTextSearch used for full text search
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchDataType dataType, int priority, @Nonnull String displayName, boolean includeInTextSearch )
    {
        // The tokenizer is null here, so this constructor throws NullPointerException for the ID,
        // String and StringMap types.
        this( tag, dataType, null, priority, displayName, includeInTextSearch );
    }

    /**
     * Creates a criterion for the given tag name, that will be displayed as the 'displayName' and aggregates records based on the given tokenizer
     * @param tag tag name of the new criterion
     * @param dataType the dataType of the stored value
     * @param tokenizer the tokenizer used by the new criterion
     * @param priority used for sorting criterion, SearchTag with lower value will be used first on search
     * @param displayName displayName of the new criterion; used to display the criterion to a user
     * @param includeInTextSearch used for full text search
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchDataType dataType, SearchTokenizer tokenizer, int priority, @Nonnull String displayName, boolean includeInTextSearch )
    {
        this.tag = tag;
        this.displayName = displayName;
        this.priority = priority;
        this.includeInTextSearch = includeInTextSearch;
        this.tokenizer = tokenizer;
        this.dataType = dataType;
        // A null dataType also fails here, because switching on a null enum throws
        // NullPointerException.
        switch( dataType )
        {
            case Integer:
            case Long:
            case IntegerMap:
                break;
            case ID:
            case String:
            case StringMap:
                Objects.requireNonNull( tokenizer, "tokenizer can't be null" );
                break;
        }
    }

    /**
     * Gets the tag name used to identify the criterion
     * @return tag
     */
    @Nonnull
    public final String getTag()
    {
        return tag;
    }

    /**
     * Gets the tokenizer used by the criterion to process values
     * @return tokenizer
     */
    public final SearchTokenizer getTokenizer()
    {
        return tokenizer;
    }

    /**
     * The dataType of the stored value
     */
    @Nonnull
    public final SearchDataType getDataType()
    {
        return dataType;
    }

    /**
     * Gets the map of all IDs and displays names, when using SearchDataType {@link SearchDataType#IntegerMap} or {@link SearchDataType#StringMap}
     */
    @Nonnull
    public Map<? extends Comparable<?>, String> getMapData()
    {
        // This is always empty in this class, so map types must override it to display anything.
        // With the empty map, IntegerMap shows "" and StringMap shows nothing.
        return Collections.EMPTY_MAP;
    }

    /**
     * Priority to order the SearchTags
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Gets the name used to display the criterion
     *
     * @return display name
     */
    @Nonnull
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Gets the value as would be displayed to a user.
     *
     * @param value tag value to be displayed
     * @return display value
     */
    @Nonnull
    public String getDisplayValue( Object value )
    {
        if( value == null )
        {
            return "";
        }

        switch( dataType )
        {
            case StringMap:
            {
                Map<?, String> mapData = getMapData();
                // The value is split by the tokenizer, each token is looked up, and unknown tokens
                // are dropped. For example, with {a=Alpha, b=Beta} and tokens a, x, b the result
                // is "Alpha, Beta".
                return tokenizer.tokens( value, 1 ).stream().map( mapData::get ).filter( Objects::nonNull ).collect( Collectors.joining( ", " ) );
            }
            case IntegerMap:
            {
                // A key that is not in the map is shown as "".
                return getMapData().getOrDefault( value, "" );
            }
            default:
                return value.toString();
        }
    }

    /**
     * Used in full text search
     * @return <code>false</code> SearchTag will be ignored in full text search
     */
    public boolean isIncludeInTextSearch()
    {
        return includeInTextSearch;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof SearchTag) )
        {
            return false;
        }
        return tag.equals( ((SearchTag)obj).tag );
    }

    @Override
    public int hashCode()
    {
        return tag.hashCode();
    }
}
