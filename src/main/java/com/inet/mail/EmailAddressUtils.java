package com.inet.mail;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.FieldValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.mail.internet.InternetAddress;

/**
 * Splits strings of addresses separated by ";" or "," and validates each part on its own. All
 * methods share splitAddresses and testEmailAddressString, so the same rules apply everywhere.
 */
public class EmailAddressUtils
{

    /**
     * Extract the first valid email address from a string containing multiple email addresses.
     *
     * @param value
     *            string containing one or multiple (or none) email addresses
     * @return the extracted address or {@code null} if no valid address was found
     */
    public static String getFirstEmailAddress( String value )
    {
        // Null, blank or separator-only input yields no tokens, so this returns null.
        List<String> validEmailAddresses = getValidEmailAddressesFrom( value );
        return validEmailAddresses.isEmpty() ? null : validEmailAddresses.get( 0 );
    }

    /**
     * Extract all valid email addresses from a string containing multiple email addresses.
     *
     * @param value
     *            string containing one or multiple (or none) email addresses
     * @return valid email addresses
     */
    public static List<String> getValidEmailAddressesFrom( String value )
    {
        return splitAddresses( value ).stream().filter( s -> testEmailAddressString( s ) ).collect( Collectors.toList() );
    }

    /**
     * Extract all invalid email addresses from a string containing multiple email addresses.
     *
     * @param value
     *            string containing one or multiple (or none) email addresses
     * @return invalid email addresses
     */
    public static List<String> getInvalidEmailAddressesFrom( String value )
    {
        return splitAddresses( value ).stream().filter( s -> !testEmailAddressString( s ) ).collect( Collectors.toList() );
    }

    /**
     * Checks whether the given string contains an invalid email address and throws a
     * {@link FieldValidationException} with an appropriate message if that is the case.
     *
     * @param value
     *            the input value of a field
     * @throws FieldValidationException
     *             when at least one invalid email address is detected
     */
    public static void throwIfContainsInvalidEmailAddresses( String value )
    {
        // Null or empty input yields no tokens, so this never throws.
        List<String> invalidEmailAddresses = getInvalidEmailAddressesFrom( value );
        if( !invalidEmailAddresses.isEmpty() )
        {
            String listedAddresses = invalidEmailAddresses.stream().collect( Collectors.joining( ", " ) );
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.invalidemailaddresses", listedAddresses ) );
        }
    }

    /**
     * Returns the valid email addresses contained in the value, joined with ";" and limited to the
     * given length. Invalid addresses are ignored. If the value contains only invalid addresses, the
     * default value of the field is returned. Every case in which addresses are dropped is logged as
     * a warning.
     *
     * @param field
     *            {@link Field} for the email address
     * @param value
     *            the value which may contain multiple email addresses
     * @param lengthLimit
     *            maximum number of characters to be included in the value
     * @param entryID
     *            {@link GUID} of the entry associated with the input value, used in the log
     *            messages only; may be {@code null}
     * @return the valid email addresses of {@code value}, an empty string if {@code value} contains no
     *         addresses, or {@link Field#getDefaultValue()} if none of the addresses is valid
     */
    public static String getValidOrDefaultValue( Field<String> field, String value, int lengthLimit, @Nullable GUID entryID )
    {
        // The messages are built inside lambdas, so they are formatted only on the paths that
        // warn. Only this message includes the raw value.
        Runnable logError = () -> {
            String errorMessage;
            if( entryID != null )
            {
                errorMessage = String.format( "Value \"%s\" of the field \"%s\" defined for entry with ID \"%s\" does not include valid email address. Default value will be used instead.", value,
                                              field.getKey(),
                                              entryID );
            }
            else
            {
                errorMessage = String.format( "Value \"%s\" of the field \"%s\" does not include valid email address. Default value will be used instead.", value,
                                              field.getKey() );
            }
            UsersAndGroups.LOGGER.warn( errorMessage );
        };

        Runnable logErrorIgnoringInvalidAddresses = () -> {
            String errorMessage;
            if( entryID != null )
            {
                errorMessage = String.format( "Value of the field \"%s\" defined for entry with ID \"%s\" includes at least one invalid email address, which will be ignored.",
                                              field.getKey(), entryID );
            }
            else
            {
                errorMessage = String.format( "Value of the field \"%s\" includes at least one invalid email address, which will be ignored.", field.getKey() );
            }
            UsersAndGroups.LOGGER.warn( errorMessage );
        };

        Consumer<String> logErrorValueTooLong = shortenedValue -> {
            String errorMessage;
            if( entryID != null )
            {
                errorMessage = String.format( "Value of the field \"%s\" defined for entry with ID \"%s\" is too long. Shortened value \"%s\" will be used instead.",
                                              field.getKey(), entryID, shortenedValue );
            }
            else
            {
                errorMessage = String.format( "Value of the field \"%s\" is too long. Shortened value \"%s\" will be used instead.", field.getKey(), shortenedValue );
            }
            UsersAndGroups.LOGGER.warn( errorMessage );
        };

        // With no tokens at all, this returns "" without a warning. The field default is used only
        // when tokens exist but none is valid.
        List<String> emailAddresses = splitAddresses( value );

        if( emailAddresses.isEmpty() )
        {
            return "";
        }

        List<String> valid = new ArrayList<>();
        List<String> invalid = new ArrayList<>();
        for( String email : emailAddresses )
        {
            if( testEmailAddressString( email ) )
            {
                valid.add( email );
            }
            else
            {
                invalid.add( email );
            }
        }

        // Mixed input keeps the valid addresses and warns once. The default is returned without
        // the length limit.
        if( !invalid.isEmpty() )
        {
            if( valid.isEmpty() )
            {
                logError.run();
                return field.getDefaultValue();
            }
            logErrorIgnoringInvalidAddresses.run();
        }

        String delimiter = ";";
        StringBuilder sb = new StringBuilder();
        for( String email : valid )
        {
            if( (sb.length() + delimiter.length() + email.length()) > lengthLimit )
            {
                logErrorValueTooLong.accept( sb.toString() );
                break;
            }

            if( sb.length() > 0 )
            {
                sb.append( delimiter );
            }
            sb.append( email );
        }

        return sb.toString();
    }

