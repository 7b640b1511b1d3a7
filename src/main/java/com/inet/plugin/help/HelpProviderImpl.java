package com.inet.plugin.help;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract implementation of a helpprovider.
 */
@InternalApi
public abstract class HelpProviderImpl implements HelpProvider
{
    /** The path of the helpset */
    @Nonnull
    private String helpSetPath;

    /** The title of the helpset */
    @Nonnull
    private String label;

    /** The order priority */
    private int priority;

    /**
     * Null means no permission is checked in isVisible.
     */
    private Permission requiredPermission;

    /**
     * Creates a new HelpProvider. The default implementation uses the package of the subclass as the base for the
     * help package. If the helpSetName is PluginHelp and the provider class my.plugin.PluginHelpProvider, then the
     * helpSet is found in my/plugin/help/PluginHelp.hs.
     *
     * @param helpSetName the helpset name without the file extension '.hs'
     * @param priority the order priority
     * @param requiredPermission that is needed to show the help
     */
    public HelpProviderImpl( @Nonnull String helpSetName, int priority, Permission requiredPermission )
    {
        // For example, class my.plugin.PluginHelpProvider with "PluginHelp" gives "my/plugin/help"
        // and "PluginHelp.hs". configure then produces "/my/plugin/help/PluginHelp.hs".
        String resourcePath = getClass().getPackage().getName().replace( '.', '/' );
        configure( resourcePath + "/help", helpSetName + ".hs", priority, requiredPermission );
    }

    /**
     * Creates a new HelpProvider. Helpsets for help provides must have the file extension '.hs'.
     *
     * @param helpPackage the package path; leading and trailing '/' are added if missing
     * @param helpSetFileName the helpset file name without path information
     * @param priority the order priority
     * @param requiredPermission that is needed to show the help
     */
    public HelpProviderImpl( @Nonnull String helpPackage, String helpSetFileName, int priority,
                             Permission requiredPermission )
    {
        configure( helpPackage, helpSetFileName, priority, requiredPermission );
    }

    private void configure( String helpPackage, String helpSetFileName, int priority, Permission requiredPermission )
    {
        // With a leading slash, Class.getResource resolves from the classpath root instead of
        // relative to the subclass's package. For example, "com/x/help" becomes "/com/x/help/".
        if( !helpPackage.startsWith( "/" ) )
        {
            helpPackage = '/' + helpPackage;
        }
        if( !helpPackage.endsWith( "/" ) )
        {
            helpPackage = helpPackage + '/';
        }
        this.helpSetPath = helpPackage + helpSetFileName;
        this.priority = priority;
        this.requiredPermission = requiredPermission;
    }

    @Override
    @Nonnull
    public String getHelpSetPath()
    {
        return helpSetPath;
    }

    @Override
    @Nullable
    public URL getHelpSet()
    {
        return getClass().getResource( helpSetPath );
    }

    @Override
    public String getHelpPackage()
    {
        // This keeps everything up to and including the last slash. For example,
        // "/my/plugin/help/PluginHelp.hs" gives "/my/plugin/help/".
        return helpSetPath.substring( 0, helpSetPath.lastIndexOf( '/' ) + 1 );
    }

    @Override
    public int getPriority()
    {
        return priority;
    }

    @Override
    public boolean isVisible( @Nonnull HelpPage helpPage )
    {
        // Help center mode skips the permission check entirely.
        if( requiredPermission != null && !ConfigurationManager.isHelpCenterMode() && !SystemPermissionChecker.checkAccess( requiredPermission ) )
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return helpSetPath + '|' + label;
    }

    @Override
    public int compareTo( HelpProvider o )
    {
        // A lower priority sorts first. Equal priorities are ordered by helpset path, so distinct
        // providers still get a stable order.
        int result = getPriority() - o.getPriority();
        if( result == 0 )
        {
            result = getHelpSetPath().compareTo( o.getHelpSetPath() );
        }
        return result;
    }
}
