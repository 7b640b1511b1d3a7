/*
 * Checks the field definitions that turn account and group values into UI strings and write UI
 * changes back as update data, plus the takeout renderers that turn those values into text.
 * start() registers plugin user fields, a group field tied to the standard group type and a login
 * provider, then starts the server, sets the authentication settings, picks two permissions and
 * sets a German default locale. Each definition reads through getFieldValue, parses UI strings
 * through convertFromString and records changes through save. AppliedUpdate then hands the
 * collected data, permissions, logins and group changes to the managers. The logins save reads the
 * session, so a fake request with a session is installed just before it.
 */
package com.inet.usersandgroups.api.ui.fields;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.TestServer;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.BasicAuthenticationProvider;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.takeout.*;
import com.inet.usersandgroups.api.ui.fields.group.*;
import com.inet.usersandgroups.api.ui.fields.user.*;
import com.inet.usersandgroups.api.ui.fields.values.*;
import com.inet.usersandgroups.api.user.*;

/**
 * The field definitions of users and groups turn the values of an account or a group into the values of the UI and
 * write an update back; the takeout renderers of the core render them for the takeout of an account.
 */
public class FieldDefinitionsTest {

    // the fields of a plugin
    static final UserField<Integer>      AGE        = new UserField<Integer>( "age", 0 ) {
    };
    /**
     * Plugin fields are anonymous subclasses with a key and a default. The test expects the rating
     * to be 0.0 after an unparsable rating is saved.
     */
    static final UserField<Double>       RATING     = new UserField<Double>( "rating", 0.0 ) {
    };
    static final UserField<Double>       SALARY     = new UserField<Double>( "salary", 0.0 ) {
    };
    static final UserField<Boolean>      NEWSLETTER = new UserField<Boolean>( "newsletter", false ) {
    };
    static final UserField<String>       DEPARTMENT = new UserField<String>( "department", "" ) {
    };
    /**
     * Tags are stored as a JSON array string with "[]" as the empty default. The string list
     * definition shows that string unchanged.
     */
    static final UserField<String>       TAGS       = new UserField<String>( "tags", "[]" ) {
    };
    /**
     * A group field, attached to the standard group type by the association that start()
     * registers.
     */
    static final UserGroupField<String>  ALIASES    = new UserGroupField<String>( "aliases", "[]" ) {
    };

    /**
     * Select options of the department field, mapping key to label. Only "sales" is present, so a
     * later saved "hr" has no label here.
     */
    static final Map<String, String>     DEPARTMENTS = new LinkedHashMap<>( Map.of( "sales", "Sales" ) );

