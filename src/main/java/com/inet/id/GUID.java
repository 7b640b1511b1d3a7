package com.inet.id;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * GUID class that only contains a-z and 0-9.
 * <p>
 * In difference to {@link UUID} the String representation of this GUID is shorter but still unique.
 * <p>
 * A 128 bit UUID is represented in base 36 and padded with leading zeros to a String of 25 characters, which is
 * the minimum length of a GUID.
 */
@JsonData
@InternalApi
public class GUID implements Serializable {

    /**
     * Minimum of characters of the generated GUID.
     */
    public final static int MINIMUM_LENGTH = 25;

    private String          id;

    /**
     * Create a GUID from a String. Shorter values are padded with trailing zeros.
     *
     * @param value the value the GUID is based on
     */
    public GUID( String value ) {
        // Null is rejected before length() is read. Longer values are kept as they are, and an
        // empty value becomes 25 zeros.
        checkID(value);
        if (value.length() < MINIMUM_LENGTH) {
            // This pads with trailing zeros, unlike generateBasedOn, so "a1" and "a10" become the
            // same 25-character id. For "a1", 23 zeros are appended.
            value += (new String(new char[MINIMUM_LENGTH - value.length()])).replace('\0', '0');
        }
        id = value;
    }

    /**
     * Check if an id is valid.
     *
     * @param id the id to check
     * @throws IllegalArgumentException if id contain invalid characters or is null
     */
    public static void checkID( String id ) {
        if (id == null) {
            throw new IllegalArgumentException("GUID can not be null");
        }
        for (char c : id.toCharArray()) {
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z'))) {
                throw new IllegalArgumentException("Invalid GUID: '" + id + "'");
            }
        }
    }

    /**
     * Get a List with all valid character for a GUID.
     *
     * @return the list with all valid character
     */
    public static List<Character> getAllValidCharacters() {
        List<Character> result = new ArrayList<>();
        // The digits come first, then letters, giving 36 entries in base-36 digit order.
        for (char c = '0'; c <= '9'; c++) {
            result.add(Character.valueOf(c));
        }
        for (char c = 'a'; c <= 'z'; c++) {
            result.add(Character.valueOf(c));
        }
        return result;
    }


    @Override
    public String toString() {
        return id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact class must match, so a subclass instance never equals a GUID.
        if (getClass() != obj.getClass()) {
            return false;
        }
        GUID other = (GUID)obj;
        return Objects.equals(id, other.id);
    }

    /**
     * Get a valid GUID from a String.
     *
     * @param value the GUID as string
     * @return a new instance of the GUID
     * @throws IllegalArgumentException if value contain invalid characters or is null
     */
    public static GUID valueOf( String value ) {
        return new GUID(value);
    }

    /**
     * Generate a new GUID.
     *
     * @return the new generated guid
     */
    public static GUID generateNew() {
        return generateBasedOn(UUID.randomUUID());
    }

    /**
     * Generate a GUID based on an int value.
     *
     * @param value the value
     * @return a new UUID based on that int value
     */
    public static GUID generateFor(int value) {
        // The UUID is name-based on the decimal text, so the same int always yields the same GUID.
        UUID uuid = UUID.nameUUIDFromBytes((value+"").getBytes(StandardCharsets.UTF_8));
        return generateBasedOn(uuid);
    }

    private static GUID generateBasedOn(UUID uuid) {
        // A 128-bit value is below 36^25 (about 8.1e38) but can exceed 36^24, so base 36 needs at
        // most 25 digits. BigInteger parses the hex as non-negative and prints lowercase digits,
        // which checkID accepts.
        String str = new BigInteger(uuid.toString().replace("-", ""), 16).toString(36);
        if (str.length() < MINIMUM_LENGTH) {
            // Leading zeros keep the numeric value, so every generated id is exactly 25
            // characters.
            str = (new String(new char[MINIMUM_LENGTH - str.length()])).replace('\0', '0') + str;
        }
        return valueOf(str);
    }

    /**
     * Create a string representation that is used by SQL.
     *
     * @return the string representation
     */
    @Deprecated
    public String toSQLString() {
        return '\'' + toString() + '\'';
    }

}
