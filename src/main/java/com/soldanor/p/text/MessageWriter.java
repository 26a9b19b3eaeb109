package com.soldanor.p.text;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growing buffer of outgoing message bytes; text is written to it as UTF-8.
 */
public class MessageWriter {

    private byte[] buffer = new byte[256];
    private int count;

    public MessageWriter() {
    }

    /** A writer sized for {@code capacity} bytes at first; it grows as needed. */
    public MessageWriter(int capacity, boolean growable) {
        buffer = new byte[Math.max(capacity, 16)];
    }

    public void write(char[] chars) {
        byte[] bytes = new String(chars).getBytes(StandardCharsets.UTF_8);
        if (count + bytes.length > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + bytes.length));
        }
        System.arraycopy(bytes, 0, buffer, count, bytes.length);
        count += bytes.length;
    }

    private void put(byte[] bytes, int off, int len) {
        if (count + len > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + len));
        }
        System.arraycopy(bytes, off, buffer, count, len);
        count += len;
    }

    private void put(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        put(bytes, 0, bytes.length);
    }

    /** The number of bytes written. */
    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    /** Forgets what was written, keeping the room. */
    public void clear() {
        count = 0;
    }

    /** Forgets what was written and gives back the room. */
    public void release() {
        count = 0;
        buffer = new byte[16];
    }

    /** A copy of the bytes written. */
    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, count);
    }

    public void append(Token token) {
        put(token.getText());
    }

    public void appendSeparator(Separator separator) {
        put(separator.toString());
    }

    public void appendItem(Item item) {
        put(item.getValue());
    }

    public void appendBytes(byte[] bytes) {
        put(bytes, 0, bytes.length);
    }

    /** Appends what the other writer holds. */
    public void appendAll(MessageWriter other) {
        put(other.buffer, 0, other.count);
    }

    public void append(MessageWriter other) {
        appendAll(other);
    }

    public void write(Token token) {
        append(token);
    }

    public void writeSeparator(Separator separator) {
        appendSeparator(separator);
    }

    public void writeRaw(String text) {
        put(text);
    }

    public void writeItem(Item item) {
        appendItem(item);
    }

    /** The names the stream sinks call (session layer). */
    public void appendToken(Token token) {
        append(token);
    }

    public void appendWriter(MessageWriter other) {
        appendAll(other);
    }

    public void appendText(String text) {
        put(text);
    }

    /** Starts anew with the given bytes. */
    public void load(byte[] bytes) {
        count = 0;
        appendBytes(bytes);
    }

    public void reset() {
        clear();
    }

    /** The bytes written, as UTF-8 text. */
    @Override
    public String toString() {
        return new String(buffer, 0, count, StandardCharsets.UTF_8);
    }
}
