package com.soldanor.client;

import com.soldanor.api.SubscriptionParams;
import com.soldanor.init.Config;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.values.Snapshot;

import java.util.Map;

/**
 * The request of a client for the stream connection that creates its session; its parameters
 * come by name (names of the session layer's own).
 */
public class ClientStream implements SessionParams {

    public static final String USER = "user";
    public static final String ADAPTER_SET = "adapter_set";
    public static final String MAX_FREQUENCY = "max_frequency";
    public static final String POLLING = "polling";
    public static final String CONTENT_LENGTH = "content_length";
    public static final String POLL_WAIT = "poll_wait_ms";
    public static final String KEEP_UNTIL_DATA = "wait_for_data";
    public static final String TIME_TO_LIVE = "ttl_ms";
    public static final String PREVIOUS_SESSION = "previous_session";
    public static final String REQUEST_ID = "request_id";
    public static final String KEEPALIVE = "keepalive_ms";
    public static final String CLIENT_NAME = "client";
    public static final String STREAM_DURATION = "stream_ms";

    protected final Map<String, String> params;
    private final BindRequest request;
    private String phase;

    public ClientStream(Map<String, String> params) {
        this.params = params;
        this.request = new BindRequest(params);
    }

    public BindRequest getRequest() {
        return request;
    }

    /** Notes the step the creation has reached (kept for the logs of a failure). */
    public void mark(RequestInfo request, String phase) {
        this.phase = phase;
    }

    /** The identification of a previous session of the client that this one replaces, or null. */
    public Snapshot getReconnectInfo() {
        String previous = params.get(PREVIOUS_SESSION);
        return previous == null ? null : Snapshot.of(previous);
    }

    /** The keepalive interval the client asked for, or null. */
    public Snapshot getKeepalive() {
        String keepalive = params.get(KEEPALIVE);
        return keepalive == null ? null : Snapshot.of(keepalive);
    }

    public String getClientName() {
        return params.get(CLIENT_NAME);
    }

    @Override
    public SubscriptionParams getFrequencyLimit() {
        final String max = params.get(MAX_FREQUENCY);
        return new SubscriptionParams() {
            @Override
            public Double getMaxFrequency() {
                return max == null || max.equals("unlimited") ? null : Double.valueOf(max);
            }

            @Override
            public boolean isUnlimited() {
                return "unlimited".equals(max);
            }
        };
    }

    @Override
    public boolean isStream() {
        return !Boolean.parseBoolean(params.get(POLLING));
    }

    @Override
    public boolean isStart() {
        return true;
    }

    @Override
    public long getOffset() {
        return 0;
    }

    @Override
    public Long getDefaultWindow() {
        return longParam(CONTENT_LENGTH);
    }

    @Override
    public Long getRequestLimit() {
        return longParam(POLL_WAIT);
    }

    @Override
    public boolean isActivationEnabled() {
        return Boolean.parseBoolean(params.get(KEEP_UNTIL_DATA));
    }

    @Override
    public boolean isWaitForPoll() {
        return !isStream();
    }

    @Override
    public long getTimeToLive() {
        Long ttl = longParam(TIME_TO_LIVE);
        return ttl == null ? Config.getLong("session.time_to_live_ms", 10000) : ttl;
    }

    /** Milliseconds a streaming connection lasts before the client is asked to rebind. */
    public long getStreamDuration() {
        Long duration = longParam(STREAM_DURATION);
        return duration == null ? Config.getLong("session.stream.max_duration_ms", 60000) : duration;
    }

    protected final Long longParam(String name) {
        String value = params.get(name);
        return value == null ? null : Long.valueOf(value);
    }
}
