package com.inet.lib.util;

import java.util.Arrays;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility methods for handling {@link Locale Locales}.
 */
public class LocaleUtils {

    private static final Pattern localePattern;
    private static final List<String> isoCountries;
    private static final List<String> isoLanguages;
    static {
        // Everything is optional, so "" matches and gives an empty Locale, not the default. A
        // region needs a '-' or '_' only after a language; alone it starts the string. Example:
        // "de_CH_#Latn" gives groups "de", "CH" and "#Latn".
        localePattern = Pattern.compile( "([a-z]{2,3})?(?:(?:(?<=.+?)(?:-|_)|^)([A-Za-z]{2,3}|[0-9]{3})(?:(?:-|_)([^-_]+?))?)?" );
        // Built once at class load. Java lists two-letter codes here (uppercase countries,
        // lowercase languages), which only the check methods use.
        isoCountries = Arrays.asList( Locale.getISOCountries() );
        isoLanguages = Arrays.asList( Locale.getISOLanguages() );
    }

    /**
     * Converts the provided string to a {@link Locale} instance.
     * <p>The expected format is<br>
     * 
     * <pre>&lt;language&gt;[-&lt;region&gt;[-&lt;variant&gt;]]</pre>
     * 
     * with
     * <ul>
     *   <li>language: <tt>[a-z]{2,3}</tt></li>
     *   <li>region: <tt>[A-Za-z]{2,3}|[0-9]{3}</tt>, ISO 3166 or UN M.49</li>
     *   <li>variant: any text without '-' or '_'. A value of the form <tt>#Xxxx</tt> is used as
     *       ISO 15924 script.</li>
     * </ul>
     * Both '-' and '_' are accepted as separator.
     * 
     * <p>
     * If the provided string is <code>null</code> or does not match this format,
     * the default locale from {@link Locale#getDefault()} is returned.
     * </p>
     * @param localeString A string to be parsed as {@link Locale}.
     * @return A not <code>null</code> possible empty {@link Locale}.
     * @see Locale#getDefault()
     * @see Locale.Builder
     * @see <a href="http://www.rfc-editor.org/rfc/rfc5646.txt">RFC #5646</a>
     * @see <a href="http://en.wikipedia.org/wiki/ISO_3166">ISO 3166</a>
     * @see <a href="http://en.wikipedia.org/wiki/UN_M.49">UN M.49</a>
     * @see <a href="http://en.wikipedia.org/wiki/ISO_15924">ISO 15924</a>
     */
    @Nonnull
    public static Locale valueOf( @Nullable String localeString ) {

        if( localeString == null ) {
            return Locale.getDefault();
        }

        // The whole string must match; a partial match returns the default locale.
        Matcher matcher = localePattern.matcher( localeString );
        if( matcher.matches() ) {
            int groupCount = matcher.groupCount();
            Locale.Builder builder = new Locale.Builder();
            if( groupCount > 0 ) {
                String language = matcher.group( 1 );
                if( language != null ) {
                    builder.setLanguage( language );
                }
            }

            if( groupCount > 1 ) {
                String region = matcher.group( 2 );
                if( region != null ) {
                    // If the Builder rejects a region the pattern allowed, the result is the
                    // default locale, never a partial locale.
                    try {
                        builder.setRegion( region );
                    } catch( IllformedLocaleException e ) {
                        return Locale.getDefault();
                    }
                }
            }

            if( groupCount > 2 ) {
                String variant = matcher.group( 3 );
                if( variant != null ) {
                    try {
                        // "#Xxxx" is the form Locale.toString uses for a script, so the output of
                        // toString can be parsed back. Any other variant must satisfy the
                        // Builder's variant rules or the default locale is returned.
                        if( variant.startsWith( "#" ) && variant.length() == 5 ) {
                            builder.setScript( variant.substring( 1 ) );
                        } else {
                            builder.setVariant( variant );
                        }
                    } catch( IllformedLocaleException e ) {
                        return Locale.getDefault();
                    }
                }
            }

            return builder.build();
        }

        return Locale.getDefault();
    }

    /**
     * Checks if the provided string to be converted into an {@link Locale} instance contains a known
     * language and, if given, a known country; if so, {@code null} returned. Otherwise some kind of error
     * message is returned.
     * 
     * @param localeString The locale string to be checked.
     * @return A human readable message if the given {@link Locale} is not a valid {@link Locale},
     *     or {@code null} if the locale is correct.
     * @see Locale#forLanguageTag(String)
     */
    public static String checkLocaleString( @Nullable String localeString ) {
        if( localeString == null ) {
            return null;
        }

        String lan = null;
        String country = null;

        Matcher matcher = localePattern.matcher( localeString );

        if( matcher.matches() ) {
            int groupCount = matcher.groupCount();
            if( groupCount > 0 ) {
                lan = matcher.group( 1 );
            }

            if( groupCount > 1 ) {
                country = matcher.group( 2 );
            }

            if( lan == null ) {
                return "The locale '" + localeString + "' seems to require a language code prefix.";
            }

            // Only two-letter codes are in this list, so a three-letter language that valueOf
            // accepts is reported as unknown here.
            if( !isoLanguages.contains( lan ) ) {
                return "The language '" + lan + "' is unknown in locale '" + localeString + "'";
            }

            // Lowercase regions such as "us" and numeric regions such as "419" are not in the list
            // and are reported, although valueOf accepts them.
            if( !( country == null || isoCountries.contains( country ) ) ) {
                return "The country '" + country + "' is unknown in locale '" + localeString + "'";
            }
        } else {
            // Also reached for any string valueOf would turn into the default locale because it
            // does not match.
            return "The locale '" + localeString + "' is not in ISO-639 form.";
        }

        return null;
    }

    /**
     * Checks if provided {@link Locale} instance contains a known language and, if given, a known country;
     * if so, {@code null} returned. Otherwise some kind of error message is returned.
     * 
     * @param locale The {@link Locale} to be checked.
     * @return A human readable message if the given {@link Locale} is not a valid {@link Locale},
     *     or {@code null} if the locale is correct.
     * @see Locale#forLanguageTag(String)
     */
    public static String checkLocale( @Nullable Locale locale ) {
        if( locale == null ) {
            return null;
        }

        String lan = locale.getLanguage();
        String country = locale.getCountry();
        // Locale reports a missing language as an empty string, which is not in the list and so is
        // reported as an unknown language.
        if( lan != null ) {
            if( !isoLanguages.contains( lan ) ) {
                return "The language '" + lan + "' is unknown in locale '" + locale + "'";
            }

            // a Locale without country returns an empty country
            if( country != null && !country.isEmpty() && !isoCountries.contains( country ) ) {
                return "The country '" + country + "' is unknown in locale '" + locale + "'";
            }
        } else {
            return "The locale '" + locale + "' seems to require a language code prefix.";
        }

        return null;
    }

}
