package com.inet.mdns.record;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * A record with the IPv4 address of a host.
 */
public class ARecord extends Record {

    private final Inet4Address address;

    /**
     * Creates the record.
     *
     * @param name the host name
     * @param address the address of the host
     */
    public ARecord(String name, Inet4Address address) {
        super(name, TYPE_A, CLASS_IN, HOST_TTL);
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
     * @throws UnknownHostException if the length is not 4
     */
    ARecord(String name, int recordClass, long ttl, ByteBuffer buffer, int length) throws UnknownHostException {
        super(name, TYPE_A, recordClass, ttl);
        // The length comes from the record and is not checked before reading.
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        // For 4 bytes getByAddress returns an Inet4Address.
        this.address = (Inet4Address)InetAddress.getByAddress(bytes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeData(DataOutputStream out) throws IOException {
        // Writes the 4 address bytes; Record.write puts the data length 4 in front.
        out.write(address.getAddress());
    }
}
