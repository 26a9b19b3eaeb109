/*
 * Keeps a map from string keys to reference-counted entries that each wrap an UpdateObject, and
 * runs their life cycle. subscribe prepares and registers a new entry and stages its update
 * object, acquire counts a reference to it, lookup returns it without counting, and the
 * unsubscribe variants release references. When the count falls to zero, releaseReference
 * schedules a DelayedCloseTask carrying the entry's generation. expire compares that generation,
 * reserves the entry with a count of -1, closes it through tryUnsubscribe and removes it from the
 * map. Per-entry fields are read and changed only while synchronized on the entry, and the map
 * itself is a ConcurrentHashMap.
 */
package com.soldanor.session;

import com.soldanor.diagnostics.logging.LogContext;
import com.soldanor.diagnostics.logging.MessageLogger;
import com.soldanor.diagnostics.logging.TraceContext;
import com.soldanor.diagnostics.logging.TraceFactory;
import com.soldanor.engine.data.DataAdapter;
import com.soldanor.engine.data.DataException;
import com.soldanor.engine.data.ItemException;
import com.soldanor.engine.data.UnsubscribeException;
import com.soldanor.engine.requests.RequestHandle;
import com.soldanor.init.LogLevel;
import com.soldanor.init.Logger;
import com.soldanor.registry.SharedService;
import com.soldanor.interfaces.metadata.CreditsException;
import com.soldanor.interfaces.metadata.NotificationException;
import com.soldanor.management.Registry;
import com.soldanor.server.RequestLimiter;
import com.soldanor.server.SubscriptionException;
import com.soldanor.server.TimedTaskManager;
import com.soldanor.server.errors.Reason;
import com.soldanor.server.objects.ClientSession;
import com.soldanor.server.objects.UpdateObject;
import com.soldanor.server.requests.ItemRequest;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * getInstance returns a lazily created shared manager, but the constructor is public too, so
 * further managers can exist, each with its own map and limiter.
 */
public class SubscriptionManager {

    /**
     * Creates the TraceContext that subscribe attaches to each new key when it stages the update
     * object.
     */
    private static final TraceFactory requestFactory;
    /**
     * Written only through logDebug, which checks the debug level first.
     */
    private static final Logger logger;
    /**
     * Not used in this class; getTraceLogger hands it to other classes in the package.
     */
    private static final Logger traceLogger;
    /**
     * Receives the INFO line that tryUnsubscribe writes when an update object is closed, either
     * against the object's own log context or through root().
     */
    private static final MessageLogger messageLogger;
    /**
     * Shared configuration from SharedService, read for the limiter, leaseTime, lazyCloseDelay,
     * maxUnsubscribeDelay and limitEnabled; the limiter field below reads it at construction, so
     * it must be set before any instance exists.
     */
    public static final SubscriptionSettings settings;

    /**
     * Set only by getInstance, under the class lock.
     */
    private static SubscriptionManager instance;

    /**
     * Filled by the static block and read by decodeString by index, which must stay below 53.
     */
    private static final String[] encodedStrings;

    /**
     * Per-index cache for decodeString, the same length as the encoded table.
     */
    private static final String[] decodedStrings;

    /**
     * Key to entry. Single get, put and remove calls need no outer lock, while references,
     * generation and the sampling fields of an entry are guarded by that entry's own monitor.
     */
    private final ConcurrentHashMap<String, SubscriptionEntry> subscriptions;

    /**
     * Consulted by acquire and lookup only when a key is missing and limits are enabled, and also
     * used by subscribe to generate new keys.
     */
    private final RequestLimiter subscriptionLimiter = new RequestLimiter(settings.requestLimit, settings.requestInterval);

