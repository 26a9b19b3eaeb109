/*
 * Orders client requests that carry per-key sequence numbers for one session before they reach a
 * RequestHandler. handleRequest is the entry point: under the instance monitor it finds or creates
 * the per-key RequestState, rejects obsolete or duplicate numbers, and either dispatches the next
 * expected request at once or parks it in the state's queue with a deadline. Serialized requests
 * are queued by enqueue and released one at a time by dequeueNext, which skips gaps whose deadline
 * has passed. Other sequenced requests go through tryAcceptInOrder and drainQueue, which only
 * advance the counter. Skipped numbers are reported to the handler through sendRange, and the
 * static access methods let other classes in the package reach private members.
 */
package com.soldanor.buffer2;

import com.soldanor.adapters.metadata.AdapterException;
import com.soldanor.adapters.metadata.AdapterRejectedException;
import com.soldanor.adapters.metadata.ExecutorProvider;
import com.soldanor.adapters.metadata.MessagePolicy;
import com.soldanor.init.Config;
import com.soldanor.protocol.ClientRequest;
import com.soldanor.protocol.Outcome;
import com.soldanor.protocol.errors.RequestException;
import com.soldanor.init.ServerException;
import com.soldanor.metadata.bridge.AdapterSetContext;
import com.soldanor.transport.config.RequestHandler;
import com.soldanor.subscription.ItemDescriptor;
import com.soldanor.util.concurrent.TaskScheduler;
import com.soldanor.values.session.TransportBase;
import com.soldanor.connection.Logger;
import com.soldanor.connection.LoggerFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Each instance serves the ItemDescriptor passed to its constructor. All mutable per-key state is
 * guarded by synchronized (this), while the string table, timer and retry delay are static and
 * shared by every instance.
 */
public class SequencedRequestSender {

    /**
     * Packed string table filled by the static initializer; decodeString turns entry k into
     * readable text on demand.
     */
    private static final String[] encodedStrings;
    /**
     * Cache of decodeString results, indexed like encodedStrings.
     */
    private static final String[] decodedStrings;

    /**
     * Factory whose wrap method decorates each incoming request's logger in handleRequest, and the
     * message logger in sendMessage when the message is urgent.
     */
    private static final LoggerFactory encoder;

    /**
     * Shared by every instance: the drain and send tasks of all senders run on this one scheduler.
     */
    private static TaskScheduler          timer;

    /**
     * Upper bound in milliseconds on how long a queued request waits for missing predecessors. It
     * is also the retry delay after a send error and, halved, the drain polling period.
     */
    private static long                   retryDelayMillis;

    static {
        // unpacks the encoded string table: two blocks of length-prefixed chunks
        String[] strings = new String[43];
        // Running state of the unpacking loop: count is the next free slot in strings, s is the
        // packed text of the current block, c is the length of the next chunk, mask is the block's
        // key, and p is the position of the length character.
        int count = 0;
        String s = "";
        int l = s.length();
        char c = '\u0014';
        int mask = 72;
        boolean secondBlock = false;
        int p = -1;
        // Each pass takes one chunk. The body ends either by reading the next chunk length or by
        // switching to the second block.
        while (l > 0) {
            p++;
            // p was just moved past the length character, so the chunk is the c characters that
            // follow it.
            char[] chars = s.substring(p, p + c).toCharArray();
            int index = 0;
            do {
                int salt;
                // Each character is XORed with the block mask combined with a salt that repeats
                // every seven positions, so position 7 uses the same salt as position 0.
                switch (index % 7) {
                    case 0:
                        salt = 6;
                        break;
                    case 1:
                        salt = 113;
                        break;
                    case 2:
                        salt = 98;
                        break;
                    case 3:
                        salt = 100;
                        break;
                    case 4:
                        salt = 81;
                        break;
                    case 5:
                        salt = 52;
                        break;
                    default:
                        salt = 5;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (mask ^ salt));
                index++;
            } while (index < chars.length);
            // Interned so that identical strings share one instance.
            strings[count++] = new String(chars).intern();
            // Skip over the chunk. If text remains, the character found there is the length of the
            // next chunk.
            p += c;
            if (p < l) {
                c = s.charAt(p);
                continue;
            }
            // When the first block runs out, the loop switches once to the second block, with its
            // own first length, mask and restart position. After the second block the loop ends.
            if (secondBlock) {
                break;
            }
            s = "";
            l = s.length();
            c = '\u001b';
            mask = 61;
            secondBlock = true;
            p = -1;
        }
        encodedStrings = strings;
        decodedStrings = new String[43];
        java.util.Arrays.fill(decodedStrings, "");

        // The scheduler and the logger factory are named with strings from the table, so they are
        // built only after both arrays are in place.
        timer = new TaskScheduler(decodeString(-1828, 31673));
        encoder = Logger.getFactory(decodeString(-1806, -196));

        // default: 30 seconds
        retryDelayMillis = Config.getLong(decodeString(-1837, 24735), 30000L);
    }

    /**
     * Session descriptor that supplies the metadata for the executor, and the message policy and
     * session id used by sendMessage.
     */
    private final ItemDescriptor              session;

