/*
 * Runs one NIO selector for a network event loop: doSelect blocks on select, feeds elapsed time to
 * a Ticker and optional SelectStats, and, once the configured select period has passed, scans
 * every registered key to close handlers whose key is invalid or that report themselves idle. With
 * deferRemoval set, each scan moves still-active handlers into a fresh tracking set, and whatever
 * stays in the old pendingKeys set (for example, handlers added through release whose key is no
 * longer registered) is logged and, unless already closing, closed in a dropping phase.
 * rebuildSelector moves every channel to a new selector and closes handlers that cannot register
 * again. Log messages and configuration keys are taken from a string table that decode unpacks on
 * demand and caches.
 */
package com.soldanor.net.selector;

import com.soldanor.init.Config;
import com.soldanor.init.LogLevel;
import com.soldanor.init.Logger;
import com.soldanor.init.Reporter;
import com.soldanor.io.request.ChannelException;
import com.soldanor.io.request.ConnectionPhase;
import com.soldanor.util.collection.LinkedSet;
import com.soldanor.connection.Logger2;
import com.soldanor.util.timer.Scheduler;
import com.soldanor.util.timer.Ticker;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implements an internal event loop. Such loop waits for channel events on
 * its selector.
 * 
 * <p><code>SelectorLoop</code> also takes care of cleaning up unrequired
 * handlers at certain intervals.
 */
public class SelectorLoop
{

  static {
    // Unpacks the encoded strings: two packed parts, each made of
    // length-prefixed chunks masked with the part key and a 7-value cycle.
    String[] strings = new String[59];
    // count is the next free slot in strings and rises by one for each chunk unpacked.
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = ' ';
    int index = -1;
    int key = 24;
    boolean lastPart = false;
    // Walks the chunks of the current part: index starts at -1 so the first step lands on 0, the
    // first chunk's length comes from the preset chunkLength, and each later chunk's length is the
    // character just before it.
    while (packedLength > 0) {
      index++;
      char[] chars = packed.substring(index, index + chunkLength).toCharArray();
      int pos = 0;
      do {
        int mask;
        // The mask repeats every seven characters, so position 7 uses the same mask as position 0.
        switch (pos % 7) {
          case 0:
            mask = 48;
            break;
          case 1:
            mask = 63;
            break;
          case 2:
            mask = 111;
            break;
          case 3:
            mask = 24;
            break;
          case 4:
            mask = 110;
            break;
          case 5:
            mask = 73;
            break;
          default:
            mask = 114;
            break;
        }
        // Each character is XORed with the part key combined with the position's mask; XOR is its
        // own inverse, so this one step undoes the masking.
        chars[pos] = (char) (chars[pos] ^ (key ^ mask));
        pos++;
      } while (pos < chars.length);
      // Interned so that equal table entries share one instance.
      strings[count++] = new String(chars).intern();
      index += chunkLength;
      // While the part still has characters, the one at index gives the length of the next chunk,
      // and the loop's increment then steps past it.
      if (index < packedLength) {
        chunkLength = packed.charAt(index);
        continue;
      }
      // After the second part the loop ends; after the first it restarts on the second part with
      // that part's own key and first-chunk length.
      if (lastPart) {
        break;
      }
      lastPart = true;
      packed = "";
      packedLength = "".length();
      chunkLength = '\u0016';
      index = -1;
      key = 122;
    }
    encodedStrings = strings;
    // The cache has the same 59 slots as the table, so decode reads both with one index.
    decodedCache = new String[59];
    java.util.Arrays.fill(SelectorLoop.decodedCache, "");
  }
  
  /**
   * Receives errors thrown while closing handlers in the scan, the dropping phase and the rebuild;
   * getErrorLog hands it to package code.
   */
  private final static Logger errorLogger =
    Logger.getLogger(decode(-20577,-11363));
  
  /** Milliseconds between two checks for connections to close. */
  private final static int selectPeriod = Config.getInt(decode(-20553,4651), 10000);

  /** Delay and period of the cleanup task. */
  private final static int cleanupPeriod = Config.getInt(decode(-20597,-22666), 2500);

  /**
   * Main logger for per-connection warnings and rebuild messages, mostly written through
   * Logger2.log together with the handler's socket when one is at hand.
   */
  private final static Logger2 logger =
    Logger2.create(decode(-20556,-21365), decode(-20555,-3982), decode(-20578,1333));

  /**
   * Used as the prefix of the key-port lines that doSelect writes to statusLog.
   */
  private final String name;

  /**
   * Not final because rebuildSelector swaps in a freshly opened selector and closes the old one.
   */
  private Selector selector;

  /**
   * When set, a cleanup pass closes every handler whose isIdle returns true for the time the
   * select returned.
   */
  private final boolean idleCheck;
  
  /**
   * When set, cleanup passes carry handlers from round to round through pendingKeys and end with a
   * dropping phase; either this flag or idleCheck turns the pass on.
   */
  private final boolean deferRemoval;

  /**
   * Clock time in milliseconds at or after which the next cleanup pass runs; it starts one
   * selectPeriod after construction and grows by selectPeriod per pass.
   */
  private long nextRun = 0;

  /**
   * Clock time the last select returned; it stays 0 until the first doSelect call finishes, which
   * is how the first round is recognised.
   */
  private long lastSelect = 0;
  
