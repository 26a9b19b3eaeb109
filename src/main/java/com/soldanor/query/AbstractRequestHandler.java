package com.soldanor.query;

import com.soldanor.binding.BaseCommand;
import com.soldanor.binding.CachedMethod;
import com.soldanor.binding.RequestContext;
import com.soldanor.binding.Annotation;
import com.soldanor.http.chunked.Request;
import com.soldanor.query.items.ItemSubscription;
import com.soldanor.binding.ResponseMessage;
import com.soldanor.values.ClientRole;

/**
 * <p>
 * Base class for handlers that dispatch a request through the owning session.
 * </p>
 * <p>
 * On exit, a session error raised while dispatching is reported to the session. Otherwise, if the session is no
 * longer open it is torn down, else waiting threads are notified.
 * </p>
 */
abstract class AbstractRequestHandler extends BaseCommand {

  /**
   * Reference to the actual session.
   */
  final Session2 owner;

  /**
   * Basic constructor which saves a reference to the owner of the instance.
   * 
   * @param owner The session.
   */
  AbstractRequestHandler(final Session2 owner) {
    this.owner = owner;
  }

  /**
   * Dispatches the request through the session's dispatcher.
   * 
   * @param request The client request.
   * @param context The request context.
   * @return The dispatcher's result.
   */
  @Annotation
  ResponseMessage dispatch(final Request request, final RequestContext context) throws SessionException,
      ProtocolException {
    return Session2.getDispatcher(this.owner).handle(request, context);
  }

  @CachedMethod
  @Override
  public ResponseMessage processRequest(final Request request, final RequestContext context) throws ProtocolException {
    ItemSubscription subscription = null;
    String prettyString = null;
    try {
      final ResponseMessage nextStep = dispatch(request, context);
      assert nextStep == null;
    } catch (final SessionException ex) {
      // Save the error details to be processed on exit.
      subscription = ex.getSubscription();
      prettyString = ex.getPrettyString();
    } finally {
      // This is read after dispatching, so it reflects the connection state left by the request,
      // including one that threw.
      final boolean closed = !this.owner.getConnection().isOpen();
      // The subscription is set only when a SessionException carries one. An exception whose
      // subscription is null ends up in the normal-exit branch below.
      if (subscription != null) {
        assert closed;
        ClientRole.INSTANCE.checkThread();
        this.owner.fail(subscription, prettyString);
      } else {
        assert isValidContext(context);
        if (closed) {
          // The session is no longer open: tear it down.
          ClientRole.INSTANCE.checkThread();
          // Teardown order is keepalive first, then the connection, then the session itself.
          this.owner.getConnection().getKeepalive().stop();
          this.owner.getConnection().close();
          this.owner.dispose();
        } else {
          ClientRole.INSTANCE.checkThread();
          ClientRole.INSTANCE.notifyWaiters();
        }
      }
    }
    // This always returns null. A ProtocolException or runtime exception from dispatch still
    // passes through the finally block before propagating.
    return null;
  }
}