    // Unpacks the encoded string table.
    static {
        // Builds the 53-slot table from packed text in parts: each part is XORed character by
        // character with key ^ mask, and the character that follows a part gives the length of the
        // next part.
        String[] strings = new String[53];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // The char literal is used only for its numeric value, as the length of the first part.
        int partLength = '\f';
        int key = 54;
        boolean secondBlock = false;
        int position = 0;
        while (packedLength > 0) {
            char[] chars = packed.substring(position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles over seven values by position within a part, so equal characters
                // at different positions are XORed differently.
                switch (index % 7) {
                    case 0: mask = 98; break;
                    case 1: mask = 76; break;
                    case 2: mask = 84; break;
                    case 3: mask = 58; break;
                    case 4: mask = 55; break;
                    case 5: mask = 6; break;
                    default: mask = 95; break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interned so that equal table strings share one instance.
            strings[count++] = new String(chars).intern();
            position += partLength;
            // More text remains in this block: the next character is read as the next part's
            // length and then skipped.
            if (position < packedLength) {
                partLength = packed.charAt(position);
                position++;
            } else if (!secondBlock) {
                packed = "";
                packedLength = ""
                        .length();
                partLength = '\u0015';
                key = 17;
                position = 0;
                secondBlock = true;
            } else {
                break;
            }
        }
        // Both tables have to be assigned before the decodeString calls below, which read them.
        encodedStrings = strings;
        decodedStrings = new String[53];
        java.util.Arrays.fill(decodedStrings, "");

        // The factory and loggers are created only after the string tables are ready, because
        // their names come from decodeString.
        requestFactory = TraceContext.newFactory(decodeString(-20803,
            -16695));
        logger = Logger.getLogger(decodeString(-20830, 8908));
        traceLogger = Logger.getLogger(decodeString(-20847, 9760));
        messageLogger = LogContext.newLogger(decodeString(-20832, -4339));

        // Loaded in the static block, so it is already set when the subscriptionLimiter
        // initializer of the first instance reads it.
        settings = SharedService.getInstance(SubscriptionSettings.class);

        instance = null;
    }

    private static void logDebug(final String key, final String message) {
        // Testing the level first skips building the concatenated message when debug output is
        // off.
        if (logger.isDebugEnabled()) {
            logger.debug(decodeString(-20844, -4249) + key + " " + message);
        }
    }

    public SubscriptionManager() {
        subscriptions = new ConcurrentHashMap<>();
        // Each new manager registers its own probe, so every instance is reachable through
        // Registry.
        Registry.register(new SubscriptionManagerProbe(this));
    }

    /**
     * Synchronized so that concurrent first calls still create a single shared manager.
     */
    public static synchronized SubscriptionManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionManager();
        }
        return instance;
    }

    /**
     * Associates the key to the entry. If the key was already bound, the
     * previous binding is restored and the request is rejected.
     */
    private void register(String str, SubscriptionEntry subscriptionEntry) {

        // On a duplicate key the old entry is put back and IllegalArgumentException propagates out
        // of subscribe, so the map keeps the original entry.
        SubscriptionEntry oldq = subscriptions.put(str, subscriptionEntry);
        if (oldq != null) {
            subscriptions.put(str, oldq);
            throw new IllegalArgumentException(decodeString(-20821, -5611));
        }

    }

    /**
     * Get the subscription entry associated to a key.
     */
    private SubscriptionEntry find(String str) {
        // Returns null for an unknown key. acquire, lookup, stopSubscription, expire and
        // sampleCount handle that case, while the unsubscribe variants rely only on an assert.
        SubscriptionEntry e2 = subscriptions.get(str);

        return e2;
    }

    /**
     * Removes the binding between key and entry.
     */
    private SubscriptionEntry unregister(String str) {

        // Called only from expire, after the entry has been reserved and closed or after closing
        // it failed.
        SubscriptionEntry subscriptionEntry = subscriptions.remove(str);

        logDebug(str, decodeString(-20835, 12029));

        // The assert is checked only with assertions enabled; otherwise an unknown key simply
        // yields null.
        assert subscriptionEntry != null;

        return subscriptionEntry;
    }

    /**
     * Schedules a task that tries to close the entry after <code>j</code> msecs.
     */
    private void scheduleDelayedClose(String str, long j, SubscriptionEntry SubscriptionEntry, ClientSession notBalancerSession) {

        // Called from releaseReference while it holds the entry lock and has just dropped the
        // count to zero.
        assert SubscriptionEntry.references == 0;

        logDebug(str, decodeString(-20841, -5983) + j
            + decodeString(-20843, -29117));

        // The task captures the generation seen now. expire later compares the value it is given
        // against entry.generation, and acquire bumps the generation on every 0 to 1 transition,
        // so a close scheduled before a reacquisition is ignored.
        DelayedCloseTask task = new DelayedCloseTask(this, str, SubscriptionEntry.generation, notBalancerSession);
        // An absolute due time: with j = 5000 the task falls due five seconds from now, and with j
        // = 0 it is due at once.
        long time = System.currentTimeMillis() + j;
        TimedTaskManager.getInstance().schedule(task, 0L,
            time, false);

    }

    /**
     * Schedules a unsubscribe task.
     */
    private void scheduleDelayedUnsubscribe(String str, UpdateObject updateObject, long j) {
        String session = FlowState.current();
        // A delay that is zero or negative unsubscribes at once on the calling thread. For
        // example, maxUnsubscribeDelay 3000 minus 5000 ms already waited gives -2000.
        if (j <= 0L) {
            updateObject.unsubscribe();
            logDebug(str, decodeString(-20808, 13893));
            if (session == null) {
                return;
            }
        }

        logDebug(str, decodeString(-20818, -23722) + j
            + decodeString(-20843, -29117));

        DelayedUnsubscribeTask unsubTask = new DelayedUnsubscribeTask(this, updateObject, str);
        long time = System.currentTimeMillis() + j;
        TimedTaskManager.getInstance().schedule(unsubTask, 0L,
            time, false);

    }