    /**
     * Executor chosen by ExecutorProvider for this session's metadata. Requests that may proceed
     * are handed to it through dispatch rather than run on the caller's thread.
     */
    private final TransportBase               taskRunner;

    /**
     * Set by the first handleRequest call and then kept, even if later calls pass another handler.
     * describeKey, sendRange, sendRequest and onSendError dereference it, so they rely on
     * handleRequest having run first.
     */
    private RequestHandler                    connection;

    /**
     * Per-key ordering state. It is created lazily by getOrCreateState and used only inside
     * handleRequest's synchronized block.
     */
    private HashMap<String, RequestState>     stateByKey;

    /**
     * Resolves the executor once, at construction, from the session's metadata.
     */
    public SequencedRequestSender(ItemDescriptor session) {
        this.session = session;

        AdapterSetContext metadata = session.getMetadata();
        this.taskRunner = ExecutorProvider.getInstance().getExecutor(metadata);
    }

    /**
     * Looks up the state for a key, creating the map and the entry on first use. count holds the
     * last sequence number accounted for, so the next expected number is count + 1. A new urgent
     * key starts at -1 and expects 0; any other key starts at 0 and expects 1. The caller must
     * hold the monitor.
     */
    private RequestState getOrCreateState(String key, boolean urgent) {
        if (stateByKey == null) {
            stateByKey = new HashMap<String, RequestState>();
        }

        RequestState state = stateByKey.get(key);
        if (state == null) {
            state = new RequestState(null);
            state.key = key;
            state.count = urgent ? -1 : 0;
            stateByKey.put(key, state);
        }

        return state;
    }

    /**
     * Entry point for one client request. It throws RequestException with OBSOLETE when the number
     * is below the key's counter. It throws DUPLICATE when the number equals the counter, is
     * already being processed or is already queued. Otherwise the request is dispatched or queued.
     * Example with count 4: number 3 is obsolete, 4 is a duplicate, 5 may run now, and 7 waits for
     * 5 and 6.
     */
    public void handleRequest(ClientRequest r, Long timeout, boolean urgent, RequestHandler conn)
            throws RequestException {
        // The wrapped logger replaces the request's own, so later log lines for this request go
        // through it, including those written from the queued and timed paths.
        Logger logger = encoder.wrap(r.logger);
        r.logger = logger;

        // Every state change below happens under the instance monitor, which dequeueNext and
        // onSendError also take.
        synchronized (this) {
            if (connection == null) {
                connection = conn;
            }

            // The starting counter of a new key is chosen from the request's own isUrgent flag.
            RequestState state = getOrCreateState(r.getKey(), r.isUrgent());

            Integer rid = r.getSequence();

            // Serialized requests reach the handler one at a time per key, in sequence order.
            if (r.isSerialized()) {

                // Serialized requests must carry a sequence number, because the comparisons below
                // unbox rid.
                assert rid != null;

                if (rid < state.count) {
                    logger.warn(decodeString(-1821, 28460)
                            + describeKey(state.key, rid) + decodeString(-1807, -15672));
                    throw new RequestException(decodeString(-1811, -27997),
                            Outcome.OBSOLETE);
                }

                if (rid == state.count) {
                    logger.warn(decodeString(-1794, 28473)
                            + describeKey(state.key, rid) + decodeString(-1819, -17309));
                    throw new RequestException(decodeString(-1817, 32255),
                            Outcome.DUPLICATE);
                }

                // This is the next expected number and nothing is in flight. closed marks the key
                // busy, and active marks number count + 1 as being processed. A repeat of this
                // number is therefore rejected as a duplicate until dequeueNext advances the
                // counter.
                if (rid == state.count + 1 && !state.closed) {

                    /*
                     * the exchange can proceed immediately
                     */
                    state.closed = true;
                    state.active = true;

                    // UpdateTarget runs on the session executor, not on the calling thread.
                    taskRunner.dispatch(new UpdateTarget(this, r, state, urgent,
                            decodeString(-1796, 6400)));

                } else {

                    // Here rid equals count + 1 only if the key is busy. If that number is itself
                    // being processed the request is a repeat; otherwise it falls through and is
                    // queued.
                    if (rid <= state.count + 1) {
                        assert rid == state.count + 1 && state.closed;

                        if (state.active) {
                            // the expected request is already being processed
                            logger.warn(decodeString(-1813, 22676)
                                    + describeKey(state.key, rid)
                                    + decodeString(-1820, 1541));

                            throw new RequestException(decodeString(-1830, -10787),
                                    Outcome.DUPLICATE);
                        }
                    }

                    // Normalizes the wait: a missing or negative timeout becomes retryDelayMillis,
                    // and a larger one is capped to it. With the 30000 ms default, a requested
                    // 60000 ms becomes 30000 ms and 10000 ms stays as it is.
                    if (timeout == null) {
                        timeout = retryDelayMillis;
                    } else if (timeout > retryDelayMillis) {
                        logger.debug(decodeString(-1823, 24034) + timeout
                                + decodeString(-1826, -13015) + describeKey(state.key, rid)
                                + decodeString(-1839, -1980) + retryDelayMillis
                                + decodeString(-1824, 23701));
                        timeout = retryDelayMillis;
                    } else if (timeout < 0) {
                        timeout = retryDelayMillis;
                    }

                    // enqueue fails only when the same number is already queued. Each accepted
                    // request gets its own timer task after its timeout, and the log level depends
                    // on whether the key is currently busy.
                    if (enqueue(r, state, urgent, timeout)) {
                        scheduleSend(state, timeout);
                        if (!state.closed) {
                            logger.info(decodeString(-1831, 17733)
                                    + describeKey(state.key, rid) +
                                    decodeString(-1812, -9886) + timeout
                                    + decodeString(-1801, 22575));
                        } else {
                            logger.debug(decodeString(-1816, 24363)
                                    + describeKey(state.key, rid) + decodeString(-1802, -13822)
                                    + timeout + decodeString(-1801, 22575));
                        }
                    } else {
                        logger.warn(decodeString(-1813, 22676)
                                + describeKey(state.key, rid)
                                + decodeString(-1800, 20515));

                        throw new RequestException(decodeString(-1830, -10787),
                                Outcome.DUPLICATE);
                    }

                }

            } else {

                // Non-serialized requests are dispatched right away. A sequence number, if
                // present, only feeds the gap tracking below.
                if (rid != null) {

                    // Same obsolete and duplicate rules as in the serialized branch.
                    if (rid < state.count) {
                        logger.warn(decodeString(-1822, -28754)
                                + describeKey(state.key, rid) + decodeString(-1803, 30262));
                        throw new RequestException(decodeString(-1829, 11334),
                                Outcome.OBSOLETE);
                    }

                    if (rid == state.count) {
                        logger.warn(decodeString(-1813, 22676)
                                + describeKey(state.key, rid) + decodeString(-1805, 24050));
                        throw new RequestException(decodeString(-1830, -10787),
                                Outcome.DUPLICATE);
                    }

                    // tryAcceptInOrder either advances the counter or records the number in the
                    // key's queue. false means the number is already recorded.
                    if (!tryAcceptInOrder(r, state)) {
                        logger.warn(decodeString(-1813, 22676)
                                + describeKey(state.key, rid) + decodeString(-1827, -24770));
                        throw new RequestException(decodeString(-1830, -10787),
                                Outcome.DUPLICATE);
                    }

                    // Reports gaps whose deadlines have passed and, if numbers are still pending,
                    // arms a drain timer.
                    scheduleDrain(state);

                }

                // Reached for every non-serialized request that was not rejected, with or without
                // a sequence number.
                taskRunner.dispatch(new SessionOpener(this, r, urgent));
            }

        }
    }

