package com.soldanor.query;

import com.soldanor.values.Snapshot;
import com.soldanor.values.TextCursor;

/**
 * The parameters of a request, read from its text ({@code name=value&...}).
 */
public abstract class ParameterSource implements ParameterLookup {

    private final TextCursor text;

    /** Whether parameter names are matched regardless of case; they are not. */
    protected boolean ignoreCase;

    protected ParameterSource(Session session, TextCursor text) {
        this.text = text;
    }

    /** The text the parameters are read from. */
    protected TextCursor request() {
        return text;
    }

    /** The (URL-decoded) value of the named parameter, or null when absent. */
    public abstract Snapshot getParameter(String name);

    @Override
    public abstract Snapshot getParameterWithDefault(String name, String defaultValue);
}