    // the field definitions of a plugin
    static final StringUserFieldDefinition FIRSTNAME_DEF = new StringUserFieldDefinition( "profile", "firstname", 10 ) {
    };
    static final StringListUserFieldDefinition TAGS_DEF = new StringListUserFieldDefinition( "profile", "tags", 20 ) {
    };
    static final EmailUserFieldDefinition EMAIL_DEF = new EmailUserFieldDefinition( "profile", "email", 30 ) {
    };
    /**
     * Only the age definition overrides convertFromString, using Integer.valueOf, so "thirty"
     * throws NumberFormatException there, while validate turns it into a client message.
     */
    static final IntegerUserFieldDefinition AGE_DEF = new IntegerUserFieldDefinition( "profile", "age", 40 ) {
        public Integer convertFromString( String value ) { return Integer.valueOf( value ); }
    };
    static final DoubleUserFieldDefinition RATING_DEF = new DoubleUserFieldDefinition( "profile", "rating", 50 ) {
    };
    static final CurrencyUserFieldDefinition SALARY_DEF = new CurrencyUserFieldDefinition( "profile", "salary", 60 ) {
    };
    static final BooleanUserFieldDefinition NEWSLETTER_DEF = new BooleanUserFieldDefinition( "profile", "newsletter", 70 ) {
    };
    /**
     * A select field that keeps only the option key in the account and looks up its label in
     * DEPARTMENTS.
     */
    static final SelectUserFieldDefinition<String> DEPARTMENT_DEF = new SelectUserFieldDefinition<String>( "profile", "department", 80 ) {
        public SelectOption getValue( UserAccount account ) {
            // With no account, as for a new one, there is no key and the option is null. The test
            // expects the UI value then to parse to an option with an empty value.
            String key = account == null ? null : account.getValue( DEPARTMENT );
            return key == null || key.isEmpty() ? null : new SelectOption( key, DEPARTMENTS.get( key ) );
        }
        public SelectOptionResult getOptions( UserAccount account, String filter, int start, int count ) {
            List<SelectOption> options = new ArrayList<>();
            DEPARTMENTS.forEach( ( k, v ) -> {
                // The filter is compared as given against the lower-cased label. For example,
                // "sal" is found in "sales", so the one option is returned.
                if( filter == null || v.toLowerCase().contains( filter ) ) {
                    options.add( new SelectOption( k, v ) );
                }
            } );
            // The total is the number of matching options collected here. "xyz" gives 0 and an
            // empty list.
            return new SelectOptionResult( options.size(), options );
        }
        // The UI sends the chosen option as JSON, and only its value, the key, is kept. For
        // example, {"value":"hr","label":"HR"} gives "hr".
        public String convertFromString( String value ) { return new Json().fromJson( value, SelectOption.class ).getValue(); }
    };
    static final HintUserFieldDefinition HINT_DEF = new HintUserFieldDefinition( "profile", 5 ) {
        // The hint has no field key and shows this fixed text, and the test expects its label to
        // be null.
        public String getHint() { return "Your data is kept private."; }
    };
    static final LoginsUserFieldDefinition LOGINS_DEF = new LoginsUserFieldDefinition( "profile", "logins", 90 );
    static final PermissionUserFieldDefinition PERMISSIONS_DEF = new PermissionUserFieldDefinition( "permissions", "permissions", 100 );
    /**
     * The key asserted later, "memberships_groups", is made of the second and first arguments.
     */
    static final MembershipsUserFieldDefinition MEMBERSHIPS_DEF = new MembershipsUserFieldDefinition( "groups", "memberships", UsersAndGroups.GROUPTYPE_STANDARD, "standard", 110 );

    /**
     * Assigned in start() after the server is up: REPORTS from the key of the users and groups
     * manager permission, and EXPORT as the configuration permission.
     */
    static Permission REPORTS, EXPORT;