    /**
     * Closes the update object of the entry, unless the entry is reserved
     * (and the operation is not forced) or the update object is already
     * closed, then schedules its unsubscription, shortened by
     * <code>inDelay</code>, the time already waited.
     */
    private boolean tryUnsubscribe(String str, SubscriptionEntry SubscriptionEntry, long inDelay, ClientSession notBalancerSession, boolean force, boolean notifyClose) throws UnsubscribeException {

        String localSession = FlowState.current();

        synchronized (SubscriptionEntry) {
            // A reserved entry (count -1) is being expired, so only a forced call, such as the one
            // from expire, may close it.
            if (!force && SubscriptionEntry.references == -1) {

                logDebug(str, decodeString(-20815, 23278));
                return false;

            }
        }

        // An already closed update object is neither closed nor released a second time.
        if (SubscriptionEntry.updateObject.isClosed()) {

            logDebug(str, decodeString(-20848, 28113));
            return false;

        }

        logDebug(str, decodeString(-20804, -18020));

        // verifica identità dell'UpdateObject
        assert str.equals(SubscriptionEntry.updateObject.getKey());

        try {

            // Starts as true so that, if close throws before it returns, the catch block below
            // still logs and releases the key.
            boolean wasActive = true;
            try {
                // A false result means the object was not active, so the logging and the release
                // below are skipped.
                wasActive = SubscriptionEntry.updateObject.close(notBalancerSession, false, false, notifyClose);

            } catch (Throwable e) {
                if (wasActive) {

                    synchronized (SubscriptionEntry) {
                        assert SubscriptionEntry.updateObject.isClosed();
                    }

                    // Elapsed lifetime in ms: started at 10000 and closed at 12500 gives 2500.
                    long time = System.currentTimeMillis()
                            - SubscriptionEntry.updateObject.getStartTime();
                    // No trace line is written for sessions marked with Reason.LOCAL.
                    if (!notBalancerSession.is(Reason.LOCAL)) {
                        SubscriptionEntry.updateObject.getTrace().info(decodeString(-20853, -5735) + notBalancerSession.client.getName() + decodeString(-20839, -25031) + notBalancerSession.getId()
                                + decodeString(-20836, -29606));
                    }
                    LogContext context = SubscriptionEntry.updateObject.getTrace()
                            .getLogContext();
                    // With a log context the line is logged against that context; without one it
                    // goes to the root logger.
                    if (context != null) {
                        messageLogger.log(LogLevel.INFO, decodeString(-20838, 2841)
                                + str + decodeString(-20817, -8856) + time
                                + decodeString(-20833, -10661), context);
                        if (localSession != null) {
                            messageLogger.root().info(decodeString(-20838, 2841)
                                    + str + decodeString(-20817, -8856) + time
                                    + decodeString(-20843, -29117));
                        }
                    } else {
                        messageLogger.root().info(decodeString(-20838, 2841)
                                + str + decodeString(-20817, -8856) + time
                                + decodeString(-20843, -29117));
                    }
                    // Even when close failed, the key is released on the client and the object is
                    // marked as released before the error is passed on.
                    notBalancerSession.client.release(str);
                    SubscriptionEntry.updateObject.setReleased(true);
                }
                // The rethrow reaches the outer catch, which schedules the unsubscribe. Java's
                // precise rethrow lets a caught Throwable be rethrown here although the method
                // declares only UnsubscribeException.
                throw e;
            }

            // Normal path: the same timing, logging and release as above, after a close that did
            // not throw.
            if (wasActive) {

                synchronized (SubscriptionEntry) {
                    assert SubscriptionEntry.updateObject.isClosed();
                }

                long time = System.currentTimeMillis()
                        - SubscriptionEntry.updateObject.getStartTime();
                if (!notBalancerSession.is(Reason.LOCAL)) {
                    SubscriptionEntry.updateObject.getTrace().info(decodeString(-20806, 5486) + notBalancerSession.client.getName() + decodeString(-20811, -24338) + notBalancerSession.getId()
                            + decodeString(-20819, -21799));
                }
                LogContext context = SubscriptionEntry.updateObject.getTrace()
                        .getLogContext();
                if (context != null) {
                    messageLogger.log(LogLevel.INFO, decodeString(-20827, 27698)
                            + str + decodeString(-20823, 31712) + time
                            + decodeString(-20826, 16384), context);
                    if (localSession != null) {
                        messageLogger.root().info(decodeString(-20838, 2841)
                                + str + decodeString(-20817, -8856) + time
                                + decodeString(-20814, 31262));
                    }
                } else {
                    messageLogger.root().info(decodeString(-20838, 2841)
                            + str + decodeString(-20817, -8856) + time
                            + decodeString(-20814, 31262));
                }
                // Releasing the key tells the client that this key is no longer held, and
                // setReleased records that on the update object.
                notBalancerSession.client.release(str);
                SubscriptionEntry.updateObject.setReleased(true);

            }

        } catch (Throwable e) {

            logDebug(str, decodeString(-20820, -12616));
            if (!notBalancerSession.is(Reason.LOCAL)) {
                // For sessions without Reason.LOCAL the unsubscribe is scheduled even on failure,
                // shortened by the time already waited: 10000 ms maximum minus 4000 ms waited
                // gives 6000.
                scheduleDelayedUnsubscribe(str, SubscriptionEntry.updateObject, settings.maxUnsubscribeDelay - inDelay);
            }
            throw e;

        }

        logDebug(str, decodeString(-20822, -10544));

        // Sessions with Reason.LOCAL get no delayed unsubscribe, yet the close still counts as
        // done and true is returned.
        if (notBalancerSession.is(Reason.LOCAL)) {
            return true;
        }

        // Same delay rule as in the failure path, with inDelay subtracted from
        // maxUnsubscribeDelay.
        scheduleDelayedUnsubscribe(str, SubscriptionEntry.updateObject, settings.maxUnsubscribeDelay - inDelay);

        return true;

    }

