package com.soldanor.platform.data;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The value of one field of an item event, as text or as bytes; the other form is made on
 * demand (UTF-8).
 */
public final class FieldValue {

    private final String text;
    private final byte[] bytes;

    public FieldValue(String text) {
        this.text = text;
        this.bytes = null;
    }

    /** A value over bytes; with {@code ref} the array is kept as given, else it is copied. */
    public FieldValue(byte[] bytes, boolean ref) {
        this.text = null;
        this.bytes = ref ? bytes : bytes.clone();
    }

    public String asString() {
        return text != null ? text : new String(bytes, StandardCharsets.UTF_8);
    }

    public byte[] asBytes() {
        return bytes != null ? bytes : text.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FieldValue && Arrays.equals(asBytes(), ((FieldValue) o).asBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(asBytes());
    }

    @Override
    public String toString() {
        return asString();
    }
}
