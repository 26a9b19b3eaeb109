/*
 * Contract for the object that serves a bound session's subscription traffic. It runs and
 * dispatches SubscriptionRequests, carries updates and replies, opens or finds tables from
 * TableDescriptors, keeps listener registrations per table and per item, and forwards client
 * messages and loss reports. ChannelContext.createHandler builds one from a SessionService, and
 * getState exposes a SessionService. Failures come back as checked exceptions from the handler,
 * bridge, session, table and server layers.
 */
package com.soldanor.transport.config;

import com.soldanor.session.state.SessionException;
import com.soldanor.d.session.SubscriptionListener;
import com.soldanor.metadata.bridge.BridgeDataException;
import com.soldanor.metadata.bridge.BridgeException;
import com.soldanor.metadata.bridge.BridgeLookupException;
import com.soldanor.metadata.bridge.BridgeQueryException;
import com.soldanor.request.ReplyMessage;
import com.soldanor.request.RequestListener;
import com.soldanor.request.SubscriptionRequest;
import com.soldanor.request.TableDescriptor;
import com.soldanor.request.UpdateMessage;
import com.soldanor.request.errors.RequestRejectedException;
import com.soldanor.request.errors.RequestStateException;
import com.soldanor.transport.HandlerException;
import com.soldanor.buffer2.SessionService;
import com.soldanor.buffer2.TableRequest;
import com.soldanor.engine.buffer2.BoundSession;
import com.soldanor.protocol.ClientRequest;
import com.soldanor.protocol.Outcome;
import com.soldanor.subscription.Table;
import com.soldanor.subscription.TableException;
import com.soldanor.values.Snapshot;
import com.soldanor.init.ServerException;

public interface RequestHandler {
   SessionService getState();

   SubscriptionListener getResult() throws SessionException;

   /**
    * execute declares only TableException and HandlerException. dispatch also declares rejection,
    * request-state, server, session and bridge query or data errors, so callers of dispatch must
    * handle the wider set.
    */
   void execute(SubscriptionRequest request) throws TableException, HandlerException;

   void dispatch(SubscriptionRequest request) throws RequestRejectedException, TableException, RequestStateException,
         ServerException, HandlerException, SessionException, BridgeQueryException, BridgeDataException;

   /**
    * sendUpdate and handleReply declare the same pair of exceptions, HandlerException and
    * BridgeException.
    */
   void sendUpdate(UpdateMessage update) throws HandlerException, BridgeException;

   void handleReply(ReplyMessage reply) throws HandlerException, BridgeException;

   /**
    * openTable, openSubscription and findTable each map a TableDescriptor to a TableRequest; of
    * the three, only openSubscription also declares SessionException.
    */
   TableRequest openTable(TableDescriptor descriptor) throws HandlerException, BridgeException, BridgeLookupException;

   TableRequest openSubscription(TableDescriptor descriptor)
         throws HandlerException, SessionException, BridgeException, BridgeLookupException;

   TableRequest findTable(TableDescriptor descriptor) throws HandlerException, BridgeException, BridgeLookupException;

   /**
    * registerListener ties a listener to a table and the request it came from. removeListener,
    * addItem and removeItem take the same RequestListener type, and the item methods address an
    * item by a name and an index.
    */
   void registerListener(Table table, SubscriptionRequest request, RequestListener listener);

   void removeListener(RequestListener listener);

   void setLimit(String name, int limit);

   void addItem(String name, int index, RequestListener listener);

   void removeItem(String name, int index, RequestListener listener);

   void onStatus(Snapshot status);

   void selectMode(String mode);

   /** The session served (SequencedRequestSender logs under it and names it in its lines). */
   BoundSession getSession();

   /** Hands a client message to SequencedRequestSender.sendMessage(request, key, false); its pending answer. */
   TableRequest submit(ClientRequest request) throws com.soldanor.init.ServerException;

   /** As submit, for a numbered message whose outcome the client waits for (sendMessage(.., true)). */
   TableRequest submitSequenced(ClientRequest request) throws com.soldanor.init.ServerException;

   /** Tells the client that the messages of a sequence up to this number will never be delivered. */
   void reportLost(String key, int sequence, Outcome outcome);
}
