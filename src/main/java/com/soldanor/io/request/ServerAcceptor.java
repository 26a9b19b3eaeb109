/*
 * Listens on one configured TCP port and turns each accepted socket into a plain or TLS
 * connection. The constructor builds the accept policy and, for secure listeners, the TLS
 * settings, keystore watcher and request handler, then binds a non-blocking server channel
 * registered for accept events on its own selector loop. startAccepting starts the policy and an
 * acceptor thread, whose loop signals readiness through one semaphore, waits on a second, then
 * selects until selection fails, refusing or accepting each socket. Accepted sockets go either to
 * a proxy-handshake pool or straight to acceptConnection, which reads an optional proxy header,
 * wraps the channel for TLS or plain I/O, and starts the connection. Log and property texts come
 * from a static string table unpacked at class load and read through decode.
 */
package com.soldanor.io.request;

import com.soldanor.init.Config;
import com.soldanor.init.ConfigProperties;
import com.soldanor.registry.SharedService;
import com.soldanor.net.selector.SelectorLoop;
import com.soldanor.io.request.selector.SslContexts;
import com.soldanor.io.request.tls.TlsChannel;
import com.soldanor.io.request.tls.TlsConnection;
import com.soldanor.io.socket.AcceptException;
import com.soldanor.io.socket.ConnectionStarter;
import com.soldanor.net.socket.HeaderParseException;
import com.soldanor.net.socket.RemoteEndpoint;
import com.soldanor.net.socket.SocketResponseReader;
import com.soldanor.support.LogAdapter;
import com.soldanor.support.ssl.ParameterSet;
import com.soldanor.util.ShutdownRegistry;
import com.soldanor.values.ConnectionStats;
import com.soldanor.connection.Logger;
import com.soldanor.connection.LoggerFactory;
import com.soldanor.values.core.ChannelSettings;
import com.soldanor.values.core.Monitor;
import com.soldanor.values.core.ServiceRegistry;
import com.soldanor.values.handler.RequestHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * The fields and methods config, log, connectionLog, stopCause, reportPause and
 * reportAcceptFailure are not declared here and come from AbstractAcceptor.
 */
public class ServerAcceptor extends AbstractAcceptor
{
   /**
    * Per-socket logger factory for accepted connections, created in the static block from a
    * string-table name; forSocket builds one logger for each accepted channel.
    */
   protected static final LoggerFactory loggerFactory;
   /**
    * Second factory, used only on the secure path, where the logger it builds also receives the
    * proxy header.
    */
   protected static final LoggerFactory wireLoggerFactory;
   /**
    * Integer property read at class load with a default of 600; the constructor passes it to
    * KeystoreWatcher.watch together with the keystore.
    */
   private static final int backlog;
   /**
    * Boolean property read at class load with a default of false, exposed only through isVerbose.
    */
   private static final boolean verboseLogging;
   /**
    * Shared MonitorService instance looked up from SharedService at class load.
    */
   private static final MonitorService logger;
   /**
    * Used as the acceptor thread name and the selector loop name; secure and plain listeners build
    * it from different string-table prefixes.
    */
   private String acceptorName;
   /**
    * Built from the context and config; started in startAccepting, then asked about refusals and
    * given load reports in the accept loop.
    */
   private final AcceptPolicy factory;
   /**
    * Written by bindServerSocket; volatile so the acceptor thread and callers of getServerChannel
    * see the bound channel.
    */
   private volatile ServerSocketChannel serverChannel;
   /**
    * Owns the selector the server channel is registered on; created in bindServerSocket.
    */
   private volatile SelectorLoop selector;
   /**
    * Registered with ShutdownRegistry, used by halt, and the source of the load figure reported to
    * the policy.
    */
   private final AcceptorControl acceptorHandler;
   private final ServiceRegistry services;
   /**
    * Created from the service registry and passed to every doSelect call in the accept loop.
    */
   private final Monitor handlerFactory;
   /**
    * TLS settings chosen in the constructor; null for plain listeners, which makes startAccepting
    * skip registering them.
    */
   private ChannelSettings channelSettings;
   private RequestHandler requestHandler;
   /**
    * Volatile because setTcpConfig can replace it while acceptConnection reads it on other
    * threads.
    */
   private volatile TlsConfig tcpConfig;
   private static final String[] encodedStrings;
   private static final String[] decodedStrings;
   /**
    * True when assertions are off for this class; each assertion check below runs only when it is
    * false.
    */
   static final boolean assertionsDisabled;
   
