package com.inet.permissions.legacy;

import com.inet.classloader.LoaderUtils;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * SAX parser for the xml permissions File. Used only for loading and saving.
 * 
 * Example:
 * <pre>{@code
 * <systempermissions>
 *   <user name="admin1">
 *       <permission name="tenant.modify" value="true"/>
 *   </user>
 *   <role name="SuperViser">
 *       <permission name="application.login.configuration" value="true"/>
 *   </role>
 * </systempermissions>
 * }</pre>
 *
 */
@Deprecated
public class SystemPermissionParser extends DefaultHandler
{
    static final String KEY_PERMISSION = "permission";

    static final String KEY_ROLE = "role";

    static final String KEY_USER = "user";

    static final String KEY_VALUE = "value";

    static final String KEY_NAME = "name";

    private static final String KEY_SYSTEMPERMISSIONS = "systempermissions";

    /**
     * Target store that parse() fills. It is package-visible and is what readPermissions returns
     * after parsing.
     */
    SystemPermissions                  permissions;

    /**
     * Set of the user or role element opened last. Later permission elements add into it after it
     * has been handed to setPermissions. A permission element before any user or role finds this
     * null, and the resulting exception ends the read with an empty result.
     */
    private HashSet<Permission>        currentPermissions;

    /**
     * When false, names without a matching Permission are dropped. When true, such permissions are
     * created.
     */
    private boolean                    allPermissions;

    /**
     * Read the XML file.
     *
     * @param serializedPermissions the old xml string
     * @return the new system permissions
     */
    public static SystemPermissions readPermissions( String serializedPermissions )
    {
        // Only permissions already known to Permission are kept.
        return readPermissions( serializedPermissions, false );
    }

    /**
     * Read the XML file.
     *
     * @param serializedPermissions the old xml string
     * @param allPermissions true if all permissions should be added even if they are not have an enum
     * @return the new system permissions
     */
    public static SystemPermissions readPermissions( String serializedPermissions, boolean allPermissions )
    {
        try
        {
            SystemPermissionParser parser = new SystemPermissionParser();
            parser.allPermissions = allPermissions;
            // The target is assigned before parsing, so the parser fills this new object directly.
            parser.parse( new SystemPermissions(), serializedPermissions );
            return parser.permissions;
        }
        catch( Exception e )
        {
            LogManager.getConfigLogger().error( e );
        }
        // Any failure, including a partly read file, yields a fresh empty store, so no partial
        // data is returned.
        return new SystemPermissions();
    }

