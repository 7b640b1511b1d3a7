/*
 * Builds a search view of a configuration structure: the parent constructor builds the full tree,
 * then this constructor walks groups, categories, property groups and properties through the
 * parent's getters and keeps only branches whose labels or values contain every search term. A
 * matching category or property group keeps its whole content. Otherwise only the matching
 * properties are kept, and empty branches are dropped. Each hit is also recorded as a
 * FilterResult. The overridden getters then serve the filtered maps, so the structure is fixed
 * once the constructor returns.
 */
package com.inet.config.structure;

import com.inet.config.Configuration;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.FilterResult;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.TreeConfigPropertyNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A structure with the properties of the given configuration, filtered by a search phrase. This structure is intended
 * to show search results in a filtered navigation.
 * <p>
 * Only the access methods for groups, categories, property groups and properties are filtered. The status of the
 * properties should not be modified because this will change the configuration with which this structure was
 * initialized.
 */
public class FilteredConfigStructure extends ConfigStructure
{

    /**
     * Kept groups, in the order the parent's getGroups returned them; unlike the other getters,
     * getGroups does not sort this list.
     */
    @Nonnull
    private final List<ConfigGroup> groups = new ArrayList<>();
    /**
     * Kept categories per group key; only groups present in the groups list have an entry.
     */
    private final Map<String, List<ConfigCategory>> categoriesByGroupKey = new HashMap<>();
    /**
     * Kept property groups per category key; a matched category may map to an empty list.
     */
    private final Map<String, List<ConfigPropertyGroup>> propertyGroupsByCategoryKey = new HashMap<>();
    /**
     * Kept properties per property group key; for a matched category or group this is the parent's
     * full list for that group.
     */
    private final Map<String, List<ConfigProperty>> propertiesByPropertyGroupKey = new HashMap<>();
    /**
     * One entry per hit, in traversal order; a matching property inside a matched category or
     * group still gets its own entry.
     */
    private final List<FilterResult> filterResults = new ArrayList<>();