    /**
     * Inserts a serialized request into the key's queue, which is kept in ascending order so that
     * dequeueNext can take the first item. The stored timestamp is an absolute deadline, now plus
     * timeout. It returns false and leaves the queue unchanged when an item with the same number
     * is already queued. The caller must hold the monitor.
     */
    private static boolean enqueue(ClientRequest r, RequestState state, boolean urgent, long timeout) {
        assert r.getSequence() != null;

        int rid = r.getSequence();

        // The only numbers that may be queued are those beyond the next expected one, or the next
        // one itself while the key is busy.
        assert rid > state.count + 1 || (rid == state.count + 1 && state.closed);

        if (RequestState.getItems(state) == null) {
            RequestState.setItems(state, new LinkedList<>());
        }

        QueuedRequest item = new QueuedRequest(null);
        item.request = r;
        item.urgent = urgent;
        item.timestamp = System.currentTimeMillis() + timeout;

        // the queue is kept in ascending order of sequence number
        if (RequestState.getItems(state).isEmpty()) {
            RequestState.getItems(state).add(item);
        } else {
            // Fast path: a number above the current maximum is appended without a scan. Example
            // with queue 6, 9: rid 12 is appended, while rid 7 is found by the scan and goes
            // between 6 and 9.
            QueuedRequest last = (QueuedRequest) RequestState.getItems(state).getLast();
            if (last.getRequestId() < rid) {
                RequestState.getItems(state).addLast(item);
            } else {
                ListIterator<QueuedRequest> i = RequestState.getItems(state).listIterator();
                boolean isLast = false;
                // Scans from the front until it finds an equal number (a duplicate) or the first
                // larger one. Stepping back with previous makes add insert before that larger
                // item.
                while (!isLast && i.hasNext()) {
                    QueuedRequest toCompare = i.next();
                    if (toCompare.getRequestId() == rid) {
                        return false;
                    } else if (toCompare.getRequestId() > rid) {
                        i.previous();
                        isLast = true;
                    }
                }
                // If no larger item was found, the iterator is at the end and the item is
                // appended.
                i.add(item);
            }
        }

        return true;
    }

