package com.soldanor.p.text;

/**
 * A text item of the protocol. Here only its two static switches are used, which steer
 * the loops of {@link CharRope}: {@link #getFlag()} is always 0, {@link #getState()} never 0.
 */
public class Item {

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
