/*
 * Moves item requests from a session through two stages. processRequest resolves the client id
 * from the request's snapshot, then attaches and starts the client channel. It completes update,
 * state and reply requests at once, or resolves a subscription and queues it or leaves it for the
 * invocation stage. processInvocation then either prepares the invocation or activates and
 * dispatches the subscription. Both stages return true when the request finished here, reporting
 * through request.reply and request.notifier when a reply exists; without a reply, failures are
 * rethrown as checked exceptions, and messages come from the lazily filled decodeString cache.
 */
package com.soldanor.session;

import com.soldanor.query.errors.QueryException;
import com.soldanor.query.ReportFilter;
import com.soldanor.binding.task.Invocation2;
import com.soldanor.metadata.bridge.AdapterException;
import com.soldanor.metadata.bridge.ConnectionException;
import com.soldanor.metadata.bridge.RemoteCallException;
import com.soldanor.values.session.TransportBase;
import com.soldanor.values.ServerException;
import com.soldanor.values.SyntaxException;
import com.soldanor.values.ItemLocks;
import com.soldanor.values.Item;
import com.soldanor.values.Notice;
import com.soldanor.values.Snapshot;
import com.soldanor.engine.StreamException;
import com.soldanor.buffer2.SessionEngine;
import com.soldanor.transport.config.ChannelContext;
import com.soldanor.engine.channel.Dispatcher;
import com.soldanor.transport.config.StateFilters;
import com.soldanor.subscription.TableException;
import com.soldanor.core.Buffers;
import com.soldanor.core.ErrorCodes;
import com.soldanor.core.SessionOwner;
import com.soldanor.request.SubscriptionRequest;
import com.soldanor.core.exceptions.AccessException;
import com.soldanor.core.exceptions.DeliveryException;
import com.soldanor.core.exceptions.ItemException;
import com.soldanor.core.exceptions.UnavailableException;
import com.soldanor.core.exceptions.ValidationException;
import com.soldanor.d.session.SessionException;
import com.soldanor.init.Config;

/**
 * Generic handler for requests.
 * 
 */
public class RequestOwner extends ReconnectOwner {

  //
  // Static
  //

  private static final Tracker tracker;

  /**
   * Created once in the static initializer, after the message tables and tracker, and handed out
   * by getMonitor. Being final, it never changes after class load.
   */
  private static final Monitor monitor;

  /**
   * <code>true</code> when assertions are disabled for this class.
   */
  static final boolean checksDisabled;
  
  /**
   * Read once at class load through Config.getFlag with a default of false. Nothing in this class
   * writes it afterwards, although it is not final.
   */
  private static boolean verbose;
  
  //
  // Instance  
  //

  /**
   * The {@link SessionOwner} given at construction, or <code>null</code>.
   */
  private final SessionOwner owner;

  /**
   * The handler obtained from the {@link HandlerFactory} for this owner.
   */
  private final RequestHandler handler = HandlerFactory.create(HandlerFactory.class, this);

  /**
   * Default constructor.
   */
  public RequestOwner() {
    // getOwner returns null for instances built this way, so its callers must allow for a missing
    // owner.
    owner = null;
  }

  /**
   * Constructor having {@link SessionOwner} as parameter.
   *
   * @param owner The reference to the owner object.
   */
  public RequestOwner(SessionOwner owner) {
    // Stored exactly as passed in, so a null argument gives the same state as the default
    // constructor.
    this.owner = owner;
  }

  /**
   * Gets the handler of this <code>RequestOwner</code>.
   *
   * @return  the handler of this <code>RequestOwner</code>.
   */
  @Override
  public RequestHandler getHandler() {
    // The handler is built by a field initializer with this instance, so each RequestOwner has its
    // own handler, created before either constructor body runs.
    return handler;
  }

  /**
   * Static and package-private, taking the instance explicitly because owner is private. It
   * returns null for instances made with the default constructor.
   */
  static SessionOwner getOwner(RequestOwner requestOwner) {
    return requestOwner.owner;
  }

  static Tracker getTracker() {
    return tracker;
  }

  /**
   * Processes a subscription request.
   *
   * @param  request The reference to the request to be processed.
   *
   * @return <code>true</code> if the request was completed here.
   */
  static boolean processRequest(ItemRequest request)
      throws ServerException, AccessException, QueryException, ConnectionException {
    // Thin entry point for the first stage. A false result means the subscription was queued on
    // request.queue, or resolved as an invocation, rather than finished.
    return handleRequest(request);
  }

  static Monitor getMonitor() {
    return monitor;
  }

  static boolean isVerbose() {
    return verbose;
  }
 
  /**
   * Processes an invocation request.
   *
   * @param  request The reference to the request to be processed.
   * @param  invocation The reference to the invocation to be processed.
   *
   * @return <code>true</code> if the request was completed here.
   */
  static boolean processInvocation(ItemRequest request, Invocation2 invocation)
      throws RequestFailedException, ServerException, AdapterException {
    // Second stage, used once the first stage has returned false. All of the logic lives in
    // handleInvocation.
    return handleInvocation(request, invocation);
  }
  
