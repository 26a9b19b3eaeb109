package com.soldanor.server.errors;

import com.soldanor.server.objects.ClientSession;

/** Why a shared subscription is refused or closed, when no client session is the cause. */
public enum Reason {
    LOCAL, LIMIT_EXCEEDED, NOT_FOUND, RESERVED;

    public ClientSession cause() {
        return new ClientSession(this, new ClientSession.Client(name()), null);
    }
}