   /**
    * Builds the policy and control object, then the TLS state for secure listeners, then registers
    * for shutdown and binds; an IOException from the bind leaves the constructor.
    */
   public ServerAcceptor(Context context, Config config) throws IOException
   {
      super(context);
      int[] flags = Context.flags();
      this.services = ServiceRegistry.getInstance();
      this.handlerFactory = this.services.createMonitor();
      // With assertions on, a proxy-protocol listener must have acceptThreads equal to zero.
      if(context.proxyProtocol && !assertionsDisabled)
      if(context.acceptThreads != 0)
         throw new AssertionError();
      this.factory = new AcceptPolicy(context, config);
      // Hands the inherited reportPause method to the policy as its pause callback.
      this.factory.onPause(this::reportPause);
      this.acceptorHandler = new AcceptorControl(this);
      // Secure listener: builds TlsConfig, logs the keystore name, and starts a watcher on the
      // keystore labelled with the port.
      if(context.secure)
      {
         this.tcpConfig = new TlsConfig(context, config);
         log.info(decode(-22400, -8753) + context.keystore.getName() + decode(-22389, 10519));
         KeystoreWatcher watcher = new KeystoreWatcher(this, decode(-22365, 28351) + context.port, new LogAdapter(log), context);
         watcher.watch(context.keystore, backlog);
         // Settings come from the system source when the keystore source says so; otherwise from
         // the configured provider when there is one, else from the keystore itself.
         if(context.keystoreSource.system)
            this.channelSettings = SslContexts.fromSystem(config);
         if(!context.keystoreSource.system || flags != null)
         {
            if(context.hasProvider())
            {
               this.channelSettings = SslContexts.fromProvider(config);
               if(flags != null)
                  this.channelSettings = SslContexts.fromKeystore(config);
            }
            else
               this.channelSettings = SslContexts.fromKeystore(config);
         }
         // Needs the settings chosen above, so it must stay after them.
         this.requestHandler = this.factory.createRequestHandler(this.acceptorHandler, this.channelSettings);
         this.acceptorName = decode(-22384, -21039) + context.name + "";
      }
      // Plain listener: all TLS-related fields are nulled so startAccepting and acceptConnection
      // take the plain paths.
      if(!context.secure || flags != null)
      {
         this.tcpConfig = null;
         this.channelSettings = null;
         this.requestHandler = null;
         this.acceptorName = decode(-22393, 21198) + context.name + "";
      }
      // The control object is registered before binding, so it is known to the shutdown registry
      // even when the bind then throws.
      ShutdownRegistry.register(this.acceptorHandler);
      // The acceptor name doubles as the selector name, and a bind failure here is logged as an
      // error rather than a warning.
      this.bindServerSocket(config, this.acceptorName, true);
   }
   
   /**
    * Static setup of the policy class from config, independent of any instance.
    */
   public static void initialize(Config config)
   {
      AcceptPolicy.configure(config);
   }
   
   @Override
   public void startAccepting(Semaphore started, Semaphore proceed, Config config)
   {
      this.factory.start();
      if(this.channelSettings != null)
         this.factory.registerSettings(this.channelSettings);
      if(this.requestHandler != null)
         this.factory.registerHandler(this.requestHandler);
      (new AcceptorThread(this, this.acceptorName, started, proceed)).start();
   }
   
