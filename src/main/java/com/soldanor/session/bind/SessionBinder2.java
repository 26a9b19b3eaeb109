/*
 * Binds a client connection either to a session that already exists (attachSession) or to a newly
 * registered one (createSession), and keeps the resulting SessionController in an instance field
 * that updateSession later works on. createSession builds the session and registers it through
 * bindConnection. bindConnection either ends a reconnecting client's previous session or checks
 * the session limit, and after dropping a conflicting session it registers once more.
 * createSession then builds the controller, runs a first update and schedules a removal task when
 * a timeout applies. The static applySession turns the end of a connection into a scheduled,
 * deferred or immediate close. Engine, scheduler and limit calls go through one shared
 * SessionServices instance, and message text comes from a lazily filled string cache.
 */
package com.soldanor.session.bind;

import com.soldanor.client.BindRequest;
import com.soldanor.client.ClientConnection;
import com.soldanor.client.ClientStream;
import com.soldanor.client.ErrorCode;
import com.soldanor.client.errors.InvalidRequestException;
import com.soldanor.client.errors.RequestFormatException;
import com.soldanor.client.errors.RequestRefusedException;
import com.soldanor.core.CoreException;
import com.soldanor.core.KeepaliveCalculator;
import com.soldanor.engine.ClientRefusedException;
import com.soldanor.engine.DroppingException;
import com.soldanor.stream.ScenarioConfig;
import com.soldanor.engine.buffer2.BinderFacade;
import com.soldanor.engine.buffer2.BoundSession;
import com.soldanor.buffer2.SessionEngine;
import com.soldanor.engine.buffer2.SessionHooks;
import com.soldanor.buffer2.Settings;
import com.soldanor.engine.close.CloseReason;
import com.soldanor.engine.close.DropDescriptor;
import com.soldanor.subscription.ItemDescriptor;
import com.soldanor.init.Logger;
import com.soldanor.interfaces.metadata.ConflictingSessionException;
import com.soldanor.interfaces.metadata.CreditsException;
import com.soldanor.interfaces.metadata.NotificationException;
import com.soldanor.registry.SharedService;
import com.soldanor.io.bridge.MetadataAccessException;
import com.soldanor.io.bridge.MetadataFailureException;
import com.soldanor.io.bridge.MetadataTimeoutException;
import com.soldanor.io.request.ConnectionPhase;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.limits.ClientLimits;
import com.soldanor.session.ReconnectOwner;
import com.soldanor.session.SessionContext2;
import com.soldanor.session.state.SessionException;
import com.soldanor.d.session.SessionIdentity;
import com.soldanor.values.Lock;
import com.soldanor.values.Locks;
import com.soldanor.init.ServerException;
import com.soldanor.values.Snapshot;
import com.soldanor.values.ValueException;
import com.soldanor.values.logging.SessionLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds client connections to new or to existing sessions.
 */
public class SessionBinder2 {
  // ------------------------------------------------------------------------
  // FIELDS
  // ------------------------------------------------------------------------
  private        SessionController session;
  /**
   * Written only by attachSession, and only when the bound session returns a non-null binding, so
   * a null result keeps whatever an earlier attach stored.
   */
  private        BinderFacade     binding;

