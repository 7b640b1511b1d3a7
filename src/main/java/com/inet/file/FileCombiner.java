package com.inet.file;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class combine files.
 *
 */
@InternalApi
public class FileCombiner {

    /**
     * A combination of files can consist not only of fixed resources. Implementations of this interface can provide
     * further data for the combined file.
     */
    @InternalApi
    public interface RuntimeData {
        /**
         * @return data which should be added to the combination.
         */
        InputStream getDataStream();
    }

    /**
     * A combination of several files should be possible. This class contains a list of URLs that are to be combined.
     */
    @InternalApi
    public static class CombinedFile extends ArrayList<URL> {

        /**
         * getLastModified overwrites this on every call, so it holds only the result of the last
         * call.
         */
        private long lastModified = -1;

        private String mimeType;

        private ArrayList<I18nMessages> messages;

        private ArrayList<RuntimeData> runtimeDatas;

        /**
         * Create a combined file
         * @param mimetype the mimetype for all files
         * @param fileUrls the files to combine
         */
        public CombinedFile(String mimetype, URL... fileUrls) {
            mimeType = mimetype;
            for (URL url : fileUrls) {
                add(url);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean add(URL url) {
            // A null URL is rejected here rather than failing later in getData or getLastModified.
            // The constructor also adds through this method.
            if (url == null) {
                throw new NullPointerException("URL is NULL");
            }
            return super.add(url);
        }

        /**
         * Returns the latest lastModified time from all files.
         * 
         * @return the latest lastModified time from all files.
         */
        public synchronized long getLastModified() {
            // A file whose date is unknown reports 0, so starting at 1 keeps the result positive.
            lastModified = 1; // at least return 1
            URLConnection connection;
            for (URL url : this) {
                try {
                    // The stream is opened and closed again to release the connection. A file that
                    // fails is logged and skipped, and the other files still count.
                    connection = url.openConnection();
                    lastModified = Math.max(lastModified, connection.getLastModified());
                    connection.getInputStream().close();
                } catch (IOException e) {
                    LogManager.getConfigLogger().error(e);
                }
            }
            return lastModified == -1 ? System.currentTimeMillis() : lastModified;
        }

        /**
         * Combine all files with a locale and return a stream for it.
         * @param locale the locale for the I18nMessages
         * @return InputStream
         * @throws IOException if one file can't be oppend
         */
        public synchronized InputStream getStream(Locale locale) throws IOException {
            return new FastByteArrayInputStream(getData(locale));
        }

        /**
         * Combine all files and return a stream for it.
         * @return InputStream
         * @throws IOException if one file can't be opened
         */
        public synchronized InputStream getStream() throws IOException {
            return new FastByteArrayInputStream(getData());
        }

        /**
         * Add messages to this combination
         * @param msg messages
         */
        public void addMessages(I18nMessages msg) {
            if (messages == null) {
                messages = new ArrayList<>();
            }
            messages.add(msg);
        }

        /**
         * Get messages of this combined file.
         * 
         * @return the messages
         */
        public ArrayList<I18nMessages> getMessages() {
            return messages;
        }

        /**
         * Add additional runtime data.
         * 
         * @param runtimeData the dafault runtime data
         */
        public void addRuntimeData(RuntimeData runtimeData) {
            if (runtimeDatas == null) {
                runtimeDatas = new ArrayList<>();
            }
            runtimeDatas.add(runtimeData);
        }

        /**
         * Get runtime data.
         * 
         * @return the runtime data
         */
        public ArrayList<RuntimeData> getRuntimeDatas() {
            return runtimeDatas;
        }

        /**
         * Combine all files an return the content as a byte array.
         * @return combined files as byte array.
         * @throws IOException if one file can't be opened
         */
        public byte[] getData() throws IOException {
            return getData(ClientLocale.getThreadLocale());
        }

        /**
         * Combine all files and all messages, also generate according for the locale.
         * @param locale the locale
         * @return the data as byte array
         * @throws IOException Signals that an I/O exception has occurred.
         */
        public byte[] getData(Locale locale) throws IOException {
            // Output order: all runtime data first, then the URLs in list order, then one addI18n
            // call holding the merged translations.
            FastByteArrayOutputStream out = new FastByteArrayOutputStream();
            if (runtimeDatas != null) {
                for (RuntimeData data : runtimeDatas) {
                    try (InputStream in = data.getDataStream()) {
                        // A runtime data source may return null, and then it adds nothing.
                        if (in != null) {
                            IOFunctions.copyData(in, out);
                        }
                    }
                }
            }
            for (URL url : this) {
                try (InputStream in = url.openStream()) {
                    IOFunctions.copyData(in, out);
                }
            }
            if (messages != null) {
                // The translations share one map, so a key in a later bundle replaces the same key
                // from an earlier one. Bundles added later therefore take precedence.
                HashMap<String, String> translations = new HashMap<>();
                for (I18nMessages i18nMessages : messages) {
                    // A null locale falls back to the bundle of I18nMessages without a locale.
                    ResourceBundle bundle = locale != null ? i18nMessages.getBundle(locale) : i18nMessages.getBundle();
                    Enumeration<String> keys = bundle.getKeys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        translations.put(key, bundle.getString(key));
                    }
                }
                UTF8StreamWriter writer = new UTF8StreamWriter(out);
                writer.append("addI18n(");
                new Json().toJson(translations, writer);
                writer.append(");\n");
            }
            return out.toByteArray();
        }

        /**
         * Get the mimetype of this combined file
         * @return the mimetype
         */
        public String getMimeType() {
            return mimeType;
        }

        /**
         * Returns true, if the data should be cached.
         * 
         */
        public boolean isCachingAllowed() {
            return true;
        }
    }