 /**
  * Registers the request on its channel and passes the invocation on.
  * 
  * @param  request The reference to the request to be processed.
  * @param  invocation The reference to the invocation to be processed.
  */
  private static void prepare(ItemRequest request, Invocation2 invocation)
      throws ServerException, ValidationException, DeliveryException,
             RemoteCallException, AdapterException {
    // Check that invocations are enabled
    if (!SessionCenter.invocationEnabled) {
        // Checked before request.channel is touched or anything is registered, so a disabled
        // setting rejects the invocation with no side effects.
        throw new UnavailableException(decodeString(21915, 30246), ErrorCodes.DISABLED);
    }

    // Assert that the channel isn't missing.
    assert checksDisabled || (request.channel != null);
    
    // request.channel is set by handleRequest when it attaches the client, so prepare depends on
    // the first stage having run first.
    String clientId = request.channel.clientId();
    request.logger().debug(decodeString(21898, -9716)+clientId + decodeString(21918, 24299));
    
    // Build the request transport
    TransportBase transport = TransportBase.create();
    // Registration binds the descriptor to the environment, channel handle, client id and a fresh
    // transport. If it throws, InvocationHandler.invoke is never reached.
    request.descriptor.register(request.environment,request.channel.handle(),clientId,transport);

    // After this returns, handleInvocation reports false: the request is not finished here and no
    // reply is sent by this class.
    InvocationHandler.invoke(request, invocation, clientId);
  }
  
  /**
   * Applies an update request to the client's channel. It picks a state filter and asks
   * SessionCenter.channels to update the client with it. If the registry refuses, the client is
   * attached again with a null endpoint and a StreamException carrying the rejected-filter value
   * is raised. The item lock taken below is held across the whole update.
   */
  private static void updateItem(ItemRequest request, String clientId) throws StreamException, ConnectionException{
    String mode = ProcessingMode.get();
    
    assert checksDisabled || request.descriptor.isUpdate();

    // The lock is released in the finally block on every exit path, including the rejection throw.
    Item item = ItemLocks.acquire(ItemLocks.instance.current(), decodeString(21903, -26146));
    
    Integer sessionTimestamp = request.descriptor.timestamp();
    // Passed straight through to the channel update as its last argument.
    boolean ignoreDuplicates = request.descriptor.ignoreDuplicates();
    
    SessionEngine stateFilter = null;  
    try {
      // A descriptor without a timestamp starts from the shared initial state filter.
      if (sessionTimestamp == null) {
        stateFilter = StateFilters.initial.value();
        request.logger().debug(decodeString(21905, -13166)+clientId);
      }
      if (sessionTimestamp != null || mode != null) {
        // The timestamp path builds a new SessionEngine from the timestamp and the formatted raw
        // snapshot.
        String lsSnapshot = Snapshot.format(request.descriptor.rawSnapshot());
        stateFilter = new SessionEngine(Buffers.of(sessionTimestamp.intValue(), lsSnapshot));
        request.logger().debug(decodeString(21938, -17312)+clientId+decodeString(21900, -10302)+(sessionTimestamp)+"");
      }
      // A false result means the registry did not accept the chosen filter for this client.
      boolean updated = SessionCenter.channels.update(clientId, stateFilter, true, ignoreDuplicates);
      if (!updated) {
        // The client is re-attached with no endpoint, using the request's logger, before the
        // failure is signalled.
        SessionCenter.channels.attach(clientId, null, request.logger());
        throw new StreamException(StateFilters.rejected.value(), decodeString(21936, -32112), clientId);
      }
    } finally {
      item.release();
    }     
  }

