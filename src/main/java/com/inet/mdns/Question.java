package com.inet.mdns;

import com.inet.mdns.record.Record;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An entry of the question section of a DNS message (RFC 1035 section 4.1.2).
 */
public class Question {

    private final String name;

    private final int type;

    private final int questionClass;

    /**
     * Creates a question.
     *
     * @param name the domain name that is asked for
     * @param type the type of the records that are asked for, 255 for any type
     * @param questionClass the class, in multicast DNS with the unicast response bit
     */
    public Question(String name, int type, int questionClass) {
        this.name = name;
        this.type = type;
        this.questionClass = questionClass;
    }

    /**
     * Reads a question at the position of the buffer and moves the position behind it.
     *
     * @param buffer the whole message, the position at the start of the question
     * @return the question
     */
    static Question read(ByteBuffer buffer) {
        // The name may be compressed and point to an earlier name, so the buffer must hold the
        // whole message.
        String name = Record.readName(buffer);
        int type = buffer.getShort() & 0xFFFF;
        // In multicast DNS the top bit is the unicast response bit and stays part of the value,
        // e.g. 0x8001.
        int questionClass = buffer.getShort() & 0xFFFF;
        return new Question(name, type, questionClass);
    }

    /**
     * Writes the question in the wire format.
     *
     * @param out the output of the message
     * @throws IOException if writing fails
     */
    void write(DataOutputStream out) throws IOException {
        // Written without compression, so a question read with a compressed name gets longer.
        Record.writeName(out, name);
        out.writeShort(type);
        out.writeShort(questionClass);
    }

    /**
     * Returns the domain name that is asked for.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }
}
