/*
 * Converts legacy permission data between XML text and OldPermissionUrlObject. Reading runs a SAX
 * parse with an instance as the ContentHandler: startElement records the current pattern, entry
 * type, name and bits in instance fields, and endElement commits them into the object being
 * filled. Writing prints an XML declaration, a reportpermissions root, one reports element per
 * pattern, and one self-closing entry per role or user with non-zero bits, with escaped attribute
 * values. Each read and write creates its own instance because these fields hold per-document
 * state.
 */
package com.inet.permissions.url.legacy;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.lib.list.StringIntMap;
import com.inet.logging.LogManager;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.annotation.Nullable;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Reads and writes the legacy report permissions XML format.
 */
@InternalApi
public class OldPermissionXMLUtils implements ContentHandler {

    public static final String REPORT_PERMISSIONS_NAME = "reportPermissions.xml";

    /**
     * Element and attribute names shared by the reader and the writer; changing one changes the
     * file format in both directions.
     */
    static final String XML_TAG_PERMISSIONS_SYMBOL = "reportpermissions";

    static final String XML_TAG_REPORTS_SYMBOL = "reports";

    static final String XML_TAG_ENTRY_SYMBOL = "entry";

    static final String XML_REPORTS_ATTRIBUTE_PATTERN = "pattern";

    static final String XML_ENTRY_ATTRIBUTE_TYPE = "type";

    static final String XML_ENTRY_TYPE_ROLE = "role";

    static final String XML_ENTRY_TYPE_USER = "user";

    static final String XML_ENTRY_ATTRIBUTE_NAME = "name";

    static final String XML_ENTRY_ATTRIBUTE_PERMISSION = "permission";

    static final String XML_ENTRY_PERMISSION_EXECUTE = "execute";

    static final String XML_ENTRY_PERMISSION_READ = "read";

    static final String XML_ENTRY_PERMISSION_WRITE = "write";

    /**
     * Text fragments that the writer concatenates into tags and the XML declaration.
     */
    public static final String XML_OPEN = "<";

    public static final String XML_CLOSE = ">\n";

    public static final String XML_QUESTIONMARK = "?";

    public static final String XML_PARAMETER_XML_VERSION = "version";

    public static final String XML_WS = " ";

    public static final String XML_PARAMETER_XML_ENCODING = "encoding";

    public static final String XML_ENCODING = "UTF-8";

    public static final String XML_VERSION = "1.0";

    public static final String XML_END = "/";

    public static final String XML_QUOTE = "\"";

    public static final String XML_EQ = "=";

    /**
     * Set by readPermission and read before parsing; endElement writes into it, so it must be
     * non-null during a parse.
     */
    private OldPermissionUrlObject permissions = null;

    /**
     * Pattern that parsed entries are filed under. Entries met before any reports element go to
     * "*".
     */
    private String currentPattern = "*";

    private int currentType = OldPermissionUrlObject.ENTRY_TYPE_ROLE;

    private String currentName = "administrator";

    private int currentPermission = 1;

    /**
     * Maps the permission names to their permission bits.
     */
    private static final StringIntMap permissionBits = new StringIntMap();
    static {
        // Execute is 1, write is 2 and read is 4, so all three together give the 7 that getAccess
        // checks.
        permissionBits.put(XML_ENTRY_PERMISSION_EXECUTE, 1);
        permissionBits.put(XML_ENTRY_PERMISSION_READ, 4);
        permissionBits.put(XML_ENTRY_PERMISSION_WRITE, 2);
    }

    /**
     * Read Permissions from a stream.
     *
     * @param inputstream the stream to read
     * @return the parsed permission object, or null if the stream is null
     */
    @Nullable
    public static OldPermissionUrlObject readPermission(InputStream inputstream) {
        if (inputstream == null) {
            return null;
        }

        OldPermissionXMLUtils ret = new OldPermissionXMLUtils();
        ret.permissions = new OldPermissionUrlObject();
        // Parse failures are only logged; entries committed before the error stay in the returned
        // object.
        try {
            parseStream(ret, inputstream);
        } catch (Exception psrxe) {
            LogManager.getApplicationLogger().error(psrxe);
        }

        return ret.permissions;
    }

    private static void parseStream(OldPermissionXMLUtils ret, InputStream inputstream) throws Exception {
        InputSource inStream = new InputSource(inputstream);

        //Parser erzeugen und Content Handler festlegen
        SAXParser sp;
        sp = LoaderUtils.newSaxParserFactory().newSAXParser();
        @SuppressWarnings("deprecation")
        ParserAdapter parser = new ParserAdapter(sp.getParser());
        parser.setContentHandler(ret);
        //Parser beauftragen das XML Dokument zu parsen
        parser.parse(inStream);
        inputstream.close();
    }

