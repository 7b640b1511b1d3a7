/*
 * Finds the application's root directory from the place the BaseLocator class was loaded from. The
 * code source URL is cached, a jar: URL is reduced to the jar file's own URL, and a file: URL is
 * turned into a File whose layout decides the root: the parent of a classes directory, or the
 * grandparent of a jar or dll in a recognised folder. Inside a web application with a servlet
 * context, the web root "/" is returned instead. Every failure and every unknown layout ends with
 * the working directory from user.dir.
 */
package com.inet.classloader;

import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.fs.ServletResourceFile;
import com.inet.shared.servlet.ServletUtils;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.servlet.ServletContext;

/**
 * Obtains a file location that is the root of the current Clear Reports Application.
 */
public class BaseLocator {

    /**
     * One flag serves every failure branch, and getAndSet(true) returns false only on its first
     * call, so only the first unresolved case in the JVM logs its messages.
     */
    private static final AtomicBoolean warnedUnresolved = new AtomicBoolean(false);

    /**
     * Use caching = use reflection only one time
     */
    private static URL baseUrl;

    /**
     * Gets the base directory of the application. If the base directory could not resolved normally should not return
     * null but the current working directory.
     *
     * @return the base directory of the application
     */
    @Nonnull
    public static final ResourceFile getBaseDirectory()
    {
        Logger configLogger = LogManager.getConfigLogger();
        try {
            URL url;
            if (baseUrl == null) {
                // Set on the first call and reused on later ones, so the protection domain is
                // looked up once.
                baseUrl = BaseLocator.class.getProtectionDomain().getCodeSource().getLocation();
            }
            url = baseUrl;
            configLogger.debug( "BaseLocator - base URL: " + url );

            // A web application's servlet context is used only when one is available; without one
            // the URL goes through the same file-based resolution as any other.
            if (url.toString().contains( "WEB-INF/lib" )) {
                ServletContext servletContext = ServletUtils.getServletContext();
                if (servletContext != null) {
                    return new ServletResourceFile( servletContext, "/" );
                }
            }

            if ("jar".equals( url.getProtocol() )) {
                // For a URL such as jar:file:/opt/app/lib/x.jar!/ this yields
                // file:/opt/app/lib/x.jar, so the protocol check below sees a file: URL.
                JarURLConnection jarConnection = (JarURLConnection)url.openConnection();
                url = jarConnection.getJarFileURL();
            }

            if (!"file".equals( url.getProtocol() )) {
                if (!warnedUnresolved.getAndSet( true )) {
                    configLogger.debug( "Could not resolve application location in file system."
                        + " This will disable ad hoc internal layouts and some remote designer features." );
                    configLogger.debug( "Resolved location was: " + url );
                }
                return new FileResourceFile( System.getProperty( "user.dir" ) );
            }

            URL url2;
            File file;
            try {
                // Any exception while rebuilding the URL or converting it to a File falls back to
                // user.dir.
                url2 = new URL( url.toString() );
                file = IOFunctions.getFile( url2 );
            } catch (Exception e) {
                if (!warnedUnresolved.getAndSet( true )) {
                    configLogger.error( "Could not resolve application location. "
                        + "This will disable ad hoc internal layouts and some remote designer features." );
                    configLogger.error( e );
                }
                return new FileResourceFile( System.getProperty( "user.dir" ) );
            }
            if (!file.exists()) {
                if (!warnedUnresolved.getAndSet( true )) {
                    configLogger.error( "Could not resolve application location in file system, resolved location is invalid."
                        + " This will disable ad hoc internal layouts and some remote designer features." );
                    configLogger.debug( "Resolved location was: " + file );
                }
                return new FileResourceFile( System.getProperty( "user.dir" ) );
            }

            // class files in a "classes" directory: use the parent of that directory
            if (file.getName().endsWith( ".class" )) {
                String path = file.getAbsolutePath();
                // Removes the separator, the class name as a path and the extension. For
                // /app/classes/com/inet/classloader/BaseLocator.class the class name has 32
                // characters, so 32 + 6 + 1 = 39 characters are cut, leaving /app/classes.
                int pos = path.length() - BaseLocator.class.getName().length() - ".class".length() - 1;
                String base = path.substring( 0, pos );
                if (base.endsWith( "classes" )) {
                    // Cutting the 7 characters of "classes" leaves /app/, which becomes the base.
                    pos -= "classes".length();
                    base = path.substring( 0, pos );
                    return new FileResourceFile( new File( base ) );
                }
            }

            if (file.isDirectory() || file.getName().endsWith( ".class" )) {
                // class files in a directory without a known base directory
                if (configLogger.isDebug()) {
                    // This debug output is not gated by warnedUnresolved, so it is written on
                    // every call that reaches this branch.
                    configLogger.debug(
                        "Resolved location unknown in relation to the Clear Reports base directory: " + file + " - "
                            + url2 + " use: " + System.getProperty( "user.dir" ) );
                }
            } else {
                // A jar or dll location is judged by the folder that holds it and by that folder's
                // parent.
                File parentFolder = file.getParentFile();
                File parentParentFolder = parentFolder.getParentFile();
                String parentName = parentFolder.getName();
                // For example, /opt/app/core/x.jar resolves to /opt/app.
                if ("core".equals( parentName )) {
                    return new FileResourceFile( parentParentFolder );
                } else if ("designer".equals( parentName )) {
                    return new FileResourceFile( parentParentFolder );
                } else if ("lib".equalsIgnoreCase( parentName )
                    && "WEB-INF".equalsIgnoreCase( parentParentFolder.getName() )) {
                    // For /srv/web/WEB-INF/lib/x.jar the base is /srv/web, one level above
                    // WEB-INF.
                    return new FileResourceFile( parentParentFolder.getParentFile() );
                } else if ("bin".equals( parentName ) && file.getName().toLowerCase().endsWith( ".dll" )) {
                    return new FileResourceFile( parentParentFolder );
                } else if (new File( parentParentFolder, "plugins" ).isDirectory()
                    || new File( parentParentFolder, "lib" ).isDirectory()) {
                    return new FileResourceFile( parentParentFolder );
                }
                if (configLogger.isDebug()) {
                    configLogger.debug(
                        "Resolved location unknown in relation to the Clear Reports base directory: " + file + " - "
                            + url2 + " use: " + System.getProperty( "user.dir" ) );
                }
            }
        } catch (Exception e) {
            if (!warnedUnresolved.getAndSet( true )) {
                configLogger.error( "Could not resolve application location. "
                    + "This will disable ad hoc internal layouts and some remote designer features." );
                configLogger.error( e );
            }
        }
        // Reached after an unrecognised layout or a caught exception.
        return new FileResourceFile( System.getProperty( "user.dir" ) );
    }

}
