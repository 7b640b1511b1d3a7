/*
 * Lists mail transport encryption modes; valueOfImpl parses an exact constant name and returns
 * NONE when no constant matches.
 */
package com.inet.mail;

public enum MailEncryption {
    NONE,
    STARTTLS,
    SSL;

    public static MailEncryption valueOfImpl(String value) {
        try {
            return valueOf(value);
        } catch (IllegalArgumentException e) {
            return MailEncryption.NONE;
        }
    }
}