    /**
     * Read Permissions from string.
     *
     * @param inputstring the string to read
     * @return the parsed permission object (never null)
     * @throws Exception if any
     */
    public static OldPermissionUrlObject read(final String inputstring) throws Exception {
        OldPermissionXMLUtils ret = new OldPermissionXMLUtils();
        ret.permissions = new OldPermissionUrlObject();

        // A null or blank string yields an empty object. Unlike readPermission, parse errors
        // propagate to the caller.
        if (inputstring != null && inputstring.trim().length() > 0) {
            StringReader strReader = new StringReader(inputstring);
            InputSource inStream = new InputSource(strReader);

            //Parser erzeugen und Content Handler festlegen
            SAXParser sp;
            sp = LoaderUtils.newSaxParserFactory().newSAXParser();
            @SuppressWarnings("deprecation")
            ParserAdapter parser = new ParserAdapter(sp.getParser());
            parser.setContentHandler(ret);
            //Parser beauftragen das XML Dokument zu parsen
            parser.parse(inStream);
            strReader.close();
        }

        return ret.permissions;
    }

    /**
     * Generiert eine Klartextrepräsentation eines ReportPermissionObjects.
     *
     * @param permObject the permission object
     * @return the permission object as string
     */
    public static String writePermission(final OldPermissionUrlObject permObject) {
        // Writes into a StringWriter, so the result is the complete document as a string.
        OldPermissionXMLUtils utils = new OldPermissionXMLUtils();
        StringWriter strWriter = new StringWriter();
        PrintWriter outputWriter = new PrintWriter(strWriter);
        utils.writeDocument(outputWriter, permObject);
        outputWriter.flush();

        return strWriter.toString();
    }

    /**
     * Writes the XML declaration followed by the permission body.
     *
     * @param outputWriter output stream
     * @param perm the permission object
     */
    private void writeDocument(final PrintWriter outputWriter, final OldPermissionUrlObject perm) {
        // Produces the XML declaration followed by a newline. Escaping keeps every written
        // character within printable ASCII, so the declared UTF-8 holds for the output.
        outputWriter.print(OldPermissionXMLUtils.XML_OPEN + OldPermissionXMLUtils.XML_QUESTIONMARK + "xml" +
                           xmlAttribute(OldPermissionXMLUtils.XML_PARAMETER_XML_VERSION, OldPermissionXMLUtils.XML_VERSION) +
                           xmlAttribute(OldPermissionXMLUtils.XML_PARAMETER_XML_ENCODING, OldPermissionXMLUtils.XML_ENCODING) +
                           OldPermissionXMLUtils.XML_QUESTIONMARK + OldPermissionXMLUtils.XML_CLOSE);

        writeBody(outputWriter, perm);

        outputWriter.flush();

    }

    /**
     * Schreibt das reportPermission Object im XML Format.
     *
     * @param outputWriter output stream
     * @param perm the permission object
     */
    private void writeBody(final PrintWriter outputWriter, final OldPermissionUrlObject perm) {
        // Within each reports element, role entries are written before user entries.
        outputWriter.print(OldPermissionXMLUtils.XML_OPEN + OldPermissionXMLUtils.XML_TAG_PERMISSIONS_SYMBOL +
                           OldPermissionXMLUtils.XML_CLOSE);

        String[] patterns = perm.getPatterns();

        for (int i = 0, len = patterns.length; i < len; i++) {
            // The currentPattern and currentType fields are reused as loop state while writing.
            currentPattern = patterns[i];

            outputWriter.print("  " + OldPermissionXMLUtils.XML_OPEN + OldPermissionXMLUtils.XML_TAG_REPORTS_SYMBOL +
                               xmlAttribute(XML_REPORTS_ATTRIBUTE_PATTERN, currentPattern) + OldPermissionXMLUtils.XML_CLOSE);

            String[] rolenames = perm.getRoleNames(currentPattern);
            if (rolenames != null) {
                for (String rolename : rolenames) {
                    int permission = perm.getRolePermission(currentPattern, rolename);
                    // Zero-bit entries are skipped so that reading the output back does not create
                    // empty entries.
                    if (permission != 0) {
                        outputWriter.print("    " + OldPermissionXMLUtils.XML_OPEN + OldPermissionXMLUtils.XML_TAG_ENTRY_SYMBOL);
                        currentType = OldPermissionUrlObject.ENTRY_TYPE_ROLE;
                        outputWriter.print(xmlAttribute(XML_ENTRY_ATTRIBUTE_TYPE, XML_ENTRY_TYPE_ROLE) +
                                           xmlAttribute(XML_ENTRY_ATTRIBUTE_NAME, rolename) +
                                           xmlAttribute(XML_ENTRY_ATTRIBUTE_PERMISSION, permission + ""));
                        outputWriter.print(XML_END + ">\n");
                    }
                }
            }
            String[] usernames = perm.getUserNames(currentPattern);
            if (usernames != null) {
                for (String username : usernames) {
                    int permission = perm.getUserPermission(currentPattern, username);
                    if (permission != 0) {
                        outputWriter.print("    " + OldPermissionXMLUtils.XML_OPEN + OldPermissionXMLUtils.XML_TAG_ENTRY_SYMBOL);
                        currentType = OldPermissionUrlObject.ENTRY_TYPE_USER;
                        outputWriter.print(xmlAttribute(XML_ENTRY_ATTRIBUTE_TYPE, XML_ENTRY_TYPE_USER) +
                                           xmlAttribute(XML_ENTRY_ATTRIBUTE_NAME, username) +
                                           xmlAttribute(XML_ENTRY_ATTRIBUTE_PERMISSION, permission + ""));
                        outputWriter.print(XML_END + ">\n");
                    }
                }
            }

            outputWriter.print("  " + OldPermissionXMLUtils.XML_OPEN + XML_END +
                               OldPermissionXMLUtils.XML_TAG_REPORTS_SYMBOL + OldPermissionXMLUtils.XML_CLOSE);

        }
        outputWriter.print(OldPermissionXMLUtils.XML_OPEN + XML_END + OldPermissionXMLUtils.XML_TAG_PERMISSIONS_SYMBOL +
                           OldPermissionXMLUtils.XML_CLOSE);
    }

