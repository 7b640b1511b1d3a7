/*
 * Runs a local recovery or help-center server for the configuration system, driven by command-line
 * arguments. mainLoop passes the arguments to consumeArgs one at a time. Each call either performs
 * a one-shot action (listing, importing or exporting configurations, printing help, setting -D
 * system properties) or records a setting and marks that the server should start; with no
 * arguments at all the server starts directly. start picks a recovery configuration if none is
 * set, applies temporary properties built by createProperties, and initialises the server plugins
 * under a login processor that grants administrator rights. It then either shows a Swing window
 * with a clickable URL or, when a client IP was given, prints the URL to the console. The fields
 * filled while parsing are read later by start, createProperties and the window listeners, and
 * subclasses supply the core plugin and may extend the help text, the URL path and the argument
 * handling.
 */
package com.inet.config.recovery;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.classloader.BaseLocator;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.lib.swing.WindowIcon;
import com.inet.lib.swing.control.TitleBar;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.PreferencesUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * This class starts the recovery manager.
 */
@InternalApi
public abstract class RecoveryConfiguration
{
    /**
     * IP address given with -client.ip. When non-null, start skips the window, always logs to a
     * file, leaves the bind address unset and hands this value to the plugin manager as the
     * clientIP start property.
     */
    private String clientIp;

    /**
     * Raw text after -port. It is only parsed as an integer in createProperties, so non-numeric
     * text fails there with a NumberFormatException rather than while the arguments are parsed.
     */
    private String portArg;

    /**
     * Comma-separated plugin IDs from -plugins. createProperties marks each one active after its
     * automatic choices, so these entries win over them.
     */
    private String pluginList;

    /**
     * Text shared by the URL label, the copy action and the mouse listener. It holds a status
     * message until start replaces it with the real address, and hover and click react only once
     * it begins with http.
     */
    private String urlText;

    /**
     * Created by buildGui and left null on the headless path, where start never touches it.
     */
    private JLabel urlLabel;

    /**
     * Clipboard action in the URL label's popup menu. buildGui creates it disabled, and start
     * enables it once urlText holds the real address.
     */
    private Action copyUrlAction;

    /**
     * Decides whether mainLoop calls start after parsing. It is true when there are no arguments;
     * otherwise it becomes true only after an option that configures the server has been consumed.
     */
    private boolean startNow;

    /**
     * File name of the archive that holds BaseLocator, used in the usage and help messages.
     */
    private String jarName;

    /**
     * Possible results of getOsType. LINUX also covers every system whose name matches neither
     * Windows nor Mac.
     */
    private static final int LINUX   = 0;

    private static final int WINDOWS = 1;

    private static final int MAC     = 2;

    /**
     * Plugin IDs that stay active in help center mode. Every other .zip archive in the plugins
     * directory is mapped to false in that mode.
     */
    private static final List<String> helpPlugins = Arrays.asList(
            "webserver",
            "help",
            "remotegui",
            "theme",
            "reporting"
                                                                 );

    /**
     * Starts the recovery manager.
     * @param args the jvm-called arguments
     * @throws Exception any error
     */
    protected final void mainLoop( final String[] args ) throws Exception
    {
        // Any failure while resolving the code source location, for example a missing code source,
        // falls back to the fixed default name.
        try
        {
            jarName = IOFunctions.getFile( BaseLocator.class.getProtectionDomain().getCodeSource().getLocation() ).getName();
        }
        catch( Exception ex )
        {
            jarName = "server.jar";
        }
        startNow = true;
        // Each consumeArgs call must return an index beyond the current one. A result equal to i
        // means the argument was not recognized, and the method returns without starting. Example:
        // for -port 8080 -plugins a,b the calls return 2 and then 4, which ends the loop.
        if( args.length > 0 )
        {
            // Any argument switches the automatic start off. Server options switch it back on,
            // while one-shot commands such as -listconfigurations or -exportConfig leave it off,
            // so those runs end after their action.
            startNow = false;
            for( int i = 0; i < args.length; )
            {
                int next = consumeArgs( args, i );
                if( i < next )
                {
                    i = next;
                }
                else
                {
                    System.out.println( "Invalid argument: " + args[i] + ", open the help with -help" );
                    return;
                }
            }
        }

        if( startNow )
        {
            start();
        }
    }