    /**
     * Split a String that contains multiple email addresses into the single
     * addresses. Allows ";" and "," as separators.
     *
     * @param multipleEmailAddresses multiple email addresses
     * @return list with single email addresses, already trimmed
     */
    private static List<String> splitAddresses( String multipleEmailAddresses )
    {
        List<String> addr = new ArrayList<String>();
        if( multipleEmailAddresses == null )
        {
            return addr;
        }
        // StringTokenizer merges adjacent separators. Tokens of only spaces become empty after
        // trimming and are skipped below. Commas inside a display name split it too.
        StringTokenizer st = new StringTokenizer( multipleEmailAddresses, ";," );
        while( st.hasMoreTokens() )
        {
            String token = st.nextToken().trim();
            if( !token.isEmpty() )
            {
                addr.add( token );
            }
        }
        return addr;
    }

    /**
     * Convert a list of email strings to a semicolon separated list.
     *
     * @param emailAddresses the list of email strings
     * @param filterOutInvalidEntries true, if strings that are not valid email addresses should be filtered.
     * @return the semicolon separated list as String
     */
    public static String convertEmailAddressesToString( List<String> emailAddresses, boolean filterOutInvalidEntries )
    {
        // A null list gives "". Without filtering, entries are joined unchanged.
        if( emailAddresses == null )
        {
            return "";
        }
        Stream<String> stream = emailAddresses.stream();
        if( filterOutInvalidEntries )
        {
            stream = stream.filter( s -> testEmailAddressString( s ) );
        }
        return stream.collect( Collectors.joining( ";" ) );
    }

    /**
     * Test if a string can be used as email address.
     *
     * @param in the string usually only one email address
     * @return true, if the email address is valid.
     */
    public static boolean testEmailAddressString( String in )
    {
        // The parse exception is discarded; only validity matters here.
        return getEmailAddress( in, e -> {
        } ) != null;
    }

    /**
     * Try to build a valid email address from a string. If the string contains angle brackets,
     * only the part enclosed by them is used.
     *
     * @param addr the string with the email
     * @param exceptionConsumer receives the exception if the address can not be parsed; may be {@code null}
     * @return an InternetAddress usable for JavaMail, or {@code null}
     */
    public static InternetAddress getEmailAddress( String addr, Consumer<Exception> exceptionConsumer )
    {
        InternetAddress emailaddr = null;
        if( addr != null && addr.trim().length() > 5 )
        {
            try
            {
                // String.trim() keeps U+00A0, so it becomes a plain space to be trimmed below.
                addr = addr.replace( '\u00A0', ' ' ); // replace non-breaking space
                int l1 = addr.indexOf( '<' );
                int l2 = addr.indexOf( '>' );
                if( l1 > -1 )
                {
                    if( l2 > l1 )
                    {
                        addr = addr.substring( l1 + 1, l2 );
                    }
                    else
                    {
                        addr = addr.substring( l1 + 1 );
                    }
                }
                else if( l2 > -1 )
                {
                    addr = addr.substring( 0, l2 );
                }
                addr = addr.trim();
                // With strict set, the full address syntax is checked; a failure throws and leaves
                // null.
                emailaddr = new InternetAddress( addr, true );
            }
            catch( Exception e )
            {
                // exceptionConsumer may be null; failures are then silent.
                if( exceptionConsumer != null )
                {
                    exceptionConsumer.accept( e );
                }
            }
        }
        return emailaddr;
    }
}
