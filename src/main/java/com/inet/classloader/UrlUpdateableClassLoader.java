package com.inet.classloader;

import com.inet.annotations.InternalApi;
import com.inet.classloader.jnlp.BaseUpdateableClassLoader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A {@link URLClassLoader} to which libraries can be added at run time. It starts with an empty class path and asks
 * its parent first.
 */
@InternalApi
public class UrlUpdateableClassLoader extends URLClassLoader implements BaseUpdateableClassLoader {

    /**
     * Creates a new class loader.
     *
     * @param parent the parent class loader
     */
    public UrlUpdateableClassLoader(ClassLoader parent) {
        // Starts with an empty class path; URLClassLoader asks the parent first, so a class
        // present in both comes from the parent.
        super(new URL[0], parent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addUrl(URL url) {
        addURL(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL[] getUrls() {
        return getURLs();
    }
}
