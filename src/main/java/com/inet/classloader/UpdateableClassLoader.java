package com.inet.classloader;

import com.inet.annotations.InternalApi;

import java.net.URL;

/**
 * A class loader whose class path can be extended at run time.
 *
 * @see LoaderUtils#getUpdateableClassLoader()
 */
@InternalApi
public interface UpdateableClassLoader {

    /**
     * Adds a URL or a file path to the class path. Empty values and values that are neither URL nor path are ignored.
     *
     * @param s the URL or path
     */
    void addUrlOrPath(String s);

    /**
     * Adds a library (jar, zip, dll or exe) to the class path and notifies the listeners.
     *
     * @param url the URL of the library
     */
    void addUrl(URL url);

    /**
     * Adds the libraries to the class path.
     *
     * @param urls the URLs of the libraries
     * @see #addUrl(URL)
     */
    void addUrls(URL[] urls);

    /**
     * Returns the class path.
     *
     * @return the URLs of the class path
     */
    URL[] getUrls();

    /**
     * Adds a listener that is notified about changes of this class loader.
     *
     * @param l the listener, null is ignored
     */
    void addClassLoaderListener(ClassLoaderListener l);

    /**
     * Removes a listener.
     *
     * @param l the listener
     */
    void removeClassLoaderListener(ClassLoaderListener l);

    /**
     * Closes this class loader and notifies the listeners with {@link ClassLoaderListener#destroy(UpdateableClassLoader)}.
     */
    void close();

    /**
     * Notifies the listeners that all libraries are loaded.
     */
    void fireLibrariesLoadedEvent();
}
