package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.Objects;

/**
 * Where a search match lies: a category, plus an optional property group and property. Any part
 * that is not set stays null.
 */
@JsonData
public class FilterResult
{
    private String categoryKey;

    private String categoryLabel;

    private String propertyGroupKey;

    private String propertyGroupLabel;

    private String propertyKey;

    private String propertyLabel;

    /**
     * Create a new FilterResult
     */
    public FilterResult()
    {
        // required for restore
    }

    /**
     * Creates a new FilterResult
     * 
     * @param categoryKey the category key
     * @param categoryLabel the category label
     */
    public FilterResult( String categoryKey, String categoryLabel )
    {
        // Property group and property are null until their setters are called.
        this.categoryKey = categoryKey;
        this.categoryLabel = categoryLabel;
    }

    /**
     * Set the property group key/label
     * 
     * @param propertyGroupKey the property group key
     * @param propertyGroupLabel the property group label
     */
    public void setPropertyGroup( String propertyGroupKey, String propertyGroupLabel )
    {
        this.propertyGroupKey = propertyGroupKey;
        this.propertyGroupLabel = propertyGroupLabel;
    }

    /**
     * Set the property key/label
     * 
     * @param propertyKey the property key
     * @param propertyLabel the property label
     */
    public void setProperty( String propertyKey, String propertyLabel )
    {
        this.propertyKey = propertyKey;
        this.propertyLabel = propertyLabel;
    }
    
    @Override
    public boolean equals( Object o )
    {
        // Uses instanceof, so an instance of a subclass can equal a FilterResult.
        if( !( o instanceof FilterResult ) )
        {
            return false;
        }
        FilterResult obj = (FilterResult)o;
        // All six fields must match, and null counts as equal to null.
        return Objects.equals( categoryKey, obj.categoryKey ) && Objects.equals( categoryLabel, obj.categoryLabel )
            && Objects.equals( propertyGroupKey, obj.propertyGroupKey )
            && Objects.equals( propertyGroupLabel, obj.propertyGroupLabel ) && Objects.equals( propertyKey, obj.propertyKey )
            && Objects.equals( propertyLabel, obj.propertyLabel );
    }
}