    /**
     * Consume arguments from args and modify internal variables
     * 
     * @param args {@link String}[] arguments to consume
     * @param index {@link Integer} first index to consume
     * @return {@link Integer} index after the last consumed argument of args
     * @throws Exception any error
     */
    protected int consumeArgs( String[] args, int index ) throws Exception
    {
        int i = index;
        // The command is lower-cased, so -importConfig, -IMPORTCONFIG and -importconfig all reach
        // the same case label. i now points at the first value after the command.
        String command = args[i++].toLowerCase();
        switch( command )
        {

            case "-importconfig":
            case "-forceimportconfig":
                String name = null;
                String file = null;
                // Name and file are consumed only when both are present. With a single trailing
                // value neither is taken, importConfiguration reports the missing name, and the
                // leftover token is then parsed as a command. So -importConfig User/x ends with an
                // invalid argument message.
                if( args.length >= i + 2 )
                {
                    name = args[i++];
                    file = args[i++];
                }
                // The label has already matched in lower case, so this case-ignoring comparison
                // selects force mode only for the forcing variant.
                importConfiguration( name, file, command.equalsIgnoreCase( "-forceImportConfig" ) );
                break;

            case "-listconfigurations":
                printAllScopes();
                break;

            case "-exportconfig":
                name = null;
                file = null;
                if( args.length >= i + 2 )
                {
                    name = args[i++];
                    file = args[i++];
                }
                // Export failures, including IOException and SecurityException thrown by
                // exportConfiguration, are printed as a message on the error stream, and argument
                // processing continues.
                try
                {
                    exportConfiguration( name, file );
                }
                catch( Exception e )
                {
                    System.err.println( e.getMessage() );
                }
                break;

            case "-clearreports.preferredconfig":
                // A missing value is tolerated. The flag still requests a start, and start then
                // chooses a default recovery configuration itself.
                if( i < args.length )
                {
                    ConfigurationManager.setRecoveryConfiguration( args[i++] );
                }
                startNow = true;
                break;

            case "-client.ip":
                if( i < args.length )
                {
                    clientIp = args[i++];
                }
                startNow = true;
                break;

            case "-browserhelp":
                // Help center mode changes the window texts, the avatar, the plugins activated in
                // createProperties, the values preserved in applyTemporaryProperties and the URL
                // path, which becomes /help.
                ConfigurationManager.setHelpCenterMode( true );
                startNow = true;
                break;

            case "-port":
                if( i < args.length )
                {
                    portArg = args[i++];
                }
                startNow = true;
                break;

            case "-plugins":
                if( i < args.length )
                {
                    pluginList = args[i++];
                }
                startNow = true;
                break;

            case "-h":
            case "-help":
            case "--help":

                // Without a console the help text would have nowhere to appear. A window with a
                // monospaced text area is opened instead, sized for roughly 100 columns by 30
                // lines from the font metrics.
                if( System.console() == null )
                {
                    JFrame frame2 = createWindow();

                    Container contentPane2 = frame2.getContentPane();
                    JTextArea textArea = new JTextArea();
                    Font font = new Font( "Monospaced", Font.PLAIN, 12 );
                    textArea.setFont( font );
                    FontMetrics fontMetrics = textArea.getFontMetrics( font );
                    JScrollPane scrollPane = new JScrollPane( textArea );
                    scrollPane.setPreferredSize( new Dimension( fontMetrics.stringWidth( " " ) * 100, fontMetrics.getHeight() * 30 ) );
                    contentPane2.add( scrollPane, BorderLayout.CENTER );

                    // Packing before centering lets the window be centered at its final size.
                    frame2.pack();
                    frame2.setLocationRelativeTo( null );
                    frame2.setVisible( true );

                    // Output, error and input are all bound to the same text area. From here on
                    // every System.out and System.err call in this process writes into the window,
                    // and the Enter prompt below reads from it.
                    TextAreaOutputStream textStream = new TextAreaOutputStream( textArea, 200 );
                    PrintStream out = new PrintStream( textStream );
                    System.setOut( out );
                    System.setErr( out );
                    System.setIn( new TextAreaInputStream( textArea ) );
                }
                System.out.println( "" );
                System.out.println( "System Properties" );
                System.out.println( "-----------------" );
                System.out.println( "The following system properties are available to control the behavior of" );
                System.out.println( "the recovery manager:" );
                System.out.println( "" );
                System.out.println( "Parameter Name                   | Description                            " );
                System.out.println( "--------------------------------------------------------------------------" );
                System.out.println( "-Dclearreports.config            | Location of the configuration to use   " );
                System.out.println( "                                 |                                        " );
                System.out.println( "--------------------------------------------------------------------------" );
                System.out.println( "-Dclearreports.configfile        | Location of a config properties  " );
                System.out.println( "                                 | file that will be imported into        " );
                System.out.println( "                                 | temporary configuration                " );
                System.out.println( "--------------------------------------------------------------------------" );
                System.out.println( "-DCC:xxxx=yyyy                   | Command line arguments to set property " );
                System.out.println( "                                 | values of the Server            " );
                System.out.println( "--------------------------------------------------------------------------" );
                System.out.println( "-Ddebug                          | Enable/Disable the debug options       " );
                System.out.println( "--------------------------------------------------------------------------" );
                System.out.println( "-Duser.country                   | Country of the used locale             " );
                System.out.println( "--------------------------------------------------------------------------" );
                System.out.println( "-Duser.language                  | Language of the used locale            " );
                System.out.println( "--------------------------------------------------------------------------" );
                System.out.println( "" );
                System.out.println( "Press ENTER for the next section..." );
                // Blocks until a byte arrives on standard input, which is either the console or
                // the text area set up above.
                System.in.read();
                System.out.println( "Command Line Parameters" );
                System.out.println( "-----------------------" );
                System.out.println( "With the following command line parameters you can use the Configuration  " );
                System.out.println( "Manager without GUI to import a configurations or Data Sources" );
                System.out.println( "" );
                System.out.println( "Parameter Name                   | Description                            " );
                System.out.println( "--------------------------------------------------------------------------" );
                System.out.println( "-listconfigurations              | Lists the existing configurations      " );
                System.out.println( "--------------------------------------------------------------------------" );
                System.out.println( "-importConfig <name> < file>      | Imports properties file if specified   " );
                System.out.println( "                                 | configuration does not exist" );
                System.out.println( "--------------------------------------------------------------------------" );
                System.out.println( "-forceImportConfig <name> < file> | Imports properties file and replace    " );
                System.out.println( "                                 | existing configuration                 " );
                System.out.println( "--------------------------------------------------------------------------" );
                System.out.println( "-exportConfig <name> < file>      | Exports the specified configuration in " );
                System.out.println( "                                 | a properties files                     " );
                // Hook for subclasses. Their rows appear between the configuration commands and
                // the start options.
                printHelp();
                System.out.println( "" );
                System.out.println( "" );
                System.out.println( "With the following command line parameter you can set the active          " );
                System.out.println( "configuration for the \"Recovery Manager\".           " );
                System.out.println( "" );
                System.out.println( "Parameter Name                   | Description                            " );
                System.out.println( "--------------------------------------------------------------------------" );
                System.out.println( "-clearreports.preferredconfig    | Select the active configuration        " );
                System.out.println( "--------------------------------------------------------------------------" );
                System.out.println( "-client.ip <ip-address>          | The IP address (IPv4 or IPv6) of the   " );
                System.out.println( "                                 | client that will be able to connect to " );
                System.out.println( "                                 | the Recovery Manager.                  " );
                System.out.println( "                                 | When setting this parameter, the       " );
                System.out.println( "                                 | server is started in headless mode.    " );
                System.out.println( "                                 | The default value is 127.0.0.1.        " );
                System.out.println( "--------------------------------------------------------------------------" );
                System.out.println( "-port <port>                     | The TCP IP port of the recovery server " );
                System.out.println( "--------------------------------------------------------------------------" );
                System.out.println( "-plugins <plugins>               | A comma separated list of extra plugins" );
                System.out.println( "                                 | that should be loaded.                 " );
                System.out.println( "" );
                System.out.println( "sample:" );
                System.out.println( "java -jar " + jarName + " -clearreports.preferredconfig User/Default -client.ip <ip-address>" );
                break;

            default:
                // i was already advanced past the command, so args[i - 1] is the argument as
                // typed, not lower-cased, and property names keep their case. Example: -Dfoo=a=b
                // sets foo to a=b because only the first equals sign splits, and -Dfoo sets foo to
                // an empty value.
                if( args[i - 1].startsWith( "-D" ) )
                {
                    String prop = args[i - 1].substring( 2 );
                    int pos = prop.indexOf( "=" );
                    if( pos < 0 )
                    {
                        System.setProperty( prop, "" );
                    }
                    else
                    {
                        System.setProperty( prop.substring( 0, pos ), prop.substring( pos + 1 ) );
                    }
                    break;
                }
                // Returning the unchanged index tells mainLoop that the argument was unknown.
                return index;
        }
        return i;
    }

