package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * The property for a item list with row actions
 */
@JsonData
public class ItemListConfigProperty extends ConfigProperty
{

    /**
     * One set of actions that applies to every row, not one set per row.
     */
    private ConfigRowAction[] rowActions;

    private String configActionsLabel;

    /**
     * Create a new item list
     * 
     * @param sortid the id for sort
     * @param key the id
     * @param type the type
     * @param label the label
     * @param tooltip the tooltip label
     * @param value the data
     * @param configActionsLabel the edit actions label
     * @param rowActions the actions for each row
     */
    public ItemListConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, String label,
                                   String tooltip, Object value, String configActionsLabel,
                                   ConfigRowAction... rowActions )
    {
        // Item lists never have a placeholder.
        super( sortid, key, type, label, value, tooltip, null );
        this.configActionsLabel = configActionsLabel;
        // The varargs array is stored without a copy. With no actions given it is an empty array,
        // not null.
        this.rowActions = rowActions;
    }

    /**
     * Create a new item list
     * 
     * @param sortid the id for sort
     * @param key the id
     * @param type the type
     * @param value the data
     * @param configActionsLabel the edit actions label
     * @param rowActions the actions for each row
     */
    public ItemListConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, Object value,
                                   String configActionsLabel, ConfigRowAction... rowActions )
    {
        // Label and tooltip stay null.
        this( sortid, key, type, null, null, value, configActionsLabel, rowActions );
    }

    /**
     * @return the rowActions the actions per row
     */
    public ConfigRowAction[] getRowActions()
    {
        return rowActions;
    }

    /**
     * @return the label for the actions header
     */
    public String getConfigActionsLabel()
    {
        return configActionsLabel;
    }
}
