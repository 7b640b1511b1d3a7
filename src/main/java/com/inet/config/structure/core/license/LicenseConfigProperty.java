/*
 * Builds the license list property of the configuration structure: its value is a list of license
 * entries parsed from the settings' license key, and its row actions let the user add a key,
 * import one and, while the current license is invalid, create a trial. getLicenseList passes the
 * settings' key to addLicensesTo, which wraps each parsed license in a LicenseEntry.
 * convertToLicenseList goes the other way, turning a JSON array of entries back into a comma
 * separated key string with '#' comments removed. Both constructors read the settings for
 * translations and for the license state that decides the row actions.
 */
package com.inet.config.structure.core.license;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.LicenseInfo;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

@JsonData
public class LicenseConfigProperty extends ItemListConfigProperty
{
    /**
     * Action ids set on the ConfigActions built in getRowAction; ACTION_ADD_LICENSE is also used
     * as translation key, category key and prefix of the group key.
     */
    public static final String ACTION_IMPORT_LICENSE = "import.license.action";

    public static final String ACTION_ADD_LICENSE = "license.add";

    public static final String ACTION_TRIAL_LICENSE = "action.generateTrial";

    /**
     * Create new LicenseConfigProperty
     * 
     * @param settings the current settings context
     */
    public LicenseConfigProperty( ConfigStructureSettings settings )
    {
        // Uses sort id 100 and row actions chosen from whether the settings' current license is
        // valid.
        this( 100, settings, getRowAction( settings ) );
    }

    /**
     * @param sortid the sort id
     * @param settings the current settings context
     * @param rowActions the actions for each row
     */
    public LicenseConfigProperty( int sortid, ConfigStructureSettings settings, ConfigRowAction[] rowActions )
    {
        // The property key is the license config key and the type is "ItemList" followed by that
        // same key; the value is the entry list parsed from the settings' current license key.
        super( sortid, ConfigKey.LICENSEKEY.getKey(), "ItemList" + ConfigKey.LICENSEKEY.getKey(),
               getLicenseList( settings ),
               CoreSystemStructureProvider.INSTANCE.translate( settings, "license.actions" ), rowActions );
    }

    /**
     * Validate the supplied license key and add an entry for each contained license to the front of the list. The
     * first valid license is marked as active.
     * @param licenses the list to add to
     * @param licenseKey the key to test
     * @param settings the current settings object
     */
    public static void addLicensesTo( List<LicenseEntry> licenses, String licenseKey, ConfigStructureSettings settings )
    {
        boolean selected = false;
        // The parser returns one LicenseInfo per license found in the key; each one becomes an
        // entry below.
        List<LicenseInfo> validate = new com.inet.config.ConfigKeyParser().validate( licenseKey );
        for( LicenseInfo info : validate )
        {
            boolean mark;
            // Only the first valid license in parse order is marked active; once selected is set,
            // later valid ones stay unmarked.
            if( selected || !info.isValid() )
            {
                mark = false;
            }
            else
            {
                mark = true;
                selected = true;
            }
            LicenseEntry entry =
                new LicenseEntry( info, CoreSystemStructureProvider.INSTANCE, settings, mark );
            // Inserting at index 0 reverses the parse order and puts new entries ahead of any
            // already in the list: infos A (invalid), B (valid), C (valid) give C, B, A with only
            // B active.
            licenses.add( 0, entry );
        }
    }