    /**
     * Creates a new instance.
     * <p>
     * 
     * @param configuration the configuration, it should not be modified
     * @param locale the language to which translations are made
     * @param advanced true to initialize the values from the configuration, false to get the default values
     * @param values the current configuration values (no SystemValues) or null
     * @param filterPhrase phrase to filter by
     * @param configProvider (optional) the provider to get the configuration if loading properties requires updating
     *            this Configuration
     */
    public FilteredConfigStructure( @Nonnull Configuration configuration, @Nonnull Locale locale, boolean advanced,
            @Nullable Properties values, String filterPhrase, @Nullable ConfigurationProvider configProvider )
    {
        // The parent must build the full structure first, because the loop below reads it through
        // super getters and so bypasses the filtered overrides in this class.
        super( configuration, locale, advanced, values, configProvider );

        // Lowercase search terms; a null phrase yields no terms, so containsAllTerms is true for
        // every text and nothing is dropped except condition-excluded entries.
        final String[] searchFor = loadCategories( filterPhrase );

        for( ConfigGroup grp : super.getGroups() )
        {
            List<ConfigCategory> categories = new ArrayList<>();
            for( ConfigCategory cat : super.getCategories( grp.getKey() ) )
            {
                // Only conditions whose condition is the constant TRUE or FALSE are kept; their
                // keys mark property groups and properties that must produce no hit and no entry.
                List<ConfigConditionAction> lstCatConditions = super.getConditions( cat.getKey() );
                Stream<ConfigConditionAction> strmCatConditions = lstCatConditions.stream();
                List<ConfigConditionAction> lstConditions = strmCatConditions.filter( c -> c.getCondition() == ConfigCondition.TRUE
                    || c.getCondition() == ConfigCondition.FALSE ).collect( Collectors.toList() );
                ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();

                // A category whose label contains every term keeps all of its property groups
                // below, even those with no matching property.
                boolean matchC = containsAllTerms( searchFor, cat.getLabel() );
                if( matchC )
                {
                    filterResults.add( new FilterResult( cat.getKey(), cat.getLabel() ) );
                }
                for( ConfigPropertyGroup propGrp : super.getPropertyGroups( cat.getKey() ) )
                {

                    Stream<ConfigConditionAction> strm0 = lstConditions.stream();
                    // this group is only rendered if cat 1:1 rendered
                    // [t] and no filter result are returned
                    if( strm0.anyMatch( c -> c.getKey().equals( propGrp.getKey() ) ) )
                    {
                        continue;
                    }

                    // Stays null unless the category or the group matched; in that case the group
                    // keeps the parent's complete property list.
                    List<ConfigProperty> properties = null;

                    boolean matchG = containsAllTerms( searchFor, propGrp.getLabel() );
                    if( matchC || matchG )
                    {
                        if( matchG )
                        {
                            FilterResult result = new FilterResult( cat.getKey(), cat.getLabel() );
                            result.setPropertyGroup( propGrp.getKey(), propGrp.getLabel() );
                            filterResults.add( result );
                        }
                        properties = super.getProperties( propGrp.getKey() );
                    }
                    if( properties == null )
                    {
                        properties = new ArrayList<>();
                    }

                    // Every property is still tested, even inside a matched category or group, so
                    // that each property hit is listed as its own FilterResult.
                    for( ConfigProperty p : super.getProperties( propGrp.getKey() ) )
                    {
                        String filterText = p.getLabel();
                        boolean matchProperty = false;
                        if( filterText != null )
                        {
                            // search for full match
                            matchProperty = containsAllTerms( searchFor, filterText );
                        }
                        // root property on boolean has no label but a postText
                        if( !matchProperty && p instanceof BooleanConfigProperty )
                        {
                            // When the label is missing or does not match, a boolean property's
                            // post text is tried, and filterText becomes that post text even if it
                            // is null.
                            filterText = ( (BooleanConfigProperty)p ).getPostText();
                            matchProperty = containsAllTerms( searchFor, filterText );
                        }

                        if( filterText == null )
                        {
                            // Replacing null with an empty string keeps the value suffix readable;
                            // a property with no text whose select option "HTTPS" matches gives ":
                            // HTTPS".
                            filterText = "";
                        }
                        if( !matchProperty )
                        {
                            // search in the value of the property
                            String propertyLabel = findPropertyMatch( searchFor, p );
                            if( propertyLabel != null )
                            {
                                matchProperty = true;

                                filterText += ": " + propertyLabel;
                            }
                        }
                        // this property is only rendered if prop 1:1 rendered
                        // [t] and no filter result are returned
                        Stream<ConfigConditionAction> strm1 = lstConditions.stream();
                        // The single & evaluates both operands. A hit is only recorded when the
                        // property is not the target of a constant condition.
                        if( matchProperty & !strm1.anyMatch( c -> c.getKey().equals( p.getKey() ) ) )
                        {
                            FilterResult result = new FilterResult( cat.getKey(), cat.getLabel() );
                            result.setProperty( p.getKey(), filterText );
                            filterResults.add( result );
                            // When the category or group matched, the list already holds every
                            // property, so adding the property again would duplicate it.
                            if( !matchC && !matchG )
                            {
                                properties.add( p );
                            }
                        }
                    }
                    // A matched category keeps every unexcluded property group, even one with no
                    // properties.
                    if( matchC || properties.size() > 0 )
                    {
                        propertiesByPropertyGroupKey.put( propGrp.getKey(), properties );
                        propertyGroups.add( propGrp );
                    }
                }
                // A category survives if it matched or still has at least one property group.
                if( matchC || propertyGroups.size() > 0 )
                {
                    propertyGroupsByCategoryKey.put( cat.getKey(), propertyGroups );
                    categories.add( cat );
                }
            }
            // A group is kept only if at least one of its categories survived; a group label
            // itself is never searched.
            if( categories.size() > 0 )
            {
                categoriesByGroupKey.put( grp.getKey(), categories );
                groups.add( grp );
            }
        }
    }

    /**
     * The filtered groups.
     */
    @Override
    @Nonnull
    public List<ConfigGroup> getGroups()
    {
        return groups;
    }

    /**
     * The filtered categories.
     * <p>
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<ConfigCategory> getCategories( String groupKey )
    {
        // An unknown key gives a new empty list that is not stored; a known key gives the stored
        // list, which is sorted in place on each call.
        List<ConfigCategory> l = categoriesByGroupKey.get( groupKey );
        if( l == null )
        {
            l = new ArrayList<>();
        }
        Collections.sort( l );
        return l;
    }

    /**
     * The filtered property groups.
     * <p>
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<ConfigPropertyGroup> getPropertyGroups( String categoryKey )
    {
        // Same lookup as getCategories: the stored list is sorted in place, or a fresh empty list
        // is returned for a missing key.
        List<ConfigPropertyGroup> l = propertyGroupsByCategoryKey.get( categoryKey );
        if( l == null )
        {
            l = new ArrayList<>();
        }
        Collections.sort( l );
        return l;
    }

    /**
     * The filtered properties.
     * <p>
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<ConfigProperty> getProperties( String propertyGroupKey )
    {
        // Same lookup as getCategories, applied to the properties of a property group.
        List<ConfigProperty> l = propertiesByPropertyGroupKey.get( propertyGroupKey );
        if( l == null )
        {
            l = new ArrayList<>();
        }
        Collections.sort( l );
        return l;
    }

    /**
     * Access to the filterResult.
     *
     * @return the filterResult
     */
    public List<FilterResult> getFilterResult()
    {
        // Returns the live list, filled once by the constructor.
        return filterResults;
    }

