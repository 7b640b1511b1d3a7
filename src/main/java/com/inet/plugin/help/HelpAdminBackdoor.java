package com.inet.plugin.help;

import com.inet.annotations.InternalApi;

import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>DO NOT USE THIS CLASS IN PRODUCTIVE CODE. THIS IS AN INTERNAL API.</p>
 */
@InternalApi
public interface HelpAdminBackdoor
{
    /**
     * Return the resource for the help page of the given key under the currently used help pages folder.
     *
     * @param key the key to find the page for
     * @return the help page or 404 page if no help page is available
     */
    public URL getResource( String key );

    /**
     * Returns a list with all root help pages in the provided language
     *
     * @param locale the desired locale, if not found fallback page is returned
     * @return the page list
     */
    public List<HelpPage> getRootHelpPages( Locale locale );

    /**
     * Returns the content as text of the help page specified by the provided key in the desired locale
     *
     * @param locale the planned language, if not found fallback page is returned
     * @param key the key to identify the page
     * @return the text content or null if not existent
     */
    default public String getHelpPageContent( Locale locale, String key )
    {
        // This overload always passes withScripts as false, so the content comes back without
        // scripts.
        return getHelpPageContent( locale, key, false );
    }

    /**
     * Returns the content as text of the help page specified by the provided key in the desired locale
     *
     * @param locale the planned language, if not found fallback page is returned and the second argument is true
     * @param key the key to identify the page
     * @param withScripts if the method should return scripts
     * @return the text content or null if not existent
     */
    public String getHelpPageContent( Locale locale, String key, boolean withScripts );

    /**
     * Returns the page key for the given url.
     * @param url the url to find the page for
     * @param locale search in the defined language first, if not found try the default pages as fallback
     * @return the key for the page or null if not found.
     */
    public String getPageKeyForUrl( String url, Locale locale );

    /**
     * Searching the given locale for the given term.
     *
     * @param locale the matching locale
     * @param term the term to search for
     * @return the search result
     */
    public HelpSearchResult search( @Nonnull Locale locale, @Nullable String term );

    /**
     * Return a help page with the given key or the default help page if there is no such page.
     *
     * @param locale the desired locale
     * @param key the page key
     * @return the page or the default page if it does not exists
     */
    public HelpPage getHelpPageForKey( @Nonnull Locale locale, @Nonnull String key );

    /**
     * Add a new page to the help. Use this method if you add a page that is not within any help set.
     *
     * @param key the page key
     * @param file the help page source
     */
    public void addPage( String key, URL file );
}