  /**
   * Activates the request.
   * 
   * @param  request The reference to the request to be activated.
   */
  private static void activate(ItemRequest request) 
      throws TableException, ServerException, ValidationException, DeliveryException,
             StreamException, RemoteCallException, AdapterException {
    // Activates a subscription. It registers the descriptor with a fresh transport, hooks buffered
    // subscriptions to the dispatcher and channel handle, then dispatches. mode matters only in
    // the DeliveryException handler, where it adds a stop call for state requests.
    String mode = ProcessingMode.get();

    // Assert that the request is to be activated.
    assert checksDisabled || request.descriptor.isSubscription();
    
    // Assert that the channel isn't missing.
    assert checksDisabled || request.channel != null;

    String clientId = request.channel.clientId();
    request.logger().debug(decodeString(21898, -9716)+clientId);

    Dispatcher dispatcher = request.channel.dispatcher();
       
    // Prepares the transport
    TransportBase transport = TransportBase.create();
      
    try {
      // Fails if the server is stopping.
      if (SessionCenter.stopping) {
        // Checked inside the try, before any registration, so a stopping server registers nothing
        // for this request.
        throw new UnavailableException(decodeString(21889, -15524), ErrorCodes.STOPPING);
      }

      assert checksDisabled
            || ! request.descriptor.subscription().isActive();
      request.descriptor.register(request.environment,request.channel.handle(),clientId,transport);
      SubscriptionRequest sub = request.descriptor.subscription();

      // Only buffered subscriptions are registered with the dispatcher and attached to the channel
      // handle before dispatch.
      if (sub.isBuffered()) {
        dispatcher.register(sub);
        sub.attach(request.channel.handle());
      }
    } catch (DeliveryException re) {
      // Without a reply nothing is stopped, and the DeliveryException simply propagates to
      // handleInvocation.
      if (request.reply != null) {
        if (request.descriptor.isStateRequest()) {
          // Not expected for state requests.
          assert checksDisabled;
          assert checksDisabled || re.owner() == null;
          dispatcher.abort(re.code());
          if (mode != null) {
            assert checksDisabled || re.owner() != null;
            dispatcher.stop(re.owner(), request.descriptor.subscription(), re.code());
          }
        } else {
          assert checksDisabled || re.owner() != null;
          // For ordinary subscriptions the exception's owner and code are used to stop the
          // subscription before it is rethrown.
          dispatcher.stop(re.owner(), request.descriptor.subscription(), re.code());
        }
      }
      // Throws the original exception. 
      throw re;
    }
    try {
      // Dispatches the subscription request.
      dispatch(request.descriptor.subscription(), dispatcher);
    } catch (SessionException e) {
      // Maps a dispatch SessionException by reply state. With an active reply it becomes a
      // DeliveryException with DISPATCH_ERROR, which handleInvocation reports through reject.
      // Otherwise it becomes a ValidationException with the original message, which
      // handleInvocation wraps in an ItemException.
      if (request.reply != null && request.reply.isActive()) {
        throw new DeliveryException(decodeString(21888, -21875), ErrorCodes.DISPATCH_ERROR);
      }
      throw new ValidationException(e.getMessage());
    }
  }


  /**
   * Delivers the descriptor's state request through the channel's dispatcher. On a direct channel
   * context the state request is reset first, so delivery starts from its reset state.
   */
  private static void sendState(ItemRequest request) throws StreamException, ConnectionException {
    
    // Assert that the request is a state request.
    assert checksDisabled || request.descriptor.isStateRequest();
    
    // Assert that the channel isn't missing.
    assert checksDisabled || request.channel != null;

    String clientId = request.channel.clientId();
    request.logger().debug(decodeString(21919, -1748)+clientId);
    
    Dispatcher dispatcher = request.channel.dispatcher();

    ChannelContext context = request.channel.context();
    if (context.isDirect()) {
      request.descriptor.stateRequest().reset();
    }
    // Failures here surface as StreamException or ConnectionException to handleRequest, which
    // reports them through reply.fail.
    dispatcher.deliverState(request.descriptor.stateRequest());
  }


  /**
   * Hands the descriptor's reply request to the channel's dispatcher. Unlike sendState, it does no
   * context check and no reset.
   */
  private static void sendReply(ItemRequest request) throws StreamException, ConnectionException{
 
    // Assert that the request is a reply request.
    assert checksDisabled || request.descriptor.isReplyRequest();
    
    // Assert that the channel isn't missing.
    assert checksDisabled || (request.channel != null);
    
    String clientId = request.channel.clientId();
    request.logger().debug(decodeString(21907, -18965)+clientId);
    
    request.channel.dispatcher().deliverReply(request.descriptor.replyRequest());
  }
  
 
  /**
   * Validates the subscription kind, then dispatches it. On DeliveryException the subscription is
   * stopped with the exception's owner and code. On StreamException only non-streaming
   * subscriptions are stopped, with no owner and DATA_ERROR. Both exceptions are rethrown, so
   * callers still see the failure.
   */
  private static void dispatch(SubscriptionRequest sub, Dispatcher dispatcher)
    throws ValidationException, TableException, DeliveryException, ServerException,
           StreamException, SessionException, RemoteCallException, AdapterException {
    // Rejects a subscription of none of the supported kinds.
    if (! sub.isStreaming() && ! sub.isPassive() && ! sub.isStatic() && ! sub.isBuffered()) {
      // A subscription must be at least one of streaming, passive, static or buffered. For
      // example, one where all four checks are false is rejected before the dispatcher sees it.
      throw new ValidationException(decodeString(21914, -14976));
    }

    try {
      dispatcher.dispatch(sub);
    } catch (DeliveryException re) {
      assert checksDisabled || re.owner() != null;
      dispatcher.stop(re.owner(), sub, re.code());
      // Throws the original exception.
      throw re;
    } catch (StreamException de) {
      assert checksDisabled || ! de.isFatal();
      // Streaming subscriptions are not stopped after a stream error; only the other kinds are.
      if (!sub.isStreaming()) {
        dispatcher.stop(
          null, sub, ErrorCodes.DATA_ERROR);
      }
      // Throws the original exception.
      throw de;
    }
  }


  //
  // Parsing of a request
  //


