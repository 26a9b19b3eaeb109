package com.soldanor.session.bind;

import com.soldanor.buffer2.SessionEngine;
import com.soldanor.client.ClientConnection;
import com.soldanor.client.ClientStream;
import com.soldanor.client.ErrorCode;
import com.soldanor.client.errors.RequestRefusedException;
import com.soldanor.connection.Logger;
import com.soldanor.core.CoreException;
import com.soldanor.core.KeepaliveCalculator;
import com.soldanor.engine.ClientRefusedException;
import com.soldanor.engine.buffer2.BoundSession;
import com.soldanor.io.request.ConnectionInfo;
import com.soldanor.io.request.Context;
import com.soldanor.io.request.PackingHint;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.io.request.SendCallback;
import com.soldanor.query.RequestLayer;
import com.soldanor.query.items.HttpResponse;
import com.soldanor.query.items.ItemSubscription;
import com.soldanor.session.SessionContext2;
import com.soldanor.stream.ScenarioConfig;
import com.soldanor.values.Snapshot;
import com.soldanor.values.session.ExpiryTimer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * The session requests over HTTP, under {@link #PREFIX}: create, bind (also a rebind, with
 * recovery) and close. The answer of a create or bind is its stream connection: the lines the
 * session writes while the connection lasts (a polling one ends with its first data).
 */
class SessionRequests implements RequestLayer.Handler {

    static final String PREFIX = "/sessions/";
    /** First fields of the answer lines (names of the session layer's own). */
    static final String SESSION = "session";
    static final String BOUND = "bound";
    static final String ERROR = "error";

    /** The parameters the session requests read. */
    private static final String[] NAMES = {ClientStream.USER, ClientStream.ADAPTER_SET, ClientStream.MAX_FREQUENCY,
        ClientStream.POLLING, ClientStream.CONTENT_LENGTH, ClientStream.POLL_WAIT, ClientStream.KEEP_UNTIL_DATA,
        ClientStream.TIME_TO_LIVE, ClientStream.PREVIOUS_SESSION, ClientStream.REQUEST_ID, ClientStream.KEEPALIVE,
        ClientStream.CLIENT_NAME, ClientStream.STREAM_DURATION, ClientConnection.SESSION, ClientConnection.RECOVER_FROM};

    private static final com.soldanor.connection.LoggerFactory logs = Logger.getFactory("com.soldanor.session.stream");

    @Override
    public void handle(ItemSubscription request, HttpResponse response) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String name : NAMES) {
            Snapshot value = request.getParameter(name);
            if (value != null) {
                params.put(name, value.asString());
            }
        }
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
        } else {
            response.getHeaders().setStatus(request.getName(), 404, "Not Found");
            return;
        }
        send(sink);
    }

    private void create(ClientStream stream, RequestInfo info, ResponseSink sink) {
        SessionContext2 cx = new SessionContext2(info, stream);
        try {
            SessionController controller = new SessionBinder2().createSession(stream, cx, sink);
            SessionController.pipelineOf(controller).setOutput(stream.isStream() ? ScenarioConfig.CREATE : ScenarioConfig.POLL);
            BoundSession session = SessionBinder2.getServices().engine.get(controller.getSessionId());
            session.write(SESSION + "," + controller.getSessionId() + ","
                + KeepaliveCalculator.compute(cx.policy, info.getConnectionInfo(), cx.timing) + ","
                + controller.getContext().stream.value + "," + stream.getTimeToLive() + "\r\n");
            serve(controller, session, stream, sink, cx);
        } catch (ClientRefusedException e) {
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
            SessionController.pipelineOf(controller).setOutput(connection.isStream() ? null : ScenarioConfig.POLL);
            BoundSession session = SessionBinder2.getServices().engine.get(controller.getSessionId());
            if (!session.recover(connection.getOffset())) {
                StreamHandler.writeLine(sink, ERROR, ErrorCode.GENERIC.code, "Position " + connection.getOffset() + " not held");
            } else {
                StreamHandler.writeLine(sink, BOUND, controller.getSessionId());
            }
            serve(controller, session, connection, sink, cx);
        } catch (Exception e) {
            cx.getLogger().info("Bind request refused: " + e);
            StreamHandler.writeLine(sink, ERROR, ErrorCode.GENERIC.code, e.getMessage());
        }
    }

    private void close(ClientConnection connection, ResponseSink sink) {
        SessionEngine cause = new SessionEngine(ErrorCode.CLIENT_CLOSE.describe());
        if (SessionBinder2.getServices().engine.get(connection.getSessionId()) == null) {
            StreamHandler.writeLine(sink, ERROR, ErrorCode.GENERIC.code, "No session " + connection.getSessionId());
            return;
        }
        SessionBinder2.getServices().engine.closeSession(connection.getSessionId(), cause);
        StreamHandler.writeLine(sink, StreamHandler.END, cause.status.code, cause.status.message);
    }

    /**
     * Serves the stream connection until it ends: asked to rebind when its time is up, or, for a
     * polling one, once it has data or waited its time; then the session waits for a rebind.
     */
    private static void serve(SessionController controller, BoundSession session, ClientStream params,
            ResponseSink sink, SessionContext2 cx) throws CoreException, InterruptedException {
        session.bindConnection(sink);
        TimerTask expiry = params.isStream() ? ExpiryTimer.schedule(SessionBinder2.getServices().scheduler,
            new ReconnectNotifier(new IoTask(session, sink), logs.forState(sink.getState())), 0,
            params.getStreamDuration()) : null;
        try {
            session.serve(sink, !params.isStream(), cx.timing.getPollIdleTimeout());
        } finally {
            if (expiry != null) {
                expiry.cancel();
            }
        }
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
