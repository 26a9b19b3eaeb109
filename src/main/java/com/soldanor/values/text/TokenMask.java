package com.soldanor.values.text;

import java.util.Set;

/** The set of {@link Filter}s a check lets through. */
public class TokenMask {

    private final Set<Filter> accepted;

    public TokenMask(Set<Filter> accepted) {
        this.accepted = accepted;
    }

    public boolean accepts(Filter filter) {
        return accepted.contains(filter);
    }
}