  /**
   * Processes the subscription request.
   *
   * @param request The reference to the request to be processed.
   * 
   * @return <code>true</code> if the request was completed here,
   *         <code>false</code> if it was queued or left to an invocation.
   */
  private static boolean handleRequest(ItemRequest request)
         throws ServerException, AccessException, QueryException, ConnectionException {
    // mode is used only when logging stream failures of update requests.
    String mode = ProcessingMode.get();

    // Fails if an exception was reported during the parsing of the request.
    if (request.parseError != null) {
      // A parse error stored on the request is rethrown before any channel is attached, so a
      // malformed request creates no channel state.
      throw request.parseError;
    }

    Snapshot lsSnapshot = request.descriptor.snapshot();
    
    String compiledItem = request.descriptor.itemName();
    
    assert checksDisabled || lsSnapshot != null;
    
    String clientId;
    try {
      // The client id comes from the snapshot. A syntax error is reported as an ItemException
      // naming the compiled item, with the parser message appended to a fixed prefix.
      clientId = resolveId(lsSnapshot, decodeString(21937, -9962));
    } catch (SyntaxException e) {
      throw new ItemException(compiledItem,
        decodeString(21901, 31508)+e.getMessage());
    }

    ReportFilter filter = request.environment.config().filter();
    
    try {
      // Sets request.channel, which prepare, activate, updateItem, sendState and sendReply all
      // read later. This attach must precede all of them.
      request.channel = SessionCenter.channels.attach(clientId, request.endpoint, request.logger());
      assert checksDisabled || request.channel != null;
      request.channel.start();

      ChannelContext context = request.channel.context();
      // The environment's report filter is applied to the channel output before any reply is bound
      // or sent.
      applyFilter(filter, context.output());

      // A null reply means no client response is produced; outcomes then travel only through the
      // return value or an exception.
      if (request.reply != null) {
        request.reply.bind(context);
      }
      
      // Update, state and reply requests are completed here and return true. Any other request
      // must be a subscription. For updates and replies a notice goes out first, and accept and
      // notifier.done follow only if the work succeeded.
      if (request.descriptor.isUpdate()) {
        if (request.reply != null) {
          request.reply.send(new Notice(decodeString(21913, -5240)), null);
        }
        updateItem(request, clientId);
        if (request.reply != null) {
          request.reply.accept(compiledItem);
          request.notifier.done(); 
        }
        return true;
      } else if (request.descriptor.isStateRequest()) {
        sendState(request);
        if (request.reply != null) {
          request.reply.accept(compiledItem);
          request.notifier.done(); 
        }
        return true;
      } else if (request.descriptor.isReplyRequest()) {
        if (request.reply != null) {
          request.reply.send(new Notice(decodeString(21911, 22630)), null);
        }
        sendReply(request);
        if (request.reply != null) {
          request.reply.accept(compiledItem);
          request.notifier.done(); 
        }
        return true;      
      } else {
        assert checksDisabled || request.descriptor.isSubscription();
        // Process standard subscription request.
        request.descriptor.resolve(request.environment,request.channel.handle());
        // Invocation subscriptions are not queued. A closed target is a validation failure;
        // otherwise false leaves the request unfinished.
        if (request.descriptor.isInvocation()) {
          if (request.descriptor.target().isClosed()) {
            throw new ValidationException(
              decodeString(21917, 8323));
          }
          return false;
        }
        // Plain subscriptions are queued. false here means queued, not completed.
        request.queue.add(request.descriptor.subscription());
        return false;      
      }
    } catch (ValidationException ve) {
      // Validation failures from any branch are wrapped with the compiled item name and rethrown.
      throw new ItemException(compiledItem, ve);
    } catch (DeliveryException re) {
      // With a reply, the subscription is stopped on the dispatcher, rejected with the exception's
      // code and detail, and counted as finished. Without a reply it becomes a ServerException.
      assert checksDisabled || request.descriptor.isSubscription();
      String itemName = request.descriptor.itemName();
      if (request.reply != null) {
        assert checksDisabled || re.owner() != null;
        request.channel.dispatcher().stop(re.owner(), request.descriptor.subscription(), re.code());
        request.logger().debug(decodeString(21910, -10230)+re.getMessage());
        request.reply.reject(itemName, re.code(), re.detail());
        request.notifier.failed();
        return true;
      }
      throw new ServerException(decodeString(21908, -12898)+re.getMessage(), true);
    } catch (StreamException se) {
      String itemName = request.descriptor.itemName();
      if (request.reply != null) {
        // Update failures are logged at info level, and again at debug when mode is set; other
        // kinds are logged only at debug. reply.fail receives whether the stream error was fatal.
        if (request.descriptor.isUpdate()) {
          request.logger().info(se.details());
          if (mode != null) {
            request.logger().debug(se.details());
          }
        } else {
          request.logger().debug(se.details());
        }
        request.reply.fail(itemName, se.isFatal());
        request.notifier.failed();
        return true;
      }
      throw new ServerException(decodeString(21893, 32524), true);
    }
  }

