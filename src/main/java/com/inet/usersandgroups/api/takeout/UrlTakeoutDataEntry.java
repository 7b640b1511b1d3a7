package com.inet.usersandgroups.api.takeout;

/**
 * Holds data which can be rendered as url or download link in a takeout summary or group
 */
public class UrlTakeoutDataEntry extends AbstractTakeoutDataEntry {

    private String label;

    private static final TakeoutDataType type = TakeoutDataType.url;

    private String[] data;

    /**
     * Tells whether data holds absolute paths or only URL snippets.
     */
    private boolean absolut;

    /**
     * @param label the label which should be rendered with the data
     * @param absolut true if the data contains an absolute path
     * @param data the url(snippet) to render
     */
    public UrlTakeoutDataEntry( String label, boolean absolut, String... data ) {
        this.label = label;
        this.absolut = absolut;
        // The varargs array is kept and returned as is, so an array passed in explicitly stays
        // shared with the caller. Calling with no data gives an empty array.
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

    /**
     * @return true if the data contains an absolute path
     */
    public boolean isAbsolut() {
        return absolut;
    }
}
