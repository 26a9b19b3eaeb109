/*
 * Per-session transport contract. It covers outbound sending and flushing, byte and timing
 * accounting, lifecycle (start, reset, shutdown), inbound frames and packets, and error reporting.
 * canRecover and isAllowed take the FailureHandler that observes the connection.
 */
package com.soldanor.transport.config;

import com.soldanor.transport.Context;
import com.soldanor.transport.Packet;
import com.soldanor.transport.TransportException;
import com.soldanor.init.ServerException;
import com.soldanor.stream.ScenarioConfig;

import java.io.IOException;
import java.net.Socket;

public interface SessionListener {
   Integer getSessionId();

   /**
    * send, flush, shutdown and setWindowSize are the only methods here that declare
    * TransportException; the other methods declare no checked exceptions.
    */
   void send(Context context) throws TransportException;

   void flush() throws TransportException;

   long getLastActivityTime();

   long extendDeadline(long amount);

   long computeDelay(long time);

   long getBytesSent();

   /**
    * Both reserveBytes and extendDeadline take a long amount and return a long.
    */
   long reserveBytes(long count);

   void shutdown() throws TransportException;

   void setWindowSize(long size) throws TransportException;

   boolean accepts(int value);

   boolean isReady();

   boolean supports(int value);

   void reset();

   void updateLastSeen(long time);

   void start();

   boolean isClosed();

   void onFrame(ScenarioConfig config);

   void enqueue(Packet packet);

   void fail(Throwable cause);

   void handleHeader(ServerException header);

   void onIoError(IOException error);

   boolean canRecover(FailureHandler handler);

   boolean isAllowed(FailureHandler handler);

   boolean isConnected();

   boolean accept(Socket socket);
}
