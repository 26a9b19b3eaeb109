package com.soldanor.session.bind;

import com.soldanor.buffer2.SessionEngine;
import com.soldanor.client.errors.InvalidRequestException;
import com.soldanor.engine.DroppingException;
import com.soldanor.engine.buffer2.BoundSession;
import com.soldanor.interfaces.metadata.ConflictingSessionException;
import com.soldanor.interfaces.metadata.CreditsException;
import com.soldanor.interfaces.metadata.MetadataProvider;
import com.soldanor.interfaces.metadata.NotificationException;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.limits.ClientLimits;
import com.soldanor.metadata.bridge.MountPoint;
import com.soldanor.session.state.SessionException;
import com.soldanor.values.ProviderWrapper;
import com.soldanor.values.logging.SessionLogger;

import java.security.SecureRandom;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/** The live sessions by id: registered with the metadata adapter's consent, bound, closed. */
public class SessionTable {

    private final SessionServices services;
    private final Map<String, BoundSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, TimerTask> closing = new ConcurrentHashMap<>();
    private final Map<String, SessionEngine> deferred = new ConcurrentHashMap<>();
    private final Map<String, Long> started = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    SessionTable(SessionServices services) {
        this.services = services;
    }

    public BoundSession get(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    /** A new session id. */
    public static String newId() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    /** The metadata adapter of the named adapter set, or null when it has none mounted. */
    public MetadataProvider providerOf(String adapterSet) {
        MountPoint mount = adapterSet == null ? null : services.adapters.get(adapterSet);
        ProviderWrapper wrapper = mount == null || mount.getMetadataListener() == null ? null
            : mount.getMetadataListener().getWrapper();
        return wrapper == null ? null : wrapper.getProvider();
    }

    /** The metadata adapter of the session's adapter set. */
    public MetadataProvider metadataOf(BoundSession session) throws InvalidRequestException {
        if (session.descriptor.getMetadata().provider == null) {
            throw new InvalidRequestException("No adapter set " + session.descriptor.getAdapterName());
        }
        return session.descriptor.getMetadata().provider;
    }

    public BoundSession bindSession(String sessionId, RequestInfo request, SessionLogger logger)
            throws SessionException, DroppingException {
        BoundSession session = get(sessionId);
        if (session == null) {
            throw new SessionException("No session " + sessionId);
        }
        if (session.closeCause != null) {
            throw new DroppingException(session.closeCause, session.getDropDescriptor());
        }
        TimerTask close = closing.remove(sessionId);
        if (close != null) {
            close.cancel();
        }
        return session;
    }

    /** Gives the session an id and asks the metadata adapter to accept it; then it counts against the limit. */
    public void registerSession(BoundSession session, RequestInfo request, Map params, SessionLogger logger)
            throws ConflictingSessionException, CreditsException, NotificationException, InvalidRequestException {
        String id = session.descriptor.getSessionId();
        metadataOf(session).notifyNewSession(session.descriptor.getUser(), id, params);
        session.register(id);
        sessions.put(id, session);
        started.put(id, System.currentTimeMillis());
        ClientLimits.countSession(1);
        logger.info("Session " + id + " of " + session.descriptor.getUser() + " started");
    }

    public void closeSession(String sessionId, SessionEngine cause) {
        BoundSession session = sessionId == null ? null : sessions.remove(sessionId);
        if (session == null) {
            return;
        }
        session.write(StreamHandler.END + "," + cause.status.code + "," + cause.status.message + "\r\n");
        session.closed(cause);
        TimerTask close = closing.remove(sessionId);
        if (close != null) {
            close.cancel();
        }
        deferred.remove(sessionId);
        started.remove(sessionId);
        ClientLimits.countSession(-1);
        session.getLogger().info("Session " + sessionId + " closed: " + cause.status.message);
        try {
            metadataOf(session).notifySessionClose(sessionId);
        } catch (NotificationException | InvalidRequestException e) {
            session.getLogger().warn("Close of session " + sessionId + " not notified: " + e.getMessage());
        }
    }

    /** Closes the session once the request in progress on it has been answered ({@link #requestDone}). */
    public void deferClose(String sessionId, SessionEngine cause) {
        deferred.put(sessionId, cause);
    }

    public void requestDone(String sessionId) {
        SessionEngine cause = deferred.remove(sessionId);
        if (cause != null) {
            closeSession(sessionId, cause);
        }
    }

    /** Closes the session when no connection was bound to it within the given time. */
    public void scheduleClose(final String sessionId, long timeToLive, final SessionEngine cause) {
        TimerTask close = new TimerTask() {
            @Override
            public void run() {
                if (closing.remove(sessionId, this)) {
                    closeSession(sessionId, cause);
                }
            }
        };
        TimerTask previous = closing.put(sessionId, close);
        if (previous != null) {
            previous.cancel();
        }
        services.scheduler.schedule(close, Math.max(timeToLive, 0));
    }

    /** Closes the session if it exists; true if it did. */
    public boolean terminateSession(String sessionId, SessionEngine cause, boolean replaced, boolean wait) {
        boolean existed = get(sessionId) != null;
        closeSession(sessionId, cause);
        return existed;
    }

    public void dropSession(String sessionId, SessionEngine cause, boolean wait) {
        closeSession(sessionId, cause);
    }

    /**
     * The session's age on the server less the milliseconds its client counted since it asked for it:
     * the delay of the network; -1 for no session.
     */
    public long getLatency(String sessionId, int elapsedTime) {
        Long start = started.get(sessionId);
        return start == null ? -1 : Math.max(0, System.currentTimeMillis() - start - elapsedTime);
    }
}
