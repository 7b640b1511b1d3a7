package com.inet.plugin.help;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

/**
 *  Represents a page in the help system.
 */
@InternalApi
@JsonData
public class HelpPage implements Serializable
{
    @SuppressWarnings("javadoc")
    private String key;

    @SuppressWarnings("javadoc")
    private List<HelpPage> childPages = new ArrayList<>();

    @SuppressWarnings("javadoc")
    private String title;

    private String url;

    /**
     * Transient fields are skipped by Java serialization, and on deserialization field
     * initializers do not run. A deserialized page therefore has no parent, isAlternative and
     * showInToc are false, and needShowInTocCheck is false, not true.
     */
    private  transient HelpPage parentPage;

    private  List<String> alternativeKeys = new ArrayList<>();

    private  transient boolean isAlternative;

    private transient boolean showInToc = true;

    private transient boolean needShowInTocCheck = true;

    /**
     * Creates a new HelpPage with the given key, url and title. The provided url will be used to open the HelpPage in
     * the HelpSystem.
     *
     * @param key the page's key
     * @param url the url to the HTML file as seen in the JavaHelp map file.
     * @param title the page's title
     */
    public HelpPage( String key, String url, String title )
    {
        // Only this constructor and those chaining to it reject a null key. The no-arg constructor
        // and setKey can leave key null, which is why hashCode and equals handle null.
        if( key == null )
        {
            throw new IllegalArgumentException( "key cannot be null" );
        }
        this.key = key;
        this.url = url;
        this.title = title;
    }

    /**
     * Default constructor needed for JavaBean conversion.
     */
    public HelpPage()
    {
        //needed for conversions
    }

    /**
     * Creates a new HelpPage that is not shown within the TOC with the given key and url.
     *
     * @param key the page's key
     * @param url the url to the HTML file as seen in the JavaHelp map file.
     */
    public HelpPage( String key, String url )
    {
        this( key, url, null );
        // This is set after this(...) so that pages built with only a key and url are hidden from
        // the TOC.
        this.showInToc = false;
    }

    /**
     * Creates a new HelpPage with the given key, url and title. The provided url will be used to open the HelpPage in
     * the HelpSystem.
     *
     * @param key the page's key
     * @param url the url to the HTML file as seen in the JavaHelp map file.
     * @param title the page's title
     * @param alternativeKeys keys for page aliases, page can be reached by url query if one alternative is set
     * @param showInToc should the page be shown in the TOC. default is true.
     */
    public HelpPage( String key, String url, String title, List<String> alternativeKeys, boolean showInToc )
    {
        this( key, url, title );
        // The list is deduplicated by setAlternativeKeys, so its order is not kept. A null list
        // fails in the HashSet copy.
        setAlternativeKeys( alternativeKeys );
        setShowInToc( showInToc );
    }

    /**
     * Set the new key.
     * @param key the new key
     */
    public void setKey( String key )
    {
        // hashCode and equals depend on the key, so a page stored in a hash-based collection must
        // be removed before its key changes.
        this.key = key;
    }

    /**
     * Set the new title.
     * @param title the new title
     */
    public void setTitle( String title )
    {
        this.title = title;
    }

    /**
     * Adds the specified HelpPage as child to this HelpPage. The child is appended at the end of this HelpPage's
     * child list.
     * @param page the page to be added
     */
    public void addPage( HelpPage page )
    {
        addPage( page, childPages.size() );
    }

    /**
     * Adds the specified HelpPage as child to this HelpPage at the specified position.
     *
     * @param page the page to be added
     * @param position the position where that page should be added. Note that this is this HelpPage's child page
     * position!
     */
    public void addPage( HelpPage page, int position )
    {
        // The position must be between 0 and the current child count, otherwise the list throws.
        // The parent link is set only after the insert succeeds. The page is not removed from any
        // previous parent's child list.
        childPages.add( position, page );
        page.parentPage = this;
    }

    /**
     * Returns all child pages of this HelpPage. If this HelpPage doesn't have any child pages, an
     * empty list is returned.
     * @return this HelpPage's child pages
     */
    public List<HelpPage> getChildPages()
    {
        // This returns the live list. Pages added directly to it get no parent link.
        return childPages;
    }

    /**
     * Returns the HelpPage's key. A key must be unique across all {@link HelpPage} instances within a JavaHelp
     * *.map file.
     *
     * @return the HelpPage's key.
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * Returns the URL that is used to open the HelpPage.
     *
     * @return the URL of this HelpPage which can be null.
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * Sets the url of the page.
     * @param url the url to set
     */
    public void setUrl( String url )
    {
        this.url = url;
    }

    /**
     * Returns the title of this HelpPage or null, if this HelpPage has no title.
     *
     * @return the HelpPage's title, maybe null.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Returns the HelpPage to which this HelpPage belongs. If this page is an orphan page then null is returned.
     *
     * @return the parent HelpPage of this HelpPage or null
     */
    public HelpPage getParentPage()
    {
        return parentPage;
    }

    @Override
    public String toString()
    {
        return "HelpPage@" + getKey() + '|' + getTitle() + '|' + getChildPages().size() + '|' + getUrl();
    }

    /**
     * Return the list with alternative keys.
     * @return a list of alternative keys for the current page, empty list if none is set
     */
    public List<String> getAlternativeKeys()
    {
        return alternativeKeys;
    }

    /**
     * Set the list with alternative keys.
     * @param alternativeKeys the alternative keys
     */
    public void setAlternativeKeys( List<String> alternativeKeys )
    {
        // Duplicates are dropped through the HashSet, and the resulting order follows the set, not
        // the input. For example, [a, b, a] yields two entries.
        this.alternativeKeys = new ArrayList<>( new HashSet<>( alternativeKeys ) );
    }

    /**
     * Mark or demark the page as alternative page of it's parent page.
     * @param setPageAsAlternativePage setting the page as alternative page of it's parent
     */
    public void setAlternative( boolean setPageAsAlternativePage )
    {
        isAlternative = setPageAsAlternativePage;
    }

    /**
     * Returns whether the page is marked as an alternative page of its parent
     * @return true, page is an alternative page
     */
    public boolean isAlternative()
    {
        return isAlternative;
    }

    /**
     * @return true/false if page should be shown in TOC
     */
    public boolean showInToc()
    {
        return showInToc;
    }

    /**
     * Set if page should be shown in the TOC (not visible for end user).
     * @param showInToc true/false if page is shown or not in the TOC
     */
    public void setShowInToc( boolean showInToc )
    {
        this.showInToc = showInToc;
    }

    /**
     * The system should search and check the config for the visible page. This is needed if the page could have a
     * configuration dependency.
     * @return true/false if a check should be executed to find out if the page is shown in the TOC
     */
    public boolean isNeedShowInTocCheck()
    {
        return needShowInTocCheck;
    }

    /**
     * Set if the page needs a configuration check to find out if the system is allowed to show the page in the
     * table of contents.
     * @param needShowInTocCheck true/false if check is needed.
     */
    public void setNeedShowInTocCheck( boolean needShowInTocCheck )
    {
        this.needShowInTocCheck = needShowInTocCheck;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Identity is the key alone: title, url, children and flags are ignored, so two pages with
        // the same key are equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( key == null ) ? 0 : key.hashCode() );
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        HelpPage other = (HelpPage)obj;
        if( key == null )
        {
            if( other.key != null )
                return false;
        }
        else if( !key.equals( other.key ) )
            return false;
        return true;
    }
}