  /**
   * Handlers carried over between cleanup passes; release adds to it, the scan removes from it,
   * and when deferRemoval is on each pass replaces it with the set it built.
   */
  private LinkedSet pendingKeys = new LinkedSet();

  /**
   * May be null; when present, doSelect and rebuildSelector set its idle flag and add to its
   * closed count.
   */
  public final LoopStats stats;

  /**
   * Gets debug markers at the start of the scan and of the dropping phase; getTraceLog hands it
   * out.
   */
  private final static Reporter traceLog =
    Reporter.create(decode(-20554,24554), decode(-20589,16621), decode(-20573,-21509));

  /**
   * Destination of the quiet key-port check that doSelect runs whenever it is given a listener.
   */
  private final static Reporter statusLog =
    Reporter.create(decode(-20554,24554), decode(-20590,-7536), decode(-20568,-2062));
  
  /**
   * Its enabled state decides whether doSelect keeps its SelectStats; it also receives the
   * periodic statistics reports and the per-pass summary line.
   */
  private final static Reporter metricsLog =
    Reporter.create(decode(-20554,24554), decode(-20603,1097), decode(-20573,-21509));


  /**
   * One scheduler shared by every loop; each constructor adds a CleanupTask for its own instance.
   */
  private final static Scheduler scheduler = new Scheduler(decode(-20571,-7324));

  /**
   * Creates a new instance.
   *
   * @param name a name for this loop
   * @param stats optional statistics collector
   * @param idleCheck whether to test for idle connections
   */
  public SelectorLoop(String name,
                      LoopStats stats,
                      boolean idleCheck, boolean deferRemoval)  throws IOException
  {
    this.name = name;
    // If opening the selector throws IOException, the constructor exits before any cleanup task is
    // scheduled.
    this.selector = Selector.open();
    this.stats = stats;
    this.idleCheck = idleCheck;
    this.deferRemoval = deferRemoval;
    // The first cleanup pass is due one selectPeriod from now: with the 10000 ms default, a loop
    // built at time 5000 runs its first pass in the first doSelect whose select returns at or
    // after 15000; the CleanupTask is scheduled only after every field is set, with cleanupPeriod
    // as both delay and period.
    this.nextRun = System.currentTimeMillis() + selectPeriod;

    // Schedule cleanup.
    scheduler.schedule(new CleanupTask(this), cleanupPeriod, cleanupPeriod);
  }

  /**
   * Returns the <code>java.nio.channels.Selector</code> used by this
   * <code>SelectorLoop</code>.
   *
   * @return the <code>java.nio.channels.Selector</code> used by this
   *         <code>SelectorLoop</code>.
   */
  public Selector getSelector()
  {
    // The result can change after rebuildSelector, so a selector fetched earlier may since have
    // been closed.
    return this.selector;
  }