    private void releaseReference(String str, SubscriptionEntry SubscriptionEntry, ClientSession notBalancerSession, long j) {

        String session = FlowState.current();

        // The decrement and the zero test are done under the entry lock, so they cannot interleave
        // with acquire or with expire's generation check.
        synchronized (SubscriptionEntry) {
            // A count of -1 (reserved) or 0 must never reach here; each release has to match an
            // earlier acquire or subscribe.
            assert SubscriptionEntry.references > 0;
            SubscriptionEntry.references -= 1;
            // The last reference is gone: a close is scheduled after j ms and captures the current
            // generation, so a reacquisition in the meantime cancels its effect.
            if (SubscriptionEntry.references == 0) {
                if (!SubscriptionEntry.updateObject.isClosed()) {
                    scheduleDelayedClose(str, j, SubscriptionEntry,
                            notBalancerSession);
                    if (session == null) {
                        return;
                    }
                }
                scheduleDelayedClose(str, 0L,
                        SubscriptionEntry, SubscriptionEntry.updateObject.getClosingSession());
                if (session == null) {
                    return;
                }
            }
            // Logs the count left after the release.
            logDebug(str, decodeString(-20845, -15955) + SubscriptionEntry.references
                    + "");
        }

    }

    /**
     * Releases a reference to the update object bound to the key. If
     * after the release the reference count is zero a close of the
     * entry is scheduled after leaseTime plus <code>j</code> msec.
     */
    public void unsubscribeWithDelay(String str, long j, ClientSession srv) {

        logDebug(str, decodeString(-20810, 12787));

        SubscriptionEntry entry = find(str);
        assert entry != null;

        // The close delay is leaseTime plus the extra time: with leaseTime 1000 and j 500, the
        // close falls due 1500 ms after the last release.
        releaseReference(str, entry, srv, settings.leaseTime + j);

    }

    /**
     * Releases a reference to the update object bound to the key. If
     * after the release the reference count is zero a close of the
     * entry is scheduled without delay.
     */
    public void unsubscribe(String str, ClientSession srv) {

        logDebug(str, decodeString(-20824, 2766));

        SubscriptionEntry entry = find(str);
        assert entry != null;

        // A zero delay makes the close due immediately once the last reference is released.
        releaseReference(str, entry, srv, 0L);

    }

    /**
     * Releases a reference to the update object bound to the key. If
     * after the release the reference count is zero a close of the
     * entry is scheduled after lazyCloseDelay msec, when configured.
     */
    public void unsubscribeLazily(String str, ClientSession srv) {

        String session = FlowState.current();

        // A positive lazyCloseDelay keeps an unreferenced entry alive for that long, so a quick
        // acquire can reuse it; zero or less falls through to unsubscribe with no delay.
        if (settings.lazyCloseDelay > 0L) {

            logDebug(str, decodeString(-20812, -24070));

            SubscriptionEntry entry = find(str);
            assert entry != null;

            releaseReference(str, entry, srv, settings.lazyCloseDelay);

            if (session == null) {
                return;
            }

        }

        unsubscribe(str, srv);

    }

    /**
     * Stops the update object bound to the key.
     */
    public boolean stopSubscription(String str, ClientSession srv, boolean b1, boolean b2) throws UnsubscribeException {

        logDebug(str, decodeString(-20807, -7509));

        SubscriptionEntry subEntry = find(str);
        if (subEntry == null) {

            logDebug(str, decodeString(-20805, -20351));
            return false;

        } else {
            // No time has been waited yet, so inDelay is 0 and a delayed unsubscribe gets the full
            // maxUnsubscribeDelay; b1 is force and b2 is notifyClose.
            return tryUnsubscribe(str, subEntry, 0L, srv, b1, b2);
        }

    }

    /**
     * Forcing also closes entries already reserved by expire.
     */
    public void forceStop(String str, ClientSession srv, boolean b) throws UnsubscribeException {
        // force to true
        stopSubscription(str, srv, true, b);
    }

