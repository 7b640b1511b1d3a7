package com.inet.plugin;

import com.inet.annotations.PublicApi;
import com.inet.shared.utils.Version;

import javax.annotation.Nonnull;

/**
 * Describes the running application: name, version and web presentation. The main plugin of the application
 * registers exactly one instance; the core reads it with {@link ServerPluginManager#getSingleInstance(Class)}.
 */
@PublicApi
public class ApplicationDescription
{
    /**
     * All fields are final and set only here, so an instance does not change after construction.
     */
    private final String applicationName;

    private final Version version;

    private final RemoteGuiInformation remoteGuiInformation;

    /**
     * No range is enforced: 0 or a negative value is stored and returned as given.
     */
    private final int defaultNumberOfJobs;

    /**
     * Create the description.
     *
     * @param applicationName the name of the application
     * @param version the version of the application
     * @param remoteGuiInformation the web presentation
     * @param defaultNumberOfJobs the number of jobs that run at the same time if the configuration sets none
     */
    public ApplicationDescription( @Nonnull String applicationName, @Nonnull Version version, @Nonnull RemoteGuiInformation remoteGuiInformation,
                                   int defaultNumberOfJobs )
    {
        // The arguments are stored without checks; the @Nonnull markers alone do not reject null.
        this.applicationName = applicationName;
        this.version = version;
        this.remoteGuiInformation = remoteGuiInformation;
        this.defaultNumberOfJobs = defaultNumberOfJobs;
    }

    /**
     * Get the name of the application.
     *
     * @return the name
     */
    @Nonnull
    public String getApplicationName()
    {
        return applicationName;
    }

    /**
     * Get the version of the application.
     *
     * @return the version
     */
    @Nonnull
    public Version getVersion()
    {
        return version;
    }

    /**
     * Get the web presentation of the application.
     *
     * @return the information
     */
    @Nonnull
    public RemoteGuiInformation getRemoteGuiInformation()
    {
        return remoteGuiInformation;
    }

    /**
     * Get the number of jobs that run at the same time if the configuration sets none.
     *
     * @return the number of jobs
     */
    public int getDefaultNumberOfJobs()
    {
        return defaultNumberOfJobs;
    }
}