  /**
   * Gets the number of selected keys.
   *
   * <p>The current thread is blocked until at least one of the registered
   * keys is ready for use. This method also takes care of removing idle
   * connections at certain intervals.
   *
   * @param listener notified of the connections closed by the loop
   * @param ticker used to notify loop activity to tickers
   *
   * @return the number of selected keys
   */
  public int doSelect(SelectStats selectStats, SocketListener listener, Ticker ticker) throws IOException
  {
    // Read before blocking, so now - lastSelect measures time spent outside select since the
    // previous call returned, and lastSelect - now later measures the select call itself.
    long now = System.currentTimeMillis();
    // With the metrics reporter off, the statistics argument is dropped and none of its counters
    // change during this call.
    if (metricsLog.isDisabled()) {
      selectStats = null;
    }
    
    // Example: the previous select returned at 1000 and this call starts at 1040, so the ticker
    // gets an elapsed 40 ms and totalTime grows by 40, with maxTime raised if 40 exceeds it.
    if (lastSelect != 0) {
      // Call ticker.
      ticker.tick(now - lastSelect, now, this);
      
      // Update life cycle statistics.
      if (selectStats != null) {
        long work = now - lastSelect;
        selectStats.totalTime += work;
        if (work > selectStats.maxTime) {
          selectStats.maxTime = work;
        }
      }
    } else {
      // First round.
      if (selectStats != null) { 
        // On the first round there is no earlier return to measure from, so the statistics window
        // simply starts at now.
        selectStats.update(now);
      }
    }

    // Block on selection.
    int sizeBefore = this.selector.keys().size();
    // Blocks until a key is ready, the selector is woken or the thread is interrupted; a smaller
    // key set afterwards means cancelled keys were deregistered during the call, and a larger one
    // is logged as a warning.
    int n = this.selector.select();
    int sizeAfter = this.selector.keys().size();

    if (listener != null) {
      // Quiet mode, so only invalid keys and keys with an empty interest set are written, and only
      // when statusLog has debug enabled.
      logKeyPorts(true, this.name, statusLog);
    }
    if (sizeAfter < sizeBefore) {
      // A key set that shrank while nothing became ready marks the shared stats idle.
      if (n == 0 && this.stats != null) {
        this.stats.idle = true;
      }
    } else if (sizeAfter > sizeBefore) {
      logger.warn(decode(-20595,6777));
    }

    // Check for interruption on loop thread.
    if (Thread.interrupted()) {
      // Thread.interrupted also clears the flag, so the interruption is reported once and the loop
      // carries on; with no ready keys the stats are marked idle.
      logger.warn(decode(-20599,-27569));
      if (n == 0) {
        if (this.stats != null) {
          this.stats.idle = true;
        }
      }
    }
    // This return time drives the cleanup schedule, the idle test and the next call's work time.
    lastSelect = System.currentTimeMillis();
    if (selectStats != null) {
      selectStats.selectCount++;
      // keySum adds the registered-key count after each select: three calls seeing 5, 5 and 6 keys
      // give keySum 16 with selectCount 3.
      selectStats.keySum += selector.keys().size();
      long loop = lastSelect - now;
      if (loop > selectStats.maxLoop) {
        selectStats.maxLoop = loop;
      }
      if (n == 0) {
        selectStats.zeroSelects++;
      }
      // Reports once more than a second has passed: lastReport 10000 and lastSelect 11001 give a
      // report and a new window starting at 11001.
      if (lastSelect - selectStats.lastReport > 1000) {
        selectStats.report(metricsLog, lastSelect, true);
        selectStats.update(lastSelect);
      }
    }
    
    // Remove idle channels.
    if (idleCheck || deferRemoval) {
      // nextRun advances by only one selectPeriod per pass, so a loop that fell behind runs passes
      // on consecutive calls: nextRun 20000 and a select returning at 45000 give passes on this
      // call and the next two, moving nextRun to 30000, 40000 and then 50000.
      if (lastSelect >= nextRun) {
        int elimIdledCount = 0;
        int totalCount = 0;
        // Walks the live key set; keys are only cancelled here, and cancelled keys leave the set
        // at the next selection, so the walk itself does not change it.
        Iterator it = this.selector.keys().iterator();
        SelectionKey key;
        ChannelHandler handler;
        // Select phase
        int pended = 0;
        LinkedSet pending = null;
        // The set built for the next round; it replaces pendingKeys at the end of the dropping
        // phase.
        if (deferRemoval) {
          pending = new LinkedSet();
        }
        traceLog.debug(decode(-20586,-8695));
        while (it.hasNext()) {
          key = (SelectionKey)it.next();
          totalCount++;
          // Remove idle channel.
          Object att = key.attachment();
          if (att instanceof ChannelHandler) {
            handler = (ChannelHandler)att;
            try {
              // An invalid key only gets a close reason before falling through to the removal
              // steps it shares with an idle handler.
              if(!key.isValid()){
                Logger2.log(logger, LogLevel.WARN, 
                  decode(-20570,-17185)+classifyKey(key)+decode(-20600,-18187)+handler, handler.getSocket());
                handler.setCloseReason(new ChannelException(classifyKey(key)+decode(-20565,-3733)));
              } else if (idleCheck && handler.isIdle(lastSelect)) {
                KeyOperation op = classifyKey(key);
                KeyInfo info = KeyInfo.of(op);
                if (logger.isEnabled()) {
                  // Idle connections whose key maps to the active phase are logged at INFO, all
                  // others at DEBUG.
                  if (info.getPhase() == ConnectionPhase.PhaseType.active()) {
                    Logger2.log(logger, LogLevel.INFO, 
                        decode(-20588,-21180)+op+decode(-20607,1058)+handler, handler.getSocket());
                  } else {
                    Logger2.log(logger, LogLevel.DEBUG, 
                        decode(-20559,2483)+op+decode(-20600,-18187)+handler, handler.getSocket());
                  }
                }
                // The key classification is given to the handler before close is called on it.
                handler.setKeyInfo(info);
                handler.close(null, false);
              } else {
                // Still active: keep tracking it in the next pending set
                if (deferRemoval) {
                  // Moves the handler from pendingKeys to the next round's set so the dropping
                  // phase of this pass leaves it alone; continue skips the cancel and the count
                  // below.
                  queueForRemoval(handler, pending);
                }
                continue;
              }
              // Invalid and idle handlers leave pendingKeys here, so the dropping phase does not
              // report them a second time.
              if (deferRemoval) {
                dropConnection(handler);
              }
              if (listener != null) {
                listener.onClose(handler.getId());
              }
            } catch (Throwable exc) {
              // A failure while closing is logged, and the key is still cancelled and counted
              // below.
              errorLogger.error(
                decode(-20558,-30770)+classifyKey(key)+decode(-20608,-18122), exc);
            }
            
            // Invalid or closing connection
            key.cancel();
            elimIdledCount++;
          } else {
            // Keys without a ChannelHandler attachment are cancelled outright and are not counted
            // in elimIdledCount.
            KeyOperation op = classifyKey(key);
            key.cancel();
            pended = 1;
            Logger2.log(logger, LogLevel.WARN,
                decode(-20546,-29733)+op+decode(-20585,-12187), (Socket)null);
          }
        }
        // The per-pass summary of scanned and removed keys is written only when a listener is
        // supplied.
        if (listener != null) {
          metricsLog.info(decode(-20564,-17796)+totalCount+decode(-20563,-26940)+elimIdledCount+decode(-20569,-5401));
        }
        
        // After any cancellation, selectNow deregisters the cancelled keys; clearing the selected
        // set first means n and the selected keys afterwards cover only channels still registered.
        if (elimIdledCount > 0 || pended != 0) {
          // If at least one connection is removed, select keys.
          this.selector.selectedKeys().clear();
          n = this.selector.selectNow();
          if (this.stats != null) {
            // closed grows by invalid and idle removals; cancelled keys without a handler are not
            // included.
            this.stats.closed += elimIdledCount;
            if (n == 0) {
              this.stats.idle = true;
            }
          }
        }
        
        if (deferRemoval) {
          // Dropping phase
          traceLog.debug(decode(-20562,18441));
          int dropCount = 0;
          // Handlers still in pendingKeys were not removed during the scan, for example one
          // tracked in the previous round, or added through release, whose key is no longer
          // registered.
          while (!pendingKeys.isEmpty()) {
            ChannelHandler hd = (ChannelHandler)pendingKeys.poll();
            try {
              Socket s = hd.getSocket();
              // A handler already closing is only logged; any other gets a close reason and is
              // closed, and in both cases the listener hears of it and it is counted.
              if (hd.isClosing()) {
                if (hd.isConnected()) {
                  Logger2.log(logger, LogLevel.INFO, decode(-20581,29627), s);
                } else {
                  Logger2.log(logger, LogLevel.INFO, decode(-20575,-17620), s);
                }
              } else {
                // A handler with no socket, or a socket with no remote address, is logged at
                // DEBUG, all others at WARN.
                if (s == null || s.getInetAddress() == null) {
                  Logger2.log(logger, LogLevel.DEBUG, decode(-20594,-7484), s);
                } else {
                  Logger2.log(logger, LogLevel.WARN, decode(-20547,-26826), s);
                }
                hd.setCloseReason(new ChannelException(decode(-20606,-11984)));
                hd.close(null, false);
              }
              if (listener != null) {
                listener.onClose(hd.getId());
              }
            } catch (Throwable exc) {
              errorLogger.error(decode(-20574,-24583), exc);
            }
            dropCount++;
          }
          if (stats != null) {
            if (dropCount > 0) {
              stats.closed += dropCount;
            }
          }
          // Handlers queued during this scan become the set examined in the next pass's dropping
          // phase.
          pendingKeys = pending;
        }
        
        // Update next cleaning.
        this.nextRun += selectPeriod;
        
        // Update statistics.
        if (selectStats != null) {
          selectStats.clear();
        }
      }
    }
    
    // The count comes from the blocking select, or from selectNow when a cleanup pass cancelled
    // any key.
    return n;
  }

