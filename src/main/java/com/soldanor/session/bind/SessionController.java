/*
 * Wraps one client session: the constructor builds a session handler over a stream state sized
 * from the client parameters and connection context, then pairs it with a pipeline bound to the
 * listener. Requests go out through the pipeline's submit, and flush drains the pipeline,
 * disconnects the handler and signals its outcome by throwing QueryException. Updates reach
 * processUpdate through the package-level dispatchUpdate, which hands them to the handler with a
 * clock position and acknowledges the sink's growth to the pipeline. The other static accessors
 * expose the private fields to the rest of the package.
 */
package com.soldanor.session.bind;

import com.soldanor.client.SessionParams;
import com.soldanor.client.errors.RequestRefusedException;
import com.soldanor.client.request.RequestException;
import com.soldanor.init.Config;
import com.soldanor.init.StartupGuard;
import com.soldanor.io.request.ConnectionPhase;
import com.soldanor.io.request.Context;
import com.soldanor.query.QueryException;
import com.soldanor.d.session.SessionHandler;
import com.soldanor.engine.DroppingException;
import com.soldanor.engine.buffer2.BoundSession;
import com.soldanor.session.handler.SessionHandlerFactory;
import com.soldanor.stream.ScenarioConfig;
import com.soldanor.stream.SubscriptionException;
import com.soldanor.buffer2.FrequencyLimit;
import com.soldanor.buffer2.ItemView;
import com.soldanor.buffer2.SessionEngine;
import com.soldanor.buffer2.StreamState;
import com.soldanor.values.LongMath;
import com.soldanor.values.Snapshot;

public class SessionController {

   /**
    * True when assertions are off for this class, so the clock-validity check in processUpdate
    * runs only with assertions enabled.
    */
   static final boolean assertionsDisabled = !SessionController.class.desiredAssertionStatus();
   private final Pipeline pipeline;
   private final BufferedSink options;
   private final Snapshot clock;
   private final SessionHandler engine;
   /**
    * Upper bound that processUpdate applies to the gap between the subscription clock and the
    * sink's flushed size, where -1 turns the bound off; set once in the static initializer from
    * configuration, defaulting to 1400.
    */
   private static final long limit;
   public final EventHandler eventBus;
   private final Tracker tracker;
   /** The parameters the client gave for the connection; read through {@link #getSettings()}. */
   public final SessionParams connection;


   public SessionController(BoundSession listener, SessionHandlerFactory handlerFactory, Context context, SessionParams params, boolean enabled, BufferedSink sink, long initialValue, long maxValue, Snapshot snapshot) {
      SessionConfig.getGuards();
      this.eventBus = EventHandler.create(EventHandler.class, this);

      this.tracker = Tracker.create(Tracker.class, this);
      boolean unbuffered;
      // The item view receives the inverse of the sink's buffered flag.
      if(sink.isBuffered()) {
         unbuffered = false;
      } else {
         unbuffered = true;
      }

      // Context timeout and delay are converted to ticks before they go into the item view,
      // together with the initial and maximum values.
      long timeoutTicks = LongMath.ticksOf(context.timeout);
      long delayTicks = LongMath.ticksOf(context.delay);
      this.engine = handlerFactory.create(params, enabled, sink, new StreamState(new FrequencyLimit(params.getFrequencyLimit()), new ItemView(params, initialValue, timeoutTicks, delayTicks, maxValue, unbuffered)));
      this.pipeline = new Pipeline(listener, this.engine);
      this.options = sink;
      this.connection = params;
      // Snapshot.orDefault chooses between the given snapshot and a default built from 1000.
      this.clock = Snapshot.orDefault(snapshot, 1000);
      this.engine.setListener(listener.getHandler());
      // While a startup guard is active, the guard slots are replaced by a fresh two-element
      // array.
      if(StartupGuard.isActive()) {
         SessionConfig.setGuards(new StartupGuard[2]);
      }
   }

   public final String getSessionId() {
      return this.pipeline.session.getSessionId();
   }

   public final boolean isConnected() {
      return this.pipeline.session.isActive();
   }

   public final boolean isStreaming() {
      return this.engine.getStatus().isStreaming();
   }

   public StreamState getContext() {
      return this.engine.getSubscriptions();
   }

   public ConnectionPhase getChannel() {
      return this.pipeline.getChannel();
   }

   public ScenarioConfig getOutput() {
      return this.pipeline.getOutput();
   }

   public SessionController getSettings() {
      return this;
   }

   /** Gives the session the bandwidth the client asked for. */
   public void update(Long bandwidth, boolean fromMaxRequest) throws DroppingException, RequestRefusedException {
      // The pipeline's session is cast to BoundSession to reach its close cause and bandwidth; a
      // session that has a close cause is refused with a DroppingException carrying that cause and
      // its drop descriptor, and its bandwidth is left unchanged.
      BoundSession session = (BoundSession) this.pipeline.session;
      if(session.closeCause != null) {
         throw new DroppingException(session.closeCause, session.getDropDescriptor());
      }
      session.bandwidth = bandwidth;
   }

