package com.inet.mdns.record;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/**
 * A record with the text of a service instance, key=value pairs (RFC 6763 section 6). Each line of the text is one
 * string of the record.
 */
public class TxtRecord extends Record {

    private final String text;

    /**
     * Creates the record.
     *
     * @param name the name of the service instance
     * @param text the key=value pairs, one per line
     */
    public TxtRecord(String name, String text) {
        super(name, TYPE_TXT, CLASS_IN, OTHER_TTL);
        this.text = text;
    }

    /**
     * Reads the record data.
     *
     * @param name the name of the service instance
     * @param recordClass the class of the record
     * @param ttl the time to live in seconds
     * @param buffer the message, the position at the record data
     * @param length the length of the record data
     */
    TxtRecord(String name, int recordClass, long ttl, ByteBuffer buffer, int length) {
        super(name, TYPE_TXT, recordClass, ttl);
        StringJoiner lines = new StringJoiner("\n");
        // Each string is a length byte and that many bytes. The strings follow each other until
        // the end of the record data.
        int end = buffer.position() + length;
        while (buffer.position() < end) {
            // E.g. the data 03 'a' '=' '1' 00 gives the lines "a=1" and "", i.e. the text "a=1\n".
            // A length of 0 gives an empty line.
            byte[] bytes = new byte[buffer.get() & 0xFF];
            buffer.get(bytes);
            lines.add(new String(bytes, StandardCharsets.UTF_8));
        }
        // Record data of length 0 gives an empty text.
        this.text = lines.toString();
    }

    /**
     * Returns the text.
     *
     * @return the key=value pairs, one per line
     */
    public String getText() {
        return text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeData(DataOutputStream out) throws IOException {
        // The limit -1 keeps trailing empty lines, so the text read from a record is written back
        // with the same strings. An empty text writes one empty string, a single zero byte.
        for (String line : text.split("\n", -1)) {
            byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
            // 255 is the largest value of the length byte.
            if (bytes.length > 255) {
                throw new IllegalArgumentException("Text string longer than 255 bytes: " + line);
            }
            out.writeByte(bytes.length);
            out.write(bytes);
        }
    }
}
