package com.soldanor.d.session;

/** Who a session is for: its user and the address its client connected from. */
public class SessionIdentity {

    public final String user;
    public final String address;

    public SessionIdentity(String user, String address) {
        this.user = user;
        this.address = address;
    }
}
