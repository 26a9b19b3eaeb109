package com.soldanor.binding;

import com.soldanor.http.chunked.Request;
import com.soldanor.query.ProtocolException;

/** A handler of the requests of a client session: processes one request in its context. */
public abstract class BaseCommand {

    public abstract ResponseMessage processRequest(Request request, RequestContext context) throws ProtocolException;

    /** A request is processed in a context that is still open. */
    protected boolean isValidContext(RequestContext context) {
        return context != null && !context.isClosed();
    }
}
