package com.soldanor.session;

import com.soldanor.values.Snapshot;
import com.soldanor.values.ValueException;

/** Base owner of a session's request handling. */
public class ReconnectOwner {

    /** The id of the session named by the given reconnection data, which came under the given parameter. */
    public static String getSessionId(Snapshot info, String key) throws ValueException {
        String id = info.asString().trim();
        if (id.isEmpty()) {
            throw new ValueException("No session id in parameter " + key);
        }
        return id;
    }
}
