/*
 * Serves session HTTP requests: handle copies the known parameters into a map, builds a
 * RequestInfo and a ResponseSink over the response body, and dispatches on the path after PREFIX.
 * create and bind set up a controller, write their first line and then block in serve until the
 * stream connection ends, while close and the control requests write one answer line. Subscribe
 * hooks each item of a table to its data adapter through an ItemStream that throttles and encodes
 * updates onto the session. Messages go through one sender per session, and their outcomes come
 * back as stream lines.
 */
package com.soldanor.session.bind;

import com.soldanor.adapter.loader.DataListener;
import com.soldanor.buffer2.SequencedRequestSender;
import com.soldanor.buffer2.SessionEngine;
import com.soldanor.buffer2.TableRequest;
import com.soldanor.client.ClientConnection;
import com.soldanor.client.ClientStream;
import com.soldanor.client.ErrorCode;
import com.soldanor.client.errors.RequestRefusedException;
import com.soldanor.connection.Logger;
import com.soldanor.core.CoreException;
import com.soldanor.core.KeepaliveCalculator;
import com.soldanor.core.ServiceException;
import com.soldanor.diff.ThrottledSubscription;
import com.soldanor.dispatch.ItemState;
import com.soldanor.dispatch.SnapshotListener;
import com.soldanor.engine.ClientRefusedException;
import com.soldanor.engine.UpdateKind;
import com.soldanor.engine.UpdateSink;
import com.soldanor.engine.buffer2.BoundSession;
import com.soldanor.engine.subscription.ItemInfo;
import com.soldanor.engine.subscription.SubscribedItem;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.io.request.ConnectionInfo;
import com.soldanor.io.request.Context;
import com.soldanor.io.request.PackingHint;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.io.request.SendCallback;
import com.soldanor.p.text.Item;
import com.soldanor.p.text.Token;
import com.soldanor.protocol.ClientRequest;
import com.soldanor.protocol.batch.BatchEncoder;
import com.soldanor.protocol.batch.SessionWorker;
import com.soldanor.protocol.batch.StreamSession;
import com.soldanor.protocol.errors.RequestException;
import com.soldanor.query.RequestLayer;
import com.soldanor.query.items.HttpResponse;
import com.soldanor.query.items.ItemSubscription;
import com.soldanor.request.ErrorCodes;
import com.soldanor.request.SubscriptionRequest;
import com.soldanor.request.errors.SubscriptionException;
import com.soldanor.session.SessionContext2;
import com.soldanor.stream.ScenarioConfig;
import com.soldanor.subscription.ItemGroup;
import com.soldanor.subscription.ItemRef;
import com.soldanor.subscription.TableSubscription;
import com.soldanor.transport.config.RequestHandler;
import com.soldanor.values.async.Callback;
import com.soldanor.values.Snapshot;
import com.soldanor.values.session.ExpiryTimer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.TimerTask;

/**
 * The session requests over HTTP, under {@link #PREFIX}: create, bind (also a rebind, with
 * recovery) and close. The answer of a create or bind is its stream connection: the lines the
 * session writes while the connection lasts (a polling one ends with its first data).
 */
class SessionRequests implements RequestLayer.Handler {

    /**
     * handle strips this prefix and matches the rest exactly, so "/sessions/create" gives
     * "create"; any other rest is answered with 404.
     */
    static final String PREFIX = "/sessions/";
    /** First fields of the answer lines (names of the session layer's own). */
    static final String SESSION = "session";
    static final String BOUND = "bound";
    static final String ERROR = "error";

    /** The parameters the session requests read. */
    private static final String[] NAMES = {ClientStream.USER, ClientStream.ADAPTER_SET, ClientStream.MAX_FREQUENCY,
        ClientStream.POLLING, ClientStream.CONTENT_LENGTH, ClientStream.POLL_WAIT, ClientStream.KEEP_UNTIL_DATA,
        ClientStream.TIME_TO_LIVE, ClientStream.PREVIOUS_SESSION, ClientStream.REQUEST_ID, ClientStream.KEEPALIVE,
        ClientStream.CLIENT_NAME, ClientStream.STREAM_DURATION, ClientConnection.SESSION, ClientConnection.RECOVER_FROM,
        "items", "schema", "mode", "data_adapter", "table", "message", "sequence", "number"};
    /** First fields of the answers to the control requests, and of a message's outcome in the stream. */
    static final String SUBSCRIBED = "subscribed";
    static final String UNSUBSCRIBED = "unsubscribed";
    static final String MESSAGE = "msg";