    /**
     * Prints the help for different parameters if necessary.
     */
    protected void printHelp()
    {
    }

    /**
     * starts the dialog
     * @throws Exception any error
     */
    protected void start() throws Exception
    {
        // Recovery mode is switched on before any configuration is read or chosen below.
        ConfigurationManager.setRecoveryMode( true );
        PreferencesUtils.userRoot();
        // When no recovery configuration was set through the preferred-config argument, a default
        // configuration name is chosen. Scope 1 is used if it is writable and already has one,
        // else scope 2 if it has one, else scope 1 when writable and scope 2 otherwise. Example: a
        // read-only scope 1 with no defaults anywhere yields scope 2's name, a slash and the
        // default name.
        if( ConfigurationManager.getRecoveryConfiguration() == null )
        {
            int preferredScope;
            boolean canWriteSystem = ConfigurationManager.isWriteable( 1 );
            if( canWriteSystem
                && ConfigurationManager.getInstance().get( 1, ConfigurationManager.NAME_DEFAULT ) != null )
            {
                preferredScope = 1;
            }
            else if( ConfigurationManager.getInstance().get( 2, ConfigurationManager.NAME_DEFAULT ) != null )
            {
                preferredScope = 2;
            }
            else
            {
                preferredScope =
                    canWriteSystem ? 1 : 2;
            }
            ConfigurationManager.setRecoveryConfiguration(
                                                          ConfigurationManager.getScopeName( preferredScope ) + '/'
                                                                                                    + ConfigurationManager.NAME_DEFAULT );
        }

        // No client IP means an interactive session on this machine with a window. Otherwise the
        // server runs without a GUI for the given client.
        if( clientIp == null )
        {
            urlText = "Starting configuration ...";
            try
            {
                try
                {
                    // The window must exist before the steps below, because they update urlLabel
                    // and copyUrlAction, which buildGui creates.
                    buildGui();
                }
                catch( HeadlessException he )
                {
                    System.out.println();
                    System.out.println( "You are using the " + getModeName() + " in an environment" );
                    System.out.println( "that does not support the graphical interface (headless)." );
                    System.out.println( "To start the recovery manager and use it from a system with a browser," );
                    System.out.println( "use the following command line parameter: -client.ip <ip-address>" );
                    System.out.println();
                    System.out.println( "Use the command line parameter '-help' for more information and options." );
                    // Exit code 1 ends the process here, so no server is started in a headless
                    // environment unless -client.ip is given.
                    System.exit( 1 );
                }
                // A log file is added only when there is no console, because console output would
                // otherwise be lost.
                applyTemporaryProperties( System.console() == null );
                // The loopback list from getLocalAddresses is passed as the bind address for the
                // windowed server.
                initServerPlugins( getLocalAddresses() );

                urlText = "http://127.0.0.1:" + getPort2() + (ConfigurationManager.isHelpCenterMode() ? "/help" : getUrlPath());
                copyUrlAction.setEnabled( true );
                urlLabel.setText( "<html>" + urlText + "</html>" );
                openBrowser( new URI( urlText ) );
            }
            catch( Throwable t )
            {
                // Any failure, including a missing webserver plugin, is shown in a dialog anchored
                // to the URL label and then rethrown to the caller of mainLoop.
                JOptionPane.showMessageDialog( urlLabel, StringFunctions.getUserFriendlyErrorMessage( t ), "Error", JOptionPane.ERROR_MESSAGE );
                throw t;
            }
        }
        else
        {
            // Headless path: a log file is always requested, no bind address is set, and only the
            // client IP goes into the start properties.
            applyTemporaryProperties( true );
            initServerPlugins( (String)null );

            System.out.println();
            System.out.println( "Connect to the " + getModeName() + " using:" );
            // The printed address uses the local host name rather than a loopback address, because
            // the connecting client is the given remote IP.
            System.out.println( "http://" + InetAddress.getLocalHost().getHostName() + ":" + getPort2()
                    + (ConfigurationManager.isHelpCenterMode() ? "/help" : getUrlPath()) );
            System.out.println( "from the client " + clientIp );
        }
    }