    /**
     * Creates an xml attribute.
     *
     * @param attributeName The name of the attribute.
     * @param attributeValue the value of the attribute.
     * @return The attribute as xml string.
     */
    private static String xmlAttribute(final String attributeName, final String attributeValue) {
        // Example: name and "a&b" give ` name="a&#38;b"`.
        return XML_WS + attributeName + XML_EQ + XML_QUOTE + escape(attributeValue) + XML_QUOTE;
    }

    //------------------------------------------
    /**
     * Escapes XML special characters and characters outside printable ASCII as numeric character references.
     *
     * @param value the string to escape
     * @return the string with escaped values.
     */
    private static String escape(final String value) {
        return escapeChars(value);
    }

    private static String escapeChars(final String value) {
        // The builder is created only at the first character that needs escaping; a string without
        // such characters is returned as the same object.
        StringBuilder escaped = null;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Control characters, <, >, &, the double quote, and everything above '~' (including
            // non-ASCII) become numeric references. The apostrophe is kept because values are
            // always double-quoted.
            if (c < ' ' || c == '<' || c == '>' || c == '&' || c == '"' || c > '~') {
                if (escaped == null) {
                    // Copies the untouched prefix before the first escaped character.
                    escaped = new StringBuilder(value.substring(0, i));
                }
                // a character that must be escaped
                int cp = value.codePointAt(i);
                escaped.append("&#").append(cp).append(';');
                i += Character.charCount(cp) - 1;
            } else if (escaped != null) {
                escaped.append(c);
            }
        }
        return escaped == null ? value : escaped.toString();
    }

    //------------------------------------------

    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts) throws SAXException {
        // Only the pattern is taken here; the pattern itself is registered when the reports
        // element ends.
        if (localName.equals(OldPermissionXMLUtils.XML_TAG_REPORTS_SYMBOL)) {
            currentPattern = atts.getValue(OldPermissionXMLUtils.XML_REPORTS_ATTRIBUTE_PATTERN);
        }

        if (localName.equals(OldPermissionXMLUtils.XML_TAG_ENTRY_SYMBOL)) {
            // Any type value other than "role" is treated as a user entry.
            if (atts.getValue(OldPermissionXMLUtils.XML_ENTRY_ATTRIBUTE_TYPE).equals(OldPermissionXMLUtils.XML_ENTRY_TYPE_ROLE)) {
                currentType = OldPermissionUrlObject.ENTRY_TYPE_ROLE;
            } else {
                currentType = OldPermissionUrlObject.ENTRY_TYPE_USER;
            }
            currentName = atts.getValue(OldPermissionXMLUtils.XML_ENTRY_ATTRIBUTE_NAME);
            currentPermission = parsePermission(atts.getValue(OldPermissionXMLUtils.XML_ENTRY_ATTRIBUTE_PERMISSION));
        }
    }

    /**
     * Accepts either the numeric permission bits or a permission name.
     */
    private int parsePermission(String value) {
        // Numeric bits are tried first, for example "5". Otherwise the whole value is looked up as
        // a single name, such as "read", which gives 4.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return permissionBits.get(value);
        }
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        if (localName.equals(OldPermissionXMLUtils.XML_TAG_REPORTS_SYMBOL)) {
            // Registering at the end tag keeps a reports element without entries as an empty
            // pattern. A missing pattern attribute makes addReportPattern throw
            // IllegalArgumentException.
            permissions.addReportPattern(currentPattern);
        }

        if (localName.equals(OldPermissionXMLUtils.XML_TAG_ENTRY_SYMBOL)) {
            // Commits the entry under the enclosing pattern; bits of 0 create no entry.
            permissions.addPermission(currentPattern, currentType, currentName, currentPermission);
        }
    }

    /**
     * Text content, whitespace and the remaining document events carry no data in this format, so
     * these handlers do nothing.
     */
    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {

    }

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void ignorableWhitespace(final char[] ch, final int start, final int length) throws SAXException {

    }

    @Override
    public void endPrefixMapping(final String prefix) throws SAXException {

    }

    @Override
    public void skippedEntity(final String name) throws SAXException {

    }

    @Override
    public void setDocumentLocator(final Locator locator) {

    }

    @Override
    public void processingInstruction(final String target, final String data) throws SAXException {

    }

    @Override
    public void startPrefixMapping(final String prefix, final String uri) throws SAXException {

    }

}
