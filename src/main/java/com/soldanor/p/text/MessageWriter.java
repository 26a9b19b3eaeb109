package com.soldanor.p.text;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growing buffer of outgoing message bytes; text is written to it as UTF-8.
 */
public class MessageWriter {

    private byte[] buffer = new byte[256];
    private int count;

    public void write(char[] chars) {
        byte[] bytes = new String(chars).getBytes(StandardCharsets.UTF_8);
        if (count + bytes.length > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + bytes.length));
        }
        System.arraycopy(bytes, 0, buffer, count, bytes.length);
        count += bytes.length;
    }
}
