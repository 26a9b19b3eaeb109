/*
 * Turns names into text free of the protocol separators and back: encode writes each escaped char
 * as '%' and two hex digits, and decode reads such triples back into chars.
 */
package com.soldanor.values;

/**
 * Escapes names for protocol lines: '%', the separators '|' ',' '^' and control chars become
 * %XX; {@link #decode} restores them.
 */
public class StringCodec {

    public String encode(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' || c == '|' || c == ',' || c == '^' || c < 0x20) {
                // Every escaped char is below 0x80, so two hex digits hold it; '|' (0x7C) becomes
                // "%7c", since forDigit gives lowercase digits.
                b.append('%').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    public String decode(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                // When the two chars after '%' are not hex digits, parseInt throws
                // NumberFormatException.
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
