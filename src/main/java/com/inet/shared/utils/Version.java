package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Helper class for version handling
 */
@InternalApi
public class Version implements Comparable<Version>
{
    private String versionString;
    private int major;
    private int minor;
    private int build;
    private static final Pattern leadingDigitsPattern = Pattern.compile( "^(\\d+).*" );
    /**
     * This is parsed once at class load. For example, "1.8.0_292" gives 1.8.0 and "17.0.2" gives
     * 17.0.2. A missing property gives 0.0.0.
     */
    private static Version javaVersion = new Version( System.getProperty( "java.version" ) );


    /**
     * Create a new version object
     *
     * @param version the version string that should have the format Major.Minor.Build
     */
    public Version( String version )
    {
        this.versionString = version;
        // Null or empty input leaves all parts at 0, while toString still returns the input
        // unchanged.
        if( version != null && !version.isEmpty() )
        {
            String[] parts = version.split( "\\." );
            this.major = getPartNr( parts, 0 );
            this.minor = getPartNr( parts, 1 );
            this.build = getPartNr( parts, 2 );
        }
    }

    /**
     * Helpermethod to get a specific major, minor or build part
     *
     * @param parts A list of all partsstrings
     * @param i which part to analyse
     * @return the int value of the part
     */
    protected int getPartNr( String[] parts, int i )
    {
        // Missing parts count as 0, so "3.1" compares equal to "3.1.0".
        if( parts.length <= i )
        {
            return 0;
        }

        // Only leading digits are kept, so "0_292" becomes 0 and "5-beta" becomes 5. The cleaned
        // value is written back into the caller's array.
        Matcher matcher = leadingDigitsPattern.matcher( parts[i] );
        if( matcher.matches() )
        {
            parts[i] = matcher.group( 1 );
        }

        try
        {
            return Integer.valueOf( parts[i] );
        }
        catch( NumberFormatException nfe )
        {
            // An unresolved placeholder such as "${x}" sorts above every real version. Any other
            // text counts as 0.
            if( parts[i] != null && parts[i].matches( "\\$\\{.+\\}.*?" ) )
            {
                // we don't know the version, assume current
                return Integer.MAX_VALUE;
            }
            // we don't know the version assume no version
            return 0;
        }
    }

    /**
     * Is this version equals or higher as the compare version
     *
     * @param compare the compare version
     * @return true if higher or equals. false if lower
     */
    public boolean isHigherOrEquals( Version compare )
    {
        return compareTo( compare ) >= 0;
    }

    /**
     * Is this version higher as the compare version
     *
     * @param compare the the compare version
     * @return true if higher. false if lower or eqauls
     */
    public boolean isHigherThan( Version compare )
    {
        return compareTo( compare ) > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( Version t )
    {
        // Parts are compared major first, then minor, then build. Only the sign of the result is
        // meaningful.
        if( major != t.major )
        {
            return major - t.major;
        }
        if( minor != t.minor )
        {
            return minor - t.minor;
        }
        return build - t.build;
    }

    /**
     * Get the major version
     *
     * @return the major version
     */
    public int getMajor()
    {
        return major;
    }

    /**
     * Get the minor version
     *
     * @return the minor version
     */
    public int getMinor()
    {
        return minor;
    }

    /**
     * Get the build version
     *
     * @return the build version
     */
    public int getBuild()
    {
        return build;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return versionString;
    }

    /**
     * get the version in the format Major.Minor.Build
     *
     * @return the version in the format Major.Minor.Build
     */
    public String toVersionString()
    {
        // This gives the normalized form, unlike toString: "1.8.0_292" yields "1.8.0".
        return getMajor() + "." + getMinor() + "." + getBuild();
    }
    
    /**
     * Returns the Java version
     * 
     * @return the Java version
     */
    @Nonnull
    public static Version getJavaVersion()
    {
        return javaVersion;
    }
}