   /**
    * Runs on the acceptor thread and returns only by throwing AcceptorStoppedException when
    * selection fails.
    */
   private void runAcceptLoop(Semaphore started, Semaphore proceed, AcceptPolicy policy) throws AcceptorStoppedException
   {
      int[] flags = Context.flags();
      // Releasing started tells the launcher the thread is running; waiting on proceed then holds
      // accepting until the launcher allows it. Either semaphore may be null to skip its step.
      if(started != null)
         started.release();
      if(proceed != null)
         proceed.acquireUninterruptibly();
      // Label for the load reports below, built from a string-table prefix and the listener name.
      String statsName = decode(-22378, -2597) + this.config.name + "";
      // A disabled policy becomes null, which turns off both refusals and load reports for the
      // whole loop.
      AcceptPolicy activePolicy = policy.isEnabled()?policy:null;
      
      do
      {
         try
         {
            this.selector.doSelect(null, null, this.handlerFactory);
         }
         catch(IOException e)
         {
            // Any I/O failure in selection ends the loop for good: it is logged and turned into
            // AcceptorStoppedException.
            connectionLog.error(decode(-22353, -26844) + this.config.name + decode(-22375, 17583), e);
            throw new AcceptorStoppedException(stopCause);
         }
         
         // The selector never removes keys from this set itself, so it is cleared at the end of
         // each pass; without that the same keys would be handled again.
         Set selectedKeys = this.selector.getSelector().selectedKeys();
         // Counts sockets closed by the policy in this pass, so one summary line replaces a line
         // per socket.
         int refused = 0;
         Iterator iterator = selectedKeys.iterator();
         
         while(iterator.hasNext())
         {
            SelectionKey key = (SelectionKey)iterator.next();
            // A key cancelled since selection is invalid and is not accepted.
            boolean acceptable = key.isValid() && key.isAcceptable();
            if(acceptable)
            {
               SocketChannel channel;
               
               try
               {
                  ServerSocketChannel serverSocket = (ServerSocketChannel)key.channel();
                  // With assertions on, the ready key must belong to this acceptor's own server
                  // channel.
                  if(!assertionsDisabled)
                  if(serverSocket != this.serverChannel)
                     throw new AssertionError();
                  // The channel is non-blocking, so accept returns null when no connection is
                  // pending; the null check below covers that.
                  channel = serverSocket.accept();
               }
               catch(IOException e)
               {
                  // The failure is reported and the loop moves to the next key; continue also
                  // skips the notice and load report for this key.
                  this.reportAcceptFailure(e);
                  continue;
               }
               
               if(channel != null)
               {
                  // Refused sockets are closed at once and are never counted as opened in
                  // ConnectionStats.
                  if(activePolicy != null && activePolicy.shouldRefuse())
                  {
                     ++refused;
                     if(connectionLog.isDebugEnabled())
                        connectionLog.debug(decode(-22354, -28146) + this.config.name + decode(-22383, 29516));
                     
                     try
                     {
                        // Close failures are only logged, so one bad socket does not end the loop.
                        channel.close();
                     }
                     catch(Throwable e)
                     {
                        connectionLog.warn(decode(-22368, 7433) + this.config.name + "", e);
                     }
                     continue;
                  }
                  
                  // Built before any handshake so every later step for this socket logs through
                  // it.
                  Logger connectionLogger = loggerFactory.forSocket(channel.socket(), null, this.config);
                  connectionLogger.info(decode(-22370, 28076));
                  // Counted as opened here; the failure paths in acceptConnection call closed to
                  // balance the count.
                  ConnectionStats.INSTANCE.opened(channel);
                  if(this.config.proxyProtocol)
                  {
                     // With the proxy protocol on, the header read runs on the proxy pool, so a
                     // slow client does not hold up accepting for others; the task gets a stats
                     // snapshot and the socket's logger.
                     ConnectionStarter.executors.proxyPool.execute(new ProxyHandshakeTask(this, ConnectionStats.INSTANCE.snapshot(), decode(-22360, -25233), channel, connectionLogger));
                  }
                  
                  if(!this.config.proxyProtocol || flags != null)
                  {
                     try
                     {
                        // Without the proxy protocol the connection is set up directly on the
                        // acceptor thread.
                        this.acceptConnection(channel, connectionLogger);
                     }
                     catch(AcceptException e)
                     {
                        // With assertions on, an AcceptException here is treated as impossible.
                        if(!assertionsDisabled)
                        throw new AssertionError();
                     }
                  }
               }
            }
            
            if(!acceptable || flags != null)
               connectionLog.notice(decode(-22382, -2261) + this.config.name + decode(-22396, -25823));
            
            // After each handled key the policy gets the current load from the control object
            // under statsName.
            if(activePolicy != null)
            activePolicy.report(statsName, this.acceptorHandler.getLoad());
            if(flags != null)
            break;
         }
         
         // The refusal summary is written only when at least one socket was refused in this pass
         // and info logging is on.
         if(refused > 0)
         if(connectionLog.isInfoEnabled())
         connectionLog.info(decode(-22390, 30496) + refused + decode(-22379, 31210) + this.config.name + decode(-22395, -2717));
         
         selectedKeys.clear();
      }
      while(true);
   }
   
   @Override
   public void halt()
   {
      this.acceptorHandler.shutdown();
   }
   