  /**
   * Processes the Invocation.
   *
   * @param request The reference to the request to be processed.
   * @param invocation  The invocation to be processed.
   *  
   * @return <code>true</code> if the request was completed here,
   *         <code>false</code> if it was left to the invocation.
   */
  private static boolean handleInvocation(ItemRequest request, Invocation2 invocation)
      throws RequestFailedException, ServerException, AdapterException {
    // asynchOption decides whether an accept counts as handled in the reporting block below.
    String asynchOption = ProcessingMode.get();
    String compiledItem = request.descriptor.itemName();
    try {
      // Assert that the request is to be activated.
      assert checksDisabled || request.descriptor.isSubscription();
      if (request.descriptor.isInvocation()) {
        // An invocation needs a reply to answer through. With no reply, this ValidationException
        // reaches the handler below and, as canReport cannot be called, ends as
        // RequestFailedException.
        if (request.reply == null) {
          throw new ValidationException(decodeString(21897, 8395));
        }

        if (invocation == null) {
          throw new ServerException(decodeString(21890, -5822), true);
        }
        // prepare registers the request and hands the invocation on. false means the request is
        // not finished here.
        prepare(request, invocation);
        return false;
      } else {
        activate(request);
        if (request.reply != null) {
          ReportFilter filter = request.environment.config().filter();
          // Traced cases: with reporting on and asynchOption null, accept is sent once and
          // acknowledge is skipped. With reporting off and no command reporting, only acknowledge
          // is sent. With asynchOption set, each true check sends an accept and acknowledge still
          // follows.
          boolean handled = false;
          if (filter.isReporting()) {
            request.reply.accept(compiledItem);
            handled = asynchOption == null;
          }
          if (!handled && request.descriptor.reportsCommands()) {
            request.reply.accept(compiledItem);
            handled = asynchOption == null;
          }
          if (!handled) {
            request.reply.acknowledge();
          }
          request.notifier.done();
        }
      }
    } catch (ValidationException ae) {
      ItemException error = new ItemException(compiledItem, ae);
      // Rejection needs a reply that can report. Otherwise the wrapped ItemException is thrown
      // inside a RequestFailedException.
      if (request.reply != null && request.reply.canReport()) {
        request.logger().warn(decodeString(21916, -24446) + error.getMessage() + "");
        request.reply.reject(compiledItem, ErrorCodes.REQUEST_ERROR, error.getMessage());
        request.notifier.failed();
        return true;
      }
      throw new RequestFailedException(error);
    } catch (RemoteCallException ae) {
      // Logged with its cause before any branching. It is rejected with METADATA_ERROR when the
      // reply can report; otherwise it becomes a ServerException built with false as its second
      // argument, unlike the other handlers, whose message names the item when one is known.
      request.logger().debug(ae.getMessage() + "", ae.getCause());
      if (request.reply != null) {
        if (request.reply.canReport()) {
          request.reply.reject(compiledItem, 
              ErrorCodes.METADATA_ERROR, ae.getMessage());
          request.notifier.failed();
          return true;
        }
        String where;
        if (compiledItem != null) {
          where = decodeString(21892, -6789) + compiledItem;
        } else {
          where = decodeString(21912, -11915);
        }
        throw new ServerException(decodeString(21891, 27694)+where+decodeString(21894, 30559)+ae.getMessage(), false);
      } else {
        if (compiledItem != null) {
          throw new ServerException(decodeString(21895, -32417)+compiledItem+decodeString(21909, -24840)+ae.getMessage(), false);              
        }
        throw new ServerException(decodeString(21902, 23014)+ae.getMessage(), false);
      }      
    } catch (DeliveryException re) {
      // Delivery failures, including those raised by activate and dispatch, are rejected with the
      // exception's own code and detail.
      if (request.reply != null) {
        request.logger().debug(decodeString(21899, -29266)+re.getMessage());
        request.reply.reject(compiledItem, 
            re.code(), re.detail());
        request.notifier.failed();
        return true;
      }
      throw new ServerException(
        decodeString(21906, -32526)+re.getMessage(), true);
    } catch (StreamException io) {
      if (request.reply != null) {
        request.logger().debug(io.details());
        assert checksDisabled || ! io.isFatal();
        // Always reported with fatal set to false, whatever the exception carries.
        request.reply.fail(compiledItem, false);
        request.notifier.failed();
        return true;
      }
      throw new ServerException(decodeString(21904, 22173), true);
    } catch (TableException te) {
      // Table errors are rejected with TABLE_ERROR and the exception message.
      if (request.reply != null) {
        request.logger().debug(te.getMessage());
        request.reply.reject(compiledItem, 
              ErrorCodes.TABLE_ERROR, te.getMessage());
        request.notifier.failed();
        return true;
      }
      throw new ServerException(
        decodeString(21896, -23672), true);
    }
    // Reached after activate completes without an exception, whether or not a reply was present.
    return true;
  }