    /**
     * Handles a non-serialized sequenced request. When it is the next expected number and nothing
     * is pending, it just advances the counter. Otherwise it queues a new ClientRequest built from
     * the key, flags, sequence number and logger, with null as the first argument. It returns
     * false for a number already queued. The caller must hold the monitor.
     */
    private static boolean tryAcceptInOrder(ClientRequest r, RequestState state) {
        assert r.getSequence() != null;

        int rid = r.getSequence();

        if (RequestState.getItems(state) == null) {
            RequestState.setItems(state, new LinkedList<>());
        }

        // Example with count 4 and an empty queue: number 5 sets count to 5. If 7 is already
        // waiting, number 5 is queued instead, because the queue is not empty.
        if (rid == state.count + 1 && RequestState.getItems(state).isEmpty()) {
            state.count++;
            return true;
        }

        QueuedRequest wrapped = new QueuedRequest(null);
        wrapped.request = new ClientRequest(null, r.getKey(), r.isSerialized(),
                r.getSequence(), r.isUrgent(), r.logger);
        // The deadline starts at now plus retryDelayMillis and can only be lowered in the loop
        // below.
        wrapped.timestamp = System.currentTimeMillis() + retryDelayMillis;

        // the queue is sorted backwards according to the request sequence number.
        // The last item corresponds to the smallest sequence number
        ListIterator<QueuedRequest> i = RequestState.getItems(state).listIterator();
        // The walk goes from the front, which holds the largest numbers, and stops at the first
        // smaller number, so the new item goes just before it.
        while (i.hasNext()) {
            QueuedRequest toCompare = i.next();
            if (toCompare.getRequestId() == rid) {
                return false;
            } else if (toCompare.getRequestId() < rid) {
                i.previous();
                break;
            }

            // the new item must not expire later than the larger ones before it
            if (toCompare.timestamp < wrapped.timestamp) {
                wrapped.timestamp = toCompare.timestamp;
            }
        }
        i.add(wrapped);

        return true;
    }

    /**
     * Processes the queue from the tail. Each expired item reports the numbers between the counter
     * and itself as lost and moves the counter to its own number; the first unexpired item stops
     * the pass. Returns true only when the queue was emptied. Example: with count 2 and tail 5
     * expired, numbers 3 and 4 are reported and count becomes 5.
     */
    private boolean drainQueue(RequestState state) {

        // One timestamp serves the whole pass, so items that expire during it wait for the next
        // pass.
        long now = System.currentTimeMillis();

        while (!RequestState.getItems(state).isEmpty()) {
            // getLast is the smallest number, because tryAcceptInOrder keeps this queue in
            // descending order.
            QueuedRequest item = (QueuedRequest) RequestState.getItems(state).getLast();
            if (item.timestamp < now) {
                // expired: report the gap and move the counter forward
                sendRange(state.key, item.getRequestId(), state.count + 1, item.request.logger);

                RequestState.getItems(state).removeLast();
                state.count = item.getRequestId();

            } else {
                // no timeout expired
                return false;
            }
        }

        // flushed everything: not waiting anymore
        return true;
    }

    /**
     * On this path closed means a drain timer is pending for the key. It is checked before arming
     * and set when the task is armed, so a call made while it is set arms nothing. The task fires
     * after half the retry delay, which is 15000 ms with the 30000 ms default.
     */
    private void scheduleDrain(RequestState state) {
        if (!drainQueue(state)) {
            if (!state.closed) {
                timer.schedule(new DrainTask(this, state), retryDelayMillis / 2L);
                state.closed = true;
            }
        }
    }

    /**
     * Each call arms a separate SendTask for the key, so several may be pending at once.
     */
    private void scheduleSend(RequestState state, long timeout) {
        timer.schedule(new SendTask(this, state), timeout);
    }

    /**
     * Recovers after the in-flight request failed to send. The failed number is counted as done so
     * the key does not stall, both flags are cleared, and a new attempt is scheduled after
     * retryDelayMillis. active is cleared together with the increment, so dequeueNext does not
     * count the same number again. The error is logged before the monitor is taken.
     */
    private void onSendError(RequestState state, Throwable t) {
        connection.getSession().getLogger().error(decodeString(-1808, -15363), t);

        synchronized (this) {
            assert state.closed;
            state.closed = false;
            state.active = false;
            state.count++;
            scheduleSend(state, retryDelayMillis);
        }
    }

