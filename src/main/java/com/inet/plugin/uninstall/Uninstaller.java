package com.inet.plugin.uninstall;

import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.FileHelper;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

import java.awt.AWTError;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Uninstalls a {@link ServerPlugin}.
 */
public class Uninstaller
{
    /** Name of config to copy some entries */
    public static final String TEMP_CONFIG_NAME = "Uninstaller temp";

    /** property set to know if we are on uninstall */
    public static final String SYSTEM_PROPERTY = "inetuninstall";

    private String[] arguments;

    private String applicationName;

    private Logger logger;

    private ServerPluginManager pluginManager;

    /**
     * @param args command line args that contain the information about the uninstall type
     * @param applicationName the visible name of the application
     * @param pluginManager the pluginManager of the application
     */
    public Uninstaller( String[] args, String applicationName, ServerPluginManager pluginManager )
    {
        this.logger = LogManager.getConfigLogger();
        this.arguments = args;
        this.applicationName = applicationName;
        this.pluginManager = pluginManager;
    }

    /**
     * Uninstalls the given {@link ServerPlugin}.
     * <p>
     * Based on the command line arguments and if the application is eligible to display an UI, a user dialog might be
     * displayed for the user to select between minimal and complete cleanup of the application.
     *
     * @param coreplugin the {@link ServerPlugin} to uninstall.
     * @see #uninstall(ServerPlugin, URL, URL)
     */
    public void uninstall( ServerPlugin coreplugin )
    {
        uninstall( coreplugin, null, null );
    }

    /**
     * Uninstalls the given {@link ServerPlugin}.
     * <p>
     * Based on the command line arguments and if the application is eligible to display an UI, a user dialog might be
     * displayed for the user to select between minimal and complete cleanup of the application.
     *
     * @param coreplugin the {@link ServerPlugin} to uninstall.
     * @param titleImage absolute file or url {@link URL} of a image that should be used as app icon in dialog
     * @param dialogImage absolute file or url {@link URL} of a image that should be used as overall image in dialog
     */
    public void uninstall( ServerPlugin coreplugin, URL titleImage, URL dialogImage )
    {
        try
        {
            logger.status( "Perform uninstallation" );
            // Set before the uninstall type is chosen and before the plugin manager runs, so code
            // called during uninstall can check for it. The shown code never clears it.
            System.setProperty( SYSTEM_PROPERTY, "true" );
            boolean full = isFullUninstall( titleImage, dialogImage );
            logger.status( String.format( "Perform full uninstall: %s", full ? "YES" : "NO" ) );
            ServerPluginDescription toUninstall = ServerPluginDescription.create( coreplugin, null );
            // The plugin manager is told whether the uninstall is full. The file, config and cache
            // removal below runs only after it returns.
            pluginManager.uninstall( toUninstall, full );
            if( full )
            {
                logger.status( "Remove all files, config and application data." );
                removeAll();
            }
            logger.status( "Uninstall done." );
        }
        catch( Throwable t )
        {
            // Throwable is caught so that any failure, including errors, is only logged. This
            // method never throws to its caller.
            logger.fatal( t );
        }
    }

    /**
     * Evaluates if a full or minimal uninstall should be performed.
     * <p>
     * In case of a graphical or hybrid application the user is asked by a {@link JOptionPane}.
     *
     * @param titleImage absolute file or url {@link URL} of a image that should be used as app icon in dialog
     * @param dialogImage absolute file or url {@link URL} of a image that should be used as overall image in dialog
     * @return true if a full uninstall should be performed
     */
    protected boolean isFullUninstall( URL titleImage, URL dialogImage )
    {
        boolean quiet = false;
        // Matching ignores case. "-full" returns at once, so it wins over "-quiet" in any order:
        // "-quiet -FULL" gives a full uninstall.
        for( String arg : arguments )
        {
            if( arg.toLowerCase().equals( "-full" ) ) //$NON-NLS-1$
            {
                return true;
            }
            if( arg.toLowerCase().equals( "-quiet" ) ) //$NON-NLS-1$
            {
                quiet = true;
            }
        }
        // "-quiet" without "-full" means minimal cleanup, with no dialog.
        if( quiet )
        {
            return false;
        }
        // Without a display there is no one to ask, so it falls back to the minimal uninstall.
        if( GraphicsEnvironment.isHeadless() )
        {
            logger.warn( "Environment is headless!" );
            return false;
        }
        return showUninstallDialog( titleImage, dialogImage );
    }

