/*
 * Pairs each mail authentication method with an integer ID from 0 to 3; fromID scans the constants
 * to turn a stored ID back into its method.
 */
package com.inet.mail;

public enum MailAuthenticationMethod {
    NONE(0),
    SMTP(1),
    POP3(2),
    POP3_AND_SMTP(3);

    private int methodId;

    MailAuthenticationMethod(int id) {
        this.methodId = id;
    }

    public static MailAuthenticationMethod fromID(int id) {
        for (MailAuthenticationMethod method : MailAuthenticationMethod.values()) {
            if (method.methodId == id) {
                return method;
            }
        }
        // Reached for any ID other than 0 to 3, because no constant matches.
        throw new IllegalArgumentException(id + " is not a valid ID for a MailAuthenticationmethod!");
    }
}