    /**
     * Parse the xml file.
     *
     * @param permissionsTarget SystemPermissions where to write the new data
     * @param xml string with permissions
     * @throws Exception if fails
     */
    private void parse( SystemPermissions permissionsTarget, String xml ) throws Exception
    {
        this.permissions = permissionsTarget;
        // Null or empty input leaves the target untouched and counts as "no permissions".
        if( xml == null || xml.isEmpty() )
        {
            return;
        }

        InputSource source = new InputSource( new StringReader( xml ) );
        SAXParser p = LoaderUtils.newSaxParserFactory().newSAXParser();
        // ParserAdapter turns the SAX1 parser's events into SAX2 callbacks. startElement switches
        // on localName, so that argument must be filled.
        ParserAdapter adapter = new ParserAdapter( p.getParser() );

        adapter.setContentHandler( this );
        adapter.parse( source );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement( String namespaceURI, String localName, String qName, Attributes attributes )
            throws SAXException
    {
        String name = attributes.getValue( KEY_NAME );
        // Elements other than permission, user and role, including the root, are ignored.
        switch( localName )
        {
            case KEY_PERMISSION:
                try
                {
                    // A missing value or anything other than "true" (case-insensitive) is skipped,
                    // so denied entries are never stored.
                    if( Boolean.parseBoolean( attributes.getValue( KEY_VALUE ) ) )
                    {
                        Permission p = allPermissions ? Permission.valueOfExistingOrCreate( name )
                                                      : Permission.valueOf( name );
                        currentPermissions.add( p );
                    }
                }
                catch( IllegalArgumentException e )
                {
                    // ignore permissions which are not defined anymore
                }
                break;
            case KEY_USER:
                // Each user or role element starts a new set. Its permission children are added
                // only after the set is registered.
                currentPermissions = new HashSet<>();
                permissions.setPermissions( new PermissionHolder( name, PermissionHolder.TYPE.USER ), currentPermissions );
                break;
            case KEY_ROLE:
                currentPermissions = new HashSet<>();
                permissions.setPermissions( new PermissionHolder( name, PermissionHolder.TYPE.ROLE ), currentPermissions );
                break;
        }
    }

    /**
     * Writes a new xml file.
     *
     * @param permissions the new data
     * @param oldXML of an old xml which will be merged
     * @return the new XML string or null
     * @throws RuntimeException if something goes wrong while create the xml
     */
    public static String writePermissions( SystemPermissions permissions, String oldXML ) throws RuntimeException
    {
        StringWriter sw = new StringWriter();
        // parse() is private and not inherited, so the cast is needed to call it on the subclass.
        // It fills the caller's object with the old XML before writing. A failure here is only
        // logged, and writing goes on with the data present.
        try
        {
            ((SystemPermissionParser)new SystemPermissionMergeParser()).parse( permissions, oldXML );
        }
        catch( Exception e1 )
        {
            LogManager.getConfigLogger().error( e1 );
        }
        try
        {
            writeDocument( sw, permissions );
        }
        catch( RuntimeException e )
        {
            LogManager.getConfigLogger().error( e );
            // Runtime exceptions pass through unchanged. Checked ones are wrapped below so the
            // signature stays unchecked.
            throw e;
        }
        catch( Exception e )
        {
            LogManager.getConfigLogger().error( e );
            throw new RuntimeException( e );
        }

        sw.flush();
        return sw.toString();
    }

    /**
     * Write the xml doument.
     *
     * @param out the target writer
     * @param permissions all permissions
     * @throws Exception if fails
     */
    private static void writeDocument( Writer out, SystemPermissions permissions ) throws Exception
    {
        SAXTransformerFactory tf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
        StreamResult outStream = new StreamResult( out );
        TransformerHandler th = tf.newTransformerHandler();
        Transformer t = th.getTransformer();
        // The output is a String, so the encoding only shows up in the XML declaration.
        t.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
        t.setOutputProperty( OutputKeys.INDENT, "yes" );
        th.setResult( outStream );
        th.startDocument();

        // write the new permissions
        HashMap<PermissionHolder, Set<Permission>> allPermissions = permissions.getPermissions();
        ArrayList<PermissionHolder> userPermissions = new ArrayList<>();
        ArrayList<PermissionHolder> rolePermissions = new ArrayList<>();
        // HashMap order is unspecified, so holder order in the output can differ between runs.
        // Users are always written before roles.
        for( PermissionHolder holder : allPermissions.keySet() )
        {
            if( holder.getType() == PermissionHolder.TYPE.USER )
            {
                userPermissions.add( holder );
            }
            else
            {
                rolePermissions.add( holder );
            }
        }
        th.startElement( "", "", KEY_SYSTEMPERMISSIONS, new AttributesImpl() );
        writeHolders( th, userPermissions, true, permissions );
        writeHolders( th, rolePermissions, false, permissions );
        th.endElement( "", "", KEY_SYSTEMPERMISSIONS );

        th.endDocument();
    }

    /**
     * Write all users or all roles with its permissions.
     *
     * @param th the target handler
     * @param holders list of holders which data sould be written
     * @param isUser true if the holders are users otherwise the holders are roles
     * @param permissions the permission store
     * @throws SAXException if the write failed
     */
    private static void writeHolders( ContentHandler th, ArrayList<PermissionHolder> holders, boolean isUser,
                                      SystemPermissions permissions ) throws SAXException
    {
        AttributesImpl atts = new AttributesImpl();
        String nodeName = isUser ? KEY_USER : KEY_ROLE;
        for( int i = 0; i < holders.size(); i++ )
        {
            Set<Permission> userPermissionsSet = permissions.getPermissions( holders.get( i ) );
            // Holders with no permissions are left out, so they do not reappear when the file is
            // read back.
            if( !userPermissionsSet.isEmpty() )
            {
                // The attributes object is reused for every holder and must be cleared first.
                atts.clear();
                atts.addAttribute( "", "", KEY_NAME, "CDATA", holders.get( i ).getName() );
                th.startElement( "", "", nodeName, atts );
                for( Permission permission : userPermissionsSet )
                {
                    AttributesImpl atts2 = new AttributesImpl();
                    atts2.addAttribute( "", "", KEY_NAME, "CDATA", permission.getKey() );
                    // Only granted permissions are in the set, so value is always "true". This
                    // matches the reader, which drops anything else.
                    atts2.addAttribute( "", "", KEY_VALUE, "CDATA", "true" );
                    th.startElement( "", "", KEY_PERMISSION, atts2 );
                    th.endElement( "", "", KEY_PERMISSION );
                }
                th.endElement( "", "", nodeName );
            }
        }
    }
}