    /**
     * Show the dialog to select the uninstall type.
     *
     * @param titleImage absolute file or url {@link URL} of a image that should be used as app icon in dialog
     * @param dialogImage absolute file or url {@link URL} of a image that should be used as overall image in dialog
     * @return true if a full uninstall should be performed
     */
    private boolean showUninstallDialog( URL titleImage, URL dialogImage )
    {
        try
        {
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        }
        catch( AWTError e )
        {
            logger.warn( e );
            return false;
        }
        catch( ClassNotFoundException | InstantiationException | IllegalAccessException
            | UnsupportedLookAndFeelException e )
        {
            logger.warn( e );
        }

        I18nMessages msg = new I18nMessages( "com.inet.plugin.uninstall.Translations", Uninstaller.class ); //$NON-NLS-1$
        String message = msg.getMsg( "uninstall_message" ); //$NON-NLS-1$
        String title = msg.getMsg( "uninstall_title", applicationName ); //$NON-NLS-1$

        ImageIcon icon = null;
        BufferedImage titleBitmap = null;
        // Both images are optional (null is skipped). One IOException skips any read still
        // pending, and the dialog shows without those images.
        try
        {
            if( titleImage != null )
            {
                titleBitmap = ImageIO.read( titleImage );
            }
            if( dialogImage != null )
            {
                BufferedImage bitmap = ImageIO.read( dialogImage );
                icon = new ImageIcon( bitmap );
            }
        }
        catch( IOException e )
        {
            logger.error( e );
        }
        JOptionPane pane = new JOptionPane( message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, icon );

        // Copies the root frame's orientation so the dialog matches it, for example right-to-left.
        pane.setComponentOrientation( ( JOptionPane.getRootFrame().getComponentOrientation() ) );

        JDialog dialog = pane.createDialog( title );
        dialog.setIconImage( titleBitmap );
        // Always on top so the question cannot end up hidden behind other windows.
        dialog.setAlwaysOnTop( true );
        dialog.setModal( true );
        pane.selectInitialValue();

        dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        // The dialog is modal, so this blocks until the user answers or closes it.
        dialog.setVisible( true );
        dialog.dispose();
        Object selectedValue = pane.getValue();

        // Closing the window without choosing gives null. This, any non-Integer value and any
        // other option all count as minimal uninstall.
        if( selectedValue == null )
            return false;
        else if( selectedValue instanceof Integer )
        {
            switch( ((Integer)selectedValue).intValue() )
            {
                case JOptionPane.YES_OPTION:
                    return true;
                case JOptionPane.NO_OPTION:
                    return false;
            }
        }
        return false;
    }

    /**
     * Clean up everything.
     * <p>
     * Removes config, cached files and all other files.
     */
    protected void removeAll()
    {
        // Order matters: the log spooler may be stopped in removeConfiguration before the install
        // directory is removed last. The persistence folder is removed here and again there; the
        // second call is a no-op once it is gone.
        removeAppDataFiles();
        removeConfiguration();
        removeCacheDir();
        removeAllFilesFromInstallDir();
    }

    /**
     * Remove all cached file entries input dir
     */
    protected void removeCacheDir()
    {
        removeFileOrDir( HardDiskExternalDataWriterFactory.getDefaultDir().toPath() );
    }

    /**
     * Remove all files of the install directory
     */
    protected void removeAllFilesFromInstallDir()
    {
        // "." is the process working directory, so this removes whatever directory the uninstaller
        // was started in.
        removeFileOrDir( Paths.get( "." ) );
    }

    /**
     * remove appdata(config, db, etc)
     */
    protected void removeAppDataFiles()
    {
        Path appData = Persistence.getInstance().getPersistenceFolder();
        logger.info( "Remove " + appData.toString() );
        removeFileOrDir( appData );
    }