    /**
     * Convert a JSON list of license entries to a comma separated list of license keys. Comments starting with '#'
     * up to the end of the line are removed from the keys.
     * 
     * @param value the license list
     * @return the comma separated license keys
     */
    public static String convertToLicenseList( String value )
    {
        StringBuilder sb = new StringBuilder();
        // Null or empty input gives an empty string without any JSON parsing.
        if( value != null && value.length() > 0 )
        {
            // Restores the value as a JSON array of LicenseEntry objects.
            ArrayList<LicenseEntry> list = new Json().fromJson( value, new JsonParameterizedType( ArrayList.class,
                                                                                                 LicenseEntry.class ) );
            for( LicenseEntry entry : list )
            {
                String licenseKey = entry.getLicenseKey();
                // Entries without a key are skipped, so they leave no empty slot between commas.
                if( licenseKey == null || licenseKey.isEmpty() )
                {
                    continue;
                }
                // Removes each comment from its '#' up to, but not including, the next newline,
                // and repeats until no '#' is left. Example: "ABC #x\nDEF" becomes "ABC \nDEF"; a
                // '#' with no newline after it cuts off the rest of the key.
                while( true )
                {
                    int idx = licenseKey.indexOf( '#' );
                    if( idx < 0 )
                    {
                        break;
                    }
                    int end = licenseKey.indexOf( '\n', idx );
                    if( end < 0 )
                    {
                        end = licenseKey.length();
                    }
                    licenseKey = licenseKey.substring( 0, idx ) + licenseKey.substring( end );
                }

                // The comma goes only between keys, so one key gives no separator.
                if( sb.length() > 0 )
                {
                    sb.append( ',' );
                }
                sb.append( licenseKey );
            }
        }
        return sb.toString();
    }

    @Nonnull
    public static List<LicenseEntry> getLicenseList( @Nonnull ConfigStructureSettings settings )
    {
        List<LicenseEntry> licenses = new ArrayList<>();

        String licenseKey = settings.getLicenseKey();
        addLicensesTo( licenses, licenseKey, settings );

        return licenses;
    }

    /**
     * Add opens a dialog built from the category, group and field set up below; import and trial
     * carry only their action. The trial action is appended only while the settings' license is
     * invalid.
     */
    protected static ConfigRowAction[] getRowAction( ConfigStructureSettings settings )
    {
        ConfigAction addAction = new ConfigAction( ACTION_ADD_LICENSE,
                                                   CoreSystemStructureProvider.INSTANCE.translate( settings,
                                                                                                   ACTION_ADD_LICENSE ) );
        ConfigAction import_action =
            new ConfigAction( ACTION_IMPORT_LICENSE,
                              CoreSystemStructureProvider.INSTANCE.translate( settings, "license.import" ) );
        // The dialog category reuses ACTION_ADD_LICENSE as its key and translation key, with
        // "system-license" as its fourth argument.
        ConfigCategory category = new ConfigCategory( 0, ACTION_ADD_LICENSE,
                                                      CoreSystemStructureProvider.INSTANCE
                                                                                     .translate( settings,
                                                                                                 ACTION_ADD_LICENSE ),
                                                      "system-license" );
        List<ConfigPropertyGroup> groups = new ArrayList<>();
        groups.add( new ConfigPropertyGroup( 0, ACTION_ADD_LICENSE + ".group" ) );

        // The field list is stored under the same key as the group created above, which ties the
        // multiline key field to that group.
        HashMap<String, List<ConfigProperty>> fields = new HashMap<>();
        List<ConfigProperty> fieldList = new ArrayList<>();
        fields.put( ACTION_ADD_LICENSE + ".group", fieldList );
        // The field key "currentlicensekey" is the same name as the key field of LicenseEntry.
        fieldList.add( new ConfigProperty( 0, "currentlicensekey", ConfigProperty.MULTILINE_TEXT,
                                           CoreSystemStructureProvider.INSTANCE.translate( settings,
                                                                                           ConfigKey.LICENSEKEY.getKey() ),
                                           null, null, null ) );

        ConfigRowAction[] rowACtions;
        // A valid license gives two actions (add, import); otherwise a third trial action is
        // placed at index 2.
        if( settings.getLicense().isValid() )
        {
            rowACtions = new ConfigRowAction[2];
            rowACtions[0] = new ConfigRowAction( addAction, null, category, groups, fields, null );
            rowACtions[1] =
                new ConfigRowAction( import_action, null, null, null, null, null );
        }
        else
        {
            rowACtions = new ConfigRowAction[3];
            rowACtions[0] = new ConfigRowAction( addAction, null, category, groups, fields, null );
            rowACtions[1] =
                new ConfigRowAction( import_action, null, null, null, null, null );
            ConfigAction trial_action =
                new ConfigAction( ACTION_TRIAL_LICENSE,
                                  CoreSystemStructureProvider.INSTANCE.translate( settings, ACTION_TRIAL_LICENSE ) );
            rowACtions[2] =
                new ConfigRowAction( trial_action, null, null, null, null, null );
        }
        return rowACtions;
    }

}
