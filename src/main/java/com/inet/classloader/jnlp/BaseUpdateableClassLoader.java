package com.inet.classloader.jnlp;

import com.inet.annotations.InternalApi;

import java.net.URL;

/**
 * A {@link ClassLoader} to which libraries can be added at run time. Implementations must extend {@link ClassLoader}.
 * If the class loader that loaded the server implements this interface, it is used directly as base of the updateable
 * class loader.
 */
@InternalApi
public interface BaseUpdateableClassLoader {

    /**
     * Adds a library to the class path.
     *
     * @param url the URL of the library
     */
    void addUrl(URL url);

    /**
     * Returns the class path.
     *
     * @return the URLs of the class path
     */
    URL[] getUrls();
}