    /**
     * Static, so table ids are unique across all sessions of the process; the first one is 1.
     */
    private static final AtomicInteger tableIds = new AtomicInteger();

    private static final com.soldanor.connection.LoggerFactory logs = Logger.getFactory("com.soldanor.session.stream");

    @Override
    public void handle(ItemSubscription request, HttpResponse response) throws IOException {
        // Only the names in NAMES are read; a missing one is absent from the map, so later
        // params.get calls return null for it.
        Map<String, String> params = new HashMap<>();
        for (String name : NAMES) {
            Snapshot value = request.getParameter(name);
            if (value != null) {
                params.put(name, value.asString());
            }
        }
        // With no client address, the host is null and the port is 0.
        InetSocketAddress client = request.getConnection().getClient();
        Context listener = new Context();
        listener.name = request.getConnection().getListener();
        listener.label = listener.name;
        RequestInfo info = new RequestInfo(listener, new ConnectionInfo(
            client == null ? null : client.getAddress().getHostAddress(), client == null ? 0 : client.getPort(),
            request.getQuery()));
        ResponseSink sink = new ResponseSink(info, response.getOutputStream());
        response.setContentType("text/plain", StandardCharsets.UTF_8);
        String path = request.getPath().asString().substring(PREFIX.length());
        if (path.equals("create")) {
            create(new ClientStream(params), info, sink);
        } else if (path.equals("bind")) {
            bind(new ClientConnection(params), info, sink);
        } else if (path.equals("close")) {
            close(new ClientConnection(params), sink);
        } else if (path.equals("subscribe") || path.equals("unsubscribe") || path.equals("msg")) {
            control(path, new ClientConnection(params).getSessionId(), params, sink);
        } else {
            // An unknown path gets only a 404 status; it returns before send, so nothing is
            // written into the body.
            response.getHeaders().setStatus(request.getName(), 404, "Not Found");
            return;
        }
        // Lines the branch wrote into the sink stay in its writer until this send moves them into
        // the body; for create and bind, this happens only after serve has returned.
        send(sink);
    }

    private void create(ClientStream stream, RequestInfo info, ResponseSink sink) {
        SessionContext2 cx = new SessionContext2(info, stream);
        try {
            SessionController controller = new SessionBinder2().createSession(stream, cx, sink);
            // A streaming request gets CREATE as its output kind; a polling one gets POLL.
            SessionController.pipelineOf(controller).setOutput(stream.isStream() ? ScenarioConfig.CREATE : ScenarioConfig.POLL);
            BoundSession session = SessionBinder2.getServices().engine.get(controller.getSessionId());
            // The first stream line holds, comma-separated: "session", the id, the keepalive
            // computed from the client's policy and the timing, the context's stream value and the
            // time to live. It is written through the session, not the sink.
            session.write(SESSION + "," + controller.getSessionId() + ","
                + KeepaliveCalculator.compute(cx.policy, info.getConnectionInfo(), cx.timing) + ","
                + controller.getContext().stream.value + "," + stream.getTimeToLive() + "\r\n");
            serve(controller, session, stream, sink, cx);
        } catch (ClientRefusedException e) {
            // Catch order matters: each refusal type writes its own error code's fields, and only
            // other failures are logged as warnings and answered with the generic code.
            StreamHandler.writeLine(sink, ERROR, e.getErrorCode().detail, e.getErrorCode().cause);
        } catch (RequestRefusedException e) {
            StreamHandler.writeLine(sink, ERROR, e.getErrorCode().errorCode.code, e.getMessage());
        } catch (Exception e) {
            cx.getLogger().warn("Create request failed", e);
            StreamHandler.writeLine(sink, ERROR, ErrorCode.GENERIC.code, e.getMessage());
        }
    }

    private void bind(ClientConnection connection, RequestInfo info, ResponseSink sink) {
        SessionContext2 cx = new SessionContext2(info, connection);
        try {
            SessionController controller = new SessionBinder2().attachSession(connection.getSessionId(), connection, cx, sink);
            // A streaming bind sets no output kind (null); a polling one gets POLL.
            SessionController.pipelineOf(controller).setOutput(connection.isStream() ? null : ScenarioConfig.POLL);
            BoundSession session = SessionBinder2.getServices().engine.get(controller.getSessionId());
            // recover tries to resume from the client's offset; either way a line reports the
            // outcome, and serve follows.
            if (!session.recover(connection.getOffset())) {
                StreamHandler.writeLine(sink, ERROR, ErrorCode.GENERIC.code, "Position " + connection.getOffset() + " not held");
            } else {
                StreamHandler.writeLine(sink, BOUND, controller.getSessionId());
            }
            serve(controller, session, connection, sink, cx);
        } catch (Exception e) {
            // Any exception from attaching onward is logged at info level and answered with a
            // generic error line.
            cx.getLogger().info("Bind request refused: " + e);
            StreamHandler.writeLine(sink, ERROR, ErrorCode.GENERIC.code, e.getMessage());
        }
    }

