package com.inet.config.structure.provider;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;

import java.io.File;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.internet.InternetAddress;

/**
 * A helper class to do validation of configuration values.
 *
 */
@InternalApi
public class ConfigValidator {

    /**
     * Results are appended to the list the caller passed in, so several checks collect into one
     * list.
     */
    private ArrayList<ConfigValidationMsg> messages;
    private ConfigStructureSettings settings;
    /**
     * The limits in range messages are formatted with the JVM default locale, not with the locale
     * of the settings.
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance();

    /**
     * @param messages to report the validation
     * @param settings to read the current configuration
     */
    public ConfigValidator(@Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings) {
        // Limits show at most two fraction digits; e.g. 0.125 is shown as 0.12 with the default
        // half-even rounding.
        numberFormat.setMaximumFractionDigits(2);
        this.messages = messages;
        this.settings = settings;
    }

    /**
     * Validate that the current value for a ConfigKey is a number in range min and max.
     *
     * @param configKey the key
     * @param min the minimal allowed value
     * @param max the maximal allowed value
     */
    public void validateNumberRange(@Nonnull ConfigKey configKey, final long min, final long max) {
        validateNumberRange(configKey.getKey(), settings.getValue(configKey), min, max);
    }

    /**
     * Validate that the current value for a ConfigKey is a whole number in range min and max.
     *
     * @param configKey the key
     * @param min the minimal allowed value
     * @param max the maximal allowed value
     * @param unit the unit for the range message. Its added to the error message
     */
    public void validateUnitNumberRangeWholeNumbers(@Nonnull ConfigKey configKey, final long min, final long max,
                                                    final String unit) {
        long val;
        try {
            // Only plain integers parse here. "1.5", a value with spaces and a missing value all
            // fail and add the parse error instead of a range message.
            val = Long.parseLong(settings.getValue(configKey));
        } catch (NumberFormatException e) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    StringFunctions.getUserFriendlyErrorMessage(e), configKey));
            return;
        }

        // At most one message is added: below min is checked before above max.
        if (val < min) {
            // E.g. min 5 and unit "MB" give "5 MB" in the message.
            String sMin = unit == null ? String.valueOf(min) : min + " " + unit;
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    CoreSystemStructureProvider.INSTANCE.translate(settings, "error.validator.range.min", sMin),
                    configKey));
        } else if (val > max) {
            String sMax = unit == null ? String.valueOf(max) : max + " " + unit;
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    CoreSystemStructureProvider.INSTANCE.translate(settings, "error.validator.range.max", sMax),
                    configKey));
        }
    }

    /**
     * Validate that the value is a number in range min and max.
     *
     * @param key the key to reported
     * @param settingsValue the value
     * @param min the minimal allowed value
     * @param max the maximal allowed value
     */
    public void validateNumberRange(@Nonnull String key, String settingsValue, final long min, final long max) {
        BigDecimal val;
        try {
            // BigDecimal accepts decimals and exponents such as 1.5 or 1E3, and compares them
            // exactly, without double rounding.
            val = new BigDecimal(settingsValue);
        } catch (NumberFormatException e) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    StringFunctions.getUserFriendlyErrorMessage(e), key));
            return;
        }

        // compareTo ignores the scale, so 10.00 is within a max of 10.
        if (val.compareTo(new BigDecimal(min)) < 0) {
            String sMin = String.valueOf(min);
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    CoreSystemStructureProvider.INSTANCE.translate(settings, "error.validator.range.min", sMin), key));
        } else if (val.compareTo(new BigDecimal(max)) > 0) {
            String sMax = String.valueOf(max);
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    CoreSystemStructureProvider.INSTANCE.translate(settings, "error.validator.range.max", sMax), key));
        }
    }

    /**
     * Validate that the current value for a ConfigKey is a number and in range min and max.
     *
     * @param configKey the key
     * @param min the minimal allowed value
     * @param max the maximal allowed value
     * @param unit the unit for the range message. Its added to the error message
     */
    public void validateUnitNumberRange(@Nonnull ConfigKey configKey, final double min, final double max, String unit) {
        validateUnitNumberRange(configKey.getKey(), settings.getValue(configKey), min, max, unit);
    }

    /**
     * Validate that the value is a number and in range min and max.
     *
     * @param key the key to reported
     * @param settingsValue the value
     * @param min the minimal allowed value
     * @param max the maximal allowed value
     * @param unit the unit for the range message. Its added to the error message
     */
    public void validateUnitNumberRange(@Nonnull String key, String settingsValue, final double min, final double max,
                                        String unit) {
        double val;
        try {
            // Double.parseDouble ignores surrounding whitespace, so " 2.5 " parses.
            val = Double.parseDouble(settingsValue);
        } catch (NumberFormatException e) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    StringFunctions.getUserFriendlyErrorMessage(e), key));
            return;
        }

        if (val < min) {
            // E.g. min 0.5 and unit "s" give "0.5 s", with the decimal separator of the default
            // locale.
            String sMin = unit == null ? numberFormat.format(min) : numberFormat.format(min) + " " + unit;
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    CoreSystemStructureProvider.INSTANCE.translate(settings, "error.validator.range.min", sMin), key));
        } else if (val > max) {
            String sMax = unit == null ? numberFormat.format(max) : numberFormat.format(max) + " " + unit;
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    CoreSystemStructureProvider.INSTANCE.translate(settings, "error.validator.range.max", sMax), key));
        }
    }

    /**
     * Validate that the current value for a ConfigKey is a string with a length in range min and max. If minL==0 then
     * null is valid
     *
     * @param configKey the key
     * @param minL the minimal length
     * @param maxL the maximal length
     */
    public void validateStringLength(@Nonnull ConfigKey configKey, final int minL, final int maxL) {
        String val = settings.getValue(configKey);
        // A missing value passes when minL is 0; otherwise it counts as the empty string and gets
        // the min-length message.
        if (val == null) {
            if (minL == 0) {
                return;
            }
            val = "";
        }
        if (val.length() < minL) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    CoreSystemStructureProvider.INSTANCE.translate(settings, "error.validator.stringlength.min", minL),
                    configKey));
        } else if (val.length() > maxL) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    CoreSystemStructureProvider.INSTANCE.translate(settings, "error.validator.stringlength.max", maxL),
                    configKey));
        }
    }

    /**
     * Validate that the current value for a ConfigKey is a valid file or http url.
     *
     * @param configKey the key
      * @see #validateFileOrHttpURL(ConfigKey, Path)
    */
     public void validateFileOrHttpURL(@Nonnull ConfigKey configKey) {
         // Relative paths resolve against the working directory of the process.
         validateFileOrHttpURL(configKey, new File(".").toPath());
     }

    /**
     * Validate that the current value for a ConfigKey is a valid file or http url. If only a filename is provided then
     * the working directory is used as base of the path.
     *
     * @param configKey the key
     * @param workingDir the working directory the validation should start from
     */
    public void validateFileOrHttpURL(@Nonnull ConfigKey configKey, Path workingDir) {
        String val = settings.getValue(configKey);
        // An unset value is allowed and adds no message.
        if (val == null || val.isEmpty()) {
            return;
        }
        File file = null;
        try {
            // A value that parses as a URL is judged by its protocol; a plain path throws and goes
            // to the path branch.
            URL url = new URL(val);
            String protocol = url.getProtocol();
            // Any protocol that starts with "http", https included, passes without opening a
            // connection.
            if (protocol.startsWith("http")) {
                return;
            } else if (protocol.equals("file")) {
                file = IOFunctions.getFile(url);
            } else {
                messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                        "Not supported protocol: " + protocol, configKey));
                return;
            }
        } catch (MalformedURLException e) {
            try {
                Path path = Paths.get(val);
                // Only relative paths are resolved against workingDir. An absolute path, or one
                // Paths.get rejects, leaves file null here.
                if (!path.isAbsolute()) {
                    file = workingDir.resolve(path).toFile();
                }
            } catch (Exception e2) {
                // ignore
            }
            // Falls back to the value as given, relative to the process directory. This happens
            // when nothing was resolved, or when that file exists and the resolved one does not.
            if (file == null || !file.exists()) {
                File file2 = new File(val);
                if (file == null || file2.exists()) {
                    file = file2;
                }
            }
        }
        // A directory fails this check too; the message shows the absolute path that was tried.
        if (!file.isFile()) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    CoreSystemStructureProvider.INSTANCE.translate(settings, "config.error.filenotfound",
                            file.getAbsolutePath()),
                    configKey));
        }
    }

    /**
     * Validate that the current value for a ConfigKey is a valid http url.
     *
     * @param configKey the key
     * @return true if there is no value or it is a valid http url, false if there was an error
     */
    public boolean validateHttpURL(@Nonnull ConfigKey configKey) {
        String val = settings.getValue(configKey);
        if (val == null || val.isEmpty()) {
            return true;
        }
        try {
            URL url = new URL(val);
            String protocol = url.getProtocol();
            // Unlike validateFileOrHttpURL, only exactly http and https pass here.
            if (protocol.equals("http") || protocol.equals("https")) {
                return true;
            }
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    "Not supported protocol: " + protocol, configKey));

        } catch (MalformedURLException e) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    StringFunctions.getUserFriendlyErrorMessage(e), configKey));
        }
        return false;
    }

    /**
     * Check that the parameter has a value
     *
     * @param configKey the key
     * @return true if there is a value
     */
    public boolean checkNotEmpty(@Nonnull ConfigKey configKey) {
        return checkNotEmpty(configKey.getKey());
    }

    /**
     * Check that the parameter has a value
     *
     * @param configKey the key
     * @return true if there is a value
     */
    public boolean checkNotEmpty(@Nonnull String configKey) {
        return checkNotEmpty(settings.getValue(configKey), configKey);
    }

    /**
     * Check that the parameter has a value
     *
     * @param value the value
     * @param configKey the key
     * @return true if there is a value
     */
    public boolean checkNotEmpty(@Nonnull String value, String configKey) {
        // A value of only whitespace counts as empty, and so does null.
        if (value == null || value.trim().isEmpty()) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    CoreSystemStructureProvider.INSTANCE.translate(settings, "error.validator.empty"), configKey));
            return false;
        }
        return true;
    }

    /**
     * Check that the file parameter exists.
     *
     * @param configKey the key
     * @return true if the value is a filename and the file exists or if there is not value.
     */
    public boolean checkFileExists(@Nonnull ConfigKey configKey) {
        return checkFileExists(settings.getValue(configKey), configKey.getKey());
    }

    /**
     * Check that the file parameter exists.
     *
     * @param key the key for the message line
     * @param filename the filename the config contains
     * @return true if the value is a filename and the file exists or if there is not value.
     */
    public boolean checkFileExists(String filename, String key) {
        // An unset filename passes. A relative name resolves against the working directory of the
        // process.
        if (filename == null || filename.isEmpty()) {
            return true;
        }
        // A directory with this name fails, since it has to be a regular file.
        if (!new File(filename).isFile()) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    CoreSystemStructureProvider.INSTANCE.translate(settings, "config.error.filenotfound", filename),
                    key));
            return false;
        }
        return true;
    }

    /**
     * Check that the directory parameter exists
     *
     * @param configKey the key
     */
    public void checkDirectoryExists(@Nonnull ConfigKey configKey) {
        checkDirectoryExists(configKey, settings.getValue(configKey));
    }

    /**
     * Check that the directory parameter exists
     *
     * @param configKey the key
     * @param directory the filename the config contains
     */
    public void checkDirectoryExists(@Nonnull ConfigKey configKey, String directory) {
        checkDirectoryExists(configKey.getKey(), directory);
    }

    /**
     * Check that the directory parameter exists
     * @param key the key for the message line
     * @param directory the directory that should exist
     */
    public void checkDirectoryExists(@Nonnull String key, String directory) {
        // An unset directory adds no message.
        if (directory == null || directory.isEmpty()) {
            return;
        }
        if (!new File(directory).isDirectory()) {
            messages
                    .add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                            CoreSystemStructureProvider.INSTANCE.translate(settings, "config.error.directorynotfound",
                                    directory),
                            key));
        }
    }

    /**
     * Returns true if it possible to create a writable file.
     *
     * @param config The name of the config entry that contains the filename.
     * @return true if it possible to create a writable file.
     */
    public boolean checkWritableFilePossible(@Nonnull ConfigKey config) {
        String msg = checkWritableFilePossible(settings.getValue(config), settings.getLocale());
        if (msg != null) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, msg, config));
            return false;
        }
        return true;
    }

    /**
     * Checks if it is possible to create a writable file.
     *
     * @param filepath The path to the file as String.
     * @param locale a locale for the error message
     * @return Null if it possible to create a writable file, String with an error message if not
     */
    public static String checkWritableFilePossible(String filepath, Locale locale) {
        // An unset path needs no file and adds no message.
        if (filepath == null || filepath.isEmpty()) {
            return null;
        }

        try {
            // Only rejects a path the file system cannot parse, e.g. one with a NUL character; the
            // result is not used.
            Paths.get(filepath);
        } catch (Throwable t) {
            return StringFunctions.getUserFriendlyErrorMessage(t);
        }

        File f = new File(filepath);
        // An existing directory can never be written as a file.
        if (f.isDirectory()) {
            return CoreSystemStructureProvider.INSTANCE.translate(locale, "config.error.shouldNotBeADirectory");
        } else if (f.isFile()) {
            // The path is taken from the URI, so the writability check gets an absolute path.
            if (!Files.isWritable(Paths.get(f.toURI()))) {
                return CoreSystemStructureProvider.INSTANCE.translate(locale, "config.error.fileNotWriteable");
            }
        } else {
            // For a file that does not exist yet, an existing ancestor that is a regular file
            // makes the path unusable. E.g. for data/log.txt/out.txt where data/log.txt is a file,
            // the message names data/log.txt.
            File parent = f.getParentFile();
            while (parent != null) {
                if (parent.exists() && parent.isFile()) {
                    return CoreSystemStructureProvider.INSTANCE.translate(locale, "config.error.notAValidPath",
                            parent.getAbsolutePath());
                }
                parent = parent.getParentFile();
            }
        }
        return null;
    }

    /**
     * Check if change to a value from configKey needs a restart.
     *
     * @param configKey the key
     */
    public void checkNeedRestart(@Nonnull ConfigKey configKey) {
        checkNeedRestart(configKey, settings.getValue(configKey), settings.getOriginalValue(configKey));
    }

    /**
     * Check if change to a value needs a restart.
     *
     * @param configKey the key
     * @param val the current value
     * @param originalValue the original value
     */
    public void checkNeedRestart(@Nonnull ConfigKey configKey, String val, String originalValue) {
        // No message when the value did not change; two nulls count as equal.
        if (Objects.equals(val, originalValue)) {
            return;
        }
        // Only a change to the configuration in use, or any change in recovery mode, asks for a
        // restart.
        if (settings.isCurrentConfigurationSelected() || ConfigurationManager.isRecoveryMode()) {
            ConfigValidationMsg.Type type;
            String msg;
            try {
                // The property must hold an integer. If it is unset or not a number, the check
                // throws and falls back to a plain, untranslated Restart message.
                Integer.valueOf(System.getProperty("restart.exitcode")); // check if restart is supported
                type = ConfigValidationMsg.Type.AskRestart;
                msg = CoreSystemStructureProvider.INSTANCE.translate(settings, "restart.needed");
            } catch (Throwable t) {
                type = ConfigValidationMsg.Type.Restart;
                msg = "Restart needed";
            }
            this.messages.add(new ConfigValidationMsg(type, msg, configKey));
        }
    }

    /**
     * Check if the value is a valid class name.
     *
     * @param configKey the key
     * @param multiValues true for multiple class names as value, false for only a class name
     */
    public void validateClassName(@Nonnull ConfigKey configKey, boolean multiValues) {
        validateClassName(configKey, multiValues, null);
    }

    /**
     * Check if the value is a valid class name.
     *
     * @param configKey the key
     * @param multiValues true for multiple class names as value, false for only a class name
     * @param assigneable assigneable class
     */
    public void validateClassName(@Nonnull ConfigKey configKey, boolean multiValues, @Nullable Class<?> assigneable) {
        String[][] valList = null;
        if (multiValues) {
            // A changed value given as rows is used first; only the first column of each row holds
            // a class name.
            valList = settings.getChangedValue(configKey, String[][].class);
        }
        if (valList == null) {
            String val = settings.getValue(configKey);
            if (val == null || val.trim().isEmpty()) {
                return;
            }
            if (multiValues) {
                // Splits on commas and semicolons; e.g. "a.B;c.D,e.F" gives three names.
                String[] values = val.split("[,;]");
                valList = new String[values.length][1];
                for (int i = 0; i < values.length; i++) {
                    valList[i][0] = values[i];
                }
            } else {
                valList = new String[][] {{val}};
            }
        }

        if (valList.length == 0) {
            return;
        }

        StringBuilder notFounds = new StringBuilder();
        int notFoundCount = 0;
        // Missing classes are collected so one message lists them all. An assignability mismatch
        // adds its own message for each class.
        for (String[] values : valList) {
            String className = values[0].trim();
            try {
                // Classes are looked up with the class loader of this validator.
                Class<?> clazz = LoaderUtils.classForName(className, this);
                if (assigneable != null && !assigneable.isAssignableFrom(clazz)) {
                    messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                            CoreSystemStructureProvider.INSTANCE.translate(settings, "error.validator.class.assignable",
                                    className, assigneable),
                            configKey));
                }
            } catch (ClassNotFoundException cnfe) {
                if (notFounds.length() > 0) {
                    notFounds.append(", ");
                }
                notFounds.append(className);
                notFoundCount++;
            } catch (Throwable t) {
                if (notFounds.length() > 0) {
                    notFounds.append(", ");
                }
                notFounds.append(className + ": " + StringFunctions.getUserFriendlyErrorMessage(t));
                notFoundCount++;
            }
        }

        // One name uses the singular message, more than one the plural.
        if (notFoundCount > 0) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    notFoundCount == 1
                            ? CoreSystemStructureProvider.INSTANCE.translate(settings, "error.validator.class.notfound",
                                    notFounds)
                            : CoreSystemStructureProvider.INSTANCE
                                    .translate(settings, "error.validator.class.notfound.plural", notFounds),
                    configKey));
        }
    }

    /**
     * Validates that the current value's for a key are a semicolon delimited list of mail addresses.
     *
     * @param configKey the key
     */
    public void validateEmails(@Nonnull ConfigKey configKey) {
        String mails = settings.getValue(configKey);
        // A missing value adds no message.
        if (mails == null) {
            return;
        }

        StringTokenizer tok = new StringTokenizer(mails, ";");
        while (tok.hasMoreTokens()) {
            validateEmail(tok.nextToken(), configKey.getKey());
        }
    }

    /**
     * Validates that a mail address is valid.
     *
     * @param value the email string
     * @param configKey the key
     */
    public void validateEmail(String value, String configKey) {
        try {
            // Only a direct caller can pass an empty value here, since validateEmails never hands
            // over an empty token.
            if (value == null || value.length() == 0) {
                messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                        CoreSystemStructureProvider.INSTANCE.translate(settings, "error.validator.empty"), configKey));
                return;
            }
            // Parsing is the whole check: a malformed address throws, and its message is shown
            // together with the value.
            new InternetAddress(value);
        } catch (Exception e) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    e.getMessage() + " in " + value,
                    configKey));
        }
    }

    /**
     * Validate that the current value for a ConfigKey is a valid Locale string.
     *
     * @param configKey the key
     */
    public void validateLocale(@Nonnull ConfigKey configKey) {
        String error = LocaleUtils.checkLocaleString(settings.getValue(configKey));
        if (error != null) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, error, configKey));
        }
    }

    /**
     * Validate that the current values for a ConfigKey is a valid URL string.
     *
     * @param configKey the key
     */
    public void validateURL(@Nonnull ConfigKey configKey) {
        String val = settings.getValue(configKey);
        // An unset value is allowed and adds no message.
        if (val == null || val.isEmpty()) {
            return;
        }
        validateURL(val, configKey);
    }

    /**
     * Validate that given value is a valid URL string.
     *
     * @param value the value that should be a URL
     * @param configKey the key
     */
    public void validateURL(String value, @Nonnull ConfigKey configKey) {
        try {
            // Surrounding whitespace is trimmed before parsing. Any protocol that URL knows
            // passes.
            new URL(value.trim());
        } catch (Throwable t) {
            messages.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                    StringFunctions.getUserFriendlyErrorMessage(t), configKey));
        }
    }

}
