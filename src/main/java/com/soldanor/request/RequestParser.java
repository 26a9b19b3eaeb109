package com.soldanor.request;

import com.soldanor.query.Response;
import com.soldanor.request.errors.RequestFormatException;
import com.soldanor.values.Snapshot;

/** Reads typed parameters of a subscription request. */
class RequestParser {

    /** The parameter as an int; null when absent and not required. */
    static Integer getInteger(Response request, String name, boolean required) throws RequestFormatException {
        Snapshot value = request.getParameter(name);
        if (value == null) {
            if (required) {
                throw new RequestFormatException("Missing parameter " + name);
            }
            return null;
        }
        try {
            return Integer.valueOf(value.getValue().trim());
        } catch (NumberFormatException e) {
            throw new RequestFormatException("Bad number in parameter " + name + ": " + value.abbreviate(20));
        }
    }
}