  /**
   * Returns the cached message at a slot derived from po: po XOR 0x5593, masked to 16 bits. For
   * example, 21898 (0x558A) gives slot 0x19, which is 25. On a cache miss, the first char's low
   * byte of the stored entry picks a value from the switch. That value is subtracted modulo 256
   * from the low and high bytes of ip to give two running keys. The result is interned and stored,
   * so later calls with the same po skip the work.
   */
  private static String decodeString(int po, int ip) {
    int lkey = (po ^ 0x5593) & 0xFFFF;
    if (decodedStrings[lkey] == null) {
      char[] so = encodedStrings[lkey].toCharArray();
      int lea = so[0] & 0xFF;
      int le1;
      switch(lea) {
      case 0: le1 = 0x36; break;
      case 1: le1 = 0x12; break;
      case 2: le1 = 0x2d; break;
      case 3: le1 = 0xd6; break;
      case 4: le1 = 0xe3; break;
      case 5: le1 = 0x79; break;
      case 6: le1 = 0xab; break;
      case 7: le1 = 0x3c; break;
      case 8: le1 = 0xba; break;
      case 9: le1 = 0x60; break;
      case 10: le1 = 0x2f; break;
      case 11: le1 = 0x6f; break;
      case 12: le1 = 0xc7; break;
      case 13: le1 = 0xee; break;
      case 14: le1 = 0x5f; break;
      case 15: le1 = 0x9f; break;
      case 16: le1 = 0xb5; break;
      case 17: le1 = 0x86; break;
      case 18: le1 = 0x27; break;
      case 19: le1 = 0x24; break;
      case 20: le1 = 0x42; break;
      case 21: le1 = 0x32; break;
      case 22: le1 = 0x54; break;
      case 23: le1 = 0x50; break;
      case 24: le1 = 0xbf; break;
      case 25: le1 = 0xa1; break;
      case 26: le1 = 0xeb; break;
      case 27: le1 = 0x70; break;
      case 28: le1 = 0x0c; break;
      case 29: le1 = 0x65; break;
      case 30: le1 = 0x90; break;
      case 31: le1 = 0xac; break;
      case 32: le1 = 0x73; break;
      case 33: le1 = 0x3b; break;
      case 34: le1 = 0x91; break;
      case 35: le1 = 0xf9; break;
      case 36: le1 = 0x30; break;
      case 37: le1 = 0xce; break;
      case 38: le1 = 0x34; break;
      case 39: le1 = 0xfc; break;
      case 40: le1 = 0x6b; break;
      case 41: le1 = 0xbe; break;
      case 42: le1 = 0x83; break;
      case 43: le1 = 0x9e; break;
      case 44: le1 = 0xc5; break;
      case 45: le1 = 0x7e; break;
      case 46: le1 = 0xe4; break;
      case 47: le1 = 0x28; break;
      case 48: le1 = 0x1d; break;
      case 49: le1 = 0x74; break;
      case 50: le1 = 0x44; break;
      case 51: le1 = 0xa0; break;
      case 52: le1 = 0xa6; break;
      case 53: le1 = 0xea; break;
      case 54: le1 = 0x4f; break;
      case 55: le1 = 0x84; break;
      case 56: le1 = 0xf6; break;
      case 57: le1 = 0x4c; break;
      case 58: le1 = 0x57; break;
      case 59: le1 = 0x4b; break;
      case 60: le1 = 0xd3; break;
      case 61: le1 = 0x19; break;
      case 62: le1 = 0xf1; break;
      case 63: le1 = 0xed; break;
      case 64: le1 = 0xdb; break;
      case 65: le1 = 0x8b; break;
      case 66: le1 = 0xa9; break;
      case 67: le1 = 0xf4; break;
      case 68: le1 = 0xdd; break;
      case 69: le1 = 0xd5; break;
      case 70: le1 = 0x7c; break;
      case 71: le1 = 0x93; break;
      case 72: le1 = 0xae; break;
      case 73: le1 = 0xd8; break;
      case 74: le1 = 0xdf; break;
      case 75: le1 = 0xaa; break;
      case 76: le1 = 0x47; break;
      case 77: le1 = 0xca; break;
      case 78: le1 = 0x31; break;
      case 79: le1 = 0x3a; break;
      case 80: le1 = 0x23; break;
      case 81: le1 = 0xec; break;
      case 82: le1 = 0xc6; break;
      case 83: le1 = 0x21; break;
      case 84: le1 = 0xcb; break;
      case 85: le1 = 0xfe; break;
      case 86: le1 = 0xe6; break;
      case 87: le1 = 0x89; break;
      case 88: le1 = 0x1f; break;
      case 89: le1 = 0x15; break;
      case 90: le1 = 0xf5; break;
      case 91: le1 = 0xd1; break;
      case 92: le1 = 0x77; break;
      case 93: le1 = 0x53; break;
      case 94: le1 = 0x1a; break;
      case 95: le1 = 0xa2; break;
      case 96: le1 = 0xd2; break;
      case 97: le1 = 0xf7; break;
      case 98: le1 = 0x5e; break;
      case 99: le1 = 0xe5; break;
      case 100: le1 = 0x58; break;
      case 101: le1 = 0xc3; break;
      case 102: le1 = 0x2a; break;
      case 103: le1 = 0x4e; break;
      case 104: le1 = 0xda; break;
      case 105: le1 = 0x29; break;
      case 106: le1 = 0x18; break;
      case 107: le1 = 0xb2; break;
      case 108: le1 = 0x33; break;
      case 109: le1 = 0xf0; break;
      case 110: le1 = 0x68; break;
      case 111: le1 = 0x71; break;
      case 112: le1 = 0xe8; break;
      case 113: le1 = 0x5c; break;
      case 114: le1 = 0x48; break;
      case 115: le1 = 0xa3; break;
      case 116: le1 = 0xd4; break;
      case 117: le1 = 0x25; break;
      case 118: le1 = 0x3f; break;
      case 119: le1 = 0x6d; break;
      case 120: le1 = 0xf3; break;
      case 121: le1 = 0x39; break;
      case 122: le1 = 0x46; break;
      case 123: le1 = 0x10; break;
      case 124: le1 = 0x5a; break;
      case 125: le1 = 0x02; break;
      case 126: le1 = 0xef; break;
      case 127: le1 = 0x3d; break;
      case 128: le1 = 0xb1; break;
      case 129: le1 = 0x8c; break;
      case 130: le1 = 0x92; break;
      case 131: le1 = 0x11; break;
      case 132: le1 = 0x4a; break;
      case 133: le1 = 0xc4; break;
      case 134: le1 = 0x80; break;
      case 135: le1 = 0x40; break;
      case 136: le1 = 0xb0; break;
      case 137: le1 = 0x07; break;
      case 138: le1 = 0x04; break;
      case 139: le1 = 0x88; break;
      case 140: le1 = 0xcf; break;
      case 141: le1 = 0x45; break;
      case 142: le1 = 0x5b; break;
      case 143: le1 = 0xde; break;
      case 144: le1 = 0x0f; break;
      case 145: le1 = 0xaf; break;
      case 146: le1 = 0xb8; break;
      case 147: le1 = 0x16; break;
      case 148: le1 = 0x35; break;
      case 149: le1 = 0x95; break;
      case 150: le1 = 0xa8; break;
      case 151: le1 = 0x20; break;
      case 152: le1 = 0xc0; break;
      case 153: le1 = 0xcd; break;
      case 154: le1 = 0x81; break;
      case 155: le1 = 0x08; break;
      case 156: le1 = 0x43; break;
      case 157: le1 = 0x96; break;
      case 158: le1 = 0x0a; break;
      case 159: le1 = 0x56; break;
      case 160: le1 = 0xd9; break;
      case 161: le1 = 0x6c; break;
      case 162: le1 = 0xdc; break;
      case 163: le1 = 0x62; break;
      case 164: le1 = 0xfd; break;
      case 165: le1 = 0xc1; break;
      case 166: le1 = 0x1c; break;
      case 167: le1 = 0xe2; break;
      case 168: le1 = 0xe1; break;
      case 169: le1 = 0x5d; break;
      case 170: le1 = 0x38; break;
      case 171: le1 = 0x64; break;
      case 172: le1 = 0xf8; break;
      case 173: le1 = 0x2c; break;
      case 174: le1 = 0x17; break;
      case 175: le1 = 0xfa; break;
      case 176: le1 = 0x05; break;
      case 177: le1 = 0x7d; break;
      case 178: le1 = 0x78; break;
      case 179: le1 = 0x61; break;
      case 180: le1 = 0x8d; break;
      case 181: le1 = 0x0e; break;
      case 182: le1 = 0x26; break;
      case 183: le1 = 0x6e; break;
      case 184: le1 = 0xbd; break;
      case 185: le1 = 0xd0; break;
      case 186: le1 = 0x94; break;
      case 187: le1 = 0x52; break;
      case 188: le1 = 0xb4; break;
      case 189: le1 = 0x72; break;
      case 190: le1 = 0xb3; break;
      case 191: le1 = 0x4d; break;
      case 192: le1 = 0x37; break;
      case 193: le1 = 0x09; break;
      case 194: le1 = 0x66; break;
      case 195: le1 = 0x9c; break;
      case 196: le1 = 0x7f; break;
      case 197: le1 = 0xff; break;
      case 198: le1 = 0x2b; break;
      case 199: le1 = 0x87; break;
      case 200: le1 = 0x2e; break;
      case 201: le1 = 0x55; break;
      case 202: le1 = 0x8a; break;
      case 203: le1 = 0x41; break;
      case 204: le1 = 0x9b; break;
      case 205: le1 = 0x9d; break;
      case 206: le1 = 0x6a; break;
      case 207: le1 = 0x06; break;
      case 208: le1 = 0xfb; break;
      case 209: le1 = 0xb9; break;
      case 210: le1 = 0x67; break;
      case 211: le1 = 0x76; break;
      case 212: le1 = 0xc2; break;
      case 213: le1 = 0xb7; break;
      case 214: le1 = 0x3e; break;
      case 215: le1 = 0xcc; break;
      case 216: le1 = 0xbc; break;
      case 217: le1 = 0x85; break;
      case 218: le1 = 0x8f; break;
      case 219: le1 = 0x1b; break;
      case 220: le1 = 0x69; break;
      case 221: le1 = 0xf2; break;
      case 222: le1 = 0x9a; break;
      case 223: le1 = 0x49; break;
      case 224: le1 = 0x63; break;
      case 225: le1 = 0x82; break;
      case 226: le1 = 0xa5; break;
      case 227: le1 = 0xe9; break;
      case 228: le1 = 0x00; break;
      case 229: le1 = 0x7b; break;
      case 230: le1 = 0x01; break;
      case 231: le1 = 0x51; break;
      case 232: le1 = 0x0d; break;
      case 233: le1 = 0x98; break;
      case 234: le1 = 0x0b; break;
      case 235: le1 = 0x59; break;
      case 236: le1 = 0x22; break;
      case 237: le1 = 0x14; break;
      case 238: le1 = 0xe0; break;
      case 239: le1 = 0xbb; break;
      case 240: le1 = 0xc8; break;
      case 241: le1 = 0x97; break;
      case 242: le1 = 0xa7; break;
      case 243: le1 = 0x99; break;
      case 244: le1 = 0xe7; break;
      case 245: le1 = 0x75; break;
      case 246: le1 = 0xad; break;
      case 247: le1 = 0xb6; break;
      case 248: le1 = 0x1e; break;
      case 249: le1 = 0xd7; break;
      case 250: le1 = 0x13; break;
      case 251: le1 = 0xc9; break;
      case 252: le1 = 0x7a; break;
      case 253: le1 = 0x8e; break;
      case 254: le1 = 0xa4; break;
      default: le1 = 0x03; break;
      }
      // Even positions use the low byte of the seed, odd positions the high byte.
      lea = (ip & 0xFF) - le1;
      // Keeps the key in 0..255. For example, a low byte of 0x10 minus 0x20 gives -16, which
      // becomes 240.
      if (lea < 0) {
        lea += 256;
      }
      // Masking with 0xFFFF first drops the sign bits, so negative seeds such as -9716 still yield
      // a high byte between 0 and 255.
      int mo = ((ip & 0xFFFF) >>> 8) - le1;
      if (mo < 0) {
        mo += 256;
      }
      for (int in = 0; in < so.length; in++) {
        int ro = in % 2;
        if (ro == 0) {
          so[in] = (char) ((int) so[in] ^ lea);
          // Rotates the key right by 3 within one byte, then mixes in the char just produced. For
          // example, a key of 0x01 rotates to 0x20 before the XOR.
          lea = ((lea >>> 0x3 | lea << 0x5) ^ so[in]) & 0xFF;
        } else {
          so[in] = (char) ((int) so[in] ^ mo);
          mo = ((mo >>> 0x3 | mo << 0x5) ^ so[in]) & 0xFF;
        }
      }
      // Interning makes repeated lookups of the same slot return one shared String instance.
      decodedStrings[lkey] = new String(so).intern();
    }
    return decodedStrings[lkey];
  }