    /**
     * Releases the next queued serialized request for the key. It returns null and clears closed
     * when there is none, or when the first one must still wait. The request that was in flight,
     * if any, is counted as done first. Expects the key to be marked busy on entry.
     */
    private QueuedRequest dequeueNext(RequestState state) {

        QueuedRequest item;
        int rid;

        synchronized (this) {
            assert state.closed;

            // Example: with count 4 and number 5 active, count becomes 5, so the next expected
            // number is 6.
            if (state.active) {
                state.count++;
                state.active = false;
            }

            if (RequestState.getItems(state) == null) {
                state.closed = false;
                return null;
            }

            // An emptied queue is dropped, so enqueue creates a new list next time.
            if (RequestState.getItems(state).isEmpty()) {
                RequestState.setItems(state, null);
                state.closed = false;
                return null;

            }

            // getFirst is the smallest number, because enqueue keeps this queue in ascending
            // order.
            item = (QueuedRequest) RequestState.getItems(state).getFirst();
            rid = state.count + 1;

            // requests before the expected sequence number are never inserted in the queue
            assert item.getRequestId() >= rid;

            // The first item is ahead of the expected number. Before its deadline the key is
            // released to wait; after it the missing numbers are given up on. Example: with count
            // 4 and first item 7 expired, count becomes 6 and numbers 5 and 6 are reported below.
            if (item.getRequestId() > rid) {
                if (item.timestamp > System.currentTimeMillis()) {
                    state.closed = false;
                    return null;
                } else {
                    // stop waiting for the missing requests
                    state.count = item.getRequestId() - 1;
                }
            }

            assert item.getRequestId() == state.count + 1;

            // The item is taken and marked active while the key stays busy, so a concurrent
            // handleRequest for its number sees a duplicate.
            RequestState.getItems(state).removeFirst();
            assert state.closed;
            state.active = true;
        }

        // rid still holds the expected number from before any skip, so sendRange reports exactly
        // the numbers jumped over. With no gap, to equals from and nothing is reported. This runs
        // after the monitor is released.
        sendRange(state.key, item.getRequestId(), rid, item.request.logger);

        return item;
    }

    /**
     * Reports the numbers from from up to, but not including, to as lost. A single number is
     * reported under that number with Outcome.LOST. A run is reported once, under its last number,
     * with Outcome.forLost(lost). Example: from 5 and to 8 reports 5 to 7 as one entry keyed 7
     * with count 3. Nothing is sent when to is not above from.
     */
    private void sendRange(String key, int to, int from, Logger logger) {
        int lost = to - from;
        if (lost > 0) {
            if (lost == 1) {
                logger
                        .warn(decodeString(-1818, 15665) + describeKey(key, from)
                                + decodeString(-1799, -18009));
                connection.reportLost(key, from, Outcome.LOST);
            } else {
                logger.warn(decodeString(-1809, 17540) + describeKey(key, from)
                        + decodeString(-1832, -28731) + describeKey(key, to - 1)
                        + decodeString(-1838, 6347));
                connection.reportLost(key, to - 1, Outcome.forLost(lost));
            }
        }
    }

    /**
     * Submits a request to the handler. Urgent requests, which must have a sequence number, go
     * through submitSequenced; others go through submit and get a StatusNotifier. Both get a
     * ReplyListener carrying the label, key, number and urgency. A ServerException is not
     * rethrown: it is logged, and a TableRequest built from the session id with a null result is
     * returned instead.
     */
    private TableRequest sendRequest(ClientRequest request, boolean urgent, String requestLabel)
            throws AdapterRejectedException, AdapterException {
        final Logger logger = request.logger;
        final String key = request.getKey();
        final Integer id = request.getSequence();

        try {
            logger.debug(decodeString(-1825, 5006) + requestLabel
                    + decodeString(-1814, 1343) + describeKey(key, id));

            final TableRequest command;
            if (urgent) {
                assert id != null;
                command = connection.submitSequenced(request);
            } else {
                command = connection.submit(request);
                command.addStatusListener(new StatusNotifier(this, command, logger));
            }

            command.addReplyListener(new ReplyListener(this, command, logger, requestLabel,
                    key, id, urgent));

            return command;

        } catch (ServerException e) {
            logger.info(decodeString(-1815, 18700) + requestLabel
                    + decodeString(-1795, -21662) + describeKey(key, id)
                    + decodeString(-1804, -14723) + e.getMessage() + "");

            TableRequest respInfo = new TableRequest(connection.getSession().getId());
            respInfo.setResult(null);

            return respInfo;
        }
    }

    /**
     * Sends a message body through the session's MessagePolicy under the given sequence. The
     * TableRequest created here is both returned and passed to the MessageCallback, so the caller
     * and the callback share one object.
     */
    public TableRequest sendMessage(ClientRequest msg, final String sequence, boolean urgent)
            throws AdapterException {

        // Only urgent messages get the wrapped logger; others log through the message's own
        // logger.
        Logger logger = (urgent ? encoder.wrap(msg.logger) : msg.logger);
        MessagePolicy policy = session.getMessagePolicy();
        // The guard avoids building the abbreviated text, at most 1000 characters, when debug
        // logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(decodeString(-1797, -5708) + msg.getMessage().abbreviate(1000));
        }

        final TableRequest respInfo = new TableRequest(sequence);
        MessageCallback callback = new MessageCallback(this, respInfo, logger);

        policy.send(session.getSessionId(), sequence, msg.getMessage().getBody(),
                callback);

