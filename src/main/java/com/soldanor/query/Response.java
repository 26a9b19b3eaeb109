package com.soldanor.query;

import com.soldanor.connection.Logger;
import com.soldanor.values.Snapshot;

/** The parameters of a client request being answered, and the logger of its connection. */
public interface Response {

    /** The value of the parameter, or null when absent. */
    Snapshot getParameter(String name);

    /** The value as the client sent it (not normalised), or null. */
    Snapshot getRawParameter(String name);

    /** True when the request carries several subscriptions. */
    boolean isMultiple();

    Logger getRequestInfo();
}
