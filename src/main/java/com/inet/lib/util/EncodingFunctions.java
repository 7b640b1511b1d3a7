package com.inet.lib.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * This class is a factory class containing functions for the handling of encoding and decoding the parameters for
 * websites e.g. url parameter. All methods of this class are static.
 */
public class EncodingFunctions {

    /** The numerical representation of all hexadezimal digits */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    
    private EncodingFunctions() {
        // Just static methods
    }

    /**
     * Create a string that can be used as URL parameter.
     * 
     * @param str the string to create a parameter
     * @return Parameter.
     */
    public static String encodeUrlParameter(String str) {
        try {
            // URLEncoder writes a space as '+', unlike encodeUrlPath, which writes %20. If
            // encoding fails, the input is returned unchanged.
            return URLEncoder.encode(str, "UTF8");
        } catch (UnsupportedEncodingException e) {
            // UTF8 should work on all VMs
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Decode a string that was used as URL parameter.
     * 
     * @param str the string to decode
     * @return Parameter.
     */
    public static String decodeUrlParameter(String str) {
        try {
            return URLDecoder.decode(str, "UTF8");
        } catch (UnsupportedEncodingException ec) {
            // UTF8 should work on all VMs
            ec.printStackTrace();
        }
        return str;
    }
    
    /**
     * Encode a path for URL usage. This is like a URL encoding but do not change the slashes.
     * 
     * @param path the path to encode
     * @return The encoded path.
     * @see URLEncoder#encode(String)
     */
    public static String encodeFileUrlPath(String path) {
        // Backslashes become slashes first, so they stay path separators instead of being escaped
        // as %5C.
        return encodeUrlPath(path.replace('\\', '/'));
    }

    /**
     * Encode an URL path. The specification of a path is here <a
     * href="http://tools.ietf.org/html/rfc1738">http://tools.ietf.org/html/rfc1738</a>.
     * 
     * @param path the path (url) to encode.
     * @return encoded path
     */
    public static String encodeUrlPath(String path) {
        // Created only at the first escaped char. Input needing no escape is returned as the same
        // instance.
        StringBuffer sb = null;
        int lastPos = 0;
        int i = 0;
        int e = path.length();
        for (; i < e; i++) {
            char c = path.charAt(i);
            boolean escape;
            switch( c ){
                case ' ':
                case '#':
                case '%':
                case '"':
                case '<':
                case '>':
                case '?':
                case '[':
                case '\\':
                case ']':
                case '^':
                case '`':
                case '{':
                case '|':
                case '}':
                case ',':
                case 0x7F:
                    escape = true;
                    break;
                default:
                    // Every non-ASCII char is escaped as UTF-8 bytes.
                    escape = c >= 0x80;
            }
            if( escape ){
                if( sb == null ) {
                    sb = new StringBuffer(e);
                }
                // Copies the unescaped run since the previous escape before writing the escape.
                sb.append(path, lastPos, i);
                lastPos = i + 1;
                if( c < 0x80 ){
                    appendPercentEncodedByte(sb, c);
                } else if( c < 0x800 ){
                    // Two-byte UTF-8, e.g. 'é' (0xE9) gives 0xC0|0x03 and 0x80|0x29, written as
                    // %C3%A9.
                    appendPercentEncodedByte(sb, 0xC0 | c >> 6 & 0x1F);
                    appendPercentEncodedByte(sb, 0x80 | c >> 0 & 0x3F);
                } else if( c < 0x10000 ){
                    appendPercentEncodedByte(sb, 0xE0 | c >> 12 & 0x1F);
                    appendPercentEncodedByte(sb, 0x80 | c >> 6 & 0x3F);
                    appendPercentEncodedByte(sb, 0x80 | c >> 0 & 0x3F);
                }
            }
        }
        if( sb == null ) {
            return path;
        }
        sb.append(path, lastPos, e);
        return sb.toString();
    }

    /**
     * Writes the low 8 bits of b as '%' plus two uppercase hex digits, e.g. 0x7F gives %7F.
     */
    private static void appendPercentEncodedByte(StringBuffer sb, int b) {
        sb.append('%');
        sb.append(HEX_DIGITS[b >> 4 & 0xF]);
        sb.append(HEX_DIGITS[b >> 0 & 0xF]);
    }

    /**
     * Decode an URL path. The specification of a path is here <a
     * href="http://tools.ietf.org/html/rfc1738">http://tools.ietf.org/html/rfc1738</a>.
     * 
     * @param path the path (url) to decode.
     * @return decoded path
     * @see #encodeUrlPath(String)
     */
    public static String decodeUrlPath(String path) {
        try {
           // Parsing decodes percent escapes in the path. Input that is not a valid URI, such as
           // one containing a backslash, is returned unchanged.
           URI uri = new URI(path);
           String scheme = uri.getScheme();
           if( scheme != null){
               String plainUrl = uri.getPath();
              // A one-letter scheme is taken as a Windows drive, e.g. "C:/a%20b" gives "C:/a b".
              // Any other scheme, or a drive form without a path, throws IllegalArgumentException.
              if( scheme.length() == 1 && plainUrl != null){
                  // Windows support.
                  path = scheme + ':' + plainUrl;
              } else {
                  throw new IllegalArgumentException(path);
              }
           } else {
               path = uri.getPath();
           }
        } catch( URISyntaxException e ) {
            // not a valid URI, return the path unchanged
        }
        return path;
    }
}
