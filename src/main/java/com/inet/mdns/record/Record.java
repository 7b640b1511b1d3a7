package com.inet.mdns.record;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A resource record of a DNS message (RFC 1035 section 4.1.3) as used by multicast DNS (RFC 6762).
 */
public abstract class Record {

    /** type of an IPv4 host address */
    public static final int TYPE_A = 1;

    /** type of a domain name pointer */
    public static final int TYPE_PTR = 12;

    /** type of text strings */
    public static final int TYPE_TXT = 16;

    /** type of an IPv6 host address */
    public static final int TYPE_AAAA = 28;

    /** type of a service location */
    public static final int TYPE_SRV = 33;

    /** class Internet */
    public static final int CLASS_IN = 1;

    /** the time to live of records that name a host or its address, in seconds (RFC 6762 section 10) */
    protected static final long HOST_TTL = 120;

    /** the time to live of the other records, in seconds (RFC 6762 section 10) */
    protected static final long OTHER_TTL = 4500;

    private final String name;

    private final int type;

    private final int recordClass;

    private final long ttl;

    /**
     * Creates a record.
     *
     * @param name the domain name the record belongs to
     * @param type the type of the record
     * @param recordClass the class of the record, in multicast DNS with the cache flush bit
     * @param ttl the time to live in seconds
     */
    protected Record(String name, int type, int recordClass, long ttl) {
        this.name = name;
        this.type = type;
        this.recordClass = recordClass;
        this.ttl = ttl;
    }

    /**
     * Returns the domain name the record belongs to.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Writes the record in the wire format.
     *
     * @param out the output of the message
     * @throws IOException if writing fails
     */
    public void write(DataOutputStream out) throws IOException {
        writeName(out, name);
        out.writeShort(type);
        out.writeShort(recordClass);
        // The cast keeps all 32 bits, so a time to live above Integer.MAX_VALUE from read is
        // written back unchanged.
        out.writeInt((int)ttl);
        // The data goes to a separate buffer first because its length precedes it on the wire and
        // is known only after writing, e.g. 4 for an A record.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeData(new DataOutputStream(data));
        out.writeShort(data.size());
        data.writeTo(out);
    }

    /**
     * Writes the record data (RDATA) of this record.
     *
     * @param out the output for the data only
     * @throws IOException if writing fails
     */
    protected abstract void writeData(DataOutputStream out) throws IOException;

    /**
     * Reads a record at the position of the buffer and moves the position behind it.
     *
     * @param buffer the whole message, the position at the start of the record
     * @return the record, or null if the type of the record is not supported
     * @throws UnknownHostException if an address record has an address of wrong length
     */
    public static Record read(ByteBuffer buffer) throws UnknownHostException {
        String name = readName(buffer);
        int type = buffer.getShort() & 0xFFFF;
        int recordClass = buffer.getShort() & 0xFFFF;
        // The time to live is an unsigned 32 bit value, so it is kept in a long.
        long ttl = buffer.getInt() & 0xFFFFFFFFL;
        int length = buffer.getShort() & 0xFFFF;
        // The end is taken before the data is read because the subclasses may read fewer bytes
        // than length, or none for unsupported types.
        int end = buffer.position() + length;
        Record record;
        switch (type) {
            case TYPE_A:
                record = new ARecord(name, recordClass, ttl, buffer, length);
                break;
            case TYPE_AAAA:
                record = new AAAARecord(name, recordClass, ttl, buffer, length);
                break;
            case TYPE_PTR:
                record = new PtrRecord(name, recordClass, ttl, buffer);
                break;
            case TYPE_SRV:
                record = new SrvRecord(name, recordClass, ttl, buffer);
                break;
            case TYPE_TXT:
                record = new TxtRecord(name, recordClass, ttl, buffer, length);
                break;
            default:
                // Unsupported types give null; the data is still skipped below.
                record = null;
        }
        // Positions after the data whatever the subclass consumed. Throws IllegalArgumentException
        // if the length runs past the limit.
        buffer.position(end);
        return record;
    }

    /**
     * Reads a domain name at the position of the buffer and moves the position behind it. Compressed names are
     * followed to the labels they point to (RFC 1035 section 4.1.4).
     *
     * @param buffer the whole message, the position at the start of the name
     * @return the name with a dot after each label, e.g. "host.local."
     * @throws IllegalArgumentException if a pointer does not point to a prior name or a label is malformed
     */
    public static String readName(ByteBuffer buffer) {
        StringBuilder name = new StringBuilder();
        // Reads use absolute indexes, so following pointers does not move the buffer; the position
        // is set once at the end.
        int position = buffer.position();
        int segmentStart = position;
        // The position behind the first pointer, where the name ends in the message; -1 while no
        // pointer was followed.
        int end = -1;
        while (true) {
            int length = buffer.get(position) & 0xFF;
            if (length == 0) {
                position++;
                break;
            }
            // The top bits 11 mark a 14 bit offset from the start of the message, e.g. 0xC0 0x0C
            // points to offset 12, the first name after the header.
            if ((length & 0xC0) == 0xC0) {
                int pointer = ((length & 0x3F) << 8) | (buffer.get(position + 1) & 0xFF);
                // Each pointer must go strictly before the current segment, so jumps always move
                // backwards and the loop ends.
                if (pointer >= segmentStart) {
                    throw new IllegalArgumentException("Name pointer " + pointer + " does not point to a prior name.");
                }
                if (end < 0) {
                    // Only the first pointer fixes where the name ends; later jumps stay inside
                    // prior names.
                    end = position + 2;
                }
                position = pointer;
                segmentStart = pointer;
                continue;
            }
            // The label types 01 and 10 are rejected.
            if ((length & 0xC0) != 0) {
                throw new IllegalArgumentException("Unsupported label type " + length);
            }
            byte[] label = new byte[length];
            for (int i = 0; i < length; i++) {
                label[i] = buffer.get(position + 1 + i);
            }
            // Dots inside a label are not escaped, so such a name can not be written back the same
            // way.
            name.append(new String(label, StandardCharsets.UTF_8)).append('.');
            position += 1 + length;
        }
        buffer.position(end < 0 ? position : end);
        // The root name, a single zero byte, gives ".".
        return name.length() == 0 ? "." : name.toString();
    }

    /**
     * Writes a domain name without compression as a sequence of labels.
     *
     * @param out the output
     * @param name the name, the labels separated by dots
     * @throws IOException if writing fails
     * @throws IllegalArgumentException if a label is longer than 63 bytes
     */
    public static void writeName(DataOutputStream out, String name) throws IOException {
        // Empty labels are skipped, so "host.local." and "host.local" write the same, and "." or
        // "" write only the terminating zero.
        for (String label : name.split("\\.")) {
            if (label.isEmpty()) {
                continue;
            }
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            // 63 is the largest length because the top two bits of the length byte mark pointers.
            if (bytes.length > 63) {
                throw new IllegalArgumentException("Label longer than 63 bytes: " + label);
            }
            out.writeByte(bytes.length);
            out.write(bytes);
        }
        out.writeByte(0);
    }
}