    /**
     * Remove file or dir if this exist. <br>
     * If this fail use {@link java.io.File#deleteOnExit()}
     *
     * @param dir file or directory to remove
     */
    protected final void removeFileOrDir( Path dir )
    {
        // A missing path is a no-op, so repeated removal of the same path is harmless.
        if( !Files.exists( dir ) )
        {
            return;
        }
        if( Files.isRegularFile( dir ))
        {
            try
             {
                FileHelper.deleteFileIfExists( dir );
                logDeleted( dir );
             }
            catch( IOException e )
            {
                logDeleteFailure( dir, e );
            }
            return;
        }

        try
        {
            // Files are deleted as they are visited. Each directory is marked for delete-on-exit
            // before its children and then deleted after them. Entries that still fail are left
            // for JVM exit.
            Files.walkFileTree( dir, new SimpleFileVisitor<Path>()
            {
                public FileVisitResult deleteVisitedFile( Path path, BasicFileAttributes attrs ) throws IOException
                {
                    try
                    {
                        FileHelper.deleteFileIfExists( path );
                        logDeleted( path );
                    }
                    catch( IOException e) 
                    {
                        logDeleteFailure( path, e );
                        path.toFile().deleteOnExit();
                    }
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult deleteFailedVisit( Path path, IOException exc ) throws IOException
                {
                    try
                    {
                        FileHelper.deleteFileIfExists( path );
                        logDeleted( path );
                    }
                    catch( IOException e) 
                    {
                        logDeleteFailure( path, e );
                        path.toFile().deleteOnExit();
                    }
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult markDirectoryForDeletion( Path dir, BasicFileAttributes attrs )
                    throws IOException
                {
                    // the directory is not empty yet, so only mark it for deletion on exit
                    dir.toFile().deleteOnExit();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException
                {
                    // Runs after all children, so the directory can only be deleted if every entry
                    // inside is gone. The iteration exception is not used.
                    return deleteFailedVisit( dir, exc );
                }

                @Override
                public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
                {
                    return deleteVisitedFile( file, attrs );
                }

                @Override
                public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException
                {
                    return markDirectoryForDeletion( dir, attrs );
                }
            } );
            // Any IOException from the walk or from this delete ends removal silently; entries
            // already marked are deleted on exit.
            Files.delete( dir );
        }
        catch( IOException e )
        {
            // ignore, remaining entries are deleted on exit
        }
    }

    private void logDeleteFailure( Path path, IOException e )
    {
        String message = e.getMessage();
        // Falls back to the exception class name so the log line never ends in "null" or nothing.
        if( message == null || message.isEmpty() )
        {
            message = e.getClass().getSimpleName();
        }
        LogManager.getConfigLogger().debug( String.format( "Could not delete %s: %s", path.toString(), message ) );
    }

    private void logDeleted( Path path )
    {
        LogManager.getConfigLogger().debug( String.format( "Deleted %s", path.toString() ) );
    }
    /**
     * Removes the active configuration and the persistence folder.
     * <p>
     * The log file settings are copied into a temporary configuration if the log file is located outside of the
     * installation dir.
     */
    protected void removeConfiguration()
    {
        ConfigurationManager manager = ConfigurationManager.getInstance();
        Configuration original = manager.getCurrent();
        logger.info( "Remove configuration " + original.getName() );

        // try to copy some entries (e.g. log file path)
        Configuration backup = manager.create( 4, TEMP_CONFIG_NAME );
        String logFile = original.get( ConfigKey.LOG_FILE.getKey() );
        // A missing or unparseable log path copies nothing and leaves the spooler running.
        if( isValidPath( logFile ) )
        {
            // A log outside the install dir is kept: its path and levels go into the backup.
            // Otherwise the spooler is stopped here, before removeAll deletes the install
            // directory.
            if( isLogOutsideInstallDir( logFile ) )
            {
                backup.put( ConfigKey.LOG_FILE.getKey(), logFile );
                backup.put( ConfigKey.LOG_LEVELS.getKey(), original.get( ConfigKey.LOG_LEVELS.getKey() ) );
            }
            else
            {
                LogManager.stopSpooler();
            }
        }

        // Switch first, then delete, so the original is no longer current when it is deleted.
        manager.setCurrent( backup );
        manager.delete( original );

        Path appData = Persistence.getInstance().getPersistenceFolder();
        logger.info( "Remove " + appData.toString() );
        removeFileOrDir( appData );
    }

    /**
     * Only checks that the string parses as a path, not that the file exists. Null gives false.
     */
    private boolean isValidPath( String path )
    {
        try
        {
            if( path == null )
            {
                return false;
            }
            Paths.get( path );
        }
        catch( InvalidPathException e )
        {
            return false;
        }
        return true;
    }

    private boolean isLogOutsideInstallDir( String path )
    {
        if( path == null )
        {
            return false;
        }
        // Both paths are absolute and normalized, and startsWith compares whole name elements.
        // With working dir "/opt/app", "/opt/app/logs/a.log" is inside and
        // "/opt/application/a.log" is outside. A relative path counts as outside only if ".."
        // leads out of the working dir.
        Path logdir =  Paths.get( path ).toAbsolutePath().normalize();
        Path installDir =  Paths.get( "." ).toAbsolutePath().normalize();

        logger.debug( "Logger Path is "+ logdir );
        logger.debug( "Current Dir is "+ installDir );
        return !logdir.startsWith( installDir );
    }

}