    /**
     * Forces the removal of the entry bound to the key, unless it was
     * reacquired since the expiration was scheduled, and reserves the key
     * so that nothing gets a new reference to it.
     */
    private void expire(String str, int eventConsumerSessionId, long j, ClientSession srv) throws UnsubscribeException {

        String session = FlowState.current();

        logDebug(str, decodeString(-20802, -25047));

        // The entry may already have been removed by an earlier expiration, in which case only a
        // debug line is written.
        SubscriptionEntry entry = find(str);
        if (entry == null) {

            logDebug(str, decodeString(-20856, 23668));

        } else {

            boolean sharedlocked = false;
            // The generation test and the reservation are done under the entry lock. A concurrent
            // acquire therefore either runs first, bumping the generation so this call does
            // nothing, or runs later, sees -1 and is rejected as RESERVED. Example: the close was
            // scheduled at generation 3, a later acquire raises it to 4, and expire with 3 leaves
            // the entry alone.
            synchronized (entry) {
                // the entry may have been reacquired before expiring it
                if (entry.generation == eventConsumerSessionId) {
                    assert entry.references == 0;
                    // -1 marks the entry as reserved: acquire refuses it, and tryUnsubscribe then
                    // needs force to close it.
                    entry.references = -1;
                    sharedlocked = session == null;
                }

                if (!sharedlocked) {
                    logDebug(str, decodeString(-20842, -16122));
                }

            }

            if (sharedlocked) {
                try {
                    // force is true because this call has itself just reserved the entry, and j is
                    // passed as the time already waited, which shortens the unsubscribe delay.
                    tryUnsubscribe(str, entry, j, srv, true, false);
                } catch (Throwable e) {
                    if (entry.updateObject.getTrace().isActive()) {
                        entry.updateObject.getTrace().trace(decodeString(-20816, -15543));
                    }
                    // Even when closing fails, the entry is removed from the map before the error
                    // propagates, so a reserved entry does not keep holding the key.
                    unregister(str);
                    throw e;
                }

                // normal behaviour
                if (entry.updateObject.getTrace().isActive()) {
                    entry.updateObject.getTrace().trace(decodeString(-20801, -10506));
                }
                // After a normal close the key is removed, so later calls with it see it as
                // unknown.
                unregister(str);

            }

        }

    }

    public UpdateObject acquire(String str, RequestHandle requestHandle, LogContext responseContext) throws SubscriptionException {

        String session = FlowState.current();

        logDebug(str, decodeString(-20837, -18593));

        SubscriptionEntry subEntry = find(str);
        // acquire never creates an entry. An unknown key may first be rejected by the limiter with
        // LIMIT_EXCEEDED, and otherwise fails with NOT_FOUND.
        if (subEntry == null) {

            // check limits when subscribing
            if (settings.limitEnabled) {
                if (!subscriptionLimiter.allow(str, responseContext)) {
                    throw new SubscriptionException(Reason.LIMIT_EXCEEDED.cause(), decodeString(-20846, 7199), str);
                }
            }

            throw new SubscriptionException(Reason.NOT_FOUND.cause(), decodeString(-20813, 11096), str);

        }

        // These state checks and the count change happen under the entry lock, so they are atomic
        // with releaseReference and with expire's reservation.
        synchronized (subEntry) {

            if (subEntry.updateObject.isClosed()) {

                // A closed object is reported with the session that closed it, taken from the
                // update object.
                throw new SubscriptionException(subEntry.updateObject.getClosingSession(),
                    decodeString(-20809, -9910), str, subEntry.updateObject.getDescription());

            } else if (subEntry.references == -1) {

                throw new SubscriptionException(Reason.RESERVED.cause(), decodeString(-20825, 19418),
                    str, subEntry.updateObject.getDescription());

            } else if (subEntry.references == 0) {

                logDebug(str, decodeString(-20834, 18899));
                // Moving from 0 to 1 bumps the generation, so a close scheduled at the previous
                // zero is recognised as stale in expire.
                subEntry.generation += 1;
                if (session != null) {
                    logDebug(str, decodeString(-20855, -19031));
                }
            } else {
                logDebug(str, decodeString(-20855, -19031));
            }
            // Counts the new holder: for example 2 becomes 3, or the bumped 0 becomes 1.
            subEntry.references += 1;
            // Binding happens only after all the checks pass, still under the lock.
            requestHandle.bind(subEntry.binding);
        }

        return subEntry.updateObject;

    }

    /**
     * Looks up the update object bound to the key, without counting a new
     * reference to it.
     */
    public UpdateObject lookup(String str, RequestHandle requestHandle, LogContext responseContext) throws SubscriptionException {

        // Unknown keys are handled as in acquire. For a known entry, neither the count nor the
        // generation changes, so a lookup never postpones a close.
        SubscriptionEntry subEntry = find(str);
        if (subEntry == null) {
            // check limits when subscribing
            if (settings.limitEnabled) {
                if (!subscriptionLimiter.allow(str, responseContext)) {
                    throw new SubscriptionException(Reason.LIMIT_EXCEEDED.cause(), decodeString(-20854, -13945), str);
                }
            }

            throw new SubscriptionException(Reason.NOT_FOUND.cause(), decodeString(-20829, -17580), str);

        }

        synchronized (subEntry) {

            // Only closed objects are refused here; a reserved entry is still returned.
            if (subEntry.updateObject.isClosed()) {
                throw new SubscriptionException(subEntry.updateObject.getClosingSession(),
                    decodeString(-20831, 9823), str, subEntry.updateObject.getDescription());
            }

            if (subEntry.references == -1) {
                // a reserved entry is looked up all the same
            }

            // Unlike acquire, a null handle is accepted and simply skips the binding.
            if (requestHandle != null) {
                requestHandle.bind(subEntry.binding);
            }
        }

        return subEntry.updateObject;
    }