        return respInfo;
    }

    /**
     * Builds the key-and-session part of log messages. An empty key shows only the number, which
     * must then be present; a missing number shows only the key.
     */
    private String describeKey(String key, Integer id) {
        String sessionId = connection.getSession().getId();
        if (key.length() == 0) {
            assert id != null;
            return id + decodeString(-1793, -3388) + sessionId;
        }

        if (id != null) {
            return key + "" + id + decodeString(-1810, 16730)
                    + sessionId;
        }

        return key + decodeString(-1798, -7466) + sessionId;
    }

    /**
     * Package-level bridges that let other classes in this package reach private members. Each
     * forwards to the matching member with no extra logic.
     */
    static TableRequest accessSendRequest(SequencedRequestSender sender, ClientRequest request,
            boolean urgent, String requestLabel) throws AdapterRejectedException, AdapterException {
        return sender.sendRequest(request, urgent, requestLabel);
    }

    static void accessScheduleDrain(SequencedRequestSender sender, RequestState state) {
        sender.scheduleDrain(state);
    }

    static RequestHandler accessConnection(SequencedRequestSender sender) {
        return sender.connection;
    }

    static QueuedRequest accessDequeueNext(SequencedRequestSender sender, RequestState state) {
        return sender.dequeueNext(state);
    }

    static void accessSendError(SequencedRequestSender sender, RequestState state, Throwable t) {
        sender.onSendError(state, t);
    }

    static TransportBase accessTaskRunner(SequencedRequestSender sender) {
        return sender.taskRunner;
    }

    static String accessDescribeKey(SequencedRequestSender sender, String key, Integer id) {
        return sender.describeKey(key, id);
    }

    static ItemDescriptor accessSession(SequencedRequestSender sender) {
        return sender.session;
    }

    /**
     * Returns entry k of the string table as text and caches the result. k comes from i by XOR
     * with a fixed mask, keeping the low 16 bits, and v supplies the two byte keys.
     */
    private static String decodeString(int i, int v) {
        int k = (i ^ 0xfffff8fb) & 0xffff;
        if (decodedStrings[k] == null) {
            char[] c = encodedStrings[k].toCharArray();
            int m;
            // The first character of the stored entry selects one byte from a fixed table of 256
            // values.
            switch ((int) c[0] & 0xFF) {
                case 0:
                    m = 34;
                    break;
                case 1:
                    m = 188;
                    break;
                case 2:
                    m = 70;
                    break;
                case 3:
                    m = 190;
                    break;
                case 4:
                    m = 19;
                    break;
                case 5:
                    m = 174;
                    break;
                case 6:
                    m = 168;
                    break;
                case 7:
                    m = 115;
                    break;
                case 8:
                    m = 236;
                    break;
                case 9:
                    m = 1;
                    break;
                case 10:
                    m = 172;
                    break;
                case 11:
                    m = 173;
                    break;
                case 12:
                    m = 3;
                    break;
                case 13:
                    m = 33;
                    break;
                case 14:
                    m = 2;
                    break;
                case 15:
                    m = 166;
                    break;
                case 16:
                    m = 58;
                    break;
                case 17:
                    m = 96;
                    break;
                case 18:
                    m = 64;
                    break;
                case 19:
                    m = 17;
                    break;
                case 20:
                    m = 242;
                    break;
                case 21:
                    m = 71;
                    break;
                case 22:
                    m = 31;
                    break;
                case 23:
                    m = 178;
                    break;
                case 24:
                    m = 252;
                    break;
                case 25:
                    m = 35;
                    break;
                case 26:
                    m = 87;
                    break;
                case 27:
                    m = 196;
                    break;
                case 28:
                    m = 8;
                    break;
                case 29:
                    m = 136;
                    break;
                case 30:
                    m = 225;
                    break;
                case 31:
                    m = 193;
                    break;
                case 32:
                    m = 57;
                    break;
                case 33:
                    m = 213;
                    break;
                case 34:
                    m = 222;
                    break;
                case 35:
                    m = 60;
                    break;
                case 36:
                    m = 194;
                    break;
                case 37:
                    m = 133;
                    break;
                case 38:
                    m = 149;
                    break;
                case 39:
                    m = 42;
                    break;
                case 40:
                    m = 16;
                    break;
                case 41:
                    m = 94;
                    break;
                case 42:
                    m = 88;
                    break;
                case 43:
                    m = 99;
                    break;
                case 44:
                    m = 126;
                    break;
                case 45:
                    m = 77;
                    break;
                case 46:
                    m = 229;
                    break;
                case 47:
                    m = 223;
                    break;
                case 48:
                    m = 228;
                    break;
                case 49:
                    m = 248;
                    break;
                case 50:
                    m = 162;
                    break;
                case 51:
                    m = 170;
                    break;
                case 52:
                    m = 11;
                    break;
                case 53:
                    m = 141;
                    break;
                case 54:
                    m = 247;
                    break;
                case 55:
                    m = 107;
                    break;
                case 56:
                    m = 110;
                    break;
                case 57:
                    m = 197;
                    break;
                case 58:
                    m = 243;
                    break;
                case 59:
                    m = 234;
                    break;
                case 60:
                    m = 160;
                    break;
                case 61:
                    m = 112;
                    break;
                case 62:
                    m = 139;
                    break;
                case 63:
                    m = 78;
                    break;
                case 64:
                    m = 0;
                    break;
                case 65:
                    m = 75;
                    break;
                case 66:
                    m = 158;
                    break;
                case 67:
                    m = 145;
                    break;
                case 68:
                    m = 183;
                    break;
                case 69:
                    m = 254;
                    break;
                case 70:
                    m = 43;
                    break;
                case 71:
                    m = 69;
                    break;
                case 72:
                    m = 244;
                    break;
                case 73:
                    m = 20;
                    break;
                case 74:
                    m = 63;
                    break;
                case 75:
                    m = 52;
                    break;
                case 76:
                    m = 232;
                    break;
                case 77:
                    m = 161;
                    break;
                case 78:
                    m = 36;
                    break;
                case 79:
                    m = 179;
                    break;
                case 80:
                    m = 7;
                    break;
                case 81:
                    m = 138;
                    break;
                case 82:
                    m = 137;
                    break;
                case 83:
                    m = 249;
                    break;
                case 84:
                    m = 39;
                    break;
                case 85:
                    m = 86;
                    break;
                case 86:
                    m = 171;
                    break;
                case 87:
                    m = 181;
                    break;
                case 88:
                    m = 74;
                    break;
                case 89:
                    m = 235;
                    break;
                case 90:
                    m = 46;
                    break;
                case 91:
                    m = 82;
                    break;
                case 92:
                    m = 72;
                    break;
                case 93:
                    m = 231;
                    break;
                case 94:
                    m = 101;
                    break;
                case 95:
                    m = 24;
                    break;
                case 96:
                    m = 103;
                    break;
                case 97:
                    m = 41;
                    break;
                case 98:
                    m = 192;
                    break;
                case 99:
                    m = 67;
                    break;
                case 100:
                    m = 128;
                    break;
                case 101:
                    m = 169;
                    break;
                case 102:
                    m = 18;
                    break;
                case 103:
                    m = 219;
                    break;
                case 104:
                    m = 221;
                    break;
                case 105:
                    m = 14;
                    break;
                case 106:
                    m = 114;
                    break;
                case 107:
                    m = 255;
                    break;
                case 108:
                    m = 134;
                    break;
                case 109:
                    m = 53;
                    break;
                case 110:
                    m = 186;
                    break;
                case 111:
                    m = 165;
                    break;
                case 112:
                    m = 121;
                    break;
                case 113:
                    m = 40;
                    break;
                case 114:
                    m = 124;
                    break;
                case 115:
                    m = 155;
                    break;
                case 116:
                    m = 217;
                    break;
                case 117:
                    m = 4;
                    break;
                case 118:
                    m = 182;
                    break;
                case 119:
                    m = 100;
                    break;
                case 120:
                    m = 212;
                    break;
                case 121:
                    m = 119;
                    break;
                case 122:
                    m = 233;
                    break;
                case 123:
                    m = 205;
                    break;
                case 124:
                    m = 92;
                    break;
                case 125:
                    m = 211;
                    break;
                case 126:
                    m = 224;
                    break;
                case 127:
                    m = 62;
                    break;
                case 128:
                    m = 81;
                    break;
                case 129:
                    m = 15;
                    break;
                case 130:
                    m = 135;
                    break;
                case 131:
                    m = 201;
                    break;
                case 132:
                    m = 6;
                    break;
                case 133:
                    m = 113;
                    break;
                case 134:
                    m = 125;
                    break;
                case 135:
                    m = 156;
                    break;
                case 136:
                    m = 142;
                    break;
                case 137:
                    m = 195;
                    break;
                case 138:
                    m = 199;
                    break;
                case 139:
                    m = 5;
                    break;
                case 140:
                    m = 49;
                    break;
                case 141:
                    m = 22;
                    break;
                case 142:
                    m = 68;
                    break;
                case 143:
                    m = 105;
                    break;
                case 144:
                    m = 200;
                    break;
                case 145:
                    m = 123;
                    break;
                case 146:
                    m = 90;
                    break;
                case 147:
                    m = 91;
                    break;
                case 148:
                    m = 204;
                    break;
                case 149:
                    m = 226;
                    break;
                case 150:
                    m = 131;
                    break;
                case 151:
                    m = 159;
                    break;
                case 152:
                    m = 56;
                    break;
                case 153:
                    m = 109;
                    break;
                case 154:
                    m = 93;
                    break;
                case 155:
                    m = 218;
                    break;
                case 156:
                    m = 108;
                    break;
                case 157:
                    m = 187;
                    break;
                case 158:
                    m = 253;
                    break;
                case 159:
                    m = 65;
                    break;
                case 160:
                    m = 238;
                    break;
                case 161:
                    m = 21;
                    break;
                case 162:
                    m = 44;
                    break;
                case 163:
                    m = 251;
                    break;
                case 164:
                    m = 37;
                    break;
                case 165:
                    m = 152;
                    break;
                case 166:
                    m = 129;
                    break;
                case 167:
                    m = 148;
                    break;
                case 168:
                    m = 38;
                    break;
                case 169:
                    m = 189;
                    break;
                case 170:
                    m = 9;
                    break;
                case 171:
                    m = 122;
                    break;
                case 172:
                    m = 216;
                    break;
                case 173:
                    m = 140;
                    break;
                case 174:
                    m = 85;
                    break;
                case 175:
                    m = 118;
                    break;
                case 176:
                    m = 66;
                    break;
                case 177:
                    m = 32;
                    break;
                case 178:
                    m = 207;
                    break;
                case 179:
                    m = 54;
                    break;
                case 180:
                    m = 202;
                    break;
                case 181:
                    m = 239;
                    break;
                case 182:
                    m = 79;
                    break;
                case 183:
                    m = 214;
                    break;
                case 184:
                    m = 48;
                    break;
                case 185:
                    m = 230;
                    break;
                case 186:
                    m = 167;
                    break;
                case 187:
                    m = 208;
                    break;
                case 188:
                    m = 146;
                    break;
                case 189:
                    m = 164;
                    break;
                case 190:
                    m = 184;
                    break;
                case 191:
                    m = 50;
                    break;
                case 192:
                    m = 117;
                    break;
                case 193:
                    m = 180;
                    break;
                case 194:
                    m = 55;
                    break;
                case 195:
                    m = 245;
                    break;
                case 196:
                    m = 206;
                    break;
                case 197:
                    m = 12;
                    break;
                case 198:
                    m = 10;
                    break;
                case 199:
                    m = 27;
                    break;
                case 200:
                    m = 132;
                    break;
                case 201:
                    m = 191;
                    break;
                case 202:
                    m = 220;
                    break;
                case 203:
                    m = 111;
                    break;
                case 204:
                    m = 13;
                    break;
                case 205:
                    m = 176;
                    break;
                case 206:
                    m = 198;
                    break;
                case 207:
                    m = 151;
                    break;
                case 208:
                    m = 51;
                    break;
                case 209:
                    m = 175;
                    break;
                case 210:
                    m = 25;
                    break;
                case 211:
                    m = 154;
                    break;
                case 212:
                    m = 30;
                    break;
                case 213:
                    m = 95;
                    break;
                case 214:
                    m = 106;
                    break;
                case 215:
                    m = 185;
                    break;
                case 216:
                    m = 80;
                    break;
                case 217:
                    m = 97;
                    break;
                case 218:
                    m = 23;
                    break;
                case 219:
                    m = 83;
                    break;
                case 220:
                    m = 104;
                    break;
                case 221:
                    m = 61;
                    break;
                case 222:
                    m = 120;
                    break;
                case 223:
                    m = 89;
                    break;
                case 224:
                    m = 227;
                    break;
                case 225:
                    m = 215;
                    break;
                case 226:
                    m = 116;
                    break;
                case 227:
                    m = 28;
                    break;
                case 228:
                    m = 26;
                    break;
                case 229:
                    m = 45;
                    break;
                case 230:
                    m = 237;
                    break;
                case 231:
                    m = 157;
                    break;
                case 232:
                    m = 150;
                    break;
                case 233:
                    m = 250;
                    break;
                case 234:
                    m = 29;
                    break;
                case 235:
                    m = 127;
                    break;
                case 236:
                    m = 84;
                    break;
                case 237:
                    m = 209;
                    break;
                case 238:
                    m = 47;
                    break;
                case 239:
                    m = 177;
                    break;
                case 240:
                    m = 210;
                    break;
                case 241:
                    m = 153;
                    break;
                case 242:
                    m = 246;
                    break;
                case 243:
                    m = 130;
                    break;
                case 244:
                    m = 203;
                    break;
                case 245:
                    m = 73;
                    break;
                case 246:
                    m = 59;
                    break;
                case 247:
                    m = 98;
                    break;
                case 248:
                    m = 147;
                    break;
                case 249:
                    m = 241;
                    break;
                case 250:
                    m = 76;
                    break;
                case 251:
                    m = 240;
                    break;
                case 252:
                    m = 143;
                    break;
                case 253:
                    m = 163;
                    break;
                case 254:
                    m = 102;
                    break;
                default:
                    m = 144;
                    break;
            }
            // Each byte of v, minus that value and wrapped into 0..255, seeds one of two running
            // keys: low for even positions and high for odd ones.
            int low = (v & 0xFF) - m;
            if (low < 0) {
                low += 256;
            }
            int high = ((v & 0xFFFF) >>> 8) - m;
            if (high < 0) {
                high += 256;
            }
            // After a character is XORed, its key is rotated right by three bits within a byte and
            // mixed with the new character. Each output therefore depends on the earlier outputs
            // at the same parity.
            for (int ic = 0; ic < c.length; ++ic) {
                if ((ic % 2) == 0) {
                    c[ic] = (char) (c[ic] ^ low);
                    low = ((low >>> 3 | low << 5) ^ c[ic]) & 0xFF;
                } else {
                    c[ic] = (char) (c[ic] ^ high);
                    high = ((high >>> 3 | high << 5) ^ c[ic]) & 0xFF;
                }
            }
            // Interned and stored, so later calls with the same k return the cached text.
            decodedStrings[k] = new String(c).intern();
        }
        return decodedStrings[k];
    }
}