   /**
    * Sets up one accepted socket: an optional proxy header, then a TLS or plain connection. On a
    * bad header or any I/O failure the socket is closed and ConnectionStats.closed is called,
    * keeping the count from opened balanced.
    */
   private void acceptConnection(SocketChannel channel, Logger connectionLogger) throws AcceptException
   {
      int[] flags = Context.flags();
      try
      {
         // Bytes the header reader took past the header; they are handed to the TLS channel or
         // plain connection so they are read as connection data and not lost. Stays null without
         // the proxy protocol.
         BufferChunk pending = null;
         RemoteEndpoint header = null;
         if(this.config.proxyProtocol)
         {
            SocketResponseReader reader = null;
            
            try
            {
               reader = new SocketResponseReader(channel, connectionLogger);
               // Waits at most proxyTimeout for the header; a null header is allowed and leads to
               // the socket's own address being used later.
               header = reader.readResponse(this.config.proxyTimeout);
               if(header != null)
                  connectionLogger.info(decode(-22358, 19259) + header.getSourceAddress() + decode(-22397, 7877) + header.getSourcePort());
               if(header == null || flags != null)
                  connectionLogger.info(decode(-22377, 9352));
               
               // Taken before the finally block releases the reader's buffers.
               pending = reader.takePendingBuffer();
            }
            catch(HeaderParseException e)
            {
               // With assertions on, a parse error can only come from this proxy branch.
               if(!assertionsDisabled)
               if(!this.config.proxyProtocol)
               throw new AssertionError();
               connectionLogger.warn(decode(-22372, -29923));
               connectionLogger.error(decode(-22398, -31290) + this.config.name + decode(-22388, -23984) + e);
               
               try
               {
                  channel.close();
               }
               catch(Throwable closeError)
               {
                  connectionLogger.debug(decode(-22380, -15227) + this.config.name + "", closeError);
               }
               
               // Balances the opened count; the return skips the TLS and plain setup.
               ConnectionStats.INSTANCE.closed();
               return;
            }
            finally
            {
               // Runs on success and on parse failure; reader stays null if its constructor threw.
               if(reader != null)
               reader.releaseBuffers();
            }
         }
         
         if(this.config.secure)
         {
            Logger secureLogger = wireLoggerFactory.forSocket(channel.socket(), header, this.config);
            // Read once into a local so this connection uses one configuration even if
            // setTcpConfig swaps the field meanwhile.
            TlsConfig tlsConfig = this.tcpConfig;
            InetAddress address = null;
            int port = 0;
            // Address and port are filled only when client tracking is on; otherwise the TLS
            // channel gets null and 0.
            if(this.config.trackClientAddress || flags != null)
            {
               // The header's source takes precedence and the socket peer is the fallback, so a
               // client arriving through a proxy is recorded with the header's source address
               // rather than the proxy's.
               if(header != null)
               {
                  address = header.getSourceAddress();
                  port = header.getSourcePort();
               }
               if(header == null || flags != null)
               {
                  address = channel.socket().getInetAddress();
                  port = channel.socket().getPort();
               }
            }
            
            // Leftover header bytes, handshake timeout, client-auth flags and the SSL context all
            // go into the channel before its parameters are adjusted below.
            TlsChannel tlsChannel = new TlsChannel(channel, address, port, pending, this.config.handshakeTimeout, this.config.needClientAuth, this.config.wantClientAuth, tlsConfig.sslContext);
            ParameterSet parameters = tlsChannel.getParameters();
            // Protocols, cipher suites and options are each applied only when configured, leaving
            // the channel's defaults otherwise.
            if(tlsConfig.protocols != null)
            {
               parameters.setProtocols(tlsConfig.protocols);
            }
            
            if(tlsConfig.cipherSuites != null)
            {
               parameters.setCipherSuites(tlsConfig.cipherSuites);
            }
            
            if(tlsConfig.options != null)
            {
               try
               {
                  parameters.applyOptions(tlsConfig.options);
               }
               catch(NoSuchMethodException e)
               {
                  // With assertions on, the exception must have a cause and the catch then fails
                  // with AssertionError; with them off the cause is logged as severe and setup
                  // continues without the options.
                  if(!assertionsDisabled)
                  if(e.getCause() == null)
                  throw new AssertionError();
                  if(!assertionsDisabled)
                  throw new AssertionError();
                  secureLogger.severe(decode(-22376, 13314) + this.config.name + "", e.getCause());
               }
            }
            
            // The connection gets the acceptor's TLS settings, the header and a stats snapshot,
            // and is started before ConnectionStarter.startSecure hands it on.
            TlsConnection connection = new TlsConnection(tlsChannel, this.channelSettings, header, this.config, secureLogger, ConnectionStats.INSTANCE.snapshot());
            connection.start();
            ConnectionStarter.startSecure(header, connection, connectionLogger);
            if(flags == null)
            return;
         }
         
         // Plain path: the channel plus any leftover header bytes become a connection task,
         // tracked in ConnectionStats before its starter runs.
         SocketChannelConnection plain = new SocketChannelConnection(channel, pending);
         ConnectionTask task = new ConnectionTask(plain, header, this.config, null);
         ConnectionStats.INSTANCE.track(task);
         ConnectionStarter starter = new ConnectionStarter(task);
         starter.start();
      }
      catch(IOException e)
      {
         // An I/O failure anywhere above is logged, then the socket is closed and the opened count
         // balanced.
         connectionLogger.warn(decode(-22359, -29045));
         connectionLogger.warn(decode(-22353, -26844) + this.config.name + decode(-22366, -29393), e);
         
         try
         {
            channel.close();
         }
         catch(Throwable closeError)
         {
            connectionLogger.debug(decode(-22368, 7433) + this.config.name + "", closeError);
         }
         
         ConnectionStats.INSTANCE.closed();
      }
   }
   
