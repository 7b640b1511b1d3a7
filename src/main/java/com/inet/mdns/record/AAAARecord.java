package com.inet.mdns.record;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * A record with the IPv6 address of a host (RFC 3596).
 */
public class AAAARecord extends Record {

    private final Inet6Address address;

    /**
     * Creates the record.
     *
     * @param name the host name
     * @param address the address of the host
     */
    public AAAARecord(String name, Inet6Address address) {
        super(name, TYPE_AAAA, CLASS_IN, HOST_TTL);
        this.address = address;
    }

    /**
     * Reads the record data.
     *
     * @param name the host name
     * @param recordClass the class of the record
     * @param ttl the time to live in seconds
     * @param buffer the message, the position at the record data
     * @param length the length of the record data
     * @throws UnknownHostException if the length is not 16
     */
    AAAARecord(String name, int recordClass, long ttl, ByteBuffer buffer, int length) throws UnknownHostException {
        super(name, TYPE_AAAA, recordClass, ttl);
        // The length comes from the record and is not checked here. getByAddress throws
        // UnknownHostException unless it is 16.
        byte[] bytes = new byte[length];
        // Consumes exactly length bytes, so the position ends at the end of the record data.
        buffer.get(bytes);
        this.address = Inet6Address.getByAddress(null, bytes, -1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeData(DataOutputStream out) throws IOException {
        // Writes the 16 address bytes; Record.write puts the data length in front.
        out.write(address.getAddress());
    }
}
