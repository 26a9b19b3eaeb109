package com.soldanor.session.bind;

import com.soldanor.binding.BindListener;
import com.soldanor.binding.BindResult;
import com.soldanor.binding.CachedMethod;
import com.soldanor.binding.Internal;
import com.soldanor.binding.RequestHandler;
import com.soldanor.binding.task.ErrorSink;
import com.soldanor.binding.task.GuardedInvoker;
import com.soldanor.io.bridge.BridgeException;
import com.soldanor.io.bridge.MutationSet;
import com.soldanor.io.bridge.RoutingException;
import com.soldanor.io.bridge.TransportFactory;
import com.soldanor.io.request.ChannelException;
import com.soldanor.io.request.ConnectionPhase;
import com.soldanor.protocol.BindParameters;
import com.soldanor.protocol.ErrorCode;
import com.soldanor.protocol.ErrorKind;
import com.soldanor.protocol.Exchange;
import com.soldanor.protocol.ExchangeHeader;
import com.soldanor.protocol.errors.AccessException;
import com.soldanor.protocol.errors.AdapterException;
import com.soldanor.protocol.errors.ProtocolException;
import com.soldanor.protocol.errors.WriteException;
import com.soldanor.query.AbortException;
import com.soldanor.query.QueryException;
import com.soldanor.query.Response;
import com.soldanor.query.codec.CodecException;
import com.soldanor.query.transfer.TransferException;
import com.soldanor.session.ReconnectOwner;
import com.soldanor.session.ReconnectSupport;
import com.soldanor.session.ReplayRecord;
import com.soldanor.session.RequestContext;
import com.soldanor.session.RequestRecord;
import com.soldanor.session.SessionContext2;
import com.soldanor.session.queued.QueuedState;
import com.soldanor.session.store.StoreException;
import com.soldanor.state.LockException;
import com.soldanor.state.StateException;
import com.soldanor.transport.config.StateFilters;
import com.soldanor.buffer2.ItemView;
import com.soldanor.values.HandlerException;
import com.soldanor.values.InvokeMode;
import com.soldanor.values.Reference;
import com.soldanor.values.ServerException;
import com.soldanor.values.Snapshot;
import com.soldanor.values.session.TransportBase;

import java.io.IOException;

public abstract class SessionBinder extends RequestHandler {
  static final boolean assertionsDisabled;
  final BindEnvironment context;
  // Encoded string table and its lazily decoded cache.
  private static final String[] encoded;
  private static final String[] decodedCache;

