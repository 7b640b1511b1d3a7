/*
 * Holds one license as a JSON row: its key, active and valid flags, error text, display name,
 * expiry time and a list of translated detail pairs. The main constructor copies the LicenseInfo
 * attributes, moves the ones it handles into fields and turns the rest into LocalizedKey details,
 * translating labels and true or false values through the given provider. The private no-argument
 * constructor is used when entries are restored from JSON, as convertToLicenseList does.
 */
package com.inet.config.structure.core.license;

import com.inet.annotations.JsonData;
import com.inet.config.LicenseInfo;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.sql.Date;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A single license as entry
 */
@JsonData
public class LicenseEntry
{
    private String currentlicensekey;

    private boolean active;

    private boolean valid;

    private String error;

    private String displayname;

    /**
     * Expiry in milliseconds from the "expires" attribute; stays 0 when the attribute is absent.
     */
    private long expires;

    /**
     * Filled in order: expiry if present, then licensee, then the other attributes in HashMap
     * iteration order.
     */
    private ArrayList<LocalizedKey> details = new ArrayList<>();

    private LicenseEntry()
    {
        // for restore
    }

    /**
     * Create an entry with only a license key
     *
     * @param currentlicensekey the licensekey
     */
    public LicenseEntry( String currentlicensekey )
    {
        this.currentlicensekey = currentlicensekey;
    }

    /**
     * @param licenseInfo the {@link LicenseInfo}
     * @param instance the provider used for translations
     * @param settings settings
     * @param active if the license is active
     */
    public LicenseEntry( LicenseInfo licenseInfo, CoreSystemStructureProvider instance,
                         @Nonnull ConfigStructureSettings settings, boolean active )
    {
        this.active = active;
        // Works on a copy, so the removals below leave the map from getAttributes untouched and
        // keep handled keys out of the generic loop.
        Map<String, String> info = new HashMap<>( licenseInfo.getAttributes() );
        currentlicensekey = info.remove( "key" );
        displayname = licenseInfo.getDisplayName();
        info.remove( "displayname" );
        info.remove( "error" );
        error = licenseInfo.getErrorMessage();
        valid = licenseInfo.isValid();
        String expires = info.remove( "expires" );
        // Date.valueOf needs the yyyy-mm-dd form and throws IllegalArgumentException otherwise;
        // the display name is treated as a MessageFormat pattern whose {0} gets the date in the
        // JVM default locale.
        if( expires != null && displayname != null )
        {
            DateFormat df = DateFormat.getDateInstance();
            String date = df.format( Date.valueOf( expires ) );
            displayname = MessageFormat.format( displayname, date );
        }
        if( expires != null )
        {
            // The time is local midnight of that day; the detail text uses the long date style in
            // the settings' locale.
            this.expires = Date.valueOf( expires ).getTime();
            DateFormat df = DateFormat.getDateInstance( DateFormat.LONG, settings.getLocale() );
            String date = df.format( new java.util.Date( this.expires ) );
            details.add( new LocalizedKey( instance.translate( settings, "license.info.expires" ), date ) );
        }
        String licensee = info.remove( "licensee" );
        // The licensee detail is always added, with a null value when the attribute is missing.
        details.add( new LocalizedKey( instance.translate( settings, "license.info.licensee" ), licensee ) );
        for( Map.Entry<String, String> entry : info.entrySet() )
        {
            String value = entry.getValue();
            switch( entry.getKey() )
            {
                case "crplus":
                    // This attribute is shown only when the "app" attribute equals that exact
                    // application name; otherwise it is skipped.
                    if( !"i-net Clear Reports".equals( info.get( "app" ) ) )
                    {
                        continue;
                    }
                    break;
                // Known attributes fall through to get the translated label "license.info." plus
                // the attribute name.
                case "app":
                case "watermark":
                case "additional":
                case "version":
                case "rent":
                case "namedusers":
                case "api":
                case "gui":
                case "trial":
                case "server":
                case "commandline":
                case "domain":
                case "clientcount":
                case "ip":
                case "hwid":
                case "email":
                case "usercount":
                case "cpu":
                    break;
                default:
                    // unknown attributes are shown untranslated
                    details.add( new LocalizedKey( entry.getKey(), entry.getValue() ) );
                    continue;
            }
            // "true" and "false", ignoring case and surrounding spaces, are replaced by translated
            // words; other values are shown unchanged.
            if( "true".equalsIgnoreCase( value.trim() ) )
            {
                value = instance.translate( settings, "license.info.true" );
            }
            if( "false".equalsIgnoreCase( value.trim() ) )
            {
                value = instance.translate( settings, "license.info.false" );
            }
            details.add( new LocalizedKey( instance.translate( settings, "license.info." + entry.getKey() ), value ) );
        }
    }

    /**
     * @return the license key
     */
    public String getLicenseKey()
    {
        return currentlicensekey;
    }

    /**
     * @return the licenseinfo details
     */
    public List<LocalizedKey> getDetails()
    {
        return details;
    }
}
