package com.soldanor.http.chunked;

/**
 * Thrown when a message body is malformed: a bad chunk size or chunk end, a corrupt coded
 * body, or a charset that cannot be read.
 */
public class ChunkedException extends Exception {

    public ChunkedException(String url, String message) {
        this(url, false, message);
    }

    /** @param malformed true when the bytes received break the framing or the coding */
    public ChunkedException(String url, boolean malformed, String message) {
        super(message);
    }
}
