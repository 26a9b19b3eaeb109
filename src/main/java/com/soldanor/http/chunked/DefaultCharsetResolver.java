package com.soldanor.http.chunked;

import java.nio.charset.Charset;

import com.soldanor.values.CharsetResolver;

/**
 * Resolves a charset name to the JDK's {@link Charset}, or null when it is unknown.
 */
final class DefaultCharsetResolver implements CharsetResolver<Charset> {

    @Override
    public Charset resolve(String name) {
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
