package com.inet.usersandgroups.api.takeout;

/**
 * Holds data which can be rendered as table in a takeout summary or group
 *
 * <p>
 * A table which can display data as for example strings
 */
public class TextTakeoutDataEntry extends AbstractTakeoutDataEntry {

    private String label;

    private static final TakeoutDataType type = TakeoutDataType.text;

    private String[] data;

    /**
     * @param label the label which should be rendered with the data
     * @param data the data to render
     */
    public TextTakeoutDataEntry( String label, String... data ) {
        this.label = label;
        // The varargs array is kept as is and returned by getData. Calling with no data gives an
        // empty array, and an array passed in explicitly stays shared with the caller.
        this.data = data;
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
