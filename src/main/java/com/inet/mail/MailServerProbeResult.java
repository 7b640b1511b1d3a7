package com.inet.mail;

import java.io.Serializable;

/**
 * The result from the {@link MailServerProbe}.
 */
public class MailServerProbeResult implements Serializable
{
    /**
     * Status difinitions.
     */
    public enum Status {
        /**
         * The probe was successfull.
         */
        OK,
        /**
         * The pop3 host can not be resolved.
         */
        UNKNOWN_HOST_POP3,
        /**
         * The smtp host can not be resolved.
         */
        UNKNOWN_HOST_SMTP,
        /**
         * Login failure to pop3.
         */
        LOGIN_FAILURE_POP3,
        /**
         * login failure to smtp
         */
        LOGIN_FAILURE_SMTP,
        /**
         * The sender address is invalid
         */
        INVALID_SENDER,
        /**
         * Unknown failure, only the message is valid.
         */
        INTERNAL_FAILURE,
        /**
         * The smtp server supports starttls but starttls is not enabled.
         */
        STARTTLS_REQUIRED
    }

    /**
     * Null only when built with the no-argument constructor.
     */
    private Status status;

    /**
     * Null unless given; results built from a status alone, such as OK or STARTTLS_REQUIRED, carry
     * no message.
     */
    private String message;

    /** For deserialisation */
    public MailServerProbeResult()
    {
        // Leaves status and message null.
        super();
    }

    /**
     * Create a result with the given status.
     *
     * @param status the status
     */
    public MailServerProbeResult( Status status )
    {
        this.status = status;
    }

    /**
     * Create a status with a error message.
     *
     * @param status the status
     * @param message the user friendly message
     */
    public MailServerProbeResult( Status status, String message )
    {
        this.status = status;
        this.message = message;
    }

    /**
     * @return the status
     */
    public Status getStatus()
    {
        return status;
    }

    /**
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }

}
