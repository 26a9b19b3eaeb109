package com.soldanor.registry;

import com.soldanor.values.Snapshot;

/**
 * One of the licence client's built-in licence endpoints: its descriptor (whose first word is
 * the token the licence server must answer with), its numeric id, and the id of this machine.
 */
public class Endpoint {

    private final Snapshot descriptor;

    private final Snapshot serverId;

    private final Snapshot deviceId;

    Endpoint(String descriptor, long id, String deviceId) {
        this.descriptor = Snapshot.of(descriptor);
        this.serverId = Snapshot.of(Long.toString(id));
        this.deviceId = Snapshot.of(deviceId);
    }

    public Snapshot getDescriptor() {
        return descriptor;
    }

    public Snapshot getServerId() {
        return serverId;
    }

    public Snapshot getDeviceId() {
        return deviceId;
    }
}
