package com.soldanor.query;

import com.soldanor.values.Snapshot;
import com.soldanor.values.TextCursor;

/**
 * Reads the parameters of a request text to answer a lookup with a default.
 */
final class RequestBuilder implements ParameterLookup {

    private final QueryParameters parameters;

    RequestBuilder(Session session, TextCursor request, Object unused) throws ProtocolException {
        this.parameters = new QueryParameters(session, request);
    }

    @Override
    public Snapshot getParameterWithDefault(String name, String defaultValue) {
        Snapshot value = parameters.getParameter(name);
        return value != null ? value : Snapshot.of(defaultValue);
    }
}