    private void initServerPlugins( @Nullable String bindAddress ) throws Exception
    {
        // The shared start properties are edited in place before init, so the autodetectPort flag,
        // the optional bind address and the client IP are already set when the plugin manager
        // initialises.
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        Properties properties = pluginManager.getStartProperties();
        properties.setProperty( "autodetectPort", "true" );

        if( bindAddress != null )
        {
            properties.setProperty( "bindAddress", bindAddress );
        }

        if( clientIp != null )
        {
            properties.setProperty( "clientIP", clientIp );
        }
        // The login processor is installed for all threads after init. Every role check through it
        // returns true, the account type is Administrator, and the login source and ID are the
        // mode name.
        pluginManager.init( ServerPluginDescription.create( getCoreServerPlugin(), LoaderUtils.getUpdateableClassLoader() ) );
        LoginProcessor.setCurrentForAllThreads( new LoginProcessor( null )
        {
            @Override
            public boolean isWebUserInRole( String role )
            {
                return true;
            }

            @Override
            public UserAccountType getUserAccountType()
            {
                return UserAccountType.Administrator;
            }

            @Override
            public String getLoginSource()
            {
                return getModeName();
            }

            @Override
            @Nullable
            public String getLoginID()
            {
                return getModeName();
            }

            @Override
            protected UserAccount getOrCreateUserAccount( String loginID )
            {
                // On each account lookup or creation the mode-specific avatar image is loaded from
                // this class's package and stored for the user. If the image is absent, the
                // account is returned unchanged.
                UserAccount user = super.getOrCreateUserAccount( loginID );
                String avatarName = ConfigurationManager.isHelpCenterMode() ? "help.png" : "recovery.png";
                InputStream avatar = getClass().getResourceAsStream( avatarName );
                if( avatar != null )
                {
                    UserManager userManager = UserManager.getInstance();
                    userManager.storeBinaryData( user.getID(), new BinaryDataKey( "useravatar", false ), avatar );
                }
                return user;
            }
        } );
        // Checked after init. The exception propagates to start, which in window mode shows it in
        // a dialog before rethrowing it.
        if( !pluginManager.isPluginLoaded( "webserver" ) )
        {
            throw new Exception( "There is no webserver plugin. Please add webserver.zip to the plugins directory." );
        }
    }

    /**
     * The url suffix (beginning with a slash) of the ui.
     * 
     * @return the path
     */
    protected String getUrlPath()
    {
        // Empty by default, so the URL ends right after the port unless a subclass returns a path
        // that begins with a slash.
        return "";
    }

    /**
     * Supplies the plugin around which ServerPluginDescription is built for pluginManager.init in
     * initServerPlugins.
     */
    protected abstract ServerPlugin getCoreServerPlugin();

    /**
     * Reads the port from the UrlString start property. URL.getPort returns -1 when that URL has
     * no explicit port, and a missing property makes the URL constructor throw
     * MalformedURLException.
     */
    int getPort2() throws MalformedURLException
    {
        Properties properties = ServerPluginManager.getInstance().getStartProperties();
        String urlString = properties.getProperty( "UrlString" );
        URL url = new URL( urlString );
        return url.getPort();
    }

    private void applyTemporaryProperties( boolean isEnableLogging ) throws Exception
    {
        // Builds the temporary properties from createProperties and hands them to the
        // configuration manager in a single call at the end.
        ConfigurationManager manager = ConfigurationManager.getInstance();
        Properties props = createProperties( isEnableLogging );

        if( ConfigurationManager.isHelpCenterMode() )
        {
            // preserve some properties
            Configuration config = manager.getCurrent();
            // The keys are the preserveConfigProperties system property plus the license key and
            // three theme keys. Example: when that property is unset, the joined string starts
            // with a comma, giving an empty first token that the loop skips; with
            // -DpreserveConfigProperties=a,b the keys a and b are copied as well.
            String preserve =
                System.getProperty( "preserveConfigProperties", "" ) + "," + String.join( ",",
                                                                                          ConfigKey.LICENSEKEY.getKey(),
                                                                                          "theme.themename",
                                                                                          "theme.themecolors",
                                                                                          "theme.themepermissions" );

            for( String key : preserve.split( "," ) )
            {
                key = key.trim();
                if( key.length() == 0 )
                {
                    continue;
                }

                String value = config.get( key );
                // Keys with no value in the current configuration are left out of the temporary
                // set instead of being written as empty.
                if( value != null )
                {
                    props.put( key, value );
                }
            }
        }

        manager.setTemporaryProperties( props );
    }

    /**
     * Creates the property settings for the recovery.
     * 
     * @param addLogFile Flag, controlling whether or not a log file shall be added to the property settings
     * @return <CODE>Properties</CODE> with the property settings
     * @throws Exception any error
     */
    protected Properties createProperties( boolean addLogFile ) throws Exception
    {
        // System permissions and the fixed log levels are set in every case. The listener port,
        // the log file and the plugin activation depend on the parsed arguments and the mode.
        Properties properties = new Properties();
        properties.setProperty( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), "true" );

        // set port for listener
        if( portArg != null )
        {
            // The listener port is stored one below the requested port. Example: -port 9000 stores
            // 8999 under the listener port key.
            properties.setProperty( ConfigKey.LISTENER_PORT.getKey(), Integer.toString( Integer.parseInt( portArg ) - 1 ) );
        }

        properties.setProperty( ConfigKey.LOG_LEVELS.getKey(), "{'Reporting':4,'Config':4}" );
        if( addLogFile )
        {
            try
            {
                // Each run creates a new temp file and prints its path. If creation fails, the
                // error is logged as fatal and the properties are returned without a log file.
                File logFile = File.createTempFile( "recovery-configuration-", ".log" );
                System.out.println( "Logging to: " + logFile );
                properties.setProperty( ConfigKey.LOG_FILE.getKey(), logFile.toString() );
            }
            catch( IOException e )
            {
                LogManager.getConfigLogger().fatal( e );
            }
        }

