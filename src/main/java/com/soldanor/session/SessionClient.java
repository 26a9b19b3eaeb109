/*
 * Bundles one stream connection's request info with what the client says of itself, and builds the
 * objects a session needs from them. The constructor takes the client name from the stream and the
 * connection snapshot from the request. createIdentity pairs a user with the connection's address,
 * and create wraps the given sink and stream state in a StreamHandler. The drop descriptor and
 * connection are set after construction through their setters.
 */
package com.soldanor.session;

import com.soldanor.buffer2.StreamState;
import com.soldanor.client.ClientConnection;
import com.soldanor.client.ClientStream;
import com.soldanor.client.SessionParams;
import com.soldanor.d.session.SessionHandler;
import com.soldanor.d.session.SessionIdentity;
import com.soldanor.engine.close.DropDescriptor;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.session.bind.BufferedSink;
import com.soldanor.session.bind.StreamHandler;
import com.soldanor.session.handler.SessionHandlerFactory;
import com.soldanor.values.Snapshot;

/** The client of a stream connection, and the maker of the handler that writes its session's messages. */
public class SessionClient implements SessionHandlerFactory {

    /** What the client tells of itself. */
    public static final class Info {
        public final String name;
        private final Snapshot snapshot;

        Info(String name, Snapshot snapshot) {
            this.name = name;
            this.snapshot = snapshot;
        }

        /** The test marks the client sent, if any: none is read. */
        public Snapshot getTestSnapshot() {
            // Always null, whatever the client sent.
            return null;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }
    }

    private final RequestInfo request;
    private final Info info;
    private DropDescriptor dropDescriptor;
    private ClientConnection connection;

    SessionClient(RequestInfo request, ClientStream stream) {
        this.request = request;
        this.info = new Info(stream.getClientName(), request.getConnectionInfo().getSnapshot());
    }

    public void setDropDescriptor(DropDescriptor dropDescriptor) {
        this.dropDescriptor = dropDescriptor;
    }

    public void setConnection(ClientConnection connection) {
        this.connection = connection;
    }

    public SessionIdentity createIdentity(ClientStream stream) {
        // The user comes from the given stream's request descriptor and the address from the
        // request this client was built with, so the two can come from different requests.
        return new SessionIdentity(stream.getRequest().getDescriptor().getUser(), request.getConnectionInfo().getAddress());
    }

    public Info getInfo() {
        return info;
    }

    @Override
    public SessionHandler create(SessionParams params, boolean enabled, BufferedSink sink, StreamState state) {
        return new StreamHandler(sink, state);
    }
}
