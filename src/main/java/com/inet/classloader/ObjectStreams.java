package com.inet.classloader;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Caching implementation of {@link java.io.ObjectOutputStream} and
 * {@link java.io.ObjectInputStream} for transparent serialization with proper class loaders.
 */
@InternalApi
public abstract class ObjectStreams {

    /**
     * Classes by name, collected while writing and resolving.
     */
    private static final ConcurrentMap<String, Class<?>> classCache = new ConcurrentHashMap<>();

    private ObjectStreams() {
    }

    /**
     * Caching implementation of {@code ObjectOutputStream}.
     */
    @SuppressWarnings("javadoc")
    public static class CacheObjectOutputStream extends ObjectOutputStream {

        /**
         * Create a new instance.
         *
         * @param out the actual output stream
         * @throws IOException if an error occurs during initialization
         */
        public CacheObjectOutputStream(OutputStream out) throws IOException {
            super(out);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
            Class<?> cls = desc.forClass();
            // Bootstrap classes have a null loader and are skipped. Only classes from a concrete
            // loader are remembered for later resolving.
            if (cls.getClassLoader() != null) {
                // The cache is keyed by name only, so the first class written under a name wins
                // and a same-named class from another loader is never stored.
                classCache.putIfAbsent(cls.getName(), cls);
            }
            super.writeClassDescriptor(desc);
        }

    }

    /**
     * Caching implementation of {@code ObjectInputStream}.
     */
    public static class CacheObjectInputStream extends ObjectInputStream {

        private Class<?> lastResolved;

        /**
         * Create a new instance.
         *
         * @param in the actual input stream
         * @throws IOException if an error occurs during initialization
         */
        public CacheObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // The static cache is consulted before default resolution, so a cached class shadows
            // what the default lookup would find, for every stream.
            Class<?> cached = classCache.get(desc.getName());
            if (cached != null) {
                lastResolved = cached;
                return cached;
            }
            try {
                // Updated only on success, so after a failure it still holds the previously
                // resolved class.
                return lastResolved = super.resolveClass(desc);
            } catch (ClassNotFoundException e) {
                try {
                    String name = desc.getName();
                    // The fallback runs only when default resolution fails. Its result is cached
                    // for all later streams.
                    Class<?> loaded = LoaderUtils.classForName(name, null);
                    classCache.put(name, loaded);
                    return lastResolved = loaded;
                } catch (Throwable ignore) {
                    // ignore any exception and report the ClassNotFoundException of super.resolveClass
                }
                throw e;
            }
        }

        /**
         * @return latest resolved class
         */
        public Class<?> lastResolvedClass() {
            // Null until the first class of this stream has been resolved.
            return lastResolved;
        }
    }
}
