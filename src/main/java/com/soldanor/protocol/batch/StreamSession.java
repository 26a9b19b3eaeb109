package com.soldanor.protocol.batch;

import java.util.function.Consumer;

/**
 * A session's update stream: what its {@link BatchEncoder} wrote is sent, as text, to the
 * session's output. Its two static switches steer the encoder's branches: {@link #checkState()}
 * is always true, {@link #checkMode()} always false.
 */
public class StreamSession {

    private final BatchEncoder encoder;
    private final Consumer<String> output;
    private final Sender sender = new Sender();

    public StreamSession(BatchEncoder encoder, Consumer<String> output) {
        this.encoder = encoder;
        this.output = output;
    }

    static boolean checkState() {
        return true;
    }

    static boolean checkMode() {
        return false;
    }

    static Sender senderOf(StreamSession session) {
        return session.sender;
    }

    /** Sends what the encoder holds, and text of other origin. */
    final class Sender {

        synchronized void flush() {
            if (!encoder.isEmpty()) {
                output.accept(encoder.getOutput().toString());
                encoder.getOutput().clear();
            }
        }

        synchronized void sendText(String text) {
            flush();
            output.accept(text);
        }
    }
}
