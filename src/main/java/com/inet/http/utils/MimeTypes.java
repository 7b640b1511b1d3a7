/*
 * Maps a filename to a MIME type string, and also holds MIME type constants used as content types.
 * A static table keyed by lower-case extension is filled once when the class loads. getMimeType
 * looks up the text after the last dot in that table. If the lookup fails, it asks the platform's
 * content-type probe, and if that also fails it returns the generic octet-stream type.
 */
package com.inet.http.utils;

import com.inet.annotations.InternalApi;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Utility class for MIME types.
 *
 */
@InternalApi
public class MimeTypes {

    /**
     * Fallback result of getMimeType: returned for null or empty names and whenever neither the
     * table nor the probe gives a type.
     */
    public final static String UNKNOWN = "application/octet-stream";

    public final static String BIN  = "application/crystalclear";
    public final static String PDF  = "application/pdf";
    public final static String PS   = "application/ps";

    public final static String RTF  = "application/msword";
    public final static String XLS  = "application/vnd.ms-excel";
    public final static String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public final static String CSV  = "text/x-comma-separated-values";
    /**
     * The text types include a UTF-8 charset parameter, so the value can be used directly as a
     * full Content-Type header value.
     */
    public final static String XML  = "text/xml; charset=utf-8";
    public final static String TXT  = "text/plain; charset=utf-8";
    public final static String HTM  = "text/html; charset=utf-8";

    public final static String JPEG = "image/jpeg";
    public final static String JPG  = "image/jpeg";
    public final static String PNG  = "image/png";
    public final static String GIF  = "image/gif";
    public final static String BMP  = "image/bmp";
    public final static String SVG  = "image/svg+xml";
    public final static String ICO  = "image/x-icon";

    public final static String CSS  = "text/css";
    public final static String ODS  = "application/vnd.oasis.opendocument.spreadsheet";

    public final static String JSON = "application/json";
    public final static String JAVASCRIPT = "application/javascript; charset=utf-8";
    public final static String WOFF = "application/font-woff";

    public final static String JRA = "application/jra";
    public final static String JAR  = "application/java-archive";
    public final static String ZIP  = "application/zip";
    public final static String JSON_BINARY = "application/binary-json";
    public final static String JSON_ERROR = "application/error-json";

    public final static String JSON_HELPDESK = "application/helpdesk-json";
    public final static String JSON_HELPDESK_ERROR = "application/helpdesk-error-json";

    /**
     * Keys are lower-case because getMimeType lower-cases the extension before lookup. The map is
     * written only in the static block below and only read afterwards.
     */
    private final static HashMap<String, String> extensionMimeTypes = new HashMap<>();

    static {
        extensionMimeTypes.put("pdf", PDF);
        extensionMimeTypes.put("ps", PS);
        extensionMimeTypes.put("rtf", RTF);
        extensionMimeTypes.put("pdf", PDF);
        extensionMimeTypes.put("xls", XLS);
        extensionMimeTypes.put("xlsx", XLSX);
        extensionMimeTypes.put("csv", CSV);
        extensionMimeTypes.put("xml", XML);
        extensionMimeTypes.put("txt", TXT);
        extensionMimeTypes.put("html", HTM);
        extensionMimeTypes.put("htm", HTM);
        extensionMimeTypes.put("jpg", JPG);
        extensionMimeTypes.put("jpeg", JPEG);
        extensionMimeTypes.put("png", PNG);
        extensionMimeTypes.put("gif", GIF);
        extensionMimeTypes.put("bmp", BMP);
        extensionMimeTypes.put("ico", ICO);
        extensionMimeTypes.put("css", CSS);
        extensionMimeTypes.put("svg", SVG);
        extensionMimeTypes.put("ods", ODS);
        extensionMimeTypes.put("json", JSON);
        extensionMimeTypes.put("js", JAVASCRIPT);
        extensionMimeTypes.put("woff", WOFF);
        extensionMimeTypes.put("jra", JRA);
        extensionMimeTypes.put("jar", JAR);
        extensionMimeTypes.put("zip", ZIP);
    }

    /**
     * Retrieves the MIME type of a filename.
     *
     * @param filename
     *            the filename to retrieve the MIME type of, must be at least a plain filename.
     * @return The MIME type of the filename.
     */
    @Nonnull
    public static String getMimeType(String filename) {
        // Null or empty names return early, so the probe never sees them.
        if(filename == null || filename.isEmpty()) {
            return MimeTypes.UNKNOWN;
        }
        // When there is no dot, lastIndexOf gives -1, so the whole name becomes the extension:
        // "pdf" gives "pdf", and "a.tar.gz" gives "gz". A trailing dot gives "", which is not in
        // the table.
        String extension = filename.substring(filename.lastIndexOf('.') + 1);
        // Lower-casing lets "REPORT.PDF" match the "pdf" key.
        String mimeType = extensionMimeTypes.get(extension.toLowerCase());
        if (mimeType == null) {
            // use probe if extension was not recognized
            try {
                // The probe works on a path, so a dotless name gets a dummy base name: "mp4"
                // becomes "x.mp4" and is then seen as an extension.
                if (!filename.contains(".")) {
                    filename = "x." + filename;
                }
                // probeContentType may return null. Any exception, for example from a name that is
                // not a valid path, is swallowed and ends in UNKNOWN.
                mimeType = Files.probeContentType(new File(filename).toPath());
            } catch (Exception ignore) {
            }
            if (mimeType == null) {
                // if still no mime type was found then return unknown
                return MimeTypes.UNKNOWN;
            }
        }
        // The result is either a table value or whatever the probe reported.
        return mimeType;
    }

}