   private void bindServerSocket(Config config, String selectorName, boolean reportAsError) throws IOException
   {
      int[] flags = Context.flags();
      String keystoreLabel;
      // The label in the log line names the keystore source, checked in the order external,
      // embedded, system, and is empty when none is set.
      if(this.config.keystoreSource.external)
         keystoreLabel = decode(-22369, -24041);
      else if(this.config.keystoreSource.embedded)
         keystoreLabel = decode(-22355, -1566);
      else if(this.config.keystoreSource.system)
         keystoreLabel = decode(-22392, -20634);
      else
         keystoreLabel = "";
      if(flags != null)
         keystoreLabel = "";
      
      log.info(decode(-22387, -10480) + this.config.name + "" + keystoreLabel + "");
      
      try
      {
         // The channel is opened before the selector loop is created, so both fields are set
         // before the bind is tried.
         this.serverChannel = ServerSocketChannel.open();
         this.selector = new SelectorLoop(selectorName, null, false, false);
         InetSocketAddress address;
         // With a host, only that address is bound; without one, the port is bound on the wildcard
         // address, so for example port 8443 with no host listens on all local addresses.
         if(this.config.host != null)
         {
            address = new InetSocketAddress(this.config.host, this.config.port);
            if(flags != null)
               address = new InetSocketAddress(this.config.port);
         }
         else
         {
            address = new InetSocketAddress(this.config.port);
         }
         
         // acceptBacklog caps the queue of connections waiting to be accepted.
         this.serverChannel.socket().bind(address, this.config.acceptBacklog);
         // Non-blocking mode must be set before register; registering a blocking channel with a
         // selector throws IllegalBlockingModeException.
         this.serverChannel.configureBlocking(false);
         // 16 is SelectionKey.OP_ACCEPT, so the selector reports only new incoming connections for
         // this channel.
         this.serverChannel.register(this.selector.getSelector(), 16);
      }
      catch(IOException e)
      {
         // reportAsError chooses between an error and a warning line; either way the exception is
         // rethrown to the caller.
         if(reportAsError)
         log.error(decode(-22386, -14001) + this.config.port + decode(-22357, -9783) + this.config.name + "", e);
         if(!reportAsError || flags != null)
         log.warn(decode(-22371, 8878) + this.config.port + decode(-22391, -6578) + this.config.name + decode(-22375, 17583), e);
         
         throw e;
      }
      
      // The success line adds a secure prefix for TLS listeners and the host when one is set.
      log.info((this.config.secure?decode(-22373, -8538):"") + decode(-22367, 9504) + this.config.name + decode(-22381, 15356) + (this.config.host != null?this.config.host:"") + "" + this.config.port + decode(-22356, -4661));
   }
   
   /**
    * Returns the value read once at class load.
    */
   static boolean isVerbose()
   {
      return verboseLogging;
   }
   
   /**
    * This and the static forwarders below give other classes in the package access to private
    * fields and methods; this one also returns the config it stored.
    */
   static TlsConfig setTcpConfig(ServerAcceptor acceptor, TlsConfig tlsConfig)
   {
      acceptor.tcpConfig = tlsConfig;
      return tlsConfig;
   }
   
   static AcceptPolicy getSocketFactory(ServerAcceptor acceptor)
   {
      return acceptor.factory;
   }
   
   /**
    * Entry into the private accept loop for code outside this class; it blocks the calling thread
    * until the loop throws.
    */
   static void runAcceptLoopFor(ServerAcceptor acceptor, Semaphore started, Semaphore proceed, AcceptPolicy policy) throws AcceptorStoppedException
   {
      acceptor.runAcceptLoop(started, proceed, policy);
   }
   
   static AcceptorControl getAcceptorHandler(ServerAcceptor acceptor)
   {
      return acceptor.acceptorHandler;
   }
   
   static Monitor getHandlerFactory(ServerAcceptor acceptor)
   {
      return acceptor.handlerFactory;
   }
   
   static SelectorLoop getSelector(ServerAcceptor acceptor)
   {
      return acceptor.selector;
   }
   
   static ServerSocketChannel getServerChannel(ServerAcceptor acceptor)
   {
      return acceptor.serverChannel;
   }
   
   static String getAcceptorName(ServerAcceptor acceptor)
   {
      return acceptor.acceptorName;
   }
   
   static void bindFor(ServerAcceptor acceptor, Config config, String selectorName, boolean reportAsError) throws IOException
   {
      acceptor.bindServerSocket(config, selectorName, reportAsError);
   }
   
   static void acceptFor(ServerAcceptor acceptor, SocketChannel channel, Logger connectionLogger) throws AcceptException
   {
      acceptor.acceptConnection(channel, connectionLogger);
   }
   
   private static Exception passThrough(Exception value)
   {
      return value;
   }
   
