package com.inet.classloader;

import com.inet.classloader.jnlp.BaseUpdateableClassLoader;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * This class is a wrapper with the funcationality of the URLClassLoader to
 * offer the modifing of its base classpath.<br>
 * When creating an instance of this <code>UpdateableClassLoader</code> the
 * specified parent classloader will be used as parent of this
 * <code>UpdateableClassLoader</code>
 * <p>
 * Not thread safe!
 */
public class UpdateableClassLoaderImpl extends ClassLoader implements UpdateableClassLoader {

    /**
     * Not synchronized. Notifications walk this list by index, so a listener added during a
     * notification is also called in that same round.
     */
    private ArrayList<ClassLoaderListener> listeners = new ArrayList<ClassLoaderListener>();

    private final BaseUpdateableClassLoader baseLoader;

    /**
     * Creates a new Instance of this <code>UpdateableClassLoader</code> by the
     * parent BaseUpdateableClassLoader.
     *
     * @param parent
     *            the parent
     */
    public UpdateableClassLoaderImpl(BaseUpdateableClassLoader parent) {
        // The cast fails with ClassCastException unless the base extends ClassLoader, which
        // BaseUpdateableClassLoader requires of its implementations.
        super((ClassLoader)parent);
        this.baseLoader = parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // Every lookup goes to the base loader, so libraries added later through addUrl are found;
        // this loader never defines classes itself.
        return ((ClassLoader)baseLoader).loadClass(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getResource(String name) {
        return ((ClassLoader)baseLoader).getResource(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return ((ClassLoader)baseLoader).getResources(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addUrlOrPath(String s) {
        if (s == null || s.trim().length() == 0) {
            return;
        }
        URL url = null;
        try {
            // A URL is tried first; a path such as C:\lib\a.jar throws here for the unknown
            // protocol "c" and is then taken as a file.
            url = new URL(s);
        } catch (MalformedURLException e) {
            // not a URL, try it as a file path
        }
        if (url == null) {
            try {
                url = new File(s).toURI().toURL();
            } catch (MalformedURLException e) {
                // neither URL nor path
            }
        }
        if (url != null) {
            addUrl(url);
        } else {
            Logger logger = LogManager.getConfigLogger();
            if (logger.isDebug()) {
                logger.debug("[UpdateableClassLoader]  url or path \"" + s + "\" could not be found");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addUrl(URL url) {
        // Only paths ending in these lower-case extensions are added; directories, ".JAR" and
        // everything else are dropped without a log entry.
        String path = url.getPath();
        if (path.endsWith(".jar") || path.endsWith(".zip") || path.endsWith(".dll") || path.endsWith(".exe")) {
            // A missing local file is skipped, while non-file URLs are added without any check.
            if ("file".equals(url.getProtocol()) && !IOFunctions.getFile(url).exists()) {
                return;
            }
            baseLoader.addUrl(url);
            Logger logger = LogManager.getConfigLogger();
            if (logger.isDebug()) {
                logger.debug("[UpdateableClassLoader] adding " + url);
            }
            // Listeners run after the base loader holds the URL, so getUrls already contains it
            // when they are called.
            notifyAddedUrl(url);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addUrls(URL[] urls) {
        for (int i = 0; i < urls.length; i++) {
            addUrl(urls[i]);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL[] getUrls() {
        return baseLoader.getUrls();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addClassLoaderListener(ClassLoaderListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeClassLoaderListener(ClassLoaderListener l) {
        listeners.remove(l);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        try {
            // Only a URLClassLoader base is closed; listeners still get destroy when closing
            // fails.
            if (baseLoader instanceof URLClassLoader) {
                ((URLClassLoader)baseLoader).close();
            }
        } catch (IOException e) {
            LogManager.getConfigLogger().error(e);
        }
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).destroy(this);
        }
    }

    /**
     * Helper method to notify all listeners that the given url was added.
     *
     * @param pURL
     *            the url that has been added
     */
    private void notifyAddedUrl(URL pURL) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).addedUrl(pURL);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fireLibrariesLoadedEvent() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).librariesLoaded(this);
        }
    }
}
