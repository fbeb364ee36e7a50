/*
 * A stateless encoder: each call keeps its bit buffer in local variables, so one instance can be
 * used from any number of threads.
 */
package com.britefen.app.utils;

import java.nio.charset.Charset;

/**
 * Encodes text in Crockford's Base32: the UTF-8 bytes are read as a bit string, five bits at a
 * time from the most significant end, each group giving one symbol of the alphabet below. The
 * last group is filled with zero bits and no padding is added. Example: "ab" gives "C5H0".
 */
public class CrockfordBase32 {

    /**
     * Thirty-two symbols, so a five-bit value from 0 to 31 picks one of them directly.
     */
    private static final char[] ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();

    public String encodeToString(String text) {
        byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
        // The capacity is the symbol count rounded up; two bytes give (16 + 4) / 5 = 4.
        StringBuilder encoded = new StringBuilder((bytes.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (byte b : bytes) {
            // Only the low bits of buffer are ever read. At most 12 unread bits are held (fewer
            // than 5 left over, plus 8 new), so bits shifted out at the top are never needed.
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                // Takes the oldest five unread bits: with bits = 8, the value is buffer >> 3.
                encoded.append(ALPHABET[(buffer >> (bits - 5)) & 0x1f]);
                bits -= 5;
            }
        }
        if (bits > 0) {
            // Zero bits fill the final group on the right: with 1 bit left, buffer << 4 puts that
            // bit at the top of the group.
            encoded.append(ALPHABET[(buffer << (5 - bits)) & 0x1f]);
        }
        return encoded.toString();
    }
}