    /**
     * Registers a new update object under a key, which is taken from the
     * update object or newly generated, and stages the update object.
     *
     * @return the key of the new entry.
     */
    public String subscribe(UpdateObject updateObject, RequestHandle requestHandle, Map dateLimits, LogContext key) throws CreditsException, NotificationException, ItemException, DataException {

        String session = FlowState.current();

        String uid;
        // The key is taken from the update object when it has one; otherwise the limiter generates
        // a new one.
        if (updateObject.getKey() != null) {
            uid = updateObject.getKey();
            if (session != null) {
                uid = subscriptionLimiter.newKey();
            }
        } else {
            uid = subscriptionLimiter.newKey();
        }

        logDebug(uid, decodeString(-20828, -31977));

        DataAdapter tp = updateObject.getDataAdapter();
        ItemRequest srd = updateObject.getRequest();

        try {

            // The key lock is released in the finally block on every path, including exceptions
            // from prepare, register or stage.
            KeyLocks.lock(uid);
            // The data adapter is prepared before any entry exists, so a failure here leaves
            // nothing in the map.
            tp.prepare(srd.getItems(), uid,
                    dateLimits);

            // A new entry is bound to the request handle before registration; if register then
            // rejects a duplicate key, that binding has already been made.
            SubscriptionEntry entry = new SubscriptionEntry(updateObject);
            requestHandle.bind(entry.binding);

            TraceContext onSub = requestFactory.create(uid, key);
            // Throws IllegalArgumentException when the key is already bound, in which case stage
            // is never called.
            register(uid, entry);
            if (onSub.isActive()) {
                onSub.trace(decodeString(-20851, -16820));
            }

            logDebug(uid, decodeString(-20840, -14037));
            // Staging comes after registration, so the entry can already be found by key while it
            // is staged.
            updateObject.stage(uid, onSub);

        } finally {

            KeyLocks.unlock(uid);

        }

        // Callers pass this key to acquire, lookup and the unsubscribe methods.
        return uid;

    }

    public ArrayList<UpdateObject> getActiveSubscriptions(boolean includeLeases) {

        String session = FlowState.current();

        // A snapshot array, so the map is not iterated while the filter runs; entries added or
        // removed meanwhile may or may not appear.
        SubscriptionEntry[] subscriptionEntries = subscriptions
            .values().toArray(new SubscriptionEntry[0]);

        // The entry count is an upper bound on the result size.
        ArrayList<UpdateObject> result = new ArrayList<>(
            subscriptionEntries.length);

        for (SubscriptionEntry entry : subscriptionEntries) {

            // Closed objects are always left out, and lease requests are left out unless
            // includeLeases is true.
            if (!entry.updateObject.isClosed()
                    && (includeLeases || !entry.updateObject.getRequest().isLease())) {
                result.add(entry.updateObject);
            }

            if (session != null) {
                break;
            }

        }

        return result;

    }

    public long sampleCount(String str, long leaseDelay) {

        // An unknown key yields 0, the same value as a sample that is not yet due.
        SubscriptionEntry entry = find(str);
        if (entry == null) {
            return 0L;
        }

        // The clock is read before taking the lock, so time spent waiting on the lock is not
        // counted.
        long now = System.currentTimeMillis();

        synchronized (entry) {

            // Every call counts one event, and the total is never reset, so each returned sample
            // is a running total.
            entry.eventCount += 1L;

            // A sample is due once leaseDelay ms have passed since the last one. With
            // lastSampleTime 1000 and leaseDelay 500, a call at 1400 returns 0, while a call at
            // 1600 returns the total and moves lastSampleTime to 1600.
            if (now >= entry.lastSampleTime + leaseDelay) {
                entry.lastSampleTime = now;
                return entry.eventCount;
            } else {
                return 0L;
            }

        }

    }

    /**
     * Package-private accessor for the logger the static block created.
     */
    static Logger getTraceLogger() {
        return traceLogger;
    }

    /**
     * Package-level entry point that reaches the private expire of the given manager, passing the
     * generation the caller recorded.
     */
    static void expireSubscription(SubscriptionManager manager,
                                   final String key, final int eventConsumerSessionId, final long j,
                                   ClientSession srv)
            throws UnsubscribeException {
        manager.expire(key, eventConsumerSessionId, j, srv);
    }

    /**
     * Lets other package classes write debug lines with the same prefix and level check as this
     * class.
     */
    static void log(String key, String message) {
        logDebug(key, message);
    }

