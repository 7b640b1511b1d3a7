package com.inet.plugin.help;

/**
 * Abstract provider class defining help pages that are never shown in the TOC.
 */
public abstract class HelpProviderNeverInToC extends HelpProviderImpl
{
    /**
     * @see HelpProviderImpl#HelpProviderImpl(String, int, Permission)
     */
    public HelpProviderNeverInToC( String helpSetName, int priority )
    {
        // No permission is passed, although isVisible below never consults it.
        super( helpSetName, priority, null );
    }

    /**
     * @see HelpProviderImpl#HelpProviderImpl(String, String, int, Permission)
     */
    public HelpProviderNeverInToC( String helpPackage, String helpSetFileName, int priority )
    {
        super( helpPackage, helpSetFileName, priority, null );
    }

    /**
     * Never visible in ToC.
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible( HelpPage helpPage )
    {
        // super is not called, so the permission check never runs and every page is reported
        // invisible.
        return false;
    }

}
