package com.inet.config;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the license keys of the configuration ({@link ConfigKey#LICENSEKEY}). The setting holds the keys separated by
 * comma.
 * <p>
 * Stand-in: the vendor's key format and the means to verify its signature are not part of this code base. So no key
 * can be verified here and every key is refused as invalid: the license check stays in force.
 */
@InternalApi
public class ConfigKeyParser
{
    /** the error of every key that can not be verified */
    private static final String INVALID = "Invalid license key: the key can not be verified.";

    /**
     * Decodes the attributes of every license key.
     *
     * @param licenseKeys the license keys separated by comma, can be null
     * @return the attributes of each key in the order of the keys, empty if there are no keys
     * @throws IllegalArgumentException if a key can not be verified, which is true for every key
     */
    @Nonnull
    public List<Map<String, String>> parse( @Nullable String licenseKeys ) throws IllegalArgumentException
    {
        // Only blank input gets through. Any non-empty key left after splitting throws, so an
        // empty result always means no key was given.
        if( !split( licenseKeys ).isEmpty() )
        {
            // The same error is used for every key, because none of them can be verified.
            throw new IllegalArgumentException( INVALID );
        }
        return new ArrayList<>();
    }

    /**
     * Checks every license key. A key that can not be verified is invalid.
     *
     * @param licenseKeys the license keys separated by comma, can be null
     * @return the license info of each key in the order of the keys, the attribute "key" holds the key itself
     */
    @Nonnull
    public List<LicenseInfo> validate( @Nullable String licenseKeys )
    {
        List<LicenseInfo> result = new ArrayList<>();
        for( String key : split( licenseKeys ) )
        {
            Map<String, String> attributes = new HashMap<>();
            attributes.put( "key", key );
            // Each key gets the same INVALID error with null in the first two arguments. The key
            // is kept under "key" so the caller can tell which entry was refused.
            result.add( new LicenseInfo( null, null, INVALID, attributes ) );
        }
        return result;
    }

    /**
     * @param licenseKeys the keys separated by comma
     * @return the single keys
     */
    @Nonnull
    private static List<String> split( @Nullable String licenseKeys )
    {
        // null yields an empty list, and so does a string of only commas and blanks.
        List<String> keys = new ArrayList<>();
        if( licenseKeys != null )
        {
            for( String key : licenseKeys.split( "," ) )
            {
                // Blanks around a key are dropped and empty entries are skipped, e.g. " A , ,B,"
                // gives [A, B].
                key = key.trim();
                if( !key.isEmpty() )
                {
                    keys.add( key );
                }
            }
        }
        return keys;
    }
}