  /**
   * Maps a key's interest set to one KeyOperation, read winning over write and any other non-zero
   * set counting as accept: OP_READ|OP_WRITE gives read and OP_CONNECT alone gives accept; an
   * empty set gives unknown, and a cancelled key, whose interestOps throws CancelledKeyException,
   * gives cancelled.
   */
  private static KeyOperation classifyKey(SelectionKey key) {
    try {
      int ops = key.interestOps();
      if ((ops & SelectionKey.OP_READ) != 0) return KeyOperation.read;
      if ((ops & SelectionKey.OP_WRITE) != 0) return KeyOperation.write;
      if ((ops) != 0) return KeyOperation.accept;
      return KeyOperation.unknown;
    } catch (CancelledKeyException cke) {
      return KeyOperation.cancelled;
    }
  }

  /**
   * Moves all the registered channels to a new selector; the handlers whose
   * channel cannot be registered again are closed.
   *
   * @param listener notified of the connections closed by the rebuild
   */
  public void rebuildSelector(SocketListener listener) {
    logger.warn(decode(-20576,2395));
    Selector newSelector;

    // The new selector is opened and the old one flushed with selectNow before anything moves; if
    // either step throws, the selected keys are cleared and the method returns with the old
    // selector still in use.
    try {
      newSelector = Selector.open();
      this.selector.selectNow();
    } catch (IOException exc) {
      this.selector.selectedKeys().clear();
      logger.warn(decode(-20557,-7644), exc);
      return;
    } catch (RuntimeException | Error exc) {
      this.selector.selectedKeys().clear();
      logger.warn(decode(-20591,13822), exc);
      return;
    }

    // Works on a copy because the cancel and selectNow calls below deregister keys from the live
    // set while it is being walked.
    Set<SelectionKey> keys = new HashSet<>(this.selector.keys());
    logger.warn(decode(-20566,-6544)+keys.size()+decode(-20548,-26663));

    for (SelectionKey key : keys) {
      ChannelHandler handler = null;
      Object att = key.attachment();
      if (att instanceof ChannelHandler) {
        handler = (ChannelHandler)att;
        Logger2.log(logger, LogLevel.INFO, decode(-20596,14855), handler.getSocket());
      } else {
        // Keys whose attachment is not a ChannelHandler are only logged here; they are cancelled
        // below but never registered again.
        logger.debug(decode(-20579,10967)+att.getClass().getName());
      }

      int ops;
      try {
        // interestOps has to be read before cancel, since it throws CancelledKeyException
        // afterwards; selectNow then removes the cancelled key from the old selector.
        ops = key.interestOps();
        key.cancel();
        this.selector.selectNow();
      } catch (IOException exc) {
        logger.warn(decode(-20602,268), exc);
        // A failure skips this key without registering its channel again or closing its handler.
        continue;
      } catch (RuntimeException | Error exc) {
        logger.warn(decode(-20572,-11741), exc);
        continue;
      }

      if (handler != null) {
        // The old, now cancelled key is passed to bindKey, and register is then asked to attach
        // the channel to the new selector with the same interest set.
        handler.bindKey(key);
        boolean registered = false;

        try {
          registered = handler.register(newSelector, ops);
        } catch (ClosedChannelException exc) {
          logger.warn(decode(-20584,14448));
        } catch (RuntimeException | Error exc) {
          logger.warn(decode(-20561,-17108), exc);
        }

        // A channel that could not be registered again is closed, removed from tracking when
        // deferRemoval is on, reported to the listener and counted in stats.closed.
        if (!registered) {
          try {
            handler.setCloseReason(new ChannelException(decode(-20560,2489)));
            handler.close(null, false);
            if (this.deferRemoval) {
              this.dropConnection(handler);
            }

            if (listener != null) {
              listener.onClose(handler.getId());
            }
          } catch (RuntimeException | Error exc) {
            errorLogger.error(decode(-20598,-3784), exc);
          }

          if (this.stats != null) {
            ++this.stats.closed;
          }
        }
      }
    }

    try {
      // The old selector is closed only after every key has been handled; a failure to close is
      // logged and the swap still happens.
      this.selector.close();
    } catch (Throwable exc) {
      logger.error(decode(-20582,27312), exc);
    }

    // From here on getSelector and selectorOf return the new selector.
    this.selector = newSelector;
  }