        ResourceFile pluginsDir = BaseLocator.getBaseDirectory().createChild( "plugins" );
        Map<String, Boolean> activePlugins = new HashMap<>();

        // in help center mode activate only the help plugins, otherwise activate the authentication plugins
        for( ResourceFile file : pluginsDir.listFiles() )
        {
            String fileName = file.getName();
            if( fileName.endsWith( ".zip" ) )
            {
                String pluginID = fileName.substring( 0, fileName.length() - 4 );
                if( ConfigurationManager.isHelpCenterMode() )
                {
                    activePlugins.put( pluginID, Boolean.valueOf( helpPlugins.contains( pluginID ) ) );
                }
                else if( fileName.startsWith( "authentication." ) )
                {
                    activePlugins.put( pluginID, Boolean.TRUE );
                }
            }
        }
        // The setup wizard is switched off here, but an ID given with -plugins is applied
        // afterwards and can turn it back on.
        activePlugins.put( "setupwizard", Boolean.FALSE );

        if( pluginList != null )
        {
            // Entries are trimmed and blank ones dropped, so -plugins " a, ,b" activates a and b.
            // Each entry overrides any earlier value for the same ID, including a false set in
            // help center mode.
            for( String pluginID : pluginList.split( "," ) )
            {
                pluginID = pluginID.trim();
                if( pluginID.isEmpty() )
                {
                    continue;
                }
                activePlugins.put( pluginID, Boolean.TRUE );
            }
        }
        // The whole activation map, including false entries, is stored as one JSON value under the
        // activated-plugins key.
        properties.setProperty( ConfigKey.PLUGINS_ACTIVATED.getKey(), new Json().toJson( activePlugins ) );
        return properties;
    }

    /**
     * Display name used in the window title, the console messages and the login source and ID.
     */
    private static String getModeName()
    {
        return ConfigurationManager.isHelpCenterMode() ? "Help Center" : "Recovery Manager";
    }

    /**
     * Closing any window built here exits the JVM, which applies to both the main window and the
     * help window.
     */
    private JFrame createWindow()
    {
        JFrame frame = new JFrame( getModeName() );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        WindowIcon.setApplicationIcon( frame, RecoveryConfiguration.class.getResource( "Config-Manager.ico" ) );
        return frame;
    }

    /**
     * Builds the main window: title bar, info text, URL label and shutdown button. It shows
     * whatever urlText holds at that moment, so it runs while the placeholder is still set.
     * Creating the frame throws HeadlessException where no display is available.
     */
    private void buildGui() throws HeadlessException
    {
        try
        {
            // A failure to install the system look and feel is ignored, and the default look and
            // feel stays.
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        }
        catch( Exception e )
        {
        }
        JFrame frame = createWindow();

        Container contentPane = frame.getContentPane();

        TitleBar pnl = new TitleBar();
        if( ConfigurationManager.isHelpCenterMode() )
        {
            pnl.setTitle( ("Help Center for your Server") );
            pnl.setDescription( ("Allows localhost only access to a help tool via a separate web application.") );
        }
        else
        {
            pnl.setTitle( ("Recovery and Configuration for your Server") );
            pnl.setDescription( ("Allows localhost only access to a configuration tool via a separate web application.") );
        }
        URL imgURL = RecoveryConfiguration.class.getResource( "Config_32.png" );
        pnl.setIcon( imgURL != null ? new ImageIcon( imgURL ) : null );
        contentPane.add( pnl, BorderLayout.NORTH );

        JLabel infoLabel = new JLabel(
                ConfigurationManager.isHelpCenterMode()
                ? ("<html><center><p>This tool is mainly designed for help purposes.<p "
                        + "style='padding-top: 5px;'><span style='color: #aa0000; font-size: 80%;'>Attention: the access is localhost only and does not provide all server functionality.</span>")
                : ("<html><center><p>This tool is mainly designed for configuration recovery purposes.<p>"
                        + "All features from the remote configuration manager are available.<p style='padding-top: 5px;'>"
                        + "<span style='color: #aa0000; font-size: 80%;'>Attention: the access is localhost only and does not provide all server functionality.</span>"));
        // Copies whatever urlText holds at click time. Because the action stays disabled until
        // start enables it, the placeholder text cannot be copied.
        copyUrlAction = new AbstractAction( ("Copy URL to clipboard") )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                StringSelection selection = new StringSelection( urlText );
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents( selection, selection );
            }
        };
        copyUrlAction.setEnabled( false );
        JPopupMenu urlMenu = new JPopupMenu();
        urlMenu.add( copyUrlAction );

        urlLabel = new JLabel( "<html>" + urlText + "</html>" );
        urlLabel.setFont( new Font( "Dialog", Font.PLAIN, 20 ) );
        urlLabel.setForeground( new Color( 0x41b7 ) );
        urlLabel.setCursor( new Cursor( Cursor.HAND_CURSOR ) );
        urlLabel.setComponentPopupMenu( urlMenu );
        // Hover underlines and left click opens the browser only once urlText starts with http.
        // Leaving the label restores the plain text.
        urlLabel.addMouseListener( new MouseListener()
        {
            @Override
            public void mouseReleased( MouseEvent e )
            {
            }

            @Override
            public void mousePressed( MouseEvent e )
            {
            }

            @Override
            public void mouseExited( MouseEvent e )
            {
                urlLabel.setText( "<html>" + urlText + "</html>" );
            }

            @Override
            public void mouseEntered( MouseEvent e )
            {
                if( urlText.startsWith( "http" ) )
                    urlLabel.setText( "<html><u>" + urlText + "</u></html>" );
            }

            @Override
            public void mouseClicked( MouseEvent e )
            {
                try
                {
                    // Only the left button opens the browser, so other buttons do not open it and
                    // the label's popup menu stays reachable.
                    if( e.getButton() == MouseEvent.BUTTON1 && urlText.startsWith( "http" ) )
                    {
                        openBrowser( new URI( urlText ) );
                    }
                }
                catch( Exception ex )
                {
                    // Failures while opening the browser from a click are logged rather than
                    // shown, and the window stays usable.
                    LogManager.getConfigLogger().error( ex );
                }
            }
        } );

        JPanel panel = new JPanel();
        panel.setLayout( new GridBagLayout() );
        panel.add( infoLabel, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                      GridBagConstraints.NONE, new Insets( 0, 0, 20, 0 ), 0, 0 ) );
        panel.add( urlLabel, new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                     GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        // The panel keeps its natural width but is made at least 200 pixels high.
        Dimension size = panel.getPreferredSize();
        size.height = Math.max( 200, size.height );
        panel.setPreferredSize( size );
        contentPane.add( panel, BorderLayout.CENTER );

        JPanel pnl2 = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        // Overriding fireActionPerformed ends the JVM with code 0 on any activation. Because the
        // button is the root pane's default button, pressing Enter in the window activates it too.
        JButton button = new JButton( ("Shutdown") )
        {
            // quit JVM
            @Override
            protected void fireActionPerformed( ActionEvent e )
            {
                System.exit( 0 );
            }
        };
        frame.getRootPane().setDefaultButton( button );
        pnl2.add( button );
        contentPane.add( pnl2, BorderLayout.SOUTH );

        frame.pack();
        frame.setLocationRelativeTo( null );
        frame.setVisible( true );
    }

    /**
     * Imports a configuration from a properties file into
     * the configuration manager.
     * 
     * @param scopeAndConfigName
     *            The name of the configuration to be imported, specified in the format scope/config, e.g. User/default
     * @param fileName
     *            A .properties formatted file with configuration properties.
     * @param force
     *            true, if an existing configuration should be overwritten
     */
    private void importConfiguration( String scopeAndConfigName, String fileName, boolean force )
    {
        // Validates step by step, printing a message and returning at the first problem: missing
        // name or file, no slash, unknown or unwritable scope, empty configuration name, existing
        // configuration without force, or an unusable source file.
        if( force )
            System.out.println( "Forced import of configuration requested (will overwrite old configuration if necessary)." );
        else
            System.out.println( "Import of configuration requested." );
        if( scopeAndConfigName == null )
        {
            System.err.println( "The new configuration name must be specified in the format scope/name, e.g. User/myConfig" );
            if( force )
                System.err.println( "Usage: java -jar " + jarName + " -forceImportConfig <name> < file>" );
            else
                System.err.println( "Usage: java -jar " + jarName + " -importConfig <name> < file>" );
            return;
        }
        if( fileName == null )
        {
            System.err.println( "A properties file must be specified." );
            if( force )
                System.err.println( "Usage: java -jar " + jarName + " -forceImportConfig <name> < file>" );
            else
                System.err.println( "Usage: java -jar " + jarName + " -importConfig <name> < file>" );
            return;
        }
        // Only the first slash splits, so User/a/b gives the scope User and the configuration name
        // a/b.
        int scopeSeperatorIndex = scopeAndConfigName.indexOf( '/' );
        if( scopeSeperatorIndex < 0 )
        {
            System.err.println( "The configuration name must be in the format scope/name, e.g. User/myConfig" );
            return;
        }
        String scope = scopeAndConfigName.substring( 0, scopeSeperatorIndex );
        String configName = scopeAndConfigName.substring( scopeSeperatorIndex + 1 );

        // parseScope returns -1 for any name other than the two known scopes, and isScopeWritable
        // rejects that value with its own message.
        int scopeLevel = parseScope( scope );
        // check permissions
        if( !isScopeWritable( scopeLevel ) )
        {
            return;
        }
        // Input such as User/ passes the slash check but leaves an empty name, which is caught
        // here.
        if( configName.length() <= 0 )
        {
            System.err.println( "A name for the new configuration must be specified." );
            return;
        }
        ConfigurationManager manager = ConfigurationManager.getInstance();
        // An existing configuration stops a plain import. With force, the method continues and
        // deletes that configuration further down.
        if( manager.get( scopeLevel, configName ) != null )
        {
            if( !force )
            {
                System.err.println(
                                    "A configuration with the name \"" + configName + "\" already exists in the scope \""
                                                          + ConfigurationManager.getScopeName( scopeLevel )
                                                          + "\". Please specify another name,\nor use the command line argument forceImportConfig instead, to overwrite the configuration, e.g.:"
                                                          + "\njava -jar -forceImportConfig " + scopeAndConfigName + " " + fileName );
                return;
            }
        }
        File srcFile = new File( fileName );
        if( !isValidSourceFile( srcFile ) )
        {
            return;
        }
        FileInputStream fin = null;
        try
        {
            try
            {
                fin = new FileInputStream( srcFile );
                // The old configuration is deleted only after the source file has been validated
                // and opened, so an unreadable file never removes it.
                if( manager.get( scopeLevel, configName ) != null && force )
                {
                    // overwrite old config
                    System.out.println( "Deleting old configuration at " + scopeAndConfigName + "..." );
                    manager.delete( scopeLevel, configName );
                }
                System.out.println( "Importing configuration into " + scopeAndConfigName + "..." );
                // SecurityException, IOException and IllegalArgumentException from the import are
                // reported on the error stream and end the method. Other unchecked exceptions
                // propagate to consumeArgs and mainLoop.
                manager.importFromStream( scopeLevel, configName, fin );
                fin.close();
                manager.get( scopeLevel, configName );
                System.out.print( "The configuration \"" + configName + "\" was successfully imported into the scope \""
                        + ConfigurationManager.getScopeName( scopeLevel ) + "\"" );
                // Imports into scope 2 also name the current OS user. printAllScopes lists that
                // scope under the User heading.
                if( scopeLevel == 2 )
                {
                    System.out.println( " for the user \"" + System.getProperty( "user.name" ) + "\"." );
                }
                else
                {
                    System.out.println( "." );
                }
                System.out.println(
                                    "Please note: DLL settings from your "
                                                          + "properties files haven't been converted to data sources, you have to create them "
                                                          + "manually." );
            }
            catch( SecurityException e )
            {
                System.err.println(
                                    "A SecurityException occurred, please check "
                                                          + "your rights for the selected scope." );
                System.err.println( e.getLocalizedMessage() );
                return;
            }
            catch( IOException e )
            {
                System.err.println( "A exception occurred while reading from the specified file." );
                System.err.println( e.getLocalizedMessage() );
                return;
            }
            catch( IllegalArgumentException e )
            {
                System.err.println( "Importing failed due to the following problem:" );
                System.err.println( e.getLocalizedMessage() );
                return;
            }
        }
        finally
        {
            // Runs on every exit path, including the returns inside the catch blocks. Any failure
            // while closing is ignored.
            if( fin != null )
            {
                try
                {
                    fin.close();
                }
                catch( IOException ex )
                {
                }
            }
        }

    }

    /**
     * Checks existence, regular file and read permission in that order, printing only the first
     * failure by file name.
     */
    private static boolean isValidSourceFile( File file )
    {
        if( !file.exists() )
        {
            System.err.println( "A file with the name \"" + file.getName() + "\" does not exist." );
            return false;
        }
        if( !file.isFile() )
        {
            System.err.println( "The specified source file \"" + file.getName() + "\" is not a file." );
            return false;
        }
        if( !file.canRead() )
        {
            System.err.println( "The specified source file \"" + file.getName() + "\" is not readable." );
            return false;
        }
        return true;
    }

    /**
     * Rejects the -1 that parseScope returns for unknown names, as well as any scope the
     * configuration manager reports as not writable, printing the reason in each case.
     */
    private static boolean isScopeWritable( int scopeLevel )
    {
        if( scopeLevel == -1 )
        {
            System.err.println(
                                "Only the import to scope \"" + ConfigurationManager.getScopeName( 2 )
                                                      + "\" or \"" + ConfigurationManager.getScopeName( 1 )
                                                      + "\" is possible." );
            return false;
        }
        if( !ConfigurationManager.isWriteable( scopeLevel ) )
        {
            System.err.println( "You have no writing rights to scope \"" + ConfigurationManager.getScopeName( scopeLevel ) + "\"." );
            return false;
        }
        return true;
    }

    /**
     * Read counterpart of isScopeWritable, used by the export. It rejects -1 and scopes the
     * configuration manager reports as unreadable.
     */
    private static boolean isScopeReadable( int scopeLevel )
    {
        if( scopeLevel == -1 )
        {
            System.err.println(
                                "Only the export from scope \"" + ConfigurationManager.getScopeName( 2 )
                                                      + "\" or \"" + ConfigurationManager.getScopeName( 1 )
                                                      + "\" is possible." );
            return false;
        }
        if( !ConfigurationManager.isReadable( scopeLevel ) )
        {
            System.err.println( "You have no rights to read from scope \"" + ConfigurationManager.getScopeName( scopeLevel ) + "\"." );
            return false;
        }
        return true;
    }

    /**
     * Maps a scope name to 2 or 1 by comparing it, ignoring case, with the names the configuration
     * manager gives those levels, trying 2 first. Any other name yields -1.
     */
    private static int parseScope( String scope )
    {
        int scopeLevel = -1;
        if( scope.equalsIgnoreCase( ConfigurationManager.getScopeName( 2 ) ) )
        {
            scopeLevel = 2;
        }
        else if( scope.equalsIgnoreCase( ConfigurationManager.getScopeName( 1 ) ) )
        {
            scopeLevel = 1;
        }
        return scopeLevel;
    }

    /**
     * Applies the same format and scope checks as the import, but for reading, and reports every
     * problem on the error stream. An IOException or SecurityException from the export itself
     * propagates to consumeArgs, which prints its message.
     */
    private void exportConfiguration( String scopeAndConfigName, String fileName ) throws SecurityException, IOException
    {
        System.out.println( "Export of configuration requested." );
        if( scopeAndConfigName == null || fileName == null )
        {
            System.err.println(
                                "The configuration name (in the format scope/name, e.g. User/myConfig) and a file to export to must be specified." );
            System.err.println( "Usage: java -jar " + jarName + " -exportConfig <name> < file>" );
            return;
        }
        int scopeSeperatorIndex = scopeAndConfigName.indexOf( '/' );
        if( scopeSeperatorIndex < 0 )
        {
            System.err.println( "The configuration name must be in the format scope/name, e.g. User/myConfig" );
            return;
        }
        String scope = scopeAndConfigName.substring( 0, scopeSeperatorIndex );
        String configName = scopeAndConfigName.substring( scopeSeperatorIndex + 1 );

        int scopeLevel = parseScope( scope );
        // check permissions
        if( !isScopeReadable( scopeLevel ) )
        {
            return;
        }
        if( configName.length() <= 0 )
        {
            System.err.println( "A name for the configuration must be specified." );
            return;
        }
        // The configuration is checked for existence before the target file is opened, so a wrong
        // name leaves any existing file untouched.
        ConfigurationManager manager = ConfigurationManager.getInstance();
        try
        {
            Configuration conf = manager.get( scopeLevel, configName );
            if( conf == null )
            {
                System.err.println(
                                    "The Configuration " + ConfigurationManager.getScopeName( scopeLevel ) + "/" + configName
                                                          + " does not exist." );
                return;
            }
        }
        catch( SecurityException e )
        {
            System.err.println( "Access denied for the scope " + ConfigurationManager.getScopeName( scopeLevel ) + "." );
            return;
        }
        // The target file is created or truncated only here, after every check has passed.
        manager.exportToStream( scopeLevel, configName, new FileOutputStream( new File( fileName ) ) );
    }

    /**
     * Prints the known scopes with their configurations to System.stdout.
     */
    private static void printAllScopes()
    {
        // Scope 1 is listed under the System heading and scope 2 under User, with each
        // configuration name on its own line.
        System.out.println( "System Scope" );
        System.out.println( "------------" );
        printConfigurations( 1 );
        System.out.println();
        System.out.println( "User Scope" );
        System.out.println( "----------" );
        printConfigurations( 2 );
    }

    private static void printConfigurations( int scope )
    {
        // getAll returns an array, which is wrapped in a list only so that it can be iterated.
        Iterator<Configuration> it = Arrays.asList( ConfigurationManager.getInstance().getAll( scope ) ).iterator();
        Configuration config;
        while( it.hasNext() )
        {
            config = it.next();
            System.out.println( config.getName() );
        }
    }

    private static void openBrowser( URI link )
    {
        // The desktop browse API is tried first. Any failure, including an unsupported desktop, is
        // logged as a warning and the OS-specific fallback is tried, whose RuntimeException
        // reaches the caller.
        try
        {
            Desktop.getDesktop().browse( link );
        }
        catch( Throwable t )
        {
            LogManager.getConfigLogger().warn( t );
            openUrlWithOsFallback( link );
        }
    }
    
    /**
     * Open an URL with the default webbrowser using a OS specific call
     * @param url the URL to open
     * @throws RuntimeException error on opening
     */
    private static void openUrlWithOsFallback( Object url ) throws RuntimeException
    {
        int osType = getOsType();
        String href = url.toString();

        try
        {
            if( osType == WINDOWS )
            {
                // On Windows the URL is handed to explorer through cmd, and the process is not
                // waited for.
                String cmd = "cmd.exe /C explorer \"" + href + "\"";
                Runtime.getRuntime().exec( cmd );
            }
            else if( osType == MAC )
            {
                Process p1 = Runtime.getRuntime().exec( new String[]
                { "open", href } );
                // On Mac, a nonzero exit code from open leads to a reflective call to a static
                // openURL method, passing the original URL object.
                if( p1.waitFor() != 0 )
                {
                    Class<?> fileMgr = Class.forName( "com.apple.eio.FileManager" );
                    Method openURL = fileMgr.getDeclaredMethod( "openURL", String.class );
                    openURL.invoke( null, url );
                }
            }
            else
            {
                // Candidates are tried in order. Each entry is split on whitespace, so a two-word
                // entry becomes a command plus one argument, and the URL is appended as the last
                // element.
                String[] browsers = {
                                      "xdg-open", "gnome-open", "kfmclient exec", "sensible-browser", "x-www-browser", "firefox", "google-chrome", "opera",
                                      "konqueror", "epiphany", "netscape", "mozilla"
                };

                for( int count = 0; count < browsers.length; count++ )
                {
                    try
                    {
                        String[] cmdLine = browsers[count].split( "\\s+" );
                        String[] cmd = new String[cmdLine.length + 1];
                        System.arraycopy( cmdLine, 0, cmd, 0, cmdLine.length );
                        cmd[cmd.length - 1] = href;
                                                   
                        // waitFor blocks until that command exits. The first exit code 0 ends the
                        // search, while launch errors and nonzero codes move on to the next
                        // candidate.
                        if( Runtime.getRuntime().exec( cmd ).waitFor() == 0 )
                        {
                            break;
                        }
                    }
                    catch( Exception e )
                    {
                    }
                }
            }
        }
        catch( Throwable t )
        {
            // Errors outside the per-candidate loop, such as a failed exec on Windows or a
            // reflection failure on Mac, are wrapped in a RuntimeException for the caller.
            throw new RuntimeException( "The using the os specific fallback failed: " + t.getMessage(), t );
        }
    }

    private static int getOsType()
    {
        // Case-sensitive substring match on os.name, with Win checked before Mac. A missing
        // property causes an exception that is swallowed, and the result then stays LINUX.
        int answer = LINUX;
        try
        {
            String osName = System.getProperty( "os.name" );
            if( osName.indexOf( "Win" ) != -1 )
                answer = WINDOWS;
            else if( osName.indexOf( "Mac" ) != -1 )
                answer = MAC;
            else
                answer = LINUX;
        }
        catch( Exception err )
        {
        }
        return answer;
    }

    /**
     * @return the addresses of the local host, to be used as list
     *         of valid client addresses
     */
    @Nonnull
    private static String getLocalAddresses()
    {
        // Returns the IPv4 and IPv6 loopback addresses as soon as any interface carries an IPv6
        // address. Otherwise, or when enumeration fails, only the IPv4 loopback is returned. start
        // uses the result as the bind address for the windowed server.
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while( interfaces.hasMoreElements() )
            {
                Enumeration<InetAddress> adresses = interfaces.nextElement().getInetAddresses();
                while( adresses.hasMoreElements() )
                {
                    if( adresses.nextElement() instanceof Inet6Address )
                    {
                        return "127.0.0.1,::1";
                    }
                }
            }
        }
        catch( Throwable e )
        {
            // ignore all errors, log only
            LogManager.getConfigLogger().debug( e );
        }

        return "127.0.0.1";
    }
}