   // Decodes an entry of the string table and caches the result
   private static String decode(int id, int key)
   {
      // The slot is the id XORed with a fixed constant and kept to 16 bits; for example id -22400
      // is 0xFFFFA880, and XOR with 0xFFFFA88A leaves 0xA, slot 10.
      int index = (id ^ 0xffffa88a) & 0xffff;
      // Work is done only for a null slot; otherwise the stored string is returned as it is.
      if(decodedStrings[index] == null)
      {
         char[] chars = encodedStrings[index].toCharArray();
         int seed;
         // The low byte of the stored string's first character picks the seed from this table; any
         // value above 254 takes the default.
         switch(chars[0] & 0xff)
         {
         case 0:
            seed = 113;
            break;
         case 1:
            seed = 67;
            break;
         case 2:
            seed = 162;
            break;
         case 3:
            seed = 91;
            break;
         case 4:
            seed = 92;
            break;
         case 5:
            seed = 14;
            break;
         case 6:
            seed = 134;
            break;
         case 7:
            seed = 151;
            break;
         case 8:
            seed = 2;
            break;
         case 9:
            seed = 94;
            break;
         case 10:
            seed = 31;
            break;
         case 11:
            seed = 115;
            break;
         case 12:
            seed = 155;
            break;
         case 13:
            seed = 33;
            break;
         case 14:
            seed = 152;
            break;
         case 15:
            seed = 195;
            break;
         case 16:
            seed = 75;
            break;
         case 17:
            seed = 189;
            break;
         case 18:
            seed = 42;
            break;
         case 19:
            seed = 49;
            break;
         case 20:
            seed = 170;
            break;
         case 21:
            seed = 235;
            break;
         case 22:
            seed = 186;
            break;
         case 23:
            seed = 12;
            break;
         case 24:
            seed = 161;
            break;
         case 25:
            seed = 169;
            break;
         case 26:
            seed = 88;
            break;
         case 27:
            seed = 181;
            break;
         case 28:
            seed = 135;
            break;
         case 29:
            seed = 202;
            break;
         case 30:
            seed = 63;
            break;
         case 31:
            seed = 77;
            break;
         case 32:
            seed = 227;
            break;
         case 33:
            seed = 111;
            break;
         case 34:
            seed = 127;
            break;
         case 35:
            seed = 102;
            break;
         case 36:
            seed = 201;
            break;
         case 37:
            seed = 26;
            break;
         case 38:
            seed = 243;
            break;
         case 39:
            seed = 3;
            break;
         case 40:
            seed = 210;
            break;
         case 41:
            seed = 246;
            break;
         case 42:
            seed = 238;
            break;
         case 43:
            seed = 158;
            break;
         case 44:
            seed = 100;
            break;
         case 45:
            seed = 177;
            break;
         case 46:
            seed = 118;
            break;
         case 47:
            seed = 30;
            break;
         case 48:
            seed = 136;
            break;
         case 49:
            seed = 178;
            break;
         case 50:
            seed = 52;
            break;
         case 51:
            seed = 7;
            break;
         case 52:
            seed = 224;
            break;
         case 53:
            seed = 37;
            break;
         case 54:
            seed = 164;
            break;
         case 55:
            seed = 139;
            break;
         case 56:
            seed = 18;
            break;
         case 57:
            seed = 216;
            break;
         case 58:
            seed = 191;
            break;
         case 59:
            seed = 190;
            break;
         case 60:
            seed = 104;
            break;
         case 61:
            seed = 198;
            break;
         case 62:
            seed = 29;
            break;
         case 63:
            seed = 242;
            break;
         case 64:
            seed = 252;
            break;
         case 65:
            seed = 183;
            break;
         case 66:
            seed = 232;
            break;
         case 67:
            seed = 129;
            break;
         case 68:
            seed = 126;
            break;
         case 69:
            seed = 187;
            break;
         case 70:
            seed = 60;
            break;
         case 71:
            seed = 17;
            break;
         case 72:
            seed = 68;
            break;
         case 73:
            seed = 70;
            break;
         case 74:
            seed = 234;
            break;
         case 75:
            seed = 81;
            break;
         case 76:
            seed = 131;
            break;
         case 77:
            seed = 184;
            break;
         case 78:
            seed = 212;
            break;
         case 79:
            seed = 239;
            break;
         case 80:
            seed = 36;
            break;
         case 81:
            seed = 146;
            break;
         case 82:
            seed = 54;
            break;
         case 83:
            seed = 79;
            break;
         case 84:
            seed = 207;
            break;
         case 85:
            seed = 247;
            break;
         case 86:
            seed = 156;
            break;
         case 87:
            seed = 41;
            break;
         case 88:
            seed = 214;
            break;
         case 89:
            seed = 40;
            break;
         case 90:
            seed = 185;
            break;
         case 91:
            seed = 53;
            break;
         case 92:
            seed = 236;
            break;
         case 93:
            seed = 124;
            break;
         case 94:
            seed = 35;
            break;
         case 95:
            seed = 97;
            break;
         case 96:
            seed = 147;
            break;
         case 97:
            seed = 8;
            break;
         case 98:
            seed = 121;
            break;
         case 99:
            seed = 193;
            break;
         case 100:
            seed = 48;
            break;
         case 101:
            seed = 93;
            break;
         case 102:
            seed = 159;
            break;
         case 103:
            seed = 215;
            break;
         case 104:
            seed = 45;
            break;
         case 105:
            seed = 10;
            break;
         case 106:
            seed = 15;
            break;
         case 107:
            seed = 117;
            break;
         case 108:
            seed = 120;
            break;
         case 109:
            seed = 219;
            break;
         case 110:
            seed = 71;
            break;
         case 111:
            seed = 237;
            break;
         case 112:
            seed = 168;
            break;
         case 113:
            seed = 173;
            break;
         case 114:
            seed = 197;
            break;
         case 115:
            seed = 230;
            break;
         case 116:
            seed = 226;
            break;
         case 117:
            seed = 254;
            break;
         case 118:
            seed = 43;
            break;
         case 119:
            seed = 142;
            break;
         case 120:
            seed = 90;
            break;
         case 121:
            seed = 114;
            break;
         case 122:
            seed = 150;
            break;
         case 123:
            seed = 50;
            break;
         case 124:
            seed = 99;
            break;
         case 125:
            seed = 250;
            break;
         case 126:
            seed = 46;
            break;
         case 127:
            seed = 0;
            break;
         case 128:
            seed = 251;
            break;
         case 129:
            seed = 22;
            break;
         case 130:
            seed = 83;
            break;
         case 131:
            seed = 200;
            break;
         case 132:
            seed = 101;
            break;
         case 133:
            seed = 32;
            break;
         case 134:
            seed = 222;
            break;
         case 135:
            seed = 20;
            break;
         case 136:
            seed = 25;
            break;
         case 137:
            seed = 39;
            break;
         case 138:
            seed = 78;
            break;
         case 139:
            seed = 58;
            break;
         case 140:
            seed = 194;
            break;
         case 141:
            seed = 82;
            break;
         case 142:
            seed = 206;
            break;
         case 143:
            seed = 85;
            break;
         case 144:
            seed = 213;
            break;
         case 145:
            seed = 196;
            break;
         case 146:
            seed = 153;
            break;
         case 147:
            seed = 16;
            break;
         case 148:
            seed = 217;
            break;
         case 149:
            seed = 57;
            break;
         case 150:
            seed = 123;
            break;
         case 151:
            seed = 165;
            break;
         case 152:
            seed = 112;
            break;
         case 153:
            seed = 95;
            break;
         case 154:
            seed = 19;
            break;
         case 155:
            seed = 116;
            break;
         case 156:
            seed = 122;
            break;
         case 157:
            seed = 171;
            break;
         case 158:
            seed = 221;
            break;
         case 159:
            seed = 175;
            break;
         case 160:
            seed = 141;
            break;
         case 161:
            seed = 84;
            break;
         case 162:
            seed = 47;
            break;
         case 163:
            seed = 157;
            break;
         case 164:
            seed = 244;
            break;
         case 165:
            seed = 61;
            break;
         case 166:
            seed = 66;
            break;
         case 167:
            seed = 76;
            break;
         case 168:
            seed = 38;
            break;
         case 169:
            seed = 55;
            break;
         case 170:
            seed = 182;
            break;
         case 171:
            seed = 138;
            break;
         case 172:
            seed = 180;
            break;
         case 173:
            seed = 179;
            break;
         case 174:
            seed = 28;
            break;
         case 175:
            seed = 188;
            break;
         case 176:
            seed = 176;
            break;
         case 177:
            seed = 166;
            break;
         case 178:
            seed = 133;
            break;
         case 179:
            seed = 24;
            break;
         case 180:
            seed = 143;
            break;
         case 181:
            seed = 174;
            break;
         case 182:
            seed = 130;
            break;
         case 183:
            seed = 144;
            break;
         case 184:
            seed = 208;
            break;
         case 185:
            seed = 107;
            break;
         case 186:
            seed = 172;
            break;
         case 187:
            seed = 229;
            break;
         case 188:
            seed = 105;
            break;
         case 189:
            seed = 241;
            break;
         case 190:
            seed = 86;
            break;
         case 191:
            seed = 203;
            break;
         case 192:
            seed = 149;
            break;
         case 193:
            seed = 128;
            break;
         case 194:
            seed = 220;
            break;
         case 195:
            seed = 253;
            break;
         case 196:
            seed = 125;
            break;
         case 197:
            seed = 160;
            break;
         case 198:
            seed = 223;
            break;
         case 199:
            seed = 231;
            break;
         case 200:
            seed = 98;
            break;
         case 201:
            seed = 1;
            break;
         case 202:
            seed = 209;
            break;
         case 203:
            seed = 248;
            break;
         case 204:
            seed = 44;
            break;
         case 205:
            seed = 21;
            break;
         case 206:
            seed = 73;
            break;
         case 207:
            seed = 199;
            break;
         case 208:
            seed = 27;
            break;
         case 209:
            seed = 64;
            break;
         case 210:
            seed = 148;
            break;
         case 211:
            seed = 87;
            break;
         case 212:
            seed = 59;
            break;
         case 213:
            seed = 72;
            break;
         case 214:
            seed = 108;
            break;
         case 215:
            seed = 51;
            break;
         case 216:
            seed = 228;
            break;
         case 217:
            seed = 255;
            break;
         case 218:
            seed = 62;
            break;
         case 219:
            seed = 154;
            break;
         case 220:
            seed = 218;
            break;
         case 221:
            seed = 204;
            break;
         case 222:
            seed = 132;
            break;
         case 223:
            seed = 137;
            break;
         case 224:
            seed = 119;
            break;
         case 225:
            seed = 65;
            break;
         case 226:
            seed = 96;
            break;
         case 227:
            seed = 34;
            break;
         case 228:
            seed = 211;
            break;
         case 229:
            seed = 103;
            break;
         case 230:
            seed = 6;
            break;
         case 231:
            seed = 109;
            break;
         case 232:
            seed = 56;
            break;
         case 233:
            seed = 205;
            break;
         case 234:
            seed = 167;
            break;
         case 235:
            seed = 5;
            break;
         case 236:
            seed = 23;
            break;
         case 237:
            seed = 140;
            break;
         case 238:
            seed = 13;
            break;
         case 239:
            seed = 249;
            break;
         case 240:
            seed = 74;
            break;
         case 241:
            seed = 89;
            break;
         case 242:
            seed = 233;
            break;
         case 243:
            seed = 192;
            break;
         case 244:
            seed = 80;
            break;
         case 245:
            seed = 145;
            break;
         case 246:
            seed = 163;
            break;
         case 247:
            seed = 110;
            break;
         case 248:
            seed = 69;
            break;
         case 249:
            seed = 11;
            break;
         case 250:
            seed = 9;
            break;
         case 251:
            seed = 4;
            break;
         case 252:
            seed = 225;
            break;
         case 253:
            seed = 106;
            break;
         case 254:
            seed = 245;
            break;
         default:
            seed = 240;
         }
         
         // The low byte of key feeds even positions and the next byte feeds odd ones, each reduced
         // by the seed; for example key -8753 is 0xDDCF, giving 207 and 221 before the seed is
         // subtracted.
         int evenKey = (key & 0xff) - seed;
         // Adding 256 keeps the difference in 0 to 255, so 207 - 210 = -3 becomes 253.
         if(evenKey < 0)
         evenKey += 256;
         int oddKey = ((key & 0xffff) >>> 8) - seed;
         if(oddKey < 0)
         oddKey += 256;
         
         // Each character is XORed with its stream's key, which then rotates right by 3 within 8
         // bits and mixes in the result, so each output depends on the earlier ones in the same
         // stream; 94 rotated right by 3 gives 203.
         for(int i = 0; i < chars.length; i++)
         {
            if(i % 2 == 0)
            {
               chars[i] = (char)(chars[i] ^ evenKey);
               evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
            }
            else
            {
               chars[i] = (char)(chars[i] ^ oddKey);
               oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
            }
         }
         
         // Interned so equal strings share one instance.
         decodedStrings[index] = (new String(chars)).intern();
      }
      
      return decodedStrings[index];
   }
   