  /**
   * Logs the remote ports of the registered channels, reporting the invalid
   * keys and the keys with no interest operations.
   *
   * @param quiet if true, only the anomalous keys are logged
   * @param prefix prefix of every log line
   * @param reporter where to log
   */
  public void logKeyPorts(boolean quiet, String prefix, Reporter reporter) {
    if (!reporter.isDebugEnabled()) {
      return;
    }
    try {
      Set<SelectionKey> keys = this.selector.keys();
      // With quiet set, the count line and the per-key port lines are skipped, leaving only
      // invalid keys and keys with an empty interest set.
      if (!quiet) {
        reporter.debug(prefix + decode(-20587,-26959) + keys.size());
      }
      for (SelectionKey key : keys) {
        // Every registered channel is cast to SocketChannel; any other channel type throws
        // ClassCastException, which the catch below reports as an error that ends the walk;
        // getPort gives 0 for a socket that is not connected.
        int port = ((SocketChannel) key.channel()).socket().getPort();
        if (!quiet) {
          reporter.debug(prefix + decode(-20592,-9809) + port);
        }
        if (!key.isValid()) {
          reporter.debug(prefix + decode(-20580,-26783) + port);
        } else if (key.interestOps() == 0) {
          reporter.debug(prefix + decode(-20593,6) + port);
        }
      }
    } catch (RuntimeException | Error exc) {
      reporter.error(prefix + decode(-20583,19370), exc);
    }
  }

  /**
   * Adds the handler to the set of handlers tracked by this loop.
   *
   * @param handler the handler owning the channel
   */
  public void release(ChannelHandler handler) {
    // The handler becomes a candidate for the next dropping phase unless the scan moves it to the
    // next round or removes it first; a false result from add is logged as a warning.
    if (!pendingKeys.add(handler)) {
      Logger2.log(logger, LogLevel.WARN,
          decode(-20604,-14161), handler.getSocket());
    }
  }

  /**
   * Removes the given handler from the set of handlers tracked by this loop.
   *  
   * @param handler
   *          the handler owning the channel
   *          
   * @return true if the handler was tracked by this loop
   */
  public boolean dropConnection(ChannelHandler handler) {
    // Returns whether pendingKeys held the handler; when it did not, the warning text differs
    // depending on whether the handler reports itself closed.
    boolean removed = pendingKeys.remove(handler);
    if (!removed) {
      if (handler.isClosed()) {
        Logger2.log(logger, LogLevel.WARN,
            decode(-20605,-8110), handler.getSocket());
      } else {
        Logger2.log(logger, LogLevel.WARN,
            decode(-20567,-19328), handler.getSocket());
      }
    }
    return removed;
  }
  

  /**
   * Moves a still-active handler from pendingKeys into hset, the set for the next round;
   * dropConnection warns when the handler was not in pendingKeys, and a false result from hset.add
   * is logged as well.
   */
  private void queueForRemoval(ChannelHandler handler, LinkedSet hset){
    dropConnection(handler);
    if (!hset.add(handler)) {
      Logger2.log(logger, LogLevel.WARN,
          decode(-20601,32067), handler.getSocket());
    }
    
  }
  
  /**
   * @return the error logger
   */
  static Logger getErrorLog() {
    return errorLogger;
  }
  
