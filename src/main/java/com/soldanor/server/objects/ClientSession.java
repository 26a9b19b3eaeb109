package com.soldanor.server.objects;

import com.soldanor.server.errors.Reason;

import java.util.HashSet;
import java.util.Set;

/** The cause of a shared subscription's close: a client's session, or a reason of the server's own. */
public class ClientSession {

    /** The client holding keys of shared subscriptions. */
    public static class Client {
        private final String name;
        private final Set<String> keys = new HashSet<>();

        public Client(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public synchronized void hold(String key) {
            keys.add(key);
        }

        /** Lets go of the client's hold on the key. */
        public synchronized void release(String key) {
            keys.remove(key);
        }
    }

    public final Client client;
    private final Reason reason;
    private final String id;

    public ClientSession(Reason reason, Client client, String id) {
        this.reason = reason;
        this.client = client;
        this.id = id;
    }

    public boolean is(Reason reason) {
        return this.reason == reason;
    }

    public String getId() {
        return id;
    }
}
