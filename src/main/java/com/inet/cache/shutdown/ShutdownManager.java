package com.inet.cache.shutdown;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * ShutdownManager is used for register a shutdown listener and to delete files on shutdown.
 */
@InternalApi
public class ShutdownManager {

    /**
     * Used as a set: values are always null, so a finalizer equal to one already registered is
     * stored, and run, only once.
     */
    private static final Map<ShutdownFinalizer, Object> finalizers = new HashMap<>();

    private static final HashSet<String> pathsToDelete = new HashSet<>();

    private static volatile boolean shutdownInProgress = false;

    // register the shutdown hook
    static {
        try {
            Runtime.getRuntime().addShutdownHook(new ShutdownHook());
        } catch (IllegalStateException e) {
            // The hook cannot be registered once the JVM is already shutting down; only that case
            // is kept out of the log.
            if (!"Shutdown in progress".equals(e.getMessage())) {
                LogManager.getConfigLogger().error(e);
            }
            // ignore this errors if the shutdown is running
        } catch (Throwable e1) {
            LogManager.getConfigLogger().error(e1);
        }
    }

    /**
     * Adds the given finalizer to be executed on jvm shutdown.
     *
     * @param finalizer the finalizer to be executed on shutdown.
     */
    public static void add( ShutdownFinalizer finalizer )
    {
        synchronized (finalizers) {
            finalizers.put( finalizer, null );
        }
    }

    /**
     * Removes the given finalizer from the list of finalizers that will be executed on jvm shutdown.
     *
     * @param finalizer the finalizer to be removed.
     */
    public static void remove( ShutdownFinalizer finalizer )
    {
        synchronized (finalizers) {
            finalizers.remove( finalizer );
        }
    }

    /**
     * Adds the given file to the list of files to be deleted when the jvm is shutdown.
     *
     * @param file the file to be deleted on shutdown.
     */
    public static void deleteOnShutdown( File file )
    {
        deleteOnShutdown( file.getPath() );
    }

    /**
     * Adds the given path and the file that represents it to the list of files to be deleted when the jvm is shutdown.
     * Note: while the file will not be marked for deletion by the virtual machine, the file at the given path will
     * still be deleted if it exists when ShutdownManager::delete is called with path as argument.
     *
     * @param filePath the path of the file to be deleted on shutdown.
     */
    public static void deleteOnShutdown( String filePath )
    {
        synchronized (pathsToDelete) {
            pathsToDelete.add( filePath );
        }
    }

    /**
     * Removes the given file and tries to delete it.
     *
     * @param file the file to be deleted.
     */
    public static void delete( File file )
    {
        synchronized (pathsToDelete) {
            pathsToDelete.remove( file.getPath() );
        }
        // The path leaves the shutdown set first, so it is not deleted again at shutdown even if
        // this deletion fails.
        file.delete();
    }

    /**
     * Removes the file represented by the given path and tries to delete it.
     *
     * @param filePath the path of the file to be deleted.
     */
    public static void delete( String filePath )
    {
        delete( new File( filePath ) );
    }

    /**
     * Inform about shutdown progress
     *
     * @return true, when the VM is started to shut down
     */
    public static boolean isShutDownInProgress()
    {
        return shutdownInProgress;
    }

    /**
     * Shutdown hook thread called when JVM is being shutdown.
     * Executes all registered finalizers in their sorted order.
     */
    private static class ShutdownHook extends Thread
    {
        ShutdownHook()
        {
            super( "ShutdownHook" );
        }

        /** {@inheritDoc} */
        @Override
        public void run()
        {
            // Set first so finalizers and other threads already see isShutDownInProgress() return
            // true.
            shutdownInProgress = true;

            // First pass; paths that cannot be deleted yet stay in the set for the second pass
            // after the finalizers.
            deleteMarkedFiles();

            ArrayList<ShutdownFinalizer> finalizerCopy;
            synchronized (finalizers) {
                // Finalizers run on a copy outside the lock, so they may call add or remove
                // without blocking. Ones added from here on are not run.
                finalizerCopy = new ArrayList<>( finalizers.keySet() );
            }

            // Run order comes from the finalizers' compareTo.
            Collections.sort( finalizerCopy );

            for( ShutdownFinalizer finalizer : finalizerCopy ) {
                // A failing finalizer must not stop the ones after it.
                try {
                    finalizer.onShutdown();
                } catch( Throwable e ) {
                    // printStackTrace is needed because some logger do not print stacktrace
                    e.printStackTrace( System.err );
                    // log in all cases
                    LogManager.getConfigLogger().error( e );
                }
            }

            // Second pass: retries earlier failures and picks up paths marked by the finalizers.
            deleteMarkedFiles();
        }

        private void deleteMarkedFiles()
        {
            synchronized (pathsToDelete) {
                Iterator<String> it = pathsToDelete.iterator();
                while (it.hasNext()) {
                    String path = it.next();
                    if (new File( path ).delete()) {
                        // Only deleted paths leave the set; the others are kept.
                        it.remove();
                    }
                }
            }
        }
    }

}
