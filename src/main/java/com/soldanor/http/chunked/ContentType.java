package com.soldanor.http.chunked;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.soldanor.values.Snapshot;

/**
 * The content codings of a message, as listed by its Content-Encoding header.
 */
public final class ContentType {

    private final Snapshot rawValue;
    private final List<String> codings = new ArrayList<>();

    public ContentType(Snapshot rawValue) {
        this.rawValue = rawValue;
        for (String coding : rawValue.asString().split(",")) {
            if (!coding.trim().isEmpty()) {
                codings.add(coding.trim().toLowerCase(Locale.ENGLISH));
            }
        }
    }

    /** True when the header lists no coding. */
    public boolean isEmpty() {
        return codings.isEmpty();
    }

    /** True when the given coding is one of those listed (case-insensitive). */
    public boolean contains(String coding) {
        return codings.contains(coding.toLowerCase(Locale.ENGLISH));
    }

    public Snapshot getRawValue() {
        return rawValue;
    }
}