  /**
   * @return the trace log
   */
  static Reporter getTraceLog() {
    return traceLog; 
  }
  
  
  /**
   * Gives package code the loop's current selector; rebuildSelector replaces it and closes the old
   * one, so a value fetched before a rebuild points at the old selector.
   */
  static Selector selectorOf(SelectorLoop loop) {
    return loop.selector;
  }
  /**
   * Turns a pair of integer keys into a string: the first key, XORed with a fixed constant, gives
   * in its low 16 bits the index into encodedStrings and decodedCache, and a non-null cache entry
   * is returned at once. Otherwise the first character of the stored text picks a value from a
   * 256-entry table, which is subtracted from each of the low two bytes of the second key to seed
   * two rolling 8-bit keys. The result is interned and cached under the same index.
   */
  private static String decode(int decodeKey1, int decodeKey2) {
    // Compute the index of the string
    decodeKey1 = decodeKey1 ^ 0xFFFFAF84;
    // Only the low 16 bits are kept, so index bits above them in the first key have no effect.
    int keyIndex = decodeKey1 & 0xFFFF;
    
    // Check the cache for already decoded strings
    if (decodedCache[keyIndex] != null) {
      return decodedCache[keyIndex];
    }
    
    // Convert encoded string to character array
    char[] chars = encodedStrings[keyIndex].toCharArray();
    
    int injectedLength;
    // Only the low byte of the first character picks the table entry; cases 0 to 254 are listed
    // and 255 falls to the default.
    switch (chars[0] & 0xFF) {
      case 0:
        injectedLength = 232;
        break;
      case 1:
        injectedLength = 185;
        break;
      case 2:
        injectedLength = 244;
        break;
      case 3:
        injectedLength = 106;
        break;
      case 4:
        injectedLength = 83;
        break;
      case 5:
        injectedLength = 67;
        break;
      case 6:
        injectedLength = 150;
        break;
      case 7:
        injectedLength = 173;
        break;
      case 8:
        injectedLength = 124;
        break;
      case 9:
        injectedLength = 231;
        break;
      case 10:
        injectedLength = 101;
        break;
      case 11:
        injectedLength = 157;
        break;
      case 12:
        injectedLength = 144;
        break;
      case 13:
        injectedLength = 54;
        break;
      case 14:
        injectedLength = 91;
        break;
      case 15:
        injectedLength = 58;
        break;
      case 16:
        injectedLength = 134;
        break;
      case 17:
        injectedLength = 60;
        break;
      case 18:
        injectedLength = 57;
        break;
      case 19:
        injectedLength = 147;
        break;
      case 20:
        injectedLength = 31;
        break;
      case 21:
        injectedLength = 207;
        break;
      case 22:
        injectedLength = 177;
        break;
      case 23:
        injectedLength = 111;
        break;
      case 24:
        injectedLength = 194;
        break;
      case 25:
        injectedLength = 122;
        break;
      case 26:
        injectedLength = 228;
        break;
      case 27:
        injectedLength = 110;
        break;
      case 28:
        injectedLength = 140;
        break;
      case 29:
        injectedLength = 62;
        break;
      case 30:
        injectedLength = 88;
        break;
      case 31:
        injectedLength = 78;
        break;
      case 32:
        injectedLength = 7;
        break;
      case 33:
        injectedLength = 176;
        break;
      case 34:
        injectedLength = 4;
        break;
      case 35:
        injectedLength = 87;
        break;
      case 36:
        injectedLength = 217;
        break;
      case 37:
        injectedLength = 99;
        break;
      case 38:
        injectedLength = 14;
        break;
      case 39:
        injectedLength = 181;
        break;
      case 40:
        injectedLength = 187;
        break;
      case 41:
        injectedLength = 154;
        break;
      case 42:
        injectedLength = 210;
        break;
      case 43:
        injectedLength = 28;
        break;
      case 44:
        injectedLength = 197;
        break;
      case 45:
        injectedLength = 167;
        break;
      case 46:
        injectedLength = 80;
        break;
      case 47:
        injectedLength = 171;
        break;
      case 48:
        injectedLength = 245;
        break;
      case 49:
        injectedLength = 75;
        break;
      case 50:
        injectedLength = 50;
        break;
      case 51:
        injectedLength = 30;
        break;
      case 52:
        injectedLength = 146;
        break;
      case 53:
        injectedLength = 241;
        break;
      case 54:
        injectedLength = 190;
        break;
      case 55:
        injectedLength = 200;
        break;
      case 56:
        injectedLength = 172;
        break;
      case 57:
        injectedLength = 133;
        break;
      case 58:
        injectedLength = 2;
        break;
      case 59:
        injectedLength = 74;
        break;
      case 60:
        injectedLength = 137;
        break;
      case 61:
        injectedLength = 183;
        break;
      case 62:
        injectedLength = 160;
        break;
      case 63:
        injectedLength = 119;
        break;
      case 64:
        injectedLength = 213;
        break;
      case 65:
        injectedLength = 180;
        break;
      case 66:
        injectedLength = 46;
        break;
      case 67:
        injectedLength = 59;
        break;
      case 68:
        injectedLength = 236;
        break;
      case 69:
        injectedLength = 175;
        break;
      case 70:
        injectedLength = 63;
        break;
      case 71:
        injectedLength = 131;
        break;
      case 72:
        injectedLength = 77;
        break;
      case 73:
        injectedLength = 49;
        break;
      case 74:
        injectedLength = 44;
        break;
      case 75:
        injectedLength = 36;
        break;
      case 76:
        injectedLength = 107;
        break;
      case 77:
        injectedLength = 216;
        break;
      case 78:
        injectedLength = 121;
        break;
      case 79:
        injectedLength = 3;
        break;
      case 80:
        injectedLength = 247;
        break;
      case 81:
        injectedLength = 53;
        break;
      case 82:
        injectedLength = 93;
        break;
      case 83:
        injectedLength = 56;
        break;
      case 84:
        injectedLength = 208;
        break;
      case 85:
        injectedLength = 209;
        break;
      case 86:
        injectedLength = 47;
        break;
      case 87:
        injectedLength = 32;
        break;
      case 88:
        injectedLength = 21;
        break;
      case 89:
        injectedLength = 65;
        break;
      case 90:
        injectedLength = 66;
        break;
      case 91:
        injectedLength = 76;
        break;
      case 92:
        injectedLength = 132;
        break;
      case 93:
        injectedLength = 237;
        break;
      case 94:
        injectedLength = 199;
        break;
      case 95:
        injectedLength = 104;
        break;
      case 96:
        injectedLength = 73;
        break;
      case 97:
        injectedLength = 255;
        break;
      case 98:
        injectedLength = 85;
        break;
      case 99:
        injectedLength = 13;
        break;
      case 100:
        injectedLength = 227;
        break;
      case 101:
        injectedLength = 6;
        break;
      case 102:
        injectedLength = 55;
        break;
      case 103:
        injectedLength = 166;
        break;
      case 104:
        injectedLength = 25;
        break;
      case 105:
        injectedLength = 48;
        break;
      case 106:
        injectedLength = 242;
        break;
      case 107:
        injectedLength = 182;
        break;
      case 108:
        injectedLength = 79;
        break;
      case 109:
        injectedLength = 250;
        break;
      case 110:
        injectedLength = 234;
        break;
      case 111:
        injectedLength = 195;
        break;
      case 112:
        injectedLength = 254;
        break;
      case 113:
        injectedLength = 214;
        break;
      case 114:
        injectedLength = 158;
        break;
      case 115:
        injectedLength = 26;
        break;
      case 116:
        injectedLength = 118;
        break;
      case 117:
        injectedLength = 108;
        break;
      case 118:
        injectedLength = 15;
        break;
      case 119:
        injectedLength = 69;
        break;
      case 120:
        injectedLength = 41;
        break;
      case 121:
        injectedLength = 253;
        break;
      case 122:
        injectedLength = 71;
        break;
      case 123:
        injectedLength = 68;
        break;
      case 124:
        injectedLength = 135;
        break;
      case 125:
        injectedLength = 246;
        break;
      case 126:
        injectedLength = 204;
        break;
      case 127:
        injectedLength = 230;
        break;
      case 128:
        injectedLength = 243;
        break;
      case 129:
        injectedLength = 127;
        break;
      case 130:
        injectedLength = 16;
        break;
      case 131:
        injectedLength = 193;
        break;
      case 132:
        injectedLength = 252;
        break;
      case 133:
        injectedLength = 163;
        break;
      case 134:
        injectedLength = 212;
        break;
      case 135:
        injectedLength = 10;
        break;
      case 136:
        injectedLength = 37;
        break;
      case 137:
        injectedLength = 196;
        break;
      case 138:
        injectedLength = 51;
        break;
      case 139:
        injectedLength = 112;
        break;
      case 140:
        injectedLength = 84;
        break;
      case 141:
        injectedLength = 203;
        break;
      case 142:
        injectedLength = 218;
        break;
      case 143:
        injectedLength = 27;
        break;
      case 144:
        injectedLength = 159;
        break;
      case 145:
        injectedLength = 115;
        break;
      case 146:
        injectedLength = 223;
        break;
      case 147:
        injectedLength = 52;
        break;
      case 148:
        injectedLength = 130;
        break;
      case 149:
        injectedLength = 225;
        break;
      case 150:
        injectedLength = 169;
        break;
      case 151:
        injectedLength = 64;
        break;
      case 152:
        injectedLength = 72;
        break;
      case 153:
        injectedLength = 219;
        break;
      case 154:
        injectedLength = 148;
        break;
      case 155:
        injectedLength = 20;
        break;
      case 156:
        injectedLength = 89;
        break;
      case 157:
        injectedLength = 128;
        break;
      case 158:
        injectedLength = 165;
        break;
      case 159:
        injectedLength = 81;
        break;
      case 160:
        injectedLength = 235;
        break;
      case 161:
        injectedLength = 221;
        break;
      case 162:
        injectedLength = 202;
        break;
      case 163:
        injectedLength = 109;
        break;
      case 164:
        injectedLength = 153;
        break;
      case 165:
        injectedLength = 120;
        break;
      case 166:
        injectedLength = 95;
        break;
      case 167:
        injectedLength = 102;
        break;
      case 168:
        injectedLength = 86;
        break;
      case 169:
        injectedLength = 33;
        break;
      case 170:
        injectedLength = 192;
        break;
      case 171:
        injectedLength = 12;
        break;
      case 172:
        injectedLength = 126;
        break;
      case 173:
        injectedLength = 240;
        break;
      case 174:
        injectedLength = 136;
        break;
      case 175:
        injectedLength = 45;
        break;
      case 176:
        injectedLength = 151;
        break;
      case 177:
        injectedLength = 24;
        break;
      case 178:
        injectedLength = 42;
        break;
      case 179:
        injectedLength = 70;
        break;
      case 180:
        injectedLength = 105;
        break;
      case 181:
        injectedLength = 116;
        break;
      case 182:
        injectedLength = 205;
        break;
      case 183:
        injectedLength = 43;
        break;
      case 184:
        injectedLength = 123;
        break;
      case 185:
        injectedLength = 239;
        break;
      case 186:
        injectedLength = 143;
        break;
      case 187:
        injectedLength = 179;
        break;
      case 188:
        injectedLength = 19;
        break;
      case 189:
        injectedLength = 40;
        break;
      case 190:
        injectedLength = 201;
        break;
      case 191:
        injectedLength = 184;
        break;
      case 192:
        injectedLength = 189;
        break;
      case 193:
        injectedLength = 29;
        break;
      case 194:
        injectedLength = 82;
        break;
      case 195:
        injectedLength = 100;
        break;
      case 196:
        injectedLength = 114;
        break;
      case 197:
        injectedLength = 34;
        break;
      case 198:
        injectedLength = 8;
        break;
      case 199:
        injectedLength = 125;
        break;
      case 200:
        injectedLength = 23;
        break;
      case 201:
        injectedLength = 18;
        break;
      case 202:
        injectedLength = 233;
        break;
      case 203:
        injectedLength = 162;
        break;
      case 204:
        injectedLength = 11;
        break;
      case 205:
        injectedLength = 191;
        break;
      case 206:
        injectedLength = 155;
        break;
      case 207:
        injectedLength = 206;
        break;
      case 208:
        injectedLength = 164;
        break;
      case 209:
        injectedLength = 152;
        break;
      case 210:
        injectedLength = 145;
        break;
      case 211:
        injectedLength = 142;
        break;
      case 212:
        injectedLength = 139;
        break;
      case 213:
        injectedLength = 178;
        break;
      case 214:
        injectedLength = 22;
        break;
      case 215:
        injectedLength = 248;
        break;
      case 216:
        injectedLength = 35;
        break;
      case 217:
        injectedLength = 238;
        break;
      case 218:
        injectedLength = 161;
        break;
      case 219:
        injectedLength = 149;
        break;
      case 220:
        injectedLength = 249;
        break;
      case 221:
        injectedLength = 226;
        break;
      case 222:
        injectedLength = 168;
        break;
      case 223:
        injectedLength = 129;
        break;
      case 224:
        injectedLength = 156;
        break;
      case 225:
        injectedLength = 9;
        break;
      case 226:
        injectedLength = 94;
        break;
      case 227:
        injectedLength = 17;
        break;
      case 228:
        injectedLength = 170;
        break;
      case 229:
        injectedLength = 186;
        break;
      case 230:
        injectedLength = 92;
        break;
      case 231:
        injectedLength = 188;
        break;
      case 232:
        injectedLength = 61;
        break;
      case 233:
        injectedLength = 141;
        break;
      case 234:
        injectedLength = 96;
        break;
      case 235:
        injectedLength = 5;
        break;
      case 236:
        injectedLength = 198;
        break;
      case 237:
        injectedLength = 117;
        break;
      case 238:
        injectedLength = 229;
        break;
      case 239:
        injectedLength = 220;
        break;
      case 240:
        injectedLength = 113;
        break;
      case 241:
        injectedLength = 251;
        break;
      case 242:
        injectedLength = 103;
        break;
      case 243:
        injectedLength = 38;
        break;
      case 244:
        injectedLength = 98;
        break;
      case 245:
        injectedLength = 138;
        break;
      case 246:
        injectedLength = 215;
        break;
      case 247:
        injectedLength = 97;
        break;
      case 248:
        injectedLength = 39;
        break;
      case 249:
        injectedLength = 90;
        break;
      case 250:
        injectedLength = 222;
        break;
      case 251:
        injectedLength = 1;
        break;
      case 252:
        injectedLength = 211;
        break;
      case 253:
        injectedLength = 0;
        break;
      case 254:
        injectedLength = 224;
        break;
      default:
        injectedLength = 174;
        break;
    }
    
    
    // Unscramble the character array
    int keyHigh2 = ((decodeKey2 & 0xFFFF) >>> 8) - injectedLength;
    // The high byte of the second key's low half, minus the table value, wrapped into 0 to 255: a
    // high byte of 16 and a table value of 40 give -24, then 232.
    keyHigh2 += keyHigh2 < 0 ? 256 : 0;
    // Subtraction binds tighter than &, so this is the second key minus the table value, masked to
    // its low byte.
    int keyLow2 = 0xFF & decodeKey2 - injectedLength;
    keyLow2 += keyLow2 < 0 ? 256 : 0;
    
    // Even positions use the low-byte key and odd positions the high-byte key; after each
    // character is unmasked, its key is rotated right by three bits within eight and XORed with
    // that unmasked character, so every later key depends on the text before it and characters
    // must be processed in order.
    for (int k = 0; k < chars.length; k++) {
      if (k % 2 == 0) {
        chars[k] ^= keyLow2;
        keyLow2 = 0xFF & (
            ((keyLow2>>>3) | (keyLow2<<5)) ^ chars[k]);
      } else {
        chars[k] ^= keyHigh2;
        keyHigh2 = 0xFF & (
            ((keyHigh2>>>3) | (keyHigh2<<5)) ^ chars[k]);
      }
    }
    
    // Store decoded string in cache and return it
    decodedCache[keyIndex] = new String(chars).intern();
    return decodedCache[keyIndex];
  }
  // Array of encoded strings
  private final static String[] encodedStrings;
  // Cache of decoded strings
  private final static String[] decodedCache;
  
  }
