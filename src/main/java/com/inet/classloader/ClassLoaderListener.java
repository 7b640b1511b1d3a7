package com.inet.classloader;

import com.inet.annotations.InternalApi;

import java.net.URL;

/**
 * Listener for the changes of an {@link UpdateableClassLoader}.
 */
@InternalApi
public interface ClassLoaderListener {

    /**
     * A library was added to the class path.
     *
     * @param url the URL of the library
     */
    void addedUrl(URL url);

    /**
     * All libraries are loaded.
     *
     * @param loader the class loader
     */
    void librariesLoaded(UpdateableClassLoader loader);

    /**
     * The class loader was closed.
     *
     * @param loader the class loader
     */
    void destroy(UpdateableClassLoader loader);
}
