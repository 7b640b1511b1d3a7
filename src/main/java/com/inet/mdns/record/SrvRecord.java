package com.inet.mdns.record;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A record with the host and port of a service instance (RFC 2782).
 */
public class SrvRecord extends Record {

    private final int priority;

    private final int weight;

    private final int port;

    private final String target;

    /**
     * Creates the record.
     *
     * @param name the name of the service instance
     * @param priority the priority, lower values are tried first
     * @param weight the relative weight between targets of the same priority
     * @param port the port of the service
     * @param target the host name of the service
     */
    public SrvRecord(String name, int priority, int weight, int port, String target) {
        // The record names a host, so it gets the shorter time to live.
        super(name, TYPE_SRV, CLASS_IN, HOST_TTL);
        this.priority = priority;
        this.weight = weight;
        this.port = port;
        this.target = target;
    }

    /**
     * Reads the record data.
     *
     * @param name the name of the service instance
     * @param recordClass the class of the record
     * @param ttl the time to live in seconds
     * @param buffer the message, the position at the record data
     */
    SrvRecord(String name, int recordClass, long ttl, ByteBuffer buffer) {
        super(name, TYPE_SRV, recordClass, ttl);
        // Priority, weight and port are unsigned 16 bit values in this order.
        this.priority = buffer.getShort() & 0xFFFF;
        this.weight = buffer.getShort() & 0xFFFF;
        this.port = buffer.getShort() & 0xFFFF;
        // The target may be compressed and point to an earlier name in the message.
        this.target = readName(buffer);
    }

    /**
     * Returns the port of the service.
     *
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns the host name of the service.
     *
     * @return the target host
     */
    public String getTarget() {
        return target;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeData(DataOutputStream out) throws IOException {
        // writeShort keeps only the low 16 bits of each value.
        out.writeShort(priority);
        out.writeShort(weight);
        out.writeShort(port);
        writeName(out, target);
    }
}
