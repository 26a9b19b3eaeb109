package com.soldanor.http.chunked;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import com.soldanor.query.ProtocolException;
import com.soldanor.values.Snapshot;

/**
 * Decodes URL-encoded text ({@code +} for space, {@code %XX} for a byte).
 */
public final class UrlDecoder {

    private UrlDecoder() {
    }

    /**
     * Decodes the value; the bytes of the escapes are read in the named charset, UTF-8
     * when the name is blank.
     * @throws ProtocolException when an escape is malformed
     */
    public static Snapshot decode(Snapshot value, String charset) throws ProtocolException {
        Charset cs = charset.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charset);
        try {
            return Snapshot.of(URLDecoder.decode(value.asString(), cs));
        } catch (IllegalArgumentException e) {
            throw new ProtocolException(e.getMessage());
        }
    }
}