    private void close(ClientConnection connection, ResponseSink sink) {
        // The cause is built from the client-close error code, and its status supplies the code
        // and message of the END line.
        SessionEngine cause = new SessionEngine(ErrorCode.CLIENT_CLOSE.describe());
        // An unknown session gets an error line, and nothing is closed.
        if (SessionBinder2.getServices().engine.get(connection.getSessionId()) == null) {
            StreamHandler.writeLine(sink, ERROR, ErrorCode.GENERIC.code, "No session " + connection.getSessionId());
            return;
        }
        SessionBinder2.getServices().engine.closeSession(connection.getSessionId(), cause);
        StreamHandler.writeLine(sink, StreamHandler.END, cause.status.code, cause.status.message);
    }

    /**
     * A control request of a session: subscribes a table of items (its updates go to the
     * session's stream), unsubscribes one, or sends a client message in its sequence.
     */
    private void control(String path, String sessionId, Map<String, String> params, ResponseSink sink) {
        // The session is looked up once; if it is missing, every control path gets the same error
        // line.
        BoundSession session = SessionBinder2.getServices().engine.get(sessionId);
        Logger log = logs.getLogger(null);
        try {
            if (session == null) {
                StreamHandler.writeLine(sink, ERROR, ErrorCode.GENERIC.code, "No session " + sessionId);
            } else if (path.equals("subscribe")) {
                // The answer carries the new table's id, which a later unsubscribe passes as its
                // table parameter.
                StreamHandler.writeLine(sink, SUBSCRIBED, subscribe(session, params, log));
            } else if (path.equals("unsubscribe")) {
                // The table entry is removed before its detach runs, so repeating an unsubscribe
                // for the same id answers "No table". A missing or non-numeric value fails in
                // Integer.valueOf and ends in the generic catch.
                Runnable detach = session.tables.remove(Integer.valueOf(params.get("table")));
                if (detach == null) {
                    StreamHandler.writeLine(sink, ERROR, ErrorCode.GENERIC.code, "No table " + params.get("table"));
                } else {
                    detach.run();
                    StreamHandler.writeLine(sink, UNSUBSCRIBED, params.get("table"));
                }
            } else {
                // number is optional: when present, it is parsed as an int and the request is
                // marked as numbered; sequence defaults to the empty string.
                String number = params.get("number");
                message(session).handleRequest(new ClientRequest(Snapshot.of(params.get("message")),
                    params.getOrDefault("sequence", ""), number != null, number == null ? null : Integer.valueOf(number),
                    false, log), null, false, connection(session));
                // This line only acknowledges the hand-off; the message's outcome reaches the
                // session's stream later, through the proxy's reply listener.
                StreamHandler.writeLine(sink, MESSAGE, params.getOrDefault("sequence", ""), number);
            }
        } catch (SubscriptionException e) {
            // SubscriptionException and RequestException keep their own codes; anything else is
            // logged and answered with its toString.
            StreamHandler.writeLine(sink, ERROR, e.getCode(), e.getMessage());
        } catch (RequestException e) {
            StreamHandler.writeLine(sink, ERROR, e.getOutcome() == null ? ErrorCode.GENERIC.code : e.getOutcome(), e.getMessage());
        } catch (Exception e) {
            log.warn("Control request failed: " + e);
            StreamHandler.writeLine(sink, ERROR, ErrorCode.GENERIC.code, e.toString());
        }
    }

