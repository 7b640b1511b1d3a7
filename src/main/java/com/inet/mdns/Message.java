package com.inet.mdns;

import com.inet.mdns.record.Record;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A DNS message (RFC 1035 section 4.1) as sent and received by multicast DNS (RFC 6762): a header, the questions and
 * the answer, authority and additional records. Records of types that are not supported are skipped on reading.
 */
public class Message {

    private int id;

    private int flags;

    private final List<Question> questions = new ArrayList<>();

    private final List<Record> answers = new ArrayList<>();

    private final List<Record> authorityRecords = new ArrayList<>();

    private final List<Record> additionalRecords = new ArrayList<>();

    /**
     * Creates an empty query message.
     */
    public Message() {
    }

    /**
     * Reads a message from its wire format.
     *
     * @param data the received bytes
     * @param length the count of valid bytes
     * @return the message
     * @throws IOException if an address record is malformed
     * @throws IllegalArgumentException if a name is malformed
     * @throws java.nio.BufferUnderflowException if the data ends too early
     */
    public static Message fromByteArray(byte[] data, int length) throws IOException {
        // Offset 0 keeps buffer indexes equal to message offsets, which name pointers rely on. The
        // limit is length, so bytes of the array behind it are never read.
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
        Message message = new Message();
        // Header fields are unsigned 16 bit values. The mask turns the signed short into 0..65535,
        // e.g. flags 0x8400 read as -31744 become 33792.
        message.id = buffer.getShort() & 0xFFFF;
        message.flags = buffer.getShort() & 0xFFFF;
        int questionCount = buffer.getShort() & 0xFFFF;
        int answerCount = buffer.getShort() & 0xFFFF;
        int authorityCount = buffer.getShort() & 0xFFFF;
        int additionalCount = buffer.getShort() & 0xFFFF;
        for (int i = 0; i < questionCount; i++) {
            // The sections follow each other without delimiters, so questions must be read before
            // records and each section in header order.
            message.questions.add(Question.read(buffer));
        }
        // Records of unsupported types are skipped, so a list can hold fewer entries than its
        // count in the header.
        readRecords(buffer, answerCount, message.answers);
        readRecords(buffer, authorityCount, message.authorityRecords);
        readRecords(buffer, additionalCount, message.additionalRecords);
        return message;
    }

    private static void readRecords(ByteBuffer buffer, int count, List<Record> records) throws IOException {
        for (int i = 0; i < count; i++) {
            Record record = Record.read(buffer);
            if (record != null) {
                records.add(record);
            }
        }
    }

    /**
     * Writes the message in the wire format. Names are written without compression.
     *
     * @return the bytes to send
     * @throws IOException if a record can not be written
     */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeShort keeps only the low 16 bits of id and flags.
        out.writeShort(id);
        out.writeShort(flags);
        // The counts come from the list sizes, so they always match the sections written below.
        out.writeShort(questions.size());
        out.writeShort(answers.size());
        out.writeShort(authorityRecords.size());
        out.writeShort(additionalRecords.size());
        for (Question question : questions) {
            question.write(out);
        }
        for (Record record : answers) {
            record.write(out);
        }
        for (Record record : authorityRecords) {
            record.write(out);
        }
        for (Record record : additionalRecords) {
            record.write(out);
        }
        return bytes.toByteArray();
    }

    /**
     * Sets the flags of the header.
     *
     * @param flags the flags, e.g. 0x8400 for an authoritative response
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Returns the questions; the list can be changed.
     *
     * @return the questions
     */
    public List<Question> getQuestions() {
        return questions;
    }

    /**
     * Returns the answer records; the list can be changed.
     *
     * @return the answers
     */
    public List<Record> getAnswers() {
        return answers;
    }

    /**
     * Adds answer records.
     *
     * @param records the records to add
     */
    public void addAnswers(Collection<? extends Record> records) {
        answers.addAll(records);
    }

    /**
     * Returns the additional records; the list can be changed.
     *
     * @return the additional records
     */
    public List<Record> getAdditionalRecords() {
        return additionalRecords;
    }
}
