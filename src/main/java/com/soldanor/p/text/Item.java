package com.soldanor.p.text;

/**
 * A text item of the protocol: one field value. Its two static switches steer the loops of
 * {@link CharRope}: {@link #getFlag()} is always 0, {@link #getState()} never 0.
 */
public class Item {

    private final String value;

    public Item(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The length of the value in chars. */
    public int getLength() {
        return value.length();
    }

    /** The value in UTF-8. */
    public byte[] getBytes() {
        return value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private static final int flag = 0;
    private static final int state = 1;

    public static int getFlag() {
        return flag;
    }

    public static int getState() {
        return state;
    }

    /** The text as a field of a notice line: '%', ',', CR and LF percent-encoded; null gives "". */
    public static String escape(String text) {
        return text == null ? "" : text.replace("%", "%25").replace(",", "%2C").replace("\r", "%0D").replace("\n", "%0A");
    }
}
