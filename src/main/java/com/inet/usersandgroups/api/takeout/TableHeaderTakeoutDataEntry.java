package com.inet.usersandgroups.api.takeout;

/**
 * Holds data which can be rendered as a single table header under a takeout provider or group
 */
public class TableHeaderTakeoutDataEntry extends AbstractTakeoutDataEntry {

    private String label;

    private static final TakeoutDataType type = TakeoutDataType.tableheader;

    private String[] data;

    /**
     * @param label the label which should be rendered with the data
     * @param data the data to render
     */
    public TableHeaderTakeoutDataEntry( String label, String data ) {
        this.label = label;
        // A header always holds exactly one data element, even when the given string is null.
        // getData returns this same array, so writes into it change the entry.
        this.data = new String[] { data };
    }

    /* (non-Javadoc)
     * @see com.inet.usersandgroups.api.takeout.AbstractTakeoutDataEntry#getLabel()
     */
    @Override
    public String getLabel() {
        return label;
    }

    /* (non-Javadoc)
     * @see com.inet.usersandgroups.api.takeout.AbstractTakeoutDataEntry#getData()
     */
    @Override
    public String[] getData() {
        return data;
    }

    /* (non-Javadoc)
     * @see com.inet.usersandgroups.api.takeout.AbstractTakeoutDataEntry#getType()
     */
    @Override
    public TakeoutDataType getType() {
        return type;
    }
}