  static {
    String[] decoded = new String[46];
    int count = 0;
    String blob = "";
    int blobLength = "".length();
    char chunkLength = '\u001c';
    int position = -1;
    int key = 20;
    boolean lastBlob = false;
    while (blobLength > 0) {
      position++;
      char[] chars = blob.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 45;
            break;
          case 1:
            mask = 105;
            break;
          case 2:
            mask = 113;
            break;
          case 3:
            mask = 58;
            break;
          case 4:
            mask = 107;
            break;
          case 5:
            mask = 17;
            break;
          default:
            mask = 65;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < blobLength) {
        chunkLength = blob.charAt(position);
        continue;
      }
      if (lastBlob) {
        break;
      }
      blob = "";
      blobLength = "".length();
      chunkLength = '/';
      position = -1;
      key = 6;
      lastBlob = true;
    }
    encoded = decoded;
    decodedCache = new String[46];
    java.util.Arrays.fill(decodedCache, "");
    assertionsDisabled = !BindEnvironment.class.desiredAssertionStatus();
  }

  public SessionBinder(BindEnvironment context) {
    this.context = context;
  }

  private void notifyStatus(SessionContext2 sessionContext,
      String errorMessage,
      ErrorKind errorKind)
      throws QueryException {
    sessionContext.logger().info(errorMessage);

    RequestContext requestContext =
        sessionContext.responder.begin(sessionContext.request,
            sessionContext.config.protocol(), sessionContext.state);
    boolean sent;
    if (errorKind == ErrorCode.UNRESOLVED) {
      sent = sessionContext.state.writerFor(requestContext)
          .sendStatus(ErrorCode.UNRESOLVED.value(), decode(9785, 31253));
    } else {
      sent = sessionContext.state.writerFor(requestContext)
          .sendStatus(ErrorCode.NOT_FOUND.value(), decode(9769, -15724));
    }
    if (sent) {
      sessionContext.responder.finish();
      return;
    }
    if (errorKind == ErrorCode.UNRESOLVED) {
      throw new QueryException(decode(9779, -21202));
    } else {
      throw new QueryException(decode(9786, -15261));
    }
  }

  private boolean isPendingAck(RequestRecord lastRequest,
      ExchangeHeader exchangeHeader) {
    return lastRequest.path.equals(decode(9773, -1920)) && exchangeHeader.isSet();
  }

  @Internal
  BindResult doBind(SessionContext2 sessionContext, BufferedSink sink,
      boolean renew, boolean strict, BindListener listener)
      throws ServerException, RoutingException, HandlerException, QueryException, ProtocolException,
      CodecException, TransferException, BindException, BindFailure, SessionException, StateException,
      IOException, LockException, WriteException, AbortException {
    if (!BindEnvironment.skipsAuthorization(context) && !sessionContext.isBindAllowed()) {
      throw new AccessException(decode(9745, -32435), ErrorCode.FORBIDDEN.value());
    }

    Response response = sessionContext.request.response();

    if (BindEnvironment.isReconnect(context)) {
      Snapshot resumeInfo = response.value(decode(9789, -27469));
      boolean pending = sessionContext.state.hasPending();
      RequestRecord lastRequest = response.lastRecord();
      if (!assertionsDisabled && lastRequest == null) {
        throw new AssertionError();
      }

      if (resumeInfo != null) {
        if (lastRequest.reference != null && resumeInfo.has(decode(9768, 10086)) && !pending) {
          if (!assertionsDisabled && lastRequest.path == null) {
            throw new AssertionError();
          }
          if (!assertionsDisabled && !(lastRequest.reference != null && resumeInfo != null && !pending)) {
            throw new AssertionError();
          }
          if (sessionContext.state.canReplay()) {
            ReplayRecord controlRequest = response.replayOf(lastRequest);
            if (!assertionsDisabled && controlRequest == null) {
              throw new AssertionError();
            }
            if (!assertionsDisabled
                && (controlRequest.reference != null) != (controlRequest.anchor != null)) {
              throw new AssertionError();
            }
            lastRequest = controlRequest;
          }
        } else {
          throw new QueryException(decode(9759, 17586));
        }
      } else if (lastRequest.reference != null) {
        if (!assertionsDisabled && lastRequest.path == null) {
          throw new AssertionError();
        }
        if (!pending) {
          throw new QueryException(decode(9753, 32639));
        }
        if (!assertionsDisabled && !(lastRequest.reference != null && resumeInfo == null && pending)) {
          throw new AssertionError();
        }
      } else {
        if (pending) {
          if (!assertionsDisabled && !(lastRequest.reference == null && resumeInfo == null && pending)) {
            throw new AssertionError();
          }
          throw new QueryException(decode(9746, -27239));
        }
        if (!assertionsDisabled && !(lastRequest.reference == null && resumeInfo == null && !pending)) {
          throw new AssertionError();
        }
        if (!assertionsDisabled && lastRequest.path != null) {
          throw new AssertionError();
        }
        if (sessionContext.state.canReplay()) {
          ReplayRecord controlRequest = response.replayOf(lastRequest);
          if (!assertionsDisabled && controlRequest == null) {
            throw new AssertionError();
          }
          if (!assertionsDisabled
              && (controlRequest.reference != null) != (controlRequest.anchor != null)) {
            throw new AssertionError();
          }
          if (controlRequest.reference == null) {
            throw new QueryException(decode(9753, 32639));
          }
          if (!assertionsDisabled && controlRequest.path == null) {
            throw new AssertionError();
          }
          lastRequest = controlRequest;
        } else {
          if (!assertionsDisabled && !(sessionContext.state instanceof QueuedState)) {
            throw new AssertionError();
          }
          if (response.contains(decode(9767, 19024))) {
            lastRequest = new ReplayRecord(lastRequest, new Reference(""));
          } else {
            if (!assertionsDisabled && lastRequest.target() != null) {
              throw new AssertionError();
            }
          }
        }
      }

      Exchange exchange = new Exchange(response, sessionContext.config.protocol());
      if (sessionContext.config.settings().throttling.enabled && !exchange.header().isSet()) {
        if (sessionContext.state.isStreaming()) {
          throw new BindException(decode(9750, -31871), ErrorCode.MISSING_HEADER.value());
        }
        throw new QueryException(decode(9790, -11811));
      }

      sessionContext.state.select(lastRequest);
      if (lastRequest.reference != null) {
        if (!assertionsDisabled && lastRequest.path == null) {
          throw new AssertionError();
        }
        if (sessionContext.logger().isDebugEnabled()) {
          sessionContext.logger().debug(decode(9760, -21108) + lastRequest.path + " "
              + lastRequest.reference.format() + decode(9777, 5922) + response.origin().id());
        }
        if (!this.isPendingAck(lastRequest, exchange.header())) {
          if (!sessionContext.state.resolve(lastRequest.path, lastRequest.reference,
              BindEnvironment.defaults().lookupPolicy, sessionContext.logger())) {
            if (sessionContext.state.resolve(lastRequest.path, new Reference(""),
                BindEnvironment.defaults().lookupPolicy, sessionContext.logger())) {
              notifyStatus(sessionContext, decode(9747, -7736) + lastRequest.reference
                  + decode(9749, 8344) + lastRequest.path + decode(9752, 1317),
                  ErrorCode.UNRESOLVED);
              return null;
            }
            notifyStatus(sessionContext,
                decode(9763, 9573) + lastRequest.path + decode(9751, -21635), ErrorCode.NOT_FOUND);
            return null;
          }
          sessionContext.state.commit();
        }
      } else {
        if (!assertionsDisabled && lastRequest.path != null) {
          throw new AssertionError();
        }
        if (!assertionsDisabled && !(sessionContext.state instanceof QueuedState)) {
          throw new AssertionError();
        }
        sessionContext.state.commit();
      }

      ReconnectSupport.register(sessionContext.request.session(), lastRequest);

      MutationSet mutations = exchange.header().mutations();
      TransportBase mutationHandle = TransportFactory.instance().lookup(mutations);
      ErrorSink errorSink;
      if (mutationHandle.silent) {
        errorSink = null;
      } else {
        errorSink = failure -> exchange.fail(sessionContext.config,
            decode(9761, -5652) + mutationHandle.name);
      }
      listener.attach(new GuardedInvoker<>(mutationHandle, errorSink,
          InvokeMode.DEFAULT, decode(9762, 7425)));
      try {
        return BindEnvironment.rebinder().rebind(sessionContext, exchange, sink, listener);
      } catch (BridgeException ex) {
        return null;
      }
    }

    BindParameters bindParams = new BindParameters(response,
        sessionContext.config.bindOptions());

    Snapshot snapshot = bindParams.snapshot();
    if (!assertionsDisabled && snapshot == null) {
      throw new AssertionError();
    }
    String boundId = ReconnectOwner.resolveId(snapshot, decode(9744, 18332));
    SessionBinder2 sessionBinder = new SessionBinder2();
    SessionController controller;
    try {
      controller = sessionBinder.attachSession(boundId, bindParams, sessionContext, sink);
    } catch (StateException ex) {
      if (bindParams.storedVersion() != null && ex.isVersionMismatch()) {
        throw new StateException(
            StateFilters.INCOMPATIBLE.code(),
            decode(9781, -28596),
            boundId);
      }
      throw ex;
    } catch (StoreException ex) {
      sessionContext.logger().error(decode(9784, -31724) + ex.getMessage());
      throw new BindException(decode(9787, 3949), ErrorCode.STORE_FAILURE.withCause(ex));
    }

    ReconnectSupport.register(sessionContext.request.session(), sessionContext.state.currentRecord());

    ItemView binding = sessionBinder.getBinding();
    if (!assertionsDisabled && binding == null) {
      throw new AssertionError();
    }

    if (!controller.getContext().items.isRestored()) {
      sessionContext.logger().info(decode(9774, -10745) + boundId);
    } else if (binding != null && !binding.isComplete()) {
      if (bindParams.storedVersion() == null) {
        sessionContext.logger().info(decode(9783, 14077) + boundId + decode(9771, -16280));
        sessionBinder.getLatency(boundId, 0);
      } else {
        sessionContext.logger().info(decode(9791, 32712) + boundId);
      }
    } else if (BindEnvironment.catchUpWindow() <= 0) {
      sessionContext.logger().info(decode(9766, 6492) + boundId);
    } else {
      long readLatency = sessionBinder.getLatency(boundId, BindEnvironment.catchUpWindow());
      if (readLatency > 0L) {
        sessionContext.logger().info(
            decode(9772, -3498) + readLatency + decode(9782, -13495) + boundId);
      }
    }

    sessionBinder.updateSession(bindParams.storedVersion(), !renew);

    listener.onComplete(new CompletionCallback(this, renew, sink));

    return BindEnvironment.restorer()
        .restore(sessionContext, controller, listener);
  }

  @CachedMethod
  public BindResult bind(SessionContext2 sessionContext,
      BufferedSink sink, boolean renew, boolean strict, BindListener listener)
      throws ServerException, RoutingException, QueryException, ProtocolException, CodecException,
      TransferException, BindFailure, SessionException, IOException, AbortException {
    try {
      BindResult result =
          this.doBind(sessionContext, sink, renew, strict, listener);
      if (!assertionsDisabled && result != null) {
        throw new AssertionError();
      }
      return null;
    } catch (BindException ex) {
      if (!assertionsDisabled && sessionContext.responder.isStarted()) {
        throw new AssertionError();
      }
      ErrorCode code = ex.code();
      if (code == ErrorCode.RETRYABLE.value() && !sessionContext.state.acceptsRetry()) {
        throw new ServerException(ex.getMessage() + decode(9764, -2683) + code.text, false, true);
      } else {
        sessionContext.logger().info(decode(9754, 7073) + ex.getMessage());

        RequestContext requestContext =
            sessionContext.responder.begin(sessionContext.request,
                sessionContext.config.protocol(), sessionContext.state);
        sessionContext.state.writerFor(requestContext).sendError(code, code.text);
        sessionContext.responder.finish();
      }
    } catch (StateException ex) {
      if (!assertionsDisabled && sessionContext.responder.isStarted()) {
        throw new AssertionError();
      }

      sessionContext.logger().info(ex.describe());

      RequestContext requestContext =
          sessionContext.responder.begin(sessionContext.request, sessionContext.config.protocol(),
              sessionContext.state);
      if (ex.isRecoverable()) {
        sessionContext.state.writerFor(requestContext).sendDetails(ex.details());
      } else {
        sessionContext.state.writerFor(requestContext).sendFailure(ex.isVersionMismatch());
      }
      sessionContext.responder.finish();

      throw new AbortException(false);
    } catch (WriteException ex) {
      if (ex.getCause() instanceof IOException) {
        IOException ioEx = (IOException) ex.getCause();
        ConnectionPhase ioPhase = ChannelException.classify(ioEx);
        if (ioPhase.isUnexpected()) {
          sessionContext.logger().warn(decode(9778, -20208), ex);
        } else {
          sessionContext.logger().info(decode(9780, -30438) + ex.getMessage());
        }
        throw ioEx;
      } else {
        throw new ServerException(ex.getMessage(), false, true);
      }
    } catch (LockException ex) {
      if (!assertionsDisabled && sessionContext.responder.isStarted()) {
        throw new AssertionError();
      }

      if (strict) {
        sessionContext.logger().alert(decode(9755, 22002));
        throw new SessionException(decode(9775, -20461));
      }
      throw new ServerException(decode(9765, -3049), false);
    } catch (HandlerException ex) {
      if (!assertionsDisabled && sessionContext.responder.isStarted()) {
        throw new AssertionError();
      }
      throw new AdapterException(decode(9770, 570) + ex.getMessage());
    } catch (Error | RuntimeException e) {
      if (sessionContext.responder.isStarted()) {
        sessionContext.logger().report(decode(9776, 11096), e);
        throw new ServerException(decode(9748, 27858) + e.toString(), false);
      } else {
        sessionContext.logger().report(decode(9758, 17354), e);

        throw new ServerException(decode(9788, -3426) + e.toString(), false);
      }
    }
    return null;
  }

  private static String decode(int id, int seed) {
    int index = (id ^ 0x2632) & 0xffff;
    if (decodedCache[index] == null) {
      char[] chars = encoded[index].toCharArray();
      int offset;
      switch (chars[0] & 0xff) {
        case 0: offset = 88; break;
        case 1: offset = 126; break;
        case 2: offset = 237; break;
        case 3: offset = 205; break;
        case 4: offset = 48; break;
        case 5: offset = 64; break;
        case 6: offset = 86; break;
        case 7: offset = 9; break;
        case 8: offset = 28; break;
        case 9: offset = 239; break;
        case 10: offset = 11; break;
        case 11: offset = 127; break;
        case 12: offset = 123; break;
        case 13: offset = 83; break;
        case 14: offset = 33; break;
        case 15: offset = 190; break;
        case 16: offset = 10; break;
        case 17: offset = 185; break;
        case 18: offset = 87; break;
        case 19: offset = 73; break;
        case 20: offset = 36; break;
        case 21: offset = 217; break;
        case 22: offset = 241; break;
        case 23: offset = 242; break;
        case 24: offset = 206; break;
        case 25: offset = 92; break;
        case 26: offset = 139; break;
        case 27: offset = 105; break;
        case 28: offset = 12; break;
        case 29: offset = 6; break;
        case 30: offset = 94; break;
        case 31: offset = 215; break;
        case 32: offset = 31; break;
        case 33: offset = 228; break;
        case 34: offset = 69; break;
        case 35: offset = 223; break;
        case 36: offset = 250; break;
        case 37: offset = 37; break;
        case 38: offset = 0; break;
        case 39: offset = 5; break;
        case 40: offset = 62; break;
        case 41: offset = 93; break;
        case 42: offset = 17; break;
        case 43: offset = 138; break;
        case 44: offset = 149; break;
        case 45: offset = 221; break;
        case 46: offset = 140; break;
        case 47: offset = 68; break;
        case 48: offset = 179; break;
        case 49: offset = 125; break;
        case 50: offset = 18; break;
        case 51: offset = 43; break;
        case 52: offset = 184; break;
        case 53: offset = 208; break;
        case 54: offset = 207; break;
        case 55: offset = 104; break;
        case 56: offset = 141; break;
        case 57: offset = 81; break;
        case 58: offset = 7; break;
        case 59: offset = 148; break;
        case 60: offset = 150; break;
        case 61: offset = 100; break;
        case 62: offset = 156; break;
        case 63: offset = 89; break;
        case 64: offset = 58; break;
        case 65: offset = 225; break;
        case 66: offset = 78; break;
        case 67: offset = 218; break;
        case 68: offset = 238; break;
        case 69: offset = 121; break;
        case 70: offset = 134; break;
        case 71: offset = 132; break;
        case 72: offset = 232; break;
        case 73: offset = 55; break;
        case 74: offset = 244; break;
        case 75: offset = 46; break;
        case 76: offset = 152; break;
        case 77: offset = 174; break;
        case 78: offset = 120; break;
        case 79: offset = 97; break;
        case 80: offset = 44; break;
        case 81: offset = 39; break;
        case 82: offset = 99; break;
        case 83: offset = 216; break;
        case 84: offset = 143; break;
        case 85: offset = 214; break;
        case 86: offset = 41; break;
        case 87: offset = 85; break;
        case 88: offset = 175; break;
        case 89: offset = 253; break;
        case 90: offset = 32; break;
        case 91: offset = 188; break;
        case 92: offset = 158; break;
        case 93: offset = 3; break;
        case 94: offset = 119; break;
        case 95: offset = 164; break;
        case 96: offset = 167; break;
        case 97: offset = 211; break;
        case 98: offset = 52; break;
        case 99: offset = 51; break;
        case 100: offset = 222; break;
        case 101: offset = 171; break;
        case 102: offset = 210; break;
        case 103: offset = 198; break;
        case 104: offset = 16; break;
        case 105: offset = 67; break;
        case 106: offset = 209; break;
        case 107: offset = 66; break;
        case 108: offset = 129; break;
        case 109: offset = 192; break;
        case 110: offset = 243; break;
        case 111: offset = 14; break;
        case 112: offset = 82; break;
        case 113: offset = 131; break;
        case 114: offset = 212; break;
        case 115: offset = 231; break;
        case 116: offset = 220; break;
        case 117: offset = 61; break;
        case 118: offset = 204; break;
        case 119: offset = 40; break;
        case 120: offset = 75; break;
        case 121: offset = 60; break;
        case 122: offset = 224; break;
        case 123: offset = 247; break;
        case 124: offset = 63; break;
        case 125: offset = 47; break;
        case 126: offset = 118; break;
        case 127: offset = 30; break;
        case 128: offset = 170; break;
        case 129: offset = 194; break;
        case 130: offset = 186; break;
        case 131: offset = 70; break;
        case 132: offset = 236; break;
        case 133: offset = 251; break;
        case 134: offset = 189; break;
        case 135: offset = 202; break;
        case 136: offset = 234; break;
        case 137: offset = 4; break;
        case 138: offset = 50; break;
        case 139: offset = 49; break;
        case 140: offset = 21; break;
        case 141: offset = 42; break;
        case 142: offset = 8; break;
        case 143: offset = 27; break;
        case 144: offset = 154; break;
        case 145: offset = 76; break;
        case 146: offset = 187; break;
        case 147: offset = 80; break;
        case 148: offset = 90; break;
        case 149: offset = 193; break;
        case 150: offset = 84; break;
        case 151: offset = 59; break;
        case 152: offset = 181; break;
        case 153: offset = 195; break;
        case 154: offset = 116; break;
        case 155: offset = 91; break;
        case 156: offset = 13; break;
        case 157: offset = 176; break;
        case 158: offset = 103; break;
        case 159: offset = 248; break;
        case 160: offset = 102; break;
        case 161: offset = 144; break;
        case 162: offset = 122; break;
        case 163: offset = 162; break;
        case 164: offset = 178; break;
        case 165: offset = 71; break;
        case 166: offset = 213; break;
        case 167: offset = 29; break;
        case 168: offset = 113; break;
        case 169: offset = 109; break;
        case 170: offset = 26; break;
        case 171: offset = 96; break;
        case 172: offset = 255; break;
        case 173: offset = 128; break;
        case 174: offset = 227; break;
        case 175: offset = 246; break;
        case 176: offset = 233; break;
        case 177: offset = 196; break;
        case 178: offset = 252; break;
        case 179: offset = 54; break;
        case 180: offset = 249; break;
        case 181: offset = 151; break;
        case 182: offset = 235; break;
        case 183: offset = 25; break;
        case 184: offset = 146; break;
        case 185: offset = 159; break;
        case 186: offset = 56; break;
        case 187: offset = 135; break;
        case 188: offset = 180; break;
        case 189: offset = 203; break;
        case 190: offset = 245; break;
        case 191: offset = 34; break;
        case 192: offset = 226; break;
        case 193: offset = 137; break;
        case 194: offset = 101; break;
        case 195: offset = 79; break;
        case 196: offset = 155; break;
        case 197: offset = 161; break;
        case 198: offset = 163; break;
        case 199: offset = 77; break;
        case 200: offset = 22; break;
        case 201: offset = 229; break;
        case 202: offset = 254; break;
        case 203: offset = 1; break;
        case 204: offset = 114; break;
        case 205: offset = 2; break;
        case 206: offset = 157; break;
        case 207: offset = 168; break;
        case 208: offset = 95; break;
        case 209: offset = 147; break;
        case 210: offset = 72; break;
        case 211: offset = 112; break;
        case 212: offset = 38; break;
        case 213: offset = 182; break;
        case 214: offset = 133; break;
        case 215: offset = 24; break;
        case 216: offset = 145; break;
        case 217: offset = 65; break;
        case 218: offset = 98; break;
        case 219: offset = 107; break;
        case 220: offset = 191; break;
        case 221: offset = 124; break;
        case 222: offset = 15; break;
        case 223: offset = 20; break;
        case 224: offset = 199; break;
        case 225: offset = 19; break;
        case 226: offset = 115; break;
        case 227: offset = 230; break;
        case 228: offset = 111; break;
        case 229: offset = 45; break;
        case 230: offset = 173; break;
        case 231: offset = 165; break;
        case 232: offset = 153; break;
        case 233: offset = 166; break;
        case 234: offset = 117; break;
        case 235: offset = 23; break;
        case 236: offset = 74; break;
        case 237: offset = 142; break;
        case 238: offset = 136; break;
        case 239: offset = 53; break;
        case 240: offset = 110; break;
        case 241: offset = 130; break;
        case 242: offset = 177; break;
        case 243: offset = 57; break;
        case 244: offset = 240; break;
        case 245: offset = 106; break;
        case 246: offset = 172; break;
        case 247: offset = 219; break;
        case 248: offset = 183; break;
        case 249: offset = 108; break;
        case 250: offset = 197; break;
        case 251: offset = 201; break;
        case 252: offset = 160; break;
        case 253: offset = 169; break;
        case 254: offset = 35; break;
        default: offset = 200; break;
      }
      int evenKey = (seed & 0xff) - offset;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((seed & 0xffff) >>> 8) - offset;
      if (oddKey < 0) {
        oddKey += 256;
      }
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char) (chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
        }
      }
      decodedCache[index] = new String(chars).intern();
    }
    return decodedCache[index];
  }
}