    /** Subscribes the items the metadata adapter gives for the request; the table's id. */
    private static int subscribe(BoundSession session, Map<String, String> params, Logger log) throws Exception {
        // The id is drawn before anything can fail, so a failed subscribe still uses one up.
        int id = tableIds.incrementAndGet();
        // The request has one group built from the items string. The schema parameter is split on
        // spaces into field names, so with no schema, split throws and the request gets the
        // generic error. COMMAND mode sets the command flag.
        SubscriptionRequest request = SubscriptionRequest.create(session.descriptor.getMetadata(), id,
            Snapshot.of(params.get("mode")), Snapshot.of(params.get("data_adapter")), new String[] {params.get("items")},
            new int[] {0}, new long[] {0}, Snapshot.of(params.get("schema")), params.get("schema").split(" "), null, null,
            true, "COMMAND".equals(params.get("mode")), null, null, null, false, null);
        // The response given to activate answers null for every parameter and supplies only the
        // logger.
        request.activate(new com.soldanor.query.Response() {
            public Snapshot getParameter(String name) { return null; }
            public Snapshot getRawParameter(String name) { return null; }
            public boolean isMultiple() { return false; }
            public Logger getRequestInfo() { return log; }
        }, session.descriptor, params.get("items"), null, () -> false);
        TableSubscription table = request.itemIterator().next().itemIterator().next();
        // The data listener is found by the metadata adapter's name, then by the data_adapter
        // parameter; an unknown data adapter is refused with REFUSED.
        DataListener adapter = SessionBinder2.getServices().adapters.get(session.descriptor.getMetadata().name)
            .getDataListeners().get(params.get("data_adapter"));
        if (adapter == null) {
            throw new SubscriptionException("No data adapter " + params.get("data_adapter"), ErrorCodes.REFUSED);
        }
        List<Runnable> detach = new ArrayList<>();
        // Item indexes run from 1 to itemCount, matching the 1-based index ItemStream expects.
        for (int i = 1; i <= table.itemCount(); i++) {
            ItemStream stream = new ItemStream(session, table, i, log);
            ItemState state;
            // Lookup and subscribe happen under the adapter's lock, so two concurrent
            // subscriptions to one item share a single item state instead of subscribing twice.
            synchronized (adapter) {
                state = adapter.getItem(stream.name) != null ? adapter.getItem(stream.name) : adapter.subscribe(stream.name);
            }
            state.addSubscriber(stream);
            // Each removal is recorded, so unsubscribe detaches exactly the streams added here.
            detach.add(() -> state.removeSubscriber(stream));
        }
        // The table is registered under its id only after every item has been attached.
        session.tables.put(id, () -> detach.forEach(Runnable::run));
        return id;
    }

    /** The session's sender of client messages. */
    private static synchronized SequencedRequestSender message(BoundSession session) {
        // Static synchronized, so concurrent first messages of one session still create a single
        // sender. control calls this before handing the request over, so the proxy's direct read
        // of session.messages finds the sender set.
        if (session.messages == null) {
            session.messages = new SequencedRequestSender(session.descriptor);
        }
        return session.messages;
    }

    /**
     * The session as the sender sees it: a message goes to the metadata adapter and its outcome
     * to the session's stream (a line: sequence, number, and "done" or the refusal's code and text).
     */
    private static RequestHandler connection(BoundSession session) {
        // Calls are dispatched by method name: getSession returns the session, reportLost writes
        // its three arguments as a msg line, toString names the session, and other non-submit
        // methods return null. Each submit method sends its ClientRequest through the session's
        // sender, sequenced only for submitSequenced.
        return (RequestHandler) Proxy.newProxyInstance(RequestHandler.class.getClassLoader(),
            new Class<?>[] {RequestHandler.class}, (proxy, method, args) -> {
                if (method.getName().equals("getSession")) {
                    return session;
                } else if (method.getName().equals("reportLost")) {
                    session.write(MESSAGE + "," + args[0] + "," + args[1] + "," + args[2] + "\r\n");
                    return null;
                } else if (!method.getName().startsWith("submit")) {
                    return method.getName().equals("toString") ? "session " + session.getId() : null;
                }
                ClientRequest request = (ClientRequest) args[0];
                TableRequest answer = session.messages.sendMessage(request, request.getKey(),
                    method.getName().equals("submitSequenced"));
                // When the reply arrives, the outcome goes out as "msg,key,sequence,done", or with
                // the failure: a ServiceException with code 5 and message "bad" gives
                // "msg,key,sequence,5,bad", and any other failure gives just its message.
                answer.addReplyListener(new Callback(answer) {
                    @Override
                    public void handle(Object value) {
                        Exception failure = answer.getFailure();
                        session.write(MESSAGE + "," + request.getKey() + "," + request.getSequence() + "," + (failure == null
                            ? "done" : (failure instanceof ServiceException ? ((ServiceException) failure).getCode() + ","
                            : "") + failure.getMessage()) + "\r\n");
                    }
                });
                return answer;
            });
    }

    /**
     * One item of a subscribed table in the session's stream: the item's events, through its
     * throttled delivery, encoded as update lines of the table.
     */
    private static final class ItemStream extends ThrottledSubscription implements SnapshotListener {
        final String name;
        private final BoundSession session;
        private final TableSubscription table;
        private final ItemRef ref;
        private final Logger log;
        private final BatchEncoder encoder = new BatchEncoder();
        private final SessionWorker worker;

