package com.soldanor.engine.buffer2;

import com.soldanor.buffer2.PacketQueue;
import com.soldanor.buffer2.SequencedRequestSender;
import com.soldanor.buffer2.SessionEngine;
import com.soldanor.buffer2.Settings;
import com.soldanor.d.session.SessionIdentity;
import com.soldanor.engine.close.DropDescriptor;
import com.soldanor.control.RebindRequest;
import com.soldanor.control.errors.RejectedException;
import com.soldanor.init.Config;
import com.soldanor.p.text.MessageWriter;
import com.soldanor.session.bind.BufferedSink;
import com.soldanor.transport.Context;
import com.soldanor.transport.TransportStateException;
import com.soldanor.stream.buffer.Listener;
import com.soldanor.subscription.ItemDescriptor;
import com.soldanor.values.logging.SessionLogger;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A client session: its id, descriptor and identity, and the state of its stream between connections. */
public class BoundSession implements Listener {

    /** The most seconds a session with the given policy may live; 0 for no limit. */
    public interface TimeoutPolicy {
        int getTimeoutSeconds(String policyName, String sessionId);
    }

    private static final TimeoutPolicy timeouts = (policyName, sessionId) -> Config.getInt("session.max_duration_s", 0);

    private static final SessionLogger logger = new SessionLogger("com.soldanor.session.events");

    public final ItemDescriptor descriptor;
    public final Settings settings;
    public final SessionIdentity identity;
    private volatile String id;
    private volatile boolean active;
    private volatile boolean discarded;
    private DropDescriptor dropDescriptor = new DropDescriptor(false);
    private BinderFacade binding;
    /** The cause the session is being closed with, once it is. */
    public volatile SessionEngine closeCause;
    /** The bandwidth the client asked for, in kbit/s, or null for none. */
    public volatile Long bandwidth;
    private Object handler;
    /** What the session sent, kept from the position its client confirmed: resent on recovery. */
    private final PacketQueue stream = new PacketQueue();
    private long written;
    /** The sink of the stream connection bound now, or null. */
    private BufferedSink connection;
    /** The first field of the line that asks the client to rebind (a name of the session layer's own). */
    public static final String REBIND = "rebind";
    /** The session's subscribed tables by id, each with what detaches it (its control requests). */
    public final Map<Integer, Runnable> tables = new ConcurrentHashMap<>();
    /** Sends the session's client messages in the order of their sequences; made on the first one. */
    public SequencedRequestSender messages;

    public BoundSession(ItemDescriptor descriptor, Settings settings, SessionIdentity identity) {
        this.descriptor = descriptor;
        this.settings = settings;
        this.identity = identity;
    }

    /** Gives the session its id, once the metadata adapter accepted it. */
    public void register(String id) {
        this.id = id;
        active = true;
    }

    /** A stream connection is bound to the session. */
    public synchronized void activate() {
        active = true;
    }

    /** The session's connection ended; the position is where its client was sent up to. */
    public synchronized void unbind(long position, boolean forced) {
        binding = new BinderFacade(position);
        dropDescriptor = new DropDescriptor(forced);
        active = false;
    }

    public synchronized DropDescriptor getDropDescriptor() {
        return dropDescriptor;
    }

    public synchronized BinderFacade getBinding() {
        return binding;
    }

    public String getId() {
        return id;
    }

    /** Drops a session that was never registered. */
    public void discard() {
        discarded = true;
        active = false;
    }

    public SessionLogger getLogger() {
        return logger;
    }

    public TimeoutPolicy getTimeoutPolicy() {
        return timeouts;
    }

    /** Adds a line to the session's stream; the bound connection, if any, is woken to send it. */
    public synchronized void write(String line) {
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        Context packet = new Context(bytes.length);
        packet.init(written, written);
        packet.write(bytes, 0, bytes.length);
        stream.append(packet);
        written += bytes.length;
        notifyAll();
    }

    /**
     * On a new connection: moves the stream back to the position the client got up to, if it
     * gave one (false when that part is no longer held), and lets go of what comes before.
     */
    public synchronized boolean recover(long position) {
        boolean held = position < 0 || stream.seekTo(position);
        stream.expire(true, settings);
        return held;
    }

    /** Hands what the stream holds past the sent position to the sink; returns the position reached. */
    public synchronized long drainTo(BufferedSink sink) {
        for (Context packet = stream.peekHead(); packet != null; packet = stream.peekHead()) {
            MessageWriter bytes = new MessageWriter();
            bytes.load(packet.toByteArray());
            sink.appendWriter(bytes);
            stream.advance();
        }
        return stream.getHeadOffset();
    }

    /** Makes the given sink the session's stream connection. */
    public synchronized void bindConnection(BufferedSink sink) {
        connection = sink;
    }

    public synchronized boolean matches(BufferedSink sink) {
        return sink != null && sink == connection && !sink.isClosed();
    }

    /** Asks the client to open a new stream connection, and ends the present one. */
    public synchronized void rebind(RebindRequest request) throws TransportStateException, RejectedException {
        if (connection == null || connection.isClosed()) {
            throw new TransportStateException("Session " + id + " has no open stream connection");
        }
        write(REBIND + "," + request.delay + "\r\n");
        drainTo(connection);
        connection.close();
        notifyAll();
    }

    /**
     * Serves the bound connection: waits until it is ended (rebind, session closed), or, for
     * a polling one, until it has something to send or its wait ran out.
     */
    public synchronized void serve(BufferedSink sink, boolean polling, long pollWait) throws InterruptedException {
        long end = System.currentTimeMillis() + pollWait;
        while (true) {
            drainTo(sink);
            long left = end - System.currentTimeMillis();
            if (sink.isClosed() || closeCause != null || (polling && (sink.getPendingSize() > 0 || left <= 0))) {
                break;
            }
            wait(polling ? left : 0);
        }
        if (connection == sink) {
            connection = null;
        }
    }

    /** Wakes the connection of a session that was closed. */
    public synchronized void closed(SessionEngine cause) {
        closeCause = cause;
        notifyAll();
    }

    @Override
    public Object getHandler() {
        return handler;
    }

    public void setHandler(Object handler) {
        this.handler = handler;
    }

    @Override
    public String getSessionId() {
        return id;
    }

    @Override
    public boolean isActive() {
        return active && !discarded && closeCause == null;
    }
}