    /**
     * The key is the resource name, so every description with the same name is merged into one
     * CombinedFile.
     */
    private HashMap<String, CombinedFile> combinedFiles = new HashMap<>();

    /**
     * Load all included files from CombinedFileDescription for the specified appKey.
     * @param appKey the appKey 
     */
    public FileCombiner(String appKey) {
        // Uses every CombinedFileDescription registered with the plugin manager.
        this(appKey, ServerPluginManager.getInstance().get(CombinedFileDescription.class));
    }

    /**
     * Load all included files from the given CombinedFileDescriptions for the specified appKey.
     * @param appKey the appKey 
     * @param combinedFileDescriptions a list of CombinedFileDescription
     */
    public FileCombiner(String appKey, List<? extends CombinedFileDescription> combinedFileDescriptions) {
        // Sorts the given list in place, so the caller sees the new order. Lower priorities come
        // first, and that order becomes the order of the content in the combined file.
        Collections.sort(combinedFileDescriptions, new Comparator<CombinedFileDescription>() {
            @Override
            public int compare(CombinedFileDescription o1, CombinedFileDescription o2) {
                return o1.getPrio() - o2.getPrio();
            }
        });
        for (CombinedFileDescription combinedFileDescription : combinedFileDescriptions) {
            // Descriptions of other applications are skipped but stay in the sorted list.
            if (!appKey.equals(combinedFileDescription.getAppKey())) {
                continue;
            }
            CombinedFile file = combinedFiles.get(combinedFileDescription.getResourceName());
            if (file == null) {
                // an own copy, the registered description stays as it is
                file = new CombinedFile(combinedFileDescription.getCombinedFile().getMimeType());
                combinedFiles.put(combinedFileDescription.getResourceName(), file);
            }
            // Appending after the sort means the URLs of a lower priority always come before those
            // of a higher one.
            file.addAll(combinedFileDescription.getCombinedFile());
            ArrayList<I18nMessages> messages = combinedFileDescription.getCombinedFile().getMessages();
            if (messages != null) {
                for (I18nMessages i18nMessages : messages) {
                    file.addMessages(i18nMessages);
                }
            }
            ArrayList<RuntimeData> runtimeDatas = combinedFileDescription.getCombinedFile().getRuntimeDatas();
            if (runtimeDatas != null) {
                for (RuntimeData runtimeData : runtimeDatas) {
                    file.addRuntimeData(runtimeData);
                }
            }
        }
    }

    /**
     * get a combined file by resource name.
     * @param name the resource name of the combined files.
     * @return the combined file, or null if not exist.
     */
    public CombinedFile getCombinedFile(String name) {
        return combinedFiles.get(name);
    }
}