   // Unpacks the string table from two length-prefixed blobs, then sets up the static state
   static
   {
      // Room for 44 entries, the same size as decodedStrings; count is the next free slot.
      String[] decoded = new String[44];
      int count = 0;
      String blob = "";
      int blobLength = blob.length();
      // The first part is 8 characters long; each later part's length is the character just after
      // the previous part.
      int partLength = '\b';
      int position = -1;
      int key = 70;
      boolean lastBlob = false;
      
      // Runs over two blobs: the first with key 70, then the second with key 33 and a first part
      // of 27, after which lastBlob ends the loop.
      while(blobLength > 0)
      {
         position++;
         // position was just advanced past the length character, so the substring starts at the
         // part's first character.
         char[] chars = blob.substring(position, position + partLength).toCharArray();
         int i = 0;
         // parts of at most one character are masked once before the bound is checked
         boolean checkBound = chars.length > 1;
         while(!checkBound || i < chars.length)
         {
            int mask;
            // Each character is XORed with the key combined with one of seven masks chosen by
            // position; with key 70 the first character uses 70 ^ 55 = 113.
            switch(i % 7)
            {
            case 0:
               mask = 55;
               break;
            case 1:
               mask = 5;
               break;
            case 2:
               mask = 53;
               break;
            case 3:
               mask = 81;
               break;
            case 4:
               mask = 27;
               break;
            case 5:
               mask = 117;
               break;
            default:
               mask = 122;
            }
            chars[i] = (char)(chars[i] ^ (key ^ mask));
            i++;
            checkBound = true;
         }
         
         decoded[count++] = new String(chars).intern();
         // A first part of 8 covers positions 0 to 7, position becomes 8, the character there is
         // the next length, and the next part starts at 9.
         if((position += partLength) < blobLength)
         {
            partLength = blob.charAt(position);
            continue;
         }
         
         if(lastBlob)
         break;
         blob = "";
         blobLength = blob.length();
         partLength = '\u001b';
         position = -1;
         key = 33;
         lastBlob = true;
      }
      
      // Both tables are set before any decode call below, because decode reads both arrays.
      encodedStrings = decoded;
      decodedStrings = new String[44];
      java.util.Arrays.fill(decodedStrings, "");
      // Set before any assertion check in the class can run.
      assertionsDisabled = !ServerAcceptor.class.desiredAssertionStatus();
      // The logger factories, properties and monitor service are set up last because their names
      // come from decode.
      loggerFactory = Logger.getFactory(decode(-22385, 22565));
      wireLoggerFactory = Logger.getFactory(decode(-22374, 28956));
      backlog = ConfigProperties.getInt(decode(-22394, -20713), 600);
      verboseLogging = ConfigProperties.getBoolean(decode(-22399, 865), "", false);
      logger = SharedService.getInstance(MonitorService.class);
   }
   
}
