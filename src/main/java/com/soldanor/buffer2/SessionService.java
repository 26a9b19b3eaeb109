/*
 * Contract for a client session: it accepts subscription and client requests, tracks listeners,
 * subscriptions and activations, reports socket binding, can be closed with a reason, and exposes
 * its cache and channel context.
 */
package com.soldanor.buffer2;

import com.soldanor.core.Request;
import com.soldanor.core.ServiceException;
import com.soldanor.session.state.SessionException;
import com.soldanor.transport.config.ChannelContext;
import com.soldanor.transport.config.RequestHandler;
import com.soldanor.subscription.TableException;
import com.soldanor.metadata.bridge.BridgeException;
import com.soldanor.metadata.bridge.MetadataException;
import com.soldanor.adapters.metadata.AdapterRejectedException;
import com.soldanor.requests.ActivationRequest;
import com.soldanor.protocol.ClientRequest;
import com.soldanor.request.SubscriptionRequest;
import com.soldanor.protocol.errors.RequestException;
import com.soldanor.request.errors.RequestRejectedException;
import com.soldanor.init.ServerException;
import com.soldanor.values.support.Cache;

import java.net.Socket;

public interface SessionService
{
    String getSessionId();

    /**
     * Declares the widest set of checked exceptions in the interface, covering table, service,
     * server, session, rejection, metadata and bridge failures.
     */
    void sendRequest(SubscriptionRequest request) throws TableException, ServiceException, ServerException, SessionException,
            RequestRejectedException, MetadataException, BridgeException;

    /**
     * The timestamp is a boxed Long, and the handler is supplied by the caller along with the
     * urgency flag.
     */
    void bindRequest(ClientRequest request, Long timestamp, boolean urgent, RequestHandler handler) throws RequestException;

    /**
     * Returns a TableRequest, an AsyncResult, so its outcome is delivered later through handlers
     * attached by the caller.
     */
    TableRequest openRequest(ClientRequest request, boolean async) throws SessionException, RequestRejectedException, AdapterRejectedException;

    void addListener(Request listener);

    void removeListener(Request listener);

    void subscribe(FrequencyLimit limit) throws SessionException, RequestRejectedException;

    void activate(ActivationRequest activation) throws SessionException, RequestRejectedException;

    /**
     * Reports whether the given request is bound to the given socket in this session.
     */
    boolean isBoundTo(Request request, Socket socket);

    void sendMessage(SubscriptionRequest request) throws TableException, SessionException;

    /**
     * Fails with SessionException when the session cannot be closed.
     */
    void closeSession(String reason) throws SessionException;

    Cache getCache();

    ChannelContext getManager();
}
