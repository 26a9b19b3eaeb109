package com.soldanor.jmx;

/** Told by a listener of the server of each pause of its accepting, once the pause ends. */
public class AcceptPauseListener {

    private final Server server;
    private final AcceptPauseSource source;

    AcceptPauseListener(Server server, AcceptPauseSource source) {
        this.server = server;
        this.source = source;
    }

    public void onPause(long millis) {
        source.add(millis);
    }
}