        /**
         * index is 1-based: index 1 reads the table's first item, items[0].
         */
        ItemStream(BoundSession session, TableSubscription table, int index, Logger log) {
            super(new SubscribedItem(index, new ItemInfo(table.getItems()[index - 1].getItem().name,
                table.getItems()[index - 1].getMinPeriod(), table.getMode())), 0, new Token(index),
                table.getMode() == Mode.MERGE, false);
            this.name = table.getItems()[index - 1].getItem().name;
            this.session = session;
            this.table = table;
            this.ref = new ItemRef(new ItemGroup(table), index, new Token(index));
            this.log = log;
            encoder.open(1 << 20, 1 << 16);
            // Encoded output is written through session.write, and Runnable::run makes the worker
            // do its work on the calling thread.
            worker = new SessionWorker(new StreamSession(encoder, session::write), Runnable::run);
            attach(null, log);
            setStartTime(System.currentTimeMillis());
        }

        @Override
        public void onSnapshot(com.soldanor.dispatch.Snapshot event) {
            // A failed update is logged and skipped; send still runs, so updates already pending
            // still go out.
            try {
                processUpdate(event, false, session.descriptor, null, log);
            } catch (Exception e) {
                log.warn("Update of " + name + " not taken: " + e);
            }
            send();
        }

        /** Sends the updates that are due; those that are not yet wait for a timer. */
        synchronized void send() {
            // The method lock stops the adapter's thread and the timer thread from draining at
            // once. Draining continues only while updates are pending and due, and each update's
            // fields are encoded in the table's field order.
            while (hasPending() && getDueTime() <= System.currentTimeMillis()) {
                UpdateSink out = new UpdateSink();
                drain(out);
                // A drain marked EMPTY ends the loop without encoding or advancing.
                if (out.getMarks().contains(UpdateKind.EMPTY)) {
                    break;
                }
                for (com.soldanor.dispatch.Snapshot update : out.buffer) {
                    ArrayList<Item> values = new ArrayList<>();
                    for (String field : table.getFieldNames()) {
                        values.add(new Item(update.getField(field).asString()));
                    }
                    encoder.encodeUpdate(ref, values);
                }
                onActivity(true);
                advance(System.currentTimeMillis(), 0);
            }
            // A single flush after the loop writes out everything encoded in this call.
            worker.flush();
            if (hasPending()) {
                // If updates remain, a one-shot timer calls send again at their due time: due in
                // 250 ms gives a 250 ms delay, and a due time already passed gives the 1 ms
                // minimum.
                SessionBinder2.getServices().scheduler.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        send();
                    }
                }, Math.max(1, getDueTime() - System.currentTimeMillis()));
            }
        }

        @Override
        public boolean isFlagged() {
            return false;
        }

        @Override
        public String getName() {
            // Session id, a slash and the item name: session "x" with item "price" gives
            // "x/price".
            return session.getId() + "/" + name;
        }
    }

    /**
     * Serves the stream connection until it ends: asked to rebind when its time is up, or, for a
     * polling one, once it has data or waited its time; then the session waits for a rebind.
     */
    private static void serve(SessionController controller, BoundSession session, ClientStream params,
            ResponseSink sink, SessionContext2 cx) throws CoreException, InterruptedException {
        session.bindConnection(sink);
        // A streaming connection gets a timer that, after the stream duration, has a
        // ReconnectNotifier ask the client to rebind; a polling connection gets none.
        TimerTask expiry = params.isStream() ? ExpiryTimer.schedule(SessionBinder2.getServices().scheduler,
            new ReconnectNotifier(new IoTask(session, sink), logs.forState(sink.getState())), 0,
            params.getStreamDuration()) : null;
        try {
            // Polling is passed as the negation of streaming, along with the timing's poll idle
            // timeout, which is how long a polling connection is held waiting for data.
            session.serve(sink, !params.isStream(), cx.timing.getPollIdleTimeout());
        } finally {
            if (expiry != null) {
                // Cancelled whether serve returns or throws, so a connection that has already
                // ended is not asked to rebind later.
                expiry.cancel();
            }
        }
        // Only a session that was not closed meanwhile is unbound, with what drainTo takes from
        // the sink, and then set to wait for a rebind; a closed session is left as it is.
        if (session.closeCause == null) {
            session.unbind(session.drainTo(sink), false);
            SessionBinder2.applySession(controller, true, null, false, false);
        }
    }

    private static void send(ResponseSink sink) {
        sink.handleRequest(true, new SendCallback() {
            @Override
            public void done() {
            }

            @Override
            public void cancel() {
            }
        }, PackingHint.NONE);
    }
}
