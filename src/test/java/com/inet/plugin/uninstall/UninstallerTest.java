/*
 * Builds test plugins into a temporary plugins folder and points the configuration's app data path
 * at another temporary folder. It then hands the singleton server plugin manager to an uninstaller
 * and checks what the uninstall left in system properties, the manager and the plugins folder. The
 * two argument checks show that options are matched without regard to case and that a full
 * uninstall needs the full option.
 */
package com.inet.plugin.uninstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.inet.config.ConfigurationManager;
import com.inet.http.WebServer;
import com.inet.plugin.PluginTest;
import com.inet.plugin.ServerPluginManager;

/**
 * The uninstaller runs the uninstall tasks of the plugins in the plugins folder, before the server is started.
 */
public class UninstallerTest {

    @Test
    public void uninstallTasksOfThePluginsRun() throws Exception {
        Path plugins = Files.createTempDirectory( "plugins" );
        PluginTest.buildPlugins( plugins );
        Properties props = new Properties();
        props.setProperty( "appdata.path", Files.createTempDirectory( "uninstall-data" ).toString() );
        // Temporary properties of the configuration manager; the app data path points at a fresh
        // temporary folder.
        ConfigurationManager.getInstance().setTemporaryProperties( props );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.setPluginDir( plugins.toString() );

        Uninstaller uninstaller = new Uninstaller( new String[] { "-QUIET" }, "Test", spm );
        // Only the quiet option is given here, so this is not a full uninstall; the second
        // uninstaller differs only by the extra full option, written in other letter case.
        assertFalse( uninstaller.isFullUninstall( null, null ) );
        assertTrue( new Uninstaller( new String[] { "-quiet", "-Full" }, "Test", spm ).isFullUninstall( null, null ) );
        uninstaller.uninstall( new WebServer() );

        // the plugins with their dependencies ran their minimal uninstall, the one without entry point is skipped
        assertEquals( "false", System.getProperty( "ptest.uninstalled.user" ) );
        assertEquals( "false", System.getProperty( "ptest.uninstalled.base" ) );
        // After the run the uninstaller's own system property reads "true".
        assertEquals( "true", System.getProperty( Uninstaller.SYSTEM_PROPERTY ) );
        assertEquals( "webserver", spm.getCorePluginId() );
        // The manager is in its pre-init state and the core plugin is webserver; the user plugin's
        // zip is still in the folder and reports no load error.
        assertEquals( ServerPluginManager.ServerPluginManagerState.PRE_INIT, spm.getState() );
        assertTrue( Files.exists( plugins.resolve( "user.zip" ) ) );
        assertNull( spm.getPluginLoadError( "ptest.user" ) );
    }
}
