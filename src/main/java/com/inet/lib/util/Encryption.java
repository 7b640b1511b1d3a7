package com.inet.lib.util;

import com.inet.annotations.InternalApi;

import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Encryption tool, this is not a secure encryption this will only make the text not readable that is all. For better
 * encryption the {@link javax.crypto.Cipher} methods should be used.
 */
@InternalApi
public class Encryption {
    
    private static final int KEY_LENGTH = 16;

    private static final String[] HEX_DIGITS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E",
    "F" };

    private static byte[] hexToBytes(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            // A trailing odd hex char is ignored.
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    /**
     * Format marker. decrypt returns text without this prefix unchanged.
     */
    private static final String ENCRYPT_XOR = "00";

    /**
     * Decrypt a String
     * 
     * @param text the Text
     * @return the decrypted text.
     */
    public static String decrypt(String text) {
        if (text == null) {
            return "";
        }
        if (text.startsWith(ENCRYPT_XOR)) {
            int startKey = ENCRYPT_XOR.length();
            // The key follows the prefix as 16 bytes, i.e. 32 hex chars.
            int endKey = startKey + KEY_LENGTH * 2;
            byte[] key = hexToBytes(text.substring(startKey, endKey));
            // the encrypted data follows the key
            byte[] data = hexToBytes(text.substring(endKey));
            // XOR with the key and the last decrypted value
            byte last = 0;
            for (int i = 0; i < data.length; i++) {
                // The key index and the chaining must match encrypt exactly, or stored values no
                // longer decrypt. Each decrypted byte is the plain value that encrypt chained on.
                last = data[i] = (byte) (data[i] ^ last ^ key[i % (KEY_LENGTH - 1)]);
            }
            // The first two bytes hold the text byte length, low byte first. E.g. 300 is stored as
            // 0x2C, 0x01.
            int len = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
            return new String(data, 2, len, StandardCharsets.UTF_8);
        }
        return text;
    }

    private static String bytesToHex(byte[] data) {
        StringBuffer result = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            result.append(HEX_DIGITS[(data[i] >> 4) & 0xf]);
            result.append(HEX_DIGITS[data[i] & 0xf]);
        }
        return result.toString();
    }

    /**
     * Encrypt a String
     * 
     * @param text the text
     * @return the encrypted String.
     */
    public static String encrypt(String text) {
        if (text == null) {
            return "";
        }
        byte[] key = new byte[KEY_LENGTH];
        Random r = new Random();
        r.nextBytes(key);
        byte[] textArray = text.getBytes(StandardCharsets.UTF_8);
        // Text plus the 2 length bytes, rounded up. E.g. 5 bytes gives 5+2+15=22, masked to 16,
        // and 15 bytes gives 32.
        int len = (textArray.length + 2 + (KEY_LENGTH - 1)) & 0x7FFFFFF0;// rounded up to a multiple of KEY_LENGTH
        byte[] data = new byte[len];
        // The padding after the text stays random.
        r.nextBytes(data);// start with rand values
        for (int i = 0; i < 2; i++) {
            data[i] = (byte) (textArray.length >> (i * 8));
        }

        System.arraycopy(textArray, 0, data, 2, textArray.length);
        // XOR, with the last plain value
        byte last = 0;
        for (int i = 0; i < data.length; i++) {
            // save the plain value
            byte plain = data[i];
            data[i] = (byte) (data[i] ^ last ^ key[i % (KEY_LENGTH - 1)]);
            // Chains on the plain byte, not the encrypted one.
            last = plain;
        }
        // "00", then 32 hex chars of key, then 2 uppercase hex chars per data byte.
        return ENCRYPT_XOR + bytesToHex(key) + bytesToHex(data);
    }
}