    @BeforeAll
    public static void start() throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // All plugin extensions, the user fields, the group field with its type association and
        // the login provider, are registered before the server starts.
        for( UserField<?> field : List.of( AGE, RATING, SALARY, NEWSLETTER, DEPARTMENT, TAGS ) ) {
            spm.register( UserField.class, field );
        }
        spm.register( UserGroupField.class, ALIASES );
        spm.register( FieldAndGroupTypeAssociation.class, new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_STANDARD, "aliases" ) );
        // A login provider named "testlogin". Its display name "Test Login" appears in the logins
        // value and in its takeout text.
        spm.register( AuthenticationProvider.class, new BasicAuthenticationProvider() {
            public String name() { return "testlogin"; }
            public int getPriority() { return 1; }
            public String getDisplayName( HashMap<String, String> settings ) { return "Test Login"; }
            public LoginProcessor create( AuthenticationDescription description ) { return null; }
            public Map<String, String> applySettings( Map<String, String> settings, Configuration config ) { return settings; }
        } );
        TestServer.start();
        // Lists the test provider in the authentication settings once the server runs. The logins
        // value expects the provider display name with this setting in place.
        ConfigurationManager.getInstance().getCurrent().put( "authentication.settings", "[{\"provider\":\"testlogin\"}]" );
        REPORTS = Permission.valueOf( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER.getKey() );
        EXPORT = Permission.CONFIGURATION;
        // The German default locale gives the euro symbol and the "1234,50 €" text that the
        // currency checks expect.
        Locale.setDefault( Locale.GERMANY ); // a server locale with a country, for the currency
    }

    @AfterAll
    public static void end() {
        // Resets the session store after all tests, since the user field test set a fake request
        // in it.
        SessionStore.reset();
    }

    /**
     * Builds a fresh account with every plugin field set and a login ID made unique with
     * System.nanoTime(), so repeated calls don't clash with an active login. It then grants
     * REPORTS and reads the account again so the returned instance carries that permission.
     */
    static UserAccount ada() {
        MutableUserData d = new MutableUserData();
        d.put( UsersAndGroups.FIELD_FIRSTNAME, "Ada" );
        // Two addresses in one value, separated by ';'. The email definition shows them as a JSON
        // list of two entries.
        d.put( UsersAndGroups.FIELD_EMAIL, "ada@example.com;ada@work.org" );
        d.put( AGE, 36 );
        d.put( RATING, 4.5 );
        d.put( SALARY, 1234.5 );
        d.put( NEWSLETTER, true );
        d.put( DEPARTMENT, "sales" );
        d.put( TAGS, "[\"math\",\"poetry\"]" );
        UserAccount ada = UserManager.getInstance().createUserAccount( UserAccountType.Standard, d, new LoginSettings( "testlogin", "ada" + System.nanoTime(), Map.of( "displayname", "Ada L" ) ) );
        UserManager.getInstance().updateUserPermissions( ada.getID(), new HashSet<>( List.of( REPORTS ) ), new HashSet<>() );
        return UserManager.getInstance().getUserAccount( ada.getID() );
    }

    /**
     * An update of the UI: takes what the definitions put into it and applies it to the managers, as the user interface
     * does with the data collected by the definitions.
     */
    static class AppliedUpdate extends UserUpdateData {
        /**
         * The field values that definitions hand over, each put under the field the manager
         * returns for the UI key.
         */
        final MutableUserData     data        = new MutableUserData();
        final Set<Permission>     added       = new HashSet<>(), removed = new HashSet<>();
        final List<LoginSettings> addedLogins = new ArrayList<>(), removedLogins = new ArrayList<>();

        @SuppressWarnings( { "unchecked", "rawtypes" } )
        public void addUserData( String fieldKey, Object value ) { data.put( (UserField)UserManager.getInstance().getField( fieldKey ), value ); }
        public void addAddedPermission( Permission permission ) { added.add( permission ); }
        public void addRemovedPermission( Permission permission ) { removed.add( permission ); }
        public void addAddedLoginSettings( LoginSettings login ) { addedLogins.add( login ); }
        public void addRemovedLoginSettings( LoginSettings login ) { removedLogins.add( login ); }

        /**
         * Applies field data, permissions, logins and group memberships for the same ID, in that
         * order. It then reads the account again so the caller sees the stored state rather than
         * the instance it started from.
         */
        UserAccount apply( GUID id ) {
            UserManager um = UserManager.getInstance();
            um.updateUserData( id, data );
            um.updateUserPermissions( id, added, removed );
            um.updateLoginSettings( id, addedLogins, removedLogins );
            // The group lists come from the base class, which the memberships definition fills
            // during save.
            UserGroupManager.getInstance().updateUserGroupMembership( id, getGroupsToAddUserTo(), getGroupsToRemoveUserFrom() );
            return um.getUserAccount( id );
        }
    }

    /** The job: each user field type gives its value for the UI, and an update is written back. */
    @Test
    public void userFieldsToUiAndBack() throws Exception {
        UserGroupManager gm = UserGroupManager.getInstance();
        UserAccount ada = ada();
        GUID team = gm.createGroup( "Team", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        GUID board = gm.createGroup( "Board", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        // At first the account is in Team only, so the membership value lists one group and the
        // save can move it to Board.
        gm.addUserToGroup( ada.getID(), team );

        assertEquals( "Ada", FIRSTNAME_DEF.getFieldValue( ada ).getValue() );
        assertEquals( "[\"math\",\"poetry\"]", TAGS_DEF.getFieldValue( ada ).getValue() );
        // The email value is a JSON array of the addresses split at ';'.
        assertEquals( List.of( "ada@example.com", "ada@work.org" ), new Json().fromJson( EMAIL_DEF.getFieldValue( ada ).getValue(), ArrayList.class, String.class ) );
        assertEquals( "36", AGE_DEF.getFieldValue( ada ).getValue() );
        assertEquals( "4.5", RATING_DEF.getFieldValue( ada ).getValue() );
        CurrencyFieldValue salary = SALARY_DEF.getFieldValue( ada );
        // The currency value keeps the plain number string and adds the symbol of the default
        // locale's currency.
        assertEquals( "1234.5", salary.getValue() );
        assertEquals( "€", salary.getCurrencysymbol() );
        assertEquals( "true", NEWSLETTER_DEF.getFieldValue( ada ).getValue() );
        // The select value is the stored option as JSON, carrying both key and label.
        SelectOption department = new Json().fromJson( DEPARTMENT_DEF.getFieldValue( ada ).getValue(), SelectOption.class );
        assertEquals( "sales/Sales", department.getValue() + "/" + department.getLabel() );
        assertEquals( "Your data is kept private.", HINT_DEF.getFieldValue( ada ).getValue() );
        // The logins value is a string that convertFromString parses back. Its one login shows the
        // provider display name and the login display name from the settings map.
        LoginSettingsDescription logins = LOGINS_DEF.convertFromString( LOGINS_DEF.getFieldValue( ada ).getValue() );
        assertEquals( 1, logins.getLogins().size() );
        assertEquals( "Test Login: Ada L", logins.getLogins().get( 0 ).getDisplayName() + ": " + logins.getLogins().get( 0 ).getLoginDisplayName() );
        assertTrue( new Json().fromJson( PERMISSIONS_DEF.getFieldValue( ada ).getValue(), ArrayList.class, String.class ).contains( REPORTS.getKey() ) );
        List<MemberEntry> memberships = MEMBERSHIPS_DEF.convertFromString( MEMBERSHIPS_DEF.getFieldValue( ada ).getValue() );
        // Exactly Team is listed. The all-users group, which the last check finds among the
        // account's groups, is not part of this value.
        assertEquals( List.of( team ), memberships.stream().map( MemberEntry::getGuid ).toList() );
        assertEquals( "memberships_groups", MEMBERSHIPS_DEF.getFieldKey() );

        // the update of the UI: new values, another group, other permissions, the login removed
        AppliedUpdate update = new AppliedUpdate();
        // save only records changes in the update. Nothing reaches the account until apply runs.
        FIRSTNAME_DEF.save( ada, update, FIRSTNAME_DEF.convertFromString( "Augusta" ) );
        EMAIL_DEF.save( ada, update, List.of( "augusta@example.com" ) );
        AGE_DEF.save( ada, update, AGE_DEF.convertFromString( "37" ) );
        NEWSLETTER_DEF.save( ada, update, NEWSLETTER_DEF.convertFromString( "false" ) );
        // An unparsable rating is passed to save too. The stored rating afterwards is expected to
        // be 0.0.
        RATING_DEF.save( ada, update, RATING_DEF.convertFromString( "not a number" ) );
        // "hr" is stored even though DEPARTMENTS has no such key. The select keeps whatever key
        // the UI sent.
        DEPARTMENT_DEF.save( ada, update, DEPARTMENT_DEF.convertFromString( "{\"value\":\"hr\",\"label\":\"HR\"}" ) );
        // The given list replaces the current permissions: EXPORT is added, and REPORTS, which the
        // account had, is removed, as the final set shows.
        PERMISSIONS_DEF.save( ada, update, new ArrayList<>( List.of( EXPORT.getKey() ) ) );
        UserGroupInfo boardGroup = gm.getGroup( board );
        // The new list names Board only, so Team is removed and Board added.
        MEMBERSHIPS_DEF.save( ada, update, List.of( MemberEntry.ofUserGroup( boardGroup ) ) );
        SessionStore.setHttpServletRequest( request() );
        // An empty string is expected to give no logins, so saving it removes the account's one
        // login.
        LOGINS_DEF.save( ada, update, LOGINS_DEF.convertFromString( "" ) );
        UserAccount after = update.apply( ada.getID() );

        assertEquals( "Augusta", after.getValue( UsersAndGroups.FIELD_FIRSTNAME ) );
        assertEquals( "augusta@example.com", after.getValue( UsersAndGroups.FIELD_EMAIL ) );
        assertEquals( 37, after.getValue( AGE ) );
        assertEquals( false, after.getValue( NEWSLETTER ) );
        assertEquals( 0.0, after.getValue( RATING ) );
        assertEquals( "hr", after.getValue( DEPARTMENT ) );
        assertEquals( Set.of( EXPORT ), after.getPermissions() );
        assertEquals( List.of(), after.getLoginSettings() );
        Set<GUID> groups = new HashSet<>();
        gm.getGroupsForUser( ada.getID() ).forEach( g -> groups.add( g.getID() ) );
        // The all-users group remains next to Board after the membership update.
        assertEquals( Set.of( board, UsersAndGroups.GROUPID_ALLUSERS ), groups );
    }

    /** The values of a new account (no account yet), the options of a select field and the refused values. */
    @Test
    public void emptyValuesOptionsAndRefusedValues() throws Exception {
        // A null account stands for one not created yet. Each definition then shows its field's
        // default: "" for text, "[]" for a list, "false" and "0".
        FieldValue none = FIRSTNAME_DEF.getFieldValue( null );
        assertEquals( "", none.getValue() );
        assertEquals( "[]", TAGS_DEF.getFieldValue( null ).getValue() );
        assertEquals( "false", NEWSLETTER_DEF.getFieldValue( null ).getValue() );
        assertEquals( "0", AGE_DEF.getFieldValue( null ).getValue() );
        assertEquals( "", new Json().fromJson( DEPARTMENT_DEF.getFieldValue( null ).getValue(), SelectOption.class ).getValue() );
        // Options serialize as total and list. "sal" finds the one label and counts 1, while "xyz"
        // finds none and counts 0.
        assertEquals( "{\"totalCount\":1,\"options\":[{\"value\":\"sales\",\"label\":\"Sales\"}]}", new Json().toJson( DEPARTMENT_DEF.getOptions( null, "sal", 0, 10 ) ) );
        assertEquals( "{\"totalCount\":0,\"options\":[]}", new Json().toJson( DEPARTMENT_DEF.getOptions( null, "xyz", 0, 10 ) ) );
        assertNull( HINT_DEF.getLabel() );
        assertEquals( "First Name", FIRSTNAME_DEF.getLabel() );

        // the validation of the fields: too long, not an address, wrong type
        ClientMessageException tooLong = assertThrows( ClientMessageException.class, () -> FIRSTNAME_DEF.validate( "x".repeat( 51 ) ) );
        // The client message starts with the field label and a colon, for example "First Name: ".
        assertTrue( tooLong.getMessage().startsWith( "First Name: " ), tooLong.getMessage() );
        assertThrows( ClientMessageException.class, () -> EMAIL_DEF.validate( List.of( "not an address" ) ) );
        assertThrows( ClientMessageException.class, () -> AGE_DEF.validate( "thirty" ) );
        // Values of the right type and form pass validate without an exception.
        AGE_DEF.validate( 30 );
        EMAIL_DEF.validate( List.of( "a@example.com", "b@example.com" ) );
        // convertFromString is not a validation step: for age it throws the NumberFormatException
        // of Integer.valueOf instead of a client message.
        assertThrows( NumberFormatException.class, () -> AGE_DEF.convertFromString( "thirty" ) );
    }

    /** The group field definitions: string list, permissions and parent group. */
    @Test
    public void groupFieldsToUiAndBack() throws Exception {
        UserGroupManager gm = UserGroupManager.getInstance();
        @SuppressWarnings( { "unchecked", "rawtypes" } )
        UserGroupField<Object> aliasField = (UserGroupField)ALIASES;
        // Root gets the aliases ["crew"]. Leaf is created under Root and keeps the default "[]".
        GUID root = gm.createGroup( "Root", UsersAndGroups.GROUPTYPE_STANDARD,
                                    MutableUserGroupData.createAndFillWithValidValues( null, List.of( aliasField ), Map.of( aliasField, "[\"crew\"]" ) ) );
        GUID leaf = gm.createGroup( root, "Leaf", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        gm.updateGroupPermissions( root, new HashSet<>( List.of( REPORTS ) ), new HashSet<>() );
        StringListGroupFieldDefinition aliases = new StringListGroupFieldDefinition( "group", "aliases", 10 ) {
        };
        PermissionGroupFieldDefinition permissions = new PermissionGroupFieldDefinition( "group", "permissions", 20 );
        ParentIdGroupFieldDefinition parent = new ParentIdGroupFieldDefinition( "group", "parent", 30, UsersAndGroups.GROUPTYPE_STANDARD, 3 ) {
        };

        assertEquals( "[\"crew\"]", aliases.getFieldValue( gm.getGroup( root ) ).getValue() );
        assertEquals( "[]", aliases.getFieldValue( gm.getGroup( leaf ) ).getValue() );
        assertEquals( List.of( REPORTS.getKey() ), new Json().fromJson( permissions.getFieldValue( gm.getGroup( root ) ).getValue(), ArrayList.class, String.class ) );
        // The parent value is an option of the parent's GUID string and its name.
        SelectOption leafParent = parent.getValue( gm.getGroup( leaf ) );
        assertEquals( root.toString() + "/Root", leafParent.getValue() + "/" + leafParent.getLabel() );
        // Options filtered by "r" are expected to include Root and no Leaf entry.
        String options = new Json().toJson( parent.getOptions( gm.getGroup( leaf ), "r", 0, 100 ) );
        assertTrue( options.contains( "\"label\":\"Root\"" ) && !options.contains( "\"label\":\"Leaf\"" ), options );

        // the changes as the definitions hand them to the update
        Set<String> changes = new HashSet<>();
        // A recording update: each hand-off becomes a string in a set, so the checks see what save
        // produces without applying it.
        UserGroupUpdateData update = new UserGroupUpdateData() {
            public void addGroupData( String fieldKey, Object value ) { changes.add( fieldKey + "=" + value ); }
            public void addAddedPermission( Permission permission ) { changes.add( "+" + permission.getKey() ); }
            public void addRemovedPermission( Permission permission ) { changes.add( "-" + permission.getKey() ); }
            public void setParentID( GUID parentID ) { changes.add( "parent=" + parentID ); }
            public void setParentIdChanged( boolean changed ) { changes.add( "parent changed=" + changed ); }
        };
        // The aliases reach addGroupData as a List, so its toString gives "[team, staff]" rather
        // than JSON.
        aliases.save( gm.getGroup( root ), update, List.of( "team", "staff" ) );
        // Permissions are saved as a difference against the group's current set: EXPORT is added
        // and REPORTS removed.
        permissions.save( gm.getGroup( root ), update, new ArrayList<>( List.of( EXPORT.getKey() ) ) );
        // An empty parent means no parent, so the update gets a null ID and a changed flag of
        // true, because Leaf had Root as its parent.
        parent.save( gm.getGroup( leaf ), update, "" );
        assertEquals( Set.of( "aliases=[team, staff]", "+" + EXPORT.getKey(), "-" + REPORTS.getKey(), "parent=null", "parent changed=true" ), changes );
        // convertFromString takes the option as JSON and keeps only the GUID string.
        assertEquals( root.toString(), parent.convertFromString( new Json().toJson( new SelectOption( root.toString(), "Root" ) ) ) );
        assertThrows( ClientMessageException.class, () -> parent.validate( "not a guid!" ) );
        // An unknown permission key is refused with IllegalArgumentException, even with no group
        // and a plain update.
        assertThrows( IllegalArgumentException.class, () -> permissions.save( null, new UserGroupUpdateData(), new ArrayList<>( List.of( "nosuchpermission" ) ) ) );
    }

    /** Takeout: the renderers of the core render the field types, the takeout data collects the entries of an account. */
    @Test
    public void takeoutOfAnAccount() throws Exception {
        UserAccount ada = ada();
        ServerPluginManager spm = ServerPluginManager.getInstance();
        List<TakeoutDataEntry> entries = new ArrayList<>();
        // Definitions are paired by index with the renderer names of their field types, so the two
        // lists must keep the same length and order.
        List<UserFieldDefinition<?>> defs = List.of( FIRSTNAME_DEF, TAGS_DEF, SALARY_DEF, DEPARTMENT_DEF, LOGINS_DEF, HINT_DEF );
        List<String> types = List.of( "fieldtype_string", "fieldtype_string_list", "fieldtype_currency", "fieldtype_select", "fieldtype_logins", "fieldtype_hint" );
        for( int i = 0; i < defs.size(); i++ ) {
            // With true, an unknown name falls back to a default renderer, which the last check
            // shows is the string renderer.
            TakeoutDataRenderer renderer = spm.getSingleInstanceByName( TakeoutDataRenderer.class, types.get( i ), true );
            String rendered = renderer.render( defs.get( i ).getFieldValue( ada ) );
            // A renderer may return null, and that value then gets no takeout entry.
            if( rendered != null ) {
                entries.add( new TextTakeoutDataEntry( types.get( i ), rendered ) );
            }
        }
        // Each summary entry yields its label, its first data item and the type "text", in entry
        // order.
        TakeoutData takeout = new TakeoutData( "Profile", null, entries );
        List<String> lines = new ArrayList<>();
        takeout.getSummary().forEach( e -> lines.add( e.getLabel() + "=" + e.getData()[0] + "(" + e.getType() + ")" ) );
        // The currency renders with the German decimal comma and symbol, the select renders its
        // label, and the logins render the provider and login display names.
        assertEquals( List.of( "fieldtype_string=Ada(text)", "fieldtype_string_list=[\"math\",\"poetry\"](text)", "fieldtype_currency=1234,50 €(text)",
                               "fieldtype_select=Sales(text)", "fieldtype_logins=Test Login: Ada L(text)", "fieldtype_hint=Your data is kept private.(text)" ), lines );

        // the renderers by themselves: an empty currency is left out, the empty renderer renders nothing
        assertNull( spm.getSingleInstanceByName( TakeoutDataRenderer.class, "fieldtype_currency", false ).render( new CurrencyFieldValue( 0.0, "€" ) ) );
        assertNull( spm.getSingleInstanceByName( TakeoutDataRenderer.class, "EmptyTakeoutDataRenderer", false ).render( new FieldValue( "x" ) ) );
        assertEquals( "a\nb", spm.getSingleInstanceByName( TakeoutDataRenderer.class, "fieldtype_multiline", false ).render( new FieldValue( "a\nb" ) ) );
        assertEquals( "{}", spm.getSingleInstanceByName( TakeoutDataRenderer.class, "fieldtype_accountsettings", false ).render( new FieldValue( "{}" ) ) );
        // Without the fallback an unknown name throws IllegalStateException, while with it the
        // string renderer comes back.
        assertThrows( IllegalStateException.class, () -> spm.getSingleInstanceByName( TakeoutDataRenderer.class, "fieldtype_unknown", false ) );
        assertEquals( "fieldtype_string", spm.getSingleInstanceByName( TakeoutDataRenderer.class, "fieldtype_unknown", true ).getExtensionName() );
    }

    /** A request with a session, for the definitions that keep data in the session of the user. */
    static HttpServletRequest request() {
        // Session attributes live in this map. Only getAttribute and setAttribute are answered,
        // and every other session call returns null.
        Map<String, Object> attributes = new HashMap<>();
        HttpSession session = (HttpSession)java.lang.reflect.Proxy.newProxyInstance( FieldDefinitionsTest.class.getClassLoader(), new Class[] { HttpSession.class }, ( p, m, a ) -> {
            switch( m.getName() ) {
                case "getAttribute": return attributes.get( a[0] );
                case "setAttribute": return attributes.put( (String)a[0], a[1] );
                default: return null;
            }
        } );
        // The request answers only calls named getSession, returning that one session for either
        // overload. All other calls return null.
        return (HttpServletRequest)java.lang.reflect.Proxy.newProxyInstance( FieldDefinitionsTest.class.getClassLoader(), new Class[] { HttpServletRequest.class }, ( p, m, a ) -> {
            return "getSession".equals( m.getName() ) ? session : null;
        } );
    }
}
