package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An action that adds or edits a row of an {@link ItemListConfigProperty}. The row is edited in a dialog with its own
 * category, property groups and properties.
 */
@JsonData
public class ConfigRowAction
{
    @Nonnull
    private final ConfigAction action;

    @Nullable
    private final ConfigCondition enableCondition;

    @Nullable
    private final ConfigCategory category;

    @Nullable
    private final List<ConfigPropertyGroup> propertyGroups;

    /**
     * Keyed by the key of a property group from propertyGroups; each list holds the properties
     * shown in that group of the dialog.
     */
    @Nullable
    private final Map<String, List<ConfigProperty>> properties;

    @Nullable
    private final List<ConfigConditionAction> conditions;

    /**
     * Not set by the constructor, so it stays false until setAddMultipleEntriesAllowed is called.
     */
    private boolean addMultipleEntriesAllowed;

    /**
     * Create new row action
     * 
     * @param action the action
     * @param enableCondition the condition that a row must meet to be edited by this action, or null
     * @param category the category of the dialog, or null if the action has no dialog
     * @param propertyGroups the property groups of the dialog
     * @param properties the properties of the dialog by the key of their property group
     * @param conditions the conditions of the properties
     */
    public ConfigRowAction( @Nonnull ConfigAction action, @Nullable ConfigCondition enableCondition, @Nullable ConfigCategory category,
                            @Nullable List<ConfigPropertyGroup> propertyGroups, @Nullable Map<String, List<ConfigProperty>> properties,
                            @Nullable List<ConfigConditionAction> conditions )
    {
        // The lists and the map are stored as passed, so later changes by the caller show up in
        // this action.
        this.action = action;
        this.enableCondition = enableCondition;
        this.category = category;
        this.propertyGroups = propertyGroups;
        this.properties = properties;
        this.conditions = conditions;
    }

    /**
     * @return the condition that a row must meet to be edited by this action
     */
    @Nullable
    public ConfigCondition getEnableCondition()
    {
        // Null means every row can be edited by this action.
        return enableCondition;
    }

    /**
     * @return the properties of the dialog by the key of their property group
     */
    @Nullable
    public Map<String, List<ConfigProperty>> getProperties()
    {
        return properties;
    }

    /**
     * @param allowed true if the action can add more than one row
     */
    public void setAddMultipleEntriesAllowed( boolean allowed )
    {
        this.addMultipleEntriesAllowed = allowed;
    }
}
