package com.inet.mdns.record;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A record that points from a service type to a service instance, or from the service type enumeration to a service
 * type (RFC 6763).
 */
public class PtrRecord extends Record {

    private final String serviceName;

    /**
     * Creates the record.
     *
     * @param name the name that points, e.g. the service type
     * @param serviceName the name that is pointed to, e.g. the service instance
     */
    public PtrRecord(String name, String serviceName) {
        // The pointer names no host or address, so it gets the longer time to live.
        super(name, TYPE_PTR, CLASS_IN, OTHER_TTL);
        this.serviceName = serviceName;
    }

    /**
     * Reads the record data.
     *
     * @param name the name that points
     * @param recordClass the class of the record
     * @param ttl the time to live in seconds
     * @param buffer the message, the position at the record data
     */
    PtrRecord(String name, int recordClass, long ttl, ByteBuffer buffer) {
        super(name, TYPE_PTR, recordClass, ttl);
        // The name may be compressed and point anywhere earlier in the message. The length is not
        // needed because Record.read moves to the end of the data afterwards.
        this.serviceName = readName(buffer);
    }

    /**
     * Returns the name that is pointed to.
     *
     * @return the service name
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeData(DataOutputStream out) throws IOException {
        // Written without compression.
        writeName(out, serviceName);
    }
}
