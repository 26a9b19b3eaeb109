package com.soldanor.query;

import com.soldanor.binding.RequestContext;
import com.soldanor.binding.ResponseMessage;
import com.soldanor.http.chunked.Request;
import com.soldanor.query.items.ItemSubscription;

/** A client's session as its request handlers see it: the dispatcher of its requests and its connection. */
public class Session2 {

    /** Carries a request to the server. */
    public interface Dispatcher {
        ResponseMessage handle(Request request, RequestContext context) throws SessionException, ProtocolException;
    }

    /** The keepalive of a connection. */
    public interface Keepalive {
        void stop();
    }

    /** The connection of the session. */
    public interface Connection {
        boolean isOpen();

        Keepalive getKeepalive();

        void close();
    }

    private final Dispatcher dispatcher;
    private final Connection connection;
    private volatile String failure;
    private volatile ItemSubscription failedRequest;
    private volatile boolean disposed;

    public Session2(Dispatcher dispatcher, Connection connection) {
        this.dispatcher = dispatcher;
        this.connection = connection;
    }

    static Dispatcher getDispatcher(Session2 session) {
        return session.dispatcher;
    }

    Connection getConnection() {
        return connection;
    }

    /** The session failed on the given request, with the given text. */
    void fail(ItemSubscription request, String text) {
        failedRequest = request;
        failure = text;
    }

    void dispose() {
        disposed = true;
    }

    public String getFailure() {
        return failure;
    }

    public boolean isDisposed() {
        return disposed;
    }
}