  /**
   * Filled by the static initializer with 36 slots, indexed the same way as decodedStrings.
   */
  private final static String[] encodedStrings;

  /**
   * decodeString decodes a slot only when this table holds null there.
   */
  private final static String[] decodedStrings;

  static {
    // Unpacks the message table from two packed blocks. Each block is a run of chunks, where every
    // chunk's length is the char just after the previous chunk, starting from a fixed first
    // length. Each char is XORed with the block's key and a seven-step repeating mask. The tables
    // must be assigned before decodeString runs for verbose, and tracker and monitor are created
    // last.
    String[] table = new String[36];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\u001b';
    int offset = -1;
    int key = 22;
    boolean lastPart = false;
    while (packedLength > 0) {
      offset++;
      // offset was advanced past the length char just read, so the substring starts at the first
      // data char of the chunk.
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      // The first character is always decoded, even for a one-character chunk.
      do {
        // The mask cycles with index modulo 7. For example, index 8 gives 8 % 7 = 1, so the char
        // is XORed with the key and 0x3c.
        chars[index] ^= key ^ (index % 7 == 0 ? 0xc : index % 7 == 1 ? 0x3c : index % 7 == 2 ? 0x56 : index % 7 == 3 ? 0x5c : index % 7 == 4 ? 0x39 : index % 7 == 5 ? 0x1a : 0x27);
        index++;
      } while (index < chars.length);
      table[count++] = new String(chars).intern();
      offset += chunkLength;
      if (offset < packedLength) {
        // The char right after a chunk holds the next chunk's length; the next loop step skips it
        // by incrementing offset.
        chunkLength = packed.charAt(offset);
      } else if (!lastPart) {
        // Continue with the second packed block.
        packed = "";
        // The second block restarts the scan with its own first length and key. lastPart makes the
        // end of this block stop the loop.
        packedLength = packed.length();
        chunkLength = '\n';
        offset = -1;
        key = 75;
        lastPart = true;
      } else {
        break;
      }
    }
    encodedStrings = table;
    decodedStrings = new String[36];
    java.util.Arrays.fill(decodedStrings, "");
    // Set to true when assertions are off for this class. With assertions enabled it is false, so
    // each assert checksDisabled || condition tests its real condition.
    checksDisabled = ! RequestOwner.class.desiredAssertionStatus();
    // Must come after the table assignments above, because the flag's key is produced by
    // decodeString.
    verbose = Config.getFlag(decodeString(21939, 4912), "", false);
    tracker = Tracker.create(Tracker.class);
    monitor = Monitor.create(Monitor.class);
  }

}