    /**
     * Lowercases the text and splits it at each single whitespace character; null gives an empty
     * array.
     */
    private static String[] loadCategories( String filterPhrase )
    {
        if( filterPhrase == null )
        {
            return new String[]
            {};
        }
        return filterPhrase.toLowerCase().split( "\\s" );
    }

    /**
     * True when each search term is a substring of at least one word of the text; e.g. terms
     * "mail","serv" against "Mail Server Settings" match "mail" and "server". A term cannot span
     * two words.
     */
    private static boolean containsAllTerms( String[] searchPhrase, String filterByText )
    {
        String[] emptySearch = loadCategories( filterByText );
        all: for( String search : searchPhrase )
        {
            boolean any = false;
            for( String string : emptySearch )
            {
                if( string.contains( search ) )
                {
                    any = true;
                    break;
                }
            }
            // A null text has no words, so any term makes the result false; with no terms at all
            // the result is true.
            if( !any )
            {
                return false;
            }
            continue all;
        }
        return true;
    }

    private static String findPropertyMatch( String[] searchFor, ConfigProperty p )
    {
        // Returns the matching text from the property's value or value choices, or null when
        // nothing matches.
        Object value = p.getValue();
        switch( p.getType() )
        {
            default:
                // Tree values are searched on labels across the whole tree first, and on
                // descriptions only when no label anywhere matches.
                if( value instanceof TreeConfigPropertyNode )
                {
                    TreeConfigPropertyNode node = (TreeConfigPropertyNode)value;
                    String label = findNodeMatch( searchFor, node, false );
                    if( label == null )
                    {
                        label = findNodeMatch( searchFor, node, true );
                    }
                    return label;
                }
                else if( p instanceof SelectConfigProperty )
                {
                    SelectConfigProperty select = (SelectConfigProperty)p;
                    // An option without a label is searched by its key, and the returned text is
                    // the matched label or key.
                    for( LocalizedKey option : select.getOptions() )
                    {
                        String label = option.getLabel();
                        if( label == null )
                        {
                            label = option.getKey();
                        }
                        if( containsAllTerms( searchFor, label ) )
                        {
                            return label;
                        }
                    }
                }
                else if( p instanceof TableConfigProperty )
                {
                    TableConfigProperty tableProperty = (TableConfigProperty)p;
                    ConfigProperty[] columns = tableProperty.getColumns();
                    // Table properties are searched by column label, falling back to the column
                    // key.
                    for( ConfigProperty column : columns )
                    {
                        String columnLabel = column.getLabel();
                        if( columnLabel == null )
                        {
                            columnLabel = column.getKey();
                        }
                        if( containsAllTerms( searchFor, columnLabel ) )
                        {
                            return columnLabel;
                        }
                    }

                }
                break;

            case "SimpleText":
                // SimpleText values are cast to String, so they must be a String or null; a null
                // value never matches when there are search terms.
                String text = (String)value;
                if( containsAllTerms( searchFor, text ) )
                {
                    return text;
                }
                break;
        }
        return null;
    }

    /**
     * Depth-first search over the node's children: each child is tested before its own subtree,
     * and the first hit is returned. The search flag selects descriptions (true) or labels (false)
     * for the whole walk.
     */
    private static String findNodeMatch( String[] searchFor, TreeConfigPropertyNode node, boolean search )
    {
        for( TreeConfigPropertyNode child : node )
        {
            if( search )
            {
                // search in description
                Object layoutData = child.getDetails();
                if( layoutData instanceof Map )
                {
                    // The description is read from the "description" entry of the child's details
                    // map and must be a String.
                    String filterText = (String)( (Map<?, ?>)layoutData ).get( "description" );
                    if( containsAllTerms( searchFor, filterText ) )
                    {
                        // cut beginning of text to have the search phrase in the text and at the beginning
                        String firstLower = searchFor[0];
                        String textLower = filterText.toLowerCase();
                        int firstIn = textLower.indexOf( firstLower );
                        if( firstIn > 10 )
                        {
                            int startWord = textLower.lastIndexOf( ' ', firstIn );
                            if( startWord > 3 )
                            {
                                startWord = textLower.lastIndexOf( ' ', startWord - 1 );
                                if( startWord > 3 )
                                {
                                    filterText = "... " + filterText.substring( startWord + 1 );

                                }
                            }
                        }

                        // Caps the snippet at 100 characters, counting any "... " prefix: 97
                        // characters plus "...".
                        if( filterText.length() > 100 )
                        {
                            filterText = filterText.substring( 0, 97 ) + "...";
                        }

                        return filterText;
                    }
                }

            }
            else
            { // search in label
                String filterText = child.getLabel();
                if( containsAllTerms( searchFor, filterText ) )
                {
                    return filterText;
                }
            }

            // Recurses with the same mode, so labels and descriptions are never mixed within one
            // pass.
            String label = findNodeMatch( searchFor, child, search );
            if( label != null )
            {
                return label;
            }
        }
        return null;
    }

}