   public boolean hasPendingRequest() {
      return !this.pipeline.isDrained();
   }

   public boolean isPollingScenario() {
      return this.options.isBuffered();
   }

   /** Lets the connection's sink go. */
   public void release(boolean changeOfChannel) {
      this.options.release();
   }

   public final void sendRequest(Long timeout, boolean force) throws SubscriptionException, RequestException {
      // Each call wraps this controller in a new SendAction and passes the handler's current
      // status and subscriptions, so the pipeline sees their state at submit time.
      this.pipeline.submit(new SendAction(this, null), this.engine.getStatus(), this.engine.getSubscriptions(), timeout, force);
   }

   public final void flush(boolean force) throws QueryException {
      boolean drained = this.pipeline.isDrained();
      Pipeline pipeline = this.pipeline;
      boolean flushAll;

      // flushAll is true when the flush is forced or when the pipeline was already drained before
      // this call.
      if(!force) {
         if(drained) {
            flushAll = true;
         } else {
            flushAll = false;
         }
      } else {
         flushAll = true;
      }

      // flushTo reports whether something is still pending; that result is acted on only after the
      // handler has disconnected.
      boolean pending = pipeline.flushTo(flushAll);

      try {
         this.engine.disconnect();
         // After disconnect, a pending result ends the call with QueryException(false); unwrap
         // returns the same exception, so the catch rethrows it unchanged.
         if(pending) {
            throw new QueryException(false);
         }
      } catch (QueryException e) {
         throw unwrap(e);
      }

      try {
         // Reached only when nothing is pending: if the pipeline was drained at the start, the
         // call ends with QueryException(true), and otherwise it returns normally.
         if(drained) {
            throw new QueryException(true);
         }
      } catch (QueryException e) {
         throw unwrap(e);
      }
   }

   private void processUpdate(SessionEngine update) {
      long position;
      label22: {
         label21: {
            // position stays -1 unless the sink is dropping; in that case the subscription clock
            // value is used, but it falls back to -1 when LongMath.indexOf of its distance from
            // the flushed size exceeds limit and limit is not -1.
            if(this.options.isDropping()) {
               if(!assertionsDisabled && !this.engine.getSubscriptions().clock.isValid()) {
                  throw new AssertionError();
               }

               position = this.engine.getSubscriptions().clock.getValue();
               if(LongMath.indexOf(LongMath.subtractLongs(position, this.options.getFlushedSize())) > limit && limit != -1L) {
                  break label21;
               }
            } else {
               position = -1L;
            }
            break label22;
         }

         position = -1L;
      }

      // The sink size is read before and after sendMessage, so only the amount this update added
      // is acknowledged to the pipeline.
      long size = this.options.getSize();
      this.engine.sendMessage(update, position);
      size = LongMath.subtractLongs(this.options.getSize(), size);
      this.pipeline.acknowledge(size);
   }

   /**
    * These static accessors give classes in the package access to the private fields without
    * adding public getters.
    */
   static BufferedSink optionsOf(SessionController controller) {
      return controller.options;
   }

   static Snapshot clockOf(SessionController controller) {
      return controller.clock;
   }

   static Pipeline pipelineOf(SessionController controller) {
      return controller.pipeline;
   }

   static SessionHandler engineOf(SessionController controller) {
      return controller.engine;
   }

   static Tracker trackerOf(SessionController controller) {
      return controller.tracker;
   }

   static void dispatchUpdate(SessionController controller, SessionEngine update) {
      controller.processUpdate(update);
   }

   private static QueryException unwrap(QueryException exception) {
      return exception;
   }

   static {
      // decodes the key used to look up the limit
      char[] chars = "".toCharArray();
      // The array length bounds the loop; skipDecode is true unless there is exactly one char, so
      // with several chars the first pass skips the XOR and each later pass applies it.
      int length = chars.length;
      int index = 0;
      int seed = 16;
      boolean skipDecode = length != 1;

      while(true) {
         if(!skipDecode) {
            int key;
            switch(index % 7) {
            case 0:
               key = 52;
               break;
            case 1:
               key = 84;
               break;
            case 2:
               key = 103;
               break;
            case 3:
               key = 36;
               break;
            case 4:
               key = 126;
               break;
            case 5:
               key = 73;
               break;
            default:
               key = 38;
            }

            // Each char is XORed with the seed combined with a key chosen by its index modulo 7.
            chars[index] = (char)(chars[index] ^ (seed ^ key));
            ++index;
         }

         if(length <= index) {
            break;
         }

         skipDecode = false;
      }

      String limitKey = (new String(chars)).intern();
      // The interned result is used as the configuration key; without a matching entry, limit is
      // 1400.
      limit = Config.getLong(limitKey, 1400L);
   }
}
