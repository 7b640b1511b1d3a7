package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The property for a table
 */
@JsonData
public class TableConfigProperty extends ConfigProperty
{

    /**
     * Column definitions, each described by a ConfigProperty.
     */
    private ConfigProperty[] columns;

    private int[] columnSizes;

    private ConfigAction[] actions;

    private String configActionsLabel;

    /**
     * Create a new table
     * 
     * @param sortid the id for sort
     * @param key the id
     * @param type the type
     * @param label the label
     * @param tooltip the tooltip label
     * @param data the data
     * @param columns the columns infos
     * @param actions the actions
     * @param configActionsLabel the edit actions label
     */
    public TableConfigProperty( int sortid,
                                @Nonnull String key,
                                @Nonnull String type,
                                String label,
                                String tooltip,
                                List<String[]> data,
                                ConfigProperty[] columns,
                                ConfigAction[] actions,
                                String configActionsLabel )
    {
        // Passes null column sizes, so every column gets the default size.
        this( sortid, key, type, label, tooltip, data, columns, null, actions, configActionsLabel );
    }

    /**
     * Create a new table
     * 
     * @param sortid the id for sort
     * @param key the id
     * @param type the type
     * @param label the label
     * @param tooltip the tooltip label
     * @param data the data
     * @param columns the columns infos
     * @param columnSizes the size of the columns see {@link #getColumnSizes()}
     * @param actions the actions
     * @param configActionsLabel the edit actions label
     */
    public TableConfigProperty( int sortid,
                                @Nonnull String key,
                                @Nonnull String type,
                                String label,
                                String tooltip,
                                List<String[]> data,
                                ConfigProperty[] columns,
                                int[] columnSizes,
                                ConfigAction[] actions,
                                String configActionsLabel )
    {
        // The type gets a "Table" prefix, so "X" becomes "TableX". The rows become the property
        // value, and a table never has a placeholder.
        super( sortid, key, "Table" + type, label, data, tooltip, null );
        // Arrays are stored without a copy, and the sizes are not checked here.
        this.columnSizes = columnSizes;
        this.columns = columns;
        this.actions = actions;
        this.configActionsLabel = configActionsLabel;
    }

    /**
     * @return the column
     */
    public ConfigProperty[] getColumns()
    {
        return columns;
    }

    /**
     * @return the actions
     */
    public ConfigAction[] getActions()
    {
        return actions;
    }

    /**
     * @return the label for the actions header
     */
    public String getActionsLabel()
    {
        // Same role as getConfigActionsLabel in ItemListConfigProperty, under a different name.
        return configActionsLabel;
    }

    /**
     * Return the size a column or -1 if a column has the default size. All size set must be bigger then 0
     * @return the int array with the sizes or null if all columns have the default size
     */
    public int[] getColumnSizes()
    {
        return columnSizes;
    }
}