  /**
   * Filled by the static block below; decodeString reads slot N of this table and caches its
   * result in slot N of decodedStrings.
   */
  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  // Unpacks the encoded string table read by decodeString.
  static {
    // Each processed chunk fills the next free slot, so the two data segments together must yield
    // no more than 31 chunks.
    String[] table = new String[31];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    // The first segment starts with a fixed chunk length of 11 and key 115; pos starts at -1 so
    // that the ++pos in the loop lands on index 0.
    char chunkLength = 11;
    int pos = -1;
    int key = 115;
    boolean lastPart = false;
    while (dataLength > 0) {
      // ++pos is evaluated before pos + chunkLength, so the chunk is [pos, pos + chunkLength); on
      // later rounds this pre-increment also steps past the length character read at the end of
      // the previous chunk.
      char[] chars = data.substring(++pos, pos + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        // The mask cycles through seven fixed values by position within the chunk, restarting at
        // the first value at position 0 of every chunk.
        switch (index % 7) {
          case 0: mask = 27; break;
          case 1: mask = 124; break;
          case 2: mask = 67; break;
          case 3: mask = 66; break;
          case 4: mask = 2; break;
          case 5: mask = 56; break;
          default: mask = 59; break;
        }
        // XOR with (key ^ mask) is its own inverse, so the same step both encodes and restores a
        // character.
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      // Interning lets equal table entries share one String instance.
      table[count++] = new String(chars).intern();

      // When data remain after the chunk, the character right after it gives the next chunk's
      // length and the loop goes on without switching segments.
      if ( (pos += chunkLength) < dataLength) {
        chunkLength = data.charAt(pos);
        continue;
      }
      // Reached once the second segment is exhausted; lastPart stops a third pass.
      if (lastPart) {
        break;
      }
      // Switches to the second segment with its own starting chunk length of 23 and key 105; pos
      // is reset to -1 for the same pre-increment reason as above.
      data = "";
      dataLength = data.length();
      chunkLength = 23;
      pos = -1;
      key = 105;
      lastPart = true;
    }
    encodedStrings = table;
    // Same size as encodedStrings because both are indexed by the value decodeString derives from
    // its id.
    decodedStrings = new String[31];
    java.util.Arrays.fill(decodedStrings, "");
  }

  /**
   * Static initializers run in textual order, so the string tables above are ready before this
   * call to decodeString.
   */
  private static final Logger     logger = Logger.getLogger(decodeString(5204, -14469));


  /**
   * Looked up once at class initialization; every binder instance and every static method here
   * shares it.
   */
  private static final SessionServices services =
      SharedService.getInstance(SessionServices.class);
  
  static {
    // Runs when the class is initialized, so StartupTask is registered with SessionHooks as soon
    // as the binder class is first used.
    SessionHooks.register(new StartupTask());
  }

  /**
   * Returns the <code>BinderFacade</code> obtained when binding to an existing
   * session succeeded.
   */
  public BinderFacade getBinding() {
    // Null until an attachSession call receives a non-null binding.
    return binding;
  }

  /**
   * Invoked when binding to an already existing session is accepted.
   */
  public SessionController attachSession(String sessionId,
                                         ClientConnection session,
                                         SessionContext2 cx,
                                         BufferedSink sink)
      throws DroppingException,
      SessionException,
      BindException {
    BoundSession boundSession;
    try {
      // The ClientConnection parameter is also called session but is separate from the session
      // field, which is only assigned at the end of this method.
      boundSession = services.engine.bindSession(sessionId, cx.request, cx.getLogger());
      assert boundSession != null;

      // The session is activated before its drop descriptor and the new connection are handed to
      // the client, so the client only sees an activated session.
      boundSession.activate();
      cx.client.setDropDescriptor(boundSession.getDropDescriptor());
      cx.client.setConnection(session);
    } catch (SessionException e1) {
      SessionEngine engine = CloseReason.EXPIRED.create();
      services.engine.closeSession(sessionId, engine);
      throw e1;
    } catch (DroppingException e) {
      DropDescriptor dropDescr = e.getDropDescriptor();
      if (dropDescr != null) {
        cx.client.setDropDescriptor(dropDescr);
      }
      throw e;
    }
    // The true flag marks a bind to an existing session; createSession passes false for a new one.
    cx.timing.apply(sink, cx.policy, true, cx.client);

    // A null binding from the bound session does not overwrite an earlier non-null value.
    BinderFacade localBinding = boundSession.getBinding();
    if (localBinding != null) {
      binding = localBinding;
    }

    Snapshot snapshot = cx.policy.getCurrent().getSnapshot();

    // A forced drop descriptor resets the connection's output before the controller is built on
    // top of it.
    if (boundSession.getDropDescriptor().isForced()) {
      session.getOutput().reset();
    }
    long pollIdleTimeout = cx.timing.getPollIdleTimeout();
    // The keepalive interval is derived from the policy, the request's connection info and the
    // timing settings; the poll idle timeout comes from the timing alone.
    long keepaliveInterval = KeepaliveCalculator.compute(cx.policy,
                                               cx.request.getConnectionInfo(),
                                               cx.timing);
    // The fifth argument is false here and true in createSession, which tells the controller
    // whether its session was newly created.
    this.session = new SessionController(boundSession,
                                            cx.client,
                                            cx.request.getProtocol(),
                                            session,
                                            false,
                                            sink,
                                            pollIdleTimeout,
                                            keepaliveInterval,
                                            snapshot);
    // Stored in the field so that updateSession can act on the same controller.
    return this.session;
  }

  /**
   * Updates the bound session with the given bandwidth request.
   */
  public void updateSession(Long specifiedBandwidth,
                            boolean asConsequenceOfMaxBandwidthRequest)
      throws DroppingException,
      RequestRefusedException {
    // Requires an earlier attachSession or createSession; with the field still null this line
    // throws NullPointerException.
    String sessionId = session.getSessionId();
    try {
      session.update(specifiedBandwidth,
                            asConsequenceOfMaxBandwidthRequest);
    } catch (RequestRefusedException e) {
      // On refusal, a controller that still has a pending request gets a deferred close; otherwise
      // the session is closed at once. Both use the refusal's error code, and the exception is
      // rethrown either way.
      if (session.hasPendingRequest()) {
        services.engine.deferClose(sessionId,
                                         new SessionEngine(e
                                             .getErrorCode()));
      } else {
        services.engine.closeSession(sessionId,
                                         new SessionEngine(e
                                             .getErrorCode()));
      }
      throw e;
    } catch (DroppingException e) {
      // A dropping failure always closes the session immediately, with the exception's own close
      // cause.
      services.engine.closeSession(sessionId, e.getCloseCause());
      throw e;
    }
  }

  // ------------------------------------------------------------------------
  // LIFE CYCLE METHODS
  // ------------------------------------------------------------------------

  /**
   * Invoked when binding to a newly created session is accepted.
   */
  public SessionController createSession(ClientStream stream,
                                         SessionContext2 cx,
                                         BufferedSink sink)
      throws RequestRefusedException,
      RequestFormatException,
      ServerException,
      InvalidRequestException,
      MetadataFailureException,
      MetadataAccessException,
      MetadataTimeoutException,
      BindException {
    boolean changeHappened = false;
    
    // True when the sink already holds pending data; Settings receives this flag.
    changeHappened = sink.getPendingSize() != 0;

    BindRequest item = stream.getRequest();
    ItemDescriptor itemDescriptor = item.getDescriptor();
    Settings settings = new Settings(stream,
                                                  itemDescriptor,
                                                  changeHappened,
                                                  cx.getLogger());
    // One policy snapshot is used both for the collected parameters and for the controller, so
    // both see the same values.
    Snapshot snapshot = cx.policy.getCurrent().getSnapshot();
    Map<String, String> collectableParams =
        createCollectableParams(cx, snapshot);

    SessionIdentity sessionIdentity =
        cx.client.createIdentity(stream);
    BoundSession newSession = new BoundSession(itemDescriptor,
                                                 settings,
                                                 sessionIdentity);

    // First of three progress marks on the stream; the others follow registration and the timeout
    // calculation.
    stream.mark(null, decodeString(5202, -14935));

    // Set only after bindConnection returns, so any exception from timing or registration leads
    // the finally block to discard the unregistered session, whose id the assertion expects to
    // still be null.
    boolean bindingInProgress = false;
    try {
      cx.timing.apply(sink, cx.policy, false, cx.client);
      bindConnection(newSession,
                     stream,
                     cx.request,
                     collectableParams,
                     cx.getLogger());

      bindingInProgress = true;
    } catch (CreditsException e) {
      int errorCode = e.getClientErrorCode();
      String errorMessage = e.getClientErrorMsg();

      throw new ClientRefusedException(item.getRequestId(),
                                  e.getMessage(),
                                  errorCode,
                                  errorMessage);
    } catch (NotificationException e) {
      // A notification failure is logged with the adapter name and rethrown as a ServerException
      // whose second argument is false.
      cx.getLogger().error(decodeString(5189, 20448) +
                    itemDescriptor.getAdapterName() +
                    decodeString(5190, -23468) + e.getMessage());
      throw new ServerException(decodeString(5208, -27356) +
                                e.toString(),
                                false);
    } finally {
      if (!bindingInProgress) {
        assert newSession.getId() == null;
        newSession.discard();
      } else {
        assert newSession.getId() != null;
      }
    }

    // Becomes true only after every step below succeeds; otherwise the finally block force-closes
    // the session, which is already registered at this point.
    boolean currentSessionCleaned = false;
    try {
      stream.mark(cx.request, decodeString(5209, 29517));

      // A test snapshot on the client info selects the log message that also dumps that snapshot.
      Snapshot testSnapshot = cx.client.getInfo().getTestSnapshot();

      if (testSnapshot != null) {
        String testSnapshotDump =
            decodeString(5210, 14324) + Snapshot.dump(testSnapshot) + "";
        cx.getLogger().info(decodeString(5194, -10784) + newSession.getId() +
            testSnapshotDump);
      } else {
        cx.getLogger().info(decodeString(5184, -13688) + newSession.getId());
      }

      long pollIdleTimeout = cx.timing.getPollIdleTimeout();
      long keepaliveInterval = KeepaliveCalculator.compute(cx.policy,
                                                 cx.request.getConnectionInfo(),
                                                 cx.timing);

      // The controller is stored before the first update, so a failure after this point leaves the
      // field set even though the session is then force-closed.
      this.session = new SessionController(newSession,
                                              cx.client,
                                              cx.request.getProtocol(),
                                              stream,
                                              true,
                                              sink,
                                              pollIdleTimeout,
                                              keepaliveInterval,
                                              snapshot);

      try {
        // The first update passes no bandwidth and false; a dropping failure here becomes a
        // ServerException with the drop reason.
        session.update(null, false);
      } catch (DroppingException e) {
        cx.getLogger().error(decodeString(5203, -19671) + e.getReason());
        throw new ServerException(decodeString(5185, 26697) +
                                  e.getReason(), false);
      }

      newSession.getLogger().info(decodeString(5186, -13435));
      // The policy name is logged only when the item descriptor carries one.
      if (itemDescriptor.getPolicyName() != null) {
        cx.getLogger().info(decodeString(5214, 16158) +
                      newSession.getId() +
                      decodeString(5187, 26697) + itemDescriptor.getPolicyName());
      }

      int tout = newSession.getTimeoutPolicy().getTimeoutSeconds(itemDescriptor.getPolicyName(),
                                                 newSession.getId());
      long futureSchedulerTimeout;
      // Zero or negative seconds mean no session timeout; otherwise 30 seconds, for example, gives
      // 30000 ms, and the long multiplier keeps large values from overflowing int.
      if (tout <= 0) {
        futureSchedulerTimeout = Long.MAX_VALUE;
      } else {
        futureSchedulerTimeout = tout * 1000L;
      }

      stream.mark(null, decodeString(5213, -8857));

      // The service-wide limit caps the per-policy timeout: with 30000 ms and a limit of 10000 ms
      // the task fires after 10000 ms. The assertion needs the limit to be positive.
      futureSchedulerTimeout = Math.min(services.sessionTimeoutMillis,
                                                      futureSchedulerTimeout);
      assert futureSchedulerTimeout > 0;
      // When both values stay at Long.MAX_VALUE, no removal task is scheduled.
      if (futureSchedulerTimeout != Long.MAX_VALUE) {
        String sessionId = newSession.getId();
        // The task keeps this binder and the new session's id, and the scheduler runs it once the
        // computed delay has passed.
        BindTask removeSessionTask =
            new BindTask(this, sessionId);
        services.scheduler.schedule(removeSessionTask,
                                          futureSchedulerTimeout);
      }
      currentSessionCleaned = true;
    } finally {
      if (!currentSessionCleaned) {
        forceSessionClose(newSession);
      }
    }
    return session;
  }

  // ------------------------------------------------------------------------
  // PRIVATE METHODS
  // ------------------------------------------------------------------------
  private void forceSessionClose(BoundSession newSession) {
    // Ends the session by its registered id with the BIND_FAILED reason, passing false for both
    // flags.
    if (!services.engine.terminateSession(newSession.getId(),
                          CloseReason.BIND_FAILED.create(),
                          false,
                          false)) {
    }
  }

  private Map<String, String> createCollectableParams(SessionContext2 cx,
                                                      Snapshot snapshot) {
    // Snapshot of the request's connection info, as opposed to the policy snapshot passed in.
    Snapshot requestSnapshot = cx.request.getConnectionInfo().getSnapshot();
    // Seven values go in: client address, port as text, policy snapshot text, request snapshot
    // text, protocol name, client info name and client info snapshot text. Their keys come from
    // decodeString.
    Map<String, String> params = new HashMap<String, String>();
    params.put(decodeString(5197, -16218), cx.request.getConnectionInfo().getAddress());
    params.put(decodeString(5199, 21791), Integer.toString(cx.request.getConnectionInfo().getPort()));
    params.put(decodeString(5192, 2487), Snapshot.toText(snapshot));
    params.put(decodeString(5212, 1553), Snapshot.toText(requestSnapshot));
    params.put(decodeString(5215, 8258), cx.request.getProtocol().name);
    params.put(decodeString(5191, -15941), cx.client.getInfo().name);
    params.put(decodeString(5211, -10617), Snapshot.toText(cx.client.getInfo()
        .getSnapshot()));
    return params;
  }

  private void bindConnection(BoundSession newSession,
                              ClientStream stream,
                              RequestInfo request,
                              Map<String, String> collectableParams,
                              SessionLogger actualLogger)
      throws CreditsException,
      NotificationException,
      RequestRefusedException,
      InvalidRequestException,
      MetadataFailureException,
      MetadataAccessException,
      MetadataTimeoutException {
    // Reconnect info on the stream means the client names a previous session that should be ended
    // first.
    Snapshot reconnectInfo = stream.getReconnectInfo();
    boolean reconnectionInProgress = false;
    
    if (reconnectInfo != null) {

      // The named lock on the default root is held only while the old session is terminated and is
      // always released in the finally block.
      Lock oldReconnectionLock =
          Locks.lock(Locks.DEFAULT.getRoot(),
                                                       decodeString(5207, -19831));

      try {
        // A ValueException while reading the old session id from the reconnect info becomes an
        // InvalidRequestException with the same message.
        String oldSessionID = ReconnectOwner.getSessionId(reconnectInfo,
                                                                           decodeString(5195, -26556));
        // True when terminateSession reports that the old session was ended; only then is the
        // session limit check skipped.
        reconnectionInProgress =
            services.engine.terminateSession(oldSessionID,
                                                 CloseReason.RECONNECTED.create(),
                                                 true,
                                                 false);
      } catch (ValueException e) {
        throw new InvalidRequestException(decodeString(5206, 30132) +
                                                   e.getMessage());
      } finally {
        oldReconnectionLock.unlock();
      }

    }

    if (!reconnectionInProgress) {
      // Runs with no reconnect info or after a failed termination, and can refuse the bind before
      // anything is registered.
      checkSessionLimit();
    }

    Map duplexRequestsCollectableParams =
        stream.getRequest().getExtraParams();
    try {
      // Copies collectableParams so the caller's map stays unchanged, then nests the request's
      // extra parameters under the key from decodeString id 5198.
      Map params = new HashMap(collectableParams);
      params.put(decodeString(5198, 4873),
                               duplexRequestsCollectableParams);
      services.engine.registerSession(newSession,
                                                              request,
                                                              params,
                                                              actualLogger);
    } catch (ConflictingSessionException e) {
      Lock reconnectionLock =
          Locks.lock(Locks.DEFAULT.getRoot(),
                                            decodeString(5205, 16983));

      try {
        services.engine.dropSession(e.getConflictingSessionID(),
                                             CloseReason.CONFLICT.create(),
                                             false);
      } finally {
        reconnectionLock.unlock();
      }

      // The retry builds a fresh copy and nests the extra parameters under the key from id 5201
      // instead of 5198; an exception from this retry is not caught here.
      Map params = new HashMap(collectableParams);
      params.put(decodeString(5201, -23347),
                               duplexRequestsCollectableParams);

      services.engine.registerSession(newSession,
                                                             request,
                                                             params,
                                                             actualLogger);
    }
  }


  public static void checkSessionLimit()
      throws RequestRefusedException {
    // Zero or negative means no limit, and the check is skipped.
    int maxSessions = services.limits.getMaxSessions();
    if (maxSessions > 0) {
      int currentSessions = ClientLimits.getInstance().getCurrentSessions();
      // With a limit of 100, the 100th current session already refuses a new one, while 99 current
      // sessions let it pass.
      if (currentSessions >= maxSessions) {
        logger.error(decodeString(5193, -19054) + maxSessions +
            decodeString(5188, 13907));
        // The refusal message starts with the limit and carries the SESSION_LIMIT description as
        // its second argument.
        throw new RequestRefusedException(maxSessions +
            decodeString(5196, -7459),
            ErrorCode.SESSION_LIMIT.describe());
      }
    }

  }

  public static void applySession(SessionController session,
                                  boolean assignedCloseTask,
                                  ConnectionPhase storedPhase,
                                  boolean disabledStream,
                                  boolean changeOfChannel)
      throws CoreException {
    String sessionId = session.getSessionId();
    boolean pollingScenario = session.isPollingScenario();
    boolean wfp = session.getSettings().connection.isWaitForPoll();

    // With a close task, storedPhase must be null, and the session is scheduled to close after its
    // time to live instead of closing now.
    if (assignedCloseTask) {
      assert storedPhase == null;
      long timeToLive = session.getSettings().connection.getTimeToLive();
      ScenarioConfig scenario = session.getOutput();
      // POLL on a polling session becomes CREATE, and LENGTH with wait-for-poll becomes POLL.
      // Because the POLL check runs first, a LENGTH turned into POLL is not changed again into
      // CREATE.
      if (scenario == ScenarioConfig.POLL && pollingScenario) {
        scenario = ScenarioConfig.CREATE;
      }
      if (scenario == ScenarioConfig.LENGTH && wfp) {
        scenario = ScenarioConfig.POLL;
      }
      SessionEngine engine;
      // A null scenario falls back to the DEFAULT close reason.
      if (scenario != null) {
        engine = CloseReason.forScenario(scenario).create();
      } else {
        engine = CloseReason.DEFAULT.create();
      }

      services.engine.scheduleClose(sessionId, timeToLive, engine);
    } else {
      // A channel phase on the controller overrides the storedPhase argument.
      if (session.getChannel() != null) {
        storedPhase = session.getChannel();
      }
      SessionEngine engine;
      // The phase kind picks client close, server close or network error, and anything else maps
      // to GENERIC; each code carries the phase's code and cause.
      if (storedPhase != null) {
        if (storedPhase.isClientClose()) {
          engine = new SessionEngine(ErrorCode.CLIENT_CLOSE.withDetails(storedPhase.code, storedPhase.cause));
        } else if (storedPhase.isServerClose()) {
          engine = new SessionEngine(ErrorCode.SERVER_CLOSE.withDetails(storedPhase.code, storedPhase.cause));
        } else if (storedPhase.isNetworkError()) {
          engine = new SessionEngine(ErrorCode.NETWORK_ERROR.withDetails(storedPhase.code, storedPhase.cause));
        } else {
          engine = new SessionEngine(ErrorCode.GENERIC.withDetails(storedPhase.code, storedPhase.cause));
        }
      } else {
        // With no phase at all, the session is treated as expired, and the assertion expects the
        // stream not to be disabled.
        assert !disabledStream;
        engine = CloseReason.EXPIRED.create();
      }
      // Only a GENERIC code can lead to a deferred close.
      boolean pullScenario = engine.status.errorCode == ErrorCode.GENERIC;
      // For a polling session the deferral survives only when the stream is disabled and
      // wait-for-poll is off; for example, disabledStream true with wfp false keeps it.
      if (pollingScenario && (!disabledStream || wfp)) {
        pullScenario = false;
      }
      // A deferred close additionally needs a pending request on the controller; otherwise the
      // session is closed immediately.
      if (pullScenario && session.hasPendingRequest()) {
        services.engine.deferClose(sessionId, engine);
      } else {
        services.engine.closeSession(sessionId, engine);
      }
    }
    // Runs on both paths after the close has been scheduled, deferred or issued.
    session.release(changeOfChannel);
  }

  /**
   * Returns the latency measured for the given session, in milliseconds.
   */
  public long getLatency(String sessionId, int elapsedTime) {
    // Delegates to the engine with the session id and the elapsed time.
    return services.engine.getLatency(sessionId, elapsedTime);
  }
  
  /**
   * Package-level access to the same shared services instance the binder uses.
   */
  static SessionServices getServices() {
    return services;
  }

  private static String decodeString(int id, int seed) {
    // The id is XORed with 0x144f and masked to 16 bits; the result indexes both string tables, so
    // it must fall within their 31 slots.
    int index = (id ^ 0x144f) & 0xffff;
    // Decoding happens only while the cache slot is null; afterwards the stored string is returned
    // directly.
    if (decodedStrings[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();
      int key;
      // The low byte of the first encoded character selects one of 256 keys, and the default
      // branch covers value 255.
      switch (chars[0] & 0xff) {
        case 0: key = 223; break;
        case 1: key = 70; break;
        case 2: key = 152; break;
        case 3: key = 191; break;
        case 4: key = 150; break;
        case 5: key = 214; break;
        case 6: key = 103; break;
        case 7: key = 248; break;
        case 8: key = 117; break;
        case 9: key = 14; break;
        case 10: key = 182; break;
        case 11: key = 100; break;
        case 12: key = 46; break;
        case 13: key = 239; break;
        case 14: key = 233; break;
        case 15: key = 230; break;
        case 16: key = 84; break;
        case 17: key = 109; break;
        case 18: key = 209; break;
        case 19: key = 8; break;
        case 20: key = 161; break;
        case 21: key = 155; break;
        case 22: key = 87; break;
        case 23: key = 181; break;
        case 24: key = 125; break;
        case 25: key = 17; break;
        case 26: key = 55; break;
        case 27: key = 118; break;
        case 28: key = 106; break;
        case 29: key = 94; break;
        case 30: key = 105; break;
        case 31: key = 58; break;
        case 32: key = 108; break;
        case 33: key = 164; break;
        case 34: key = 190; break;
        case 35: key = 69; break;
        case 36: key = 48; break;
        case 37: key = 243; break;
        case 38: key = 174; break;
        case 39: key = 170; break;
        case 40: key = 25; break;
        case 41: key = 201; break;
        case 42: key = 89; break;
        case 43: key = 176; break;
        case 44: key = 218; break;
        case 45: key = 160; break;
        case 46: key = 159; break;
        case 47: key = 192; break;
        case 48: key = 34; break;
        case 49: key = 66; break;
        case 50: key = 205; break;
        case 51: key = 35; break;
        case 52: key = 33; break;
        case 53: key = 158; break;
        case 54: key = 7; break;
        case 55: key = 91; break;
        case 56: key = 202; break;
        case 57: key = 229; break;
        case 58: key = 132; break;
        case 59: key = 145; break;
        case 60: key = 206; break;
        case 61: key = 232; break;
        case 62: key = 242; break;
        case 63: key = 114; break;
        case 64: key = 138; break;
        case 65: key = 83; break;
        case 66: key = 216; break;
        case 67: key = 227; break;
        case 68: key = 187; break;
        case 69: key = 134; break;
        case 70: key = 127; break;
        case 71: key = 167; break;
        case 72: key = 44; break;
        case 73: key = 200; break;
        case 74: key = 131; break;
        case 75: key = 137; break;
        case 76: key = 194; break;
        case 77: key = 178; break;
        case 78: key = 237; break;
        case 79: key = 144; break;
        case 80: key = 235; break;
        case 81: key = 173; break;
        case 82: key = 64; break;
        case 83: key = 185; break;
        case 84: key = 251; break;
        case 85: key = 81; break;
        case 86: key = 175; break;
        case 87: key = 115; break;
        case 88: key = 112; break;
        case 89: key = 95; break;
        case 90: key = 102; break;
        case 91: key = 169; break;
        case 92: key = 184; break;
        case 93: key = 148; break;
        case 94: key = 52; break;
        case 95: key = 212; break;
        case 96: key = 188; break;
        case 97: key = 156; break;
        case 98: key = 129; break;
        case 99: key = 241; break;
        case 100: key = 24; break;
        case 101: key = 247; break;
        case 102: key = 180; break;
        case 103: key = 98; break;
        case 104: key = 193; break;
        case 105: key = 213; break;
        case 106: key = 20; break;
        case 107: key = 116; break;
        case 108: key = 113; break;
        case 109: key = 56; break;
        case 110: key = 238; break;
        case 111: key = 37; break;
        case 112: key = 143; break;
        case 113: key = 207; break;
        case 114: key = 54; break;
        case 115: key = 1; break;
        case 116: key = 45; break;
        case 117: key = 204; break;
        case 118: key = 90; break;
        case 119: key = 166; break;
        case 120: key = 198; break;
        case 121: key = 63; break;
        case 122: key = 19; break;
        case 123: key = 250; break;
        case 124: key = 224; break;
        case 125: key = 60; break;
        case 126: key = 2; break;
        case 127: key = 179; break;
        case 128: key = 72; break;
        case 129: key = 123; break;
        case 130: key = 92; break;
        case 131: key = 246; break;
        case 132: key = 133; break;
        case 133: key = 149; break;
        case 134: key = 163; break;
        case 135: key = 220; break;
        case 136: key = 49; break;
        case 137: key = 104; break;
        case 138: key = 29; break;
        case 139: key = 171; break;
        case 140: key = 124; break;
        case 141: key = 73; break;
        case 142: key = 99; break;
        case 143: key = 240; break;
        case 144: key = 153; break;
        case 145: key = 68; break;
        case 146: key = 51; break;
        case 147: key = 31; break;
        case 148: key = 42; break;
        case 149: key = 6; break;
        case 150: key = 28; break;
        case 151: key = 141; break;
        case 152: key = 110; break;
        case 153: key = 255; break;
        case 154: key = 36; break;
        case 155: key = 86; break;
        case 156: key = 186; break;
        case 157: key = 252; break;
        case 158: key = 11; break;
        case 159: key = 21; break;
        case 160: key = 79; break;
        case 161: key = 97; break;
        case 162: key = 254; break;
        case 163: key = 38; break;
        case 164: key = 225; break;
        case 165: key = 57; break;
        case 166: key = 140; break;
        case 167: key = 26; break;
        case 168: key = 65; break;
        case 169: key = 107; break;
        case 170: key = 80; break;
        case 171: key = 128; break;
        case 172: key = 43; break;
        case 173: key = 177; break;
        case 174: key = 78; break;
        case 175: key = 249; break;
        case 176: key = 217; break;
        case 177: key = 15; break;
        case 178: key = 61; break;
        case 179: key = 126; break;
        case 180: key = 142; break;
        case 181: key = 219; break;
        case 182: key = 75; break;
        case 183: key = 172; break;
        case 184: key = 5; break;
        case 185: key = 231; break;
        case 186: key = 147; break;
        case 187: key = 146; break;
        case 188: key = 122; break;
        case 189: key = 10; break;
        case 190: key = 88; break;
        case 191: key = 136; break;
        case 192: key = 199; break;
        case 193: key = 18; break;
        case 194: key = 234; break;
        case 195: key = 157; break;
        case 196: key = 226; break;
        case 197: key = 197; break;
        case 198: key = 3; break;
        case 199: key = 30; break;
        case 200: key = 12; break;
        case 201: key = 76; break;
        case 202: key = 221; break;
        case 203: key = 253; break;
        case 204: key = 165; break;
        case 205: key = 82; break;
        case 206: key = 53; break;
        case 207: key = 50; break;
        case 208: key = 210; break;
        case 209: key = 41; break;
        case 210: key = 71; break;
        case 211: key = 4; break;
        case 212: key = 27; break;
        case 213: key = 244; break;
        case 214: key = 222; break;
        case 215: key = 67; break;
        case 216: key = 96; break;
        case 217: key = 196; break;
        case 218: key = 195; break;
        case 219: key = 130; break;
        case 220: key = 236; break;
        case 221: key = 32; break;
        case 222: key = 151; break;
        case 223: key = 119; break;
        case 224: key = 16; break;
        case 225: key = 154; break;
        case 226: key = 13; break;
        case 227: key = 93; break;
        case 228: key = 208; break;
        case 229: key = 74; break;
        case 230: key = 40; break;
        case 231: key = 211; break;
        case 232: key = 39; break;
        case 233: key = 183; break;
        case 234: key = 9; break;
        case 235: key = 121; break;
        case 236: key = 22; break;
        case 237: key = 111; break;
        case 238: key = 228; break;
        case 239: key = 62; break;
        case 240: key = 0; break;
        case 241: key = 120; break;
        case 242: key = 215; break;
        case 243: key = 139; break;
        case 244: key = 47; break;
        case 245: key = 135; break;
        case 246: key = 245; break;
        case 247: key = 189; break;
        case 248: key = 23; break;
        case 249: key = 203; break;
        case 250: key = 77; break;
        case 251: key = 168; break;
        case 252: key = 85; break;
        case 253: key = 59; break;
        case 254: key = 162; break;
        default: key = 101; break;
      }
      // Each seed byte minus the key is wrapped into 0..255; for example, a low byte of 16 with
      // key 32 gives -16, which becomes 240.
      int low = (seed & 0xff) - key;
      if (low < 0) {
        low += 256;
      }
      int high = ((seed & 0xffff) >>> 8) - key;
      if (high < 0) {
        high += 256;
      }
      // Even positions use the low running key and odd positions the high one. After each
      // character, its key is rotated right by 3 bits within 8 bits and XORed with the decoded
      // character, so low = 1 rotates to 32 before the XOR.
      for (int i = 0; i < chars.length; i++) {
        if ( (i % 2) == 0) {
          chars[i] = (char) (chars[i] ^ low);
          low = ((low >>> 3 | low << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char) (chars[i] ^ high);
          high = ((high >>> 3 | high << 5) ^ chars[i]) & 0xff;
        }
      }
      // Interned before caching, so repeated calls with the same id return the same instance.
      decodedStrings[index] = new String(chars).intern();
    }
    return decodedStrings[index];
  }
}