    // Decodes the string at the given index on first use and caches it.
    private static String decodeString(int id, int seed) {
        // The id is XORed with a fixed constant and its low 16 bits give the table index, while
        // seed supplies the starting keys below.
        int index = (id ^ 0xffffaeb9) & 0xffff;
        // Each slot is decoded at most once, and later calls return the cached string.
        if (decodedStrings[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            int mask;
            // A 256-case table maps the low byte of the first character to a mask, which offsets
            // both starting keys.
            switch (chars[0] & 0xff) {
                case 0: mask = 62; break;
                case 1: mask = 144; break;
                case 2: mask = 198; break;
                case 3: mask = 123; break;
                case 4: mask = 5; break;
                case 5: mask = 196; break;
                case 6: mask = 155; break;
                case 7: mask = 98; break;
                case 8: mask = 191; break;
                case 9: mask = 134; break;
                case 10: mask = 17; break;
                case 11: mask = 152; break;
                case 12: mask = 175; break;
                case 13: mask = 253; break;
                case 14: mask = 32; break;
                case 15: mask = 190; break;
                case 16: mask = 167; break;
                case 17: mask = 14; break;
                case 18: mask = 94; break;
                case 19: mask = 48; break;
                case 20: mask = 136; break;
                case 21: mask = 18; break;
                case 22: mask = 147; break;
                case 23: mask = 158; break;
                case 24: mask = 21; break;
                case 25: mask = 242; break;
                case 26: mask = 254; break;
                case 27: mask = 201; break;
                case 28: mask = 172; break;
                case 29: mask = 91; break;
                case 30: mask = 73; break;
                case 31: mask = 51; break;
                case 32: mask = 226; break;
                case 33: mask = 129; break;
                case 34: mask = 103; break;
                case 35: mask = 207; break;
                case 36: mask = 49; break;
                case 37: mask = 26; break;
                case 38: mask = 162; break;
                case 39: mask = 122; break;
                case 40: mask = 65; break;
                case 41: mask = 225; break;
                case 42: mask = 205; break;
                case 43: mask = 124; break;
                case 44: mask = 174; break;
                case 45: mask = 0; break;
                case 46: mask = 53; break;
                case 47: mask = 102; break;
                case 48: mask = 59; break;
                case 49: mask = 135; break;
                case 50: mask = 127; break;
                case 51: mask = 22; break;
                case 52: mask = 114; break;
                case 53: mask = 156; break;
                case 54: mask = 236; break;
                case 55: mask = 228; break;
                case 56: mask = 149; break;
                case 57: mask = 96; break;
                case 58: mask = 16; break;
                case 59: mask = 130; break;
                case 60: mask = 187; break;
                case 61: mask = 221; break;
                case 62: mask = 131; break;
                case 63: mask = 209; break;
                case 64: mask = 76; break;
                case 65: mask = 170; break;
                case 66: mask = 8; break;
                case 67: mask = 12; break;
                case 68: mask = 87; break;
                case 69: mask = 11; break;
                case 70: mask = 105; break;
                case 71: mask = 7; break;
                case 72: mask = 178; break;
                case 73: mask = 19; break;
                case 74: mask = 92; break;
                case 75: mask = 141; break;
                case 76: mask = 243; break;
                case 77: mask = 184; break;
                case 78: mask = 234; break;
                case 79: mask = 255; break;
                case 80: mask = 180; break;
                case 81: mask = 168; break;
                case 82: mask = 3; break;
                case 83: mask = 120; break;
                case 84: mask = 179; break;
                case 85: mask = 45; break;
                case 86: mask = 240; break;
                case 87: mask = 251; break;
                case 88: mask = 126; break;
                case 89: mask = 121; break;
                case 90: mask = 41; break;
                case 91: mask = 61; break;
                case 92: mask = 169; break;
                case 93: mask = 217; break;
                case 94: mask = 186; break;
                case 95: mask = 108; break;
                case 96: mask = 143; break;
                case 97: mask = 20; break;
                case 98: mask = 40; break;
                case 99: mask = 183; break;
                case 100: mask = 245; break;
                case 101: mask = 197; break;
                case 102: mask = 231; break;
                case 103: mask = 216; break;
                case 104: mask = 252; break;
                case 105: mask = 50; break;
                case 106: mask = 112; break;
                case 107: mask = 160; break;
                case 108: mask = 128; break;
                case 109: mask = 218; break;
                case 110: mask = 110; break;
                case 111: mask = 85; break;
                case 112: mask = 33; break;
                case 113: mask = 67; break;
                case 114: mask = 227; break;
                case 115: mask = 25; break;
                case 116: mask = 116; break;
                case 117: mask = 233; break;
                case 118: mask = 138; break;
                case 119: mask = 101; break;
                case 120: mask = 220; break;
                case 121: mask = 30; break;
                case 122: mask = 80; break;
                case 123: mask = 10; break;
                case 124: mask = 6; break;
                case 125: mask = 42; break;
                case 126: mask = 34; break;
                case 127: mask = 193; break;
                case 128: mask = 64; break;
                case 129: mask = 139; break;
                case 130: mask = 153; break;
                case 131: mask = 44; break;
                case 132: mask = 4; break;
                case 133: mask = 68; break;
                case 134: mask = 63; break;
                case 135: mask = 23; break;
                case 136: mask = 238; break;
                case 137: mask = 118; break;
                case 138: mask = 111; break;
                case 139: mask = 55; break;
                case 140: mask = 148; break;
                case 141: mask = 232; break;
                case 142: mask = 157; break;
                case 143: mask = 150; break;
                case 144: mask = 66; break;
                case 145: mask = 71; break;
                case 146: mask = 241; break;
                case 147: mask = 250; break;
                case 148: mask = 154; break;
                case 149: mask = 213; break;
                case 150: mask = 165; break;
                case 151: mask = 133; break;
                case 152: mask = 239; break;
                case 153: mask = 72; break;
                case 154: mask = 204; break;
                case 155: mask = 77; break;
                case 156: mask = 159; break;
                case 157: mask = 15; break;
                case 158: mask = 219; break;
                case 159: mask = 106; break;
                case 160: mask = 99; break;
                case 161: mask = 203; break;
                case 162: mask = 117; break;
                case 163: mask = 58; break;
                case 164: mask = 214; break;
                case 165: mask = 176; break;
                case 166: mask = 208; break;
                case 167: mask = 224; break;
                case 168: mask = 36; break;
                case 169: mask = 248; break;
                case 170: mask = 107; break;
                case 171: mask = 115; break;
                case 172: mask = 215; break;
                case 173: mask = 13; break;
                case 174: mask = 195; break;
                case 175: mask = 74; break;
                case 176: mask = 171; break;
                case 177: mask = 163; break;
                case 178: mask = 142; break;
                case 179: mask = 244; break;
                case 180: mask = 52; break;
                case 181: mask = 93; break;
                case 182: mask = 173; break;
                case 183: mask = 24; break;
                case 184: mask = 84; break;
                case 185: mask = 181; break;
                case 186: mask = 229; break;
                case 187: mask = 27; break;
                case 188: mask = 132; break;
                case 189: mask = 88; break;
                case 190: mask = 202; break;
                case 191: mask = 247; break;
                case 192: mask = 89; break;
                case 193: mask = 47; break;
                case 194: mask = 79; break;
                case 195: mask = 206; break;
                case 196: mask = 28; break;
                case 197: mask = 188; break;
                case 198: mask = 161; break;
                case 199: mask = 200; break;
                case 200: mask = 2; break;
                case 201: mask = 56; break;
                case 202: mask = 235; break;
                case 203: mask = 237; break;
                case 204: mask = 38; break;
                case 205: mask = 69; break;
                case 206: mask = 57; break;
                case 207: mask = 222; break;
                case 208: mask = 97; break;
                case 209: mask = 194; break;
                case 210: mask = 211; break;
                case 211: mask = 70; break;
                case 212: mask = 230; break;
                case 213: mask = 249; break;
                case 214: mask = 83; break;
                case 215: mask = 43; break;
                case 216: mask = 78; break;
                case 217: mask = 100; break;
                case 218: mask = 113; break;
                case 219: mask = 246; break;
                case 220: mask = 199; break;
                case 221: mask = 81; break;
                case 222: mask = 95; break;
                case 223: mask = 35; break;
                case 224: mask = 212; break;
                case 225: mask = 54; break;
                case 226: mask = 189; break;
                case 227: mask = 192; break;
                case 228: mask = 37; break;
                case 229: mask = 9; break;
                case 230: mask = 60; break;
                case 231: mask = 177; break;
                case 232: mask = 182; break;
                case 233: mask = 140; break;
                case 234: mask = 109; break;
                case 235: mask = 151; break;
                case 236: mask = 82; break;
                case 237: mask = 210; break;
                case 238: mask = 119; break;
                case 239: mask = 39; break;
                case 240: mask = 223; break;
                case 241: mask = 75; break;
                case 242: mask = 125; break;
                case 243: mask = 137; break;
                case 244: mask = 104; break;
                case 245: mask = 86; break;
                case 246: mask = 185; break;
                case 247: mask = 145; break;
                case 248: mask = 146; break;
                case 249: mask = 90; break;
                case 250: mask = 29; break;
                case 251: mask = 1; break;
                case 252: mask = 46; break;
                case 253: mask = 164; break;
                case 254: mask = 166; break;
                default: mask = 31; break;
            }
            // Subtraction modulo 256: if the low byte of seed were 10 and the mask 30, the key
            // would be 10 - 30 + 256 = 236.
            int evenKey = (seed & 0xff) - mask;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The odd key is derived in the same way from the second byte of seed.
            int oddKey = ((seed & 0xffff) >>> 8) - mask;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions run separate key chains, so every character depends on the
            // decoded characters before it at the same parity.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    // The key is rotated right by 3 within 8 bits and then XORed with the
                    // character just decoded, which sets the key for the next even position.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            // Interned and cached, so repeated calls with the same id return the same instance.
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }

}
