/*
 * Wraps a non-blocking SocketChannel in a server-mode SSLEngine and drives the TLS handshake,
 * decryption and encryption over buffers taken from a BufferPool. create builds an instance and
 * sizes the plaintext buffer. handshake is then called repeatedly until it returns true, after
 * which unwrap turns bytes read from the socket into plaintext in appIn, and write encrypts caller
 * data through wrapInto into netOut. The three buffers, the cached handshake status and the
 * finished flag are state shared by these calls, and the ensure methods grow buffers in place when
 * the engine reports overflow or underflow. closeOutbound and close end the session, and log text
 * comes from decode over a table built at class load.
 */
package com.soldanor.io.request.tls;

import com.soldanor.init.Diagnostics;
import com.soldanor.init.LogLevel;
import com.soldanor.net.selector.DecodeContext;
import com.soldanor.connection.Logger;
import com.soldanor.connection.LoggerFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.function.ToIntFunction;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.conscrypt.Conscrypt;

public final class SecureChannel {

    /**
     * Encoded message text indexed by decode, filled once by the static block below.
     */
    private static final String[] STRING_TABLE;

    /**
     * Holds decode's results, with the same 73 slots as STRING_TABLE and the same index.
     */
    private static final String[] STRING_CACHE;

    // encoded string table, unpacked once at class load
    static {
        String[] table = new String[73];
        int count = unpack("", 8, 90, table, 0);
        // unpack returns the next free slot, so the second call appends after the entries written
        // by the first.
        unpack("", 18, 58, table, count);
        STRING_TABLE = table;
        STRING_CACHE = new String[73];
        java.util.Arrays.fill(STRING_CACHE, "");
    }

    private final SocketChannel channel;

    private final SSLEngine engine;
    
    /**
     * Static initializers run in textual order, so this call to decode works only because the
     * static block above has already built both tables; the block must stay ahead of these fields.
     */
    private static final LoggerFactory log = Logger.create(decode(32406, 20926));

    private static final Diagnostics diagnostics = Diagnostics.create(decode(32425, -18287),
        decode(32426, -21408), decode(32390, -2245));
    
    /**
     * Read once per instance at construction, so a later change of the debug setting does not
     * affect channels already created.
     */
    private final boolean debug = diagnostics.isDebugEnabled();
    
    /**
     * Ciphertext read from the socket, kept in fill mode between calls: it is flipped only around
     * each unwrap and compacted afterwards, so the bytes of an incomplete record stay at the front
     * for the next read.
     */
    private ByteBuffer netIn;
    
    /**
     * Encrypted bytes waiting for the socket, kept in drain mode after each wrap, so hasRemaining
     * means bytes are still unsent and must be flushed before the next wrap clears the buffer.
     */
    private ByteBuffer netOut;
    
    /**
     * Plaintext produced by unwrap; it is replaced by a larger buffer when the engine reports
     * overflow.
     */
    private ByteBuffer appIn;
    
    private final BufferPool pool;
    
    /**
     * Empty source for wraps that only produce handshake or closure records.
     */
    private static ByteBuffer EMPTY = ByteBuffer.allocate(0);
    
    /**
     * Status seen by the last handshake step and carried between handshake calls; needsWrap,
     * needsUnwrap and needsTask ask the engine instead.
     */
    private SSLEngineResult.HandshakeStatus handshakeStatus;

    /**
     * Set once the handshake completes; unwrap throws IllegalStateException until it is true.
     */
    private boolean finished;

    /**
     * Volatile, so a close done on one thread is seen by write or wrapInto running on another.
     */
    private volatile boolean outboundClosed = false;
    
    /**
     * Stack trace captured by closeOutbound when trace logging is on, logged again if data is
     * written after the close.
     */
    private volatile Exception closeCause = null;
    
    /**
     * Replaces the buffer without any size check; a buffer that is too small is grown later by the
     * ensure methods when the engine reports it.
     */
    public void setAppIn(ByteBuffer byteBuffer){
    	this.appIn = byteBuffer;
    }
    
    /**
     * The replacement must be in fill mode, because handshake and unwrap read from the socket
     * straight into it.
     */
    public void setNetIn(ByteBuffer netIn) {
        this.netIn = netIn;
    }
    
    /**
     * The replacement must be in drain mode, because handshake, write and closeOutbound treat any
     * remaining bytes as unsent data and flush them first.
     */
    public void setNetOut(ByteBuffer netOut) {
        this.netOut = netOut;
    }
    
    /**
     * Builds a server-mode engine whose first step is NEED_UNWRAP, since the server first waits
     * for the peer's hello; the peer address and port, when given, are passed as hints the engine
     * may use for session reuse. Both network buffers are sized here, while appIn is left to
     * create.
     */
    private SecureChannel(SocketChannel channel, InetAddress peerAddress, int peerPort, 
            SSLContext context, BufferPool pool) throws IOException {
        this.channel = channel;
        // Non-blocking mode is required: reads and writes below may move zero bytes, and callers
        // retry on a later selector event.
        this.channel.configureBlocking(false);
        if (peerAddress != null) {
            engine = context.createSSLEngine(peerAddress.getHostAddress(), peerPort);
        }
        else {
            engine = context.createSSLEngine();
        }
        engine.setUseClientMode(false);
        handshakeStatus = HandshakeStatus.NEED_UNWRAP;
        finished = false;
        this.pool = pool;
        
        int packetSize = sizeOf(SSLSession::getPacketBufferSize);
        netIn = this.pool.allocNetIn(packetSize);
        netOut = this.pool.allocNetOut(packetSize);
    }
    
    /**
     * Builds the channel, then applies options that need its engine: session tickets only when
     * useTkts is non-null and the engine is Conscrypt, and client authentication, where clientAuth
     * takes precedence because want is set only when need is not.
     */
    public static SecureChannel create(SocketChannel channel, InetAddress peerAddress, int peerPort, 
            boolean clientAuth, boolean clientAuthWant, Boolean useTkts, SSLContext context, BufferPool pool) 
        throws IOException {
        
        SecureChannel sc = new SecureChannel(channel, peerAddress, peerPort, context, pool);
        if (useTkts != null && Conscrypt.isConscrypt(sc.engine)) {
            Conscrypt.setUseSessionTickets(sc.engine, useTkts);
        }
        // Sized as the larger of the session and handshake-session values, like the network
        // buffers.
        int appBufSize = sc.sizeOf(SSLSession::getApplicationBufferSize);
        sc.appIn = sc.pool.allocAppIn(appBufSize); 
        if (clientAuth) {
            sc.engine.setNeedClientAuth(true);
        }
        else if (clientAuthWant){
            sc.engine.setWantClientAuth(true);
        }
        return sc;
    }
    
    public String cipherSuite() {
        SSLSession ses = engine.getSession();
        return ses.getCipherSuite();
    }

    public String protocol() {
        SSLSession ses = engine.getSession();
        return ses.getProtocol();
    }
    
    public SocketChannel channel() {
        return channel;
    }
    
    /**
     * Returns the larger of the value for the current session and for the handshake session in
     * progress, if there is one and it differs; the handshake session can negotiate larger records
     * than the session in use. Example: 16709 for the session and 18437 for the handshake session
     * gives 18437.
     */
    private int sizeOf(ToIntFunction<SSLSession> size) {
        SSLSession usrSes = engine.getSession();
        SSLSession hndSes = engine.getHandshakeSession();
        int result = size.applyAsInt(usrSes);
        if (hndSes == null || hndSes == usrSes) {
            return result;
        }
        int hndSize = size.applyAsInt(hndSes);      
        return hndSize > result ? hndSize : result;
    }
    
    /**
     * Called on BUFFER_OVERFLOW to make room in appIn. With less than one expected size left,
     * capacity doubles silently; with less than two, it doubles with a warning; with more, the
     * overflow cannot come from lack of space, so it logs and throws. Example with an expected
     * size of 16709: remaining 10000 doubles, remaining 20000 warns and doubles, remaining 40000
     * throws.
     */
    private void ensureAppCapacity(final String phase) throws IOException {
        int expectedSize = sizeOf(SSLSession::getApplicationBufferSize);
        if (appIn.remaining() < expectedSize) {
            appIn = pool.growAppIn(appIn, appIn.capacity() * 2);
            return;
        }
        if (appIn.remaining() < expectedSize * 2) {
            int next = appIn.capacity() * 2;
            log.log(LogLevel.WARN, decode(32442, -23441) + phase
                    + decode(32424, 18851) + next, channel.socket(), null);
            appIn = pool.growAppIn(appIn, next);
        }
        else {
            log.log(LogLevel.ERROR, decode(32435, 8183) + phase + decode(32386, 25558)
                + appIn.capacity()
                + decode(32398, 24141), channel.socket(), null);
            throw new IOException(decode(32404, -20076));
        }
    }
    
    /**
     * Called on BUFFER_UNDERFLOW; returns true only when netIn was replaced by a larger buffer. If
     * free space remains, underflow only means more bytes must be read, so it returns false. A
     * full buffer of exactly the packet size is doubled, and a full buffer of any other size is
     * already larger than the packet size, so it logs and throws. Example with a packet size of
     * 16709: capacity 10000 grows to 16709, and a full buffer of 16709 grows to 33418.
     */
    private boolean ensureNetInCapacity(final String phase) throws IOException {
        int expectedSize = sizeOf(SSLSession::getPacketBufferSize);
        if (expectedSize > netIn.capacity()) {
            netIn = pool.growNetIn(netIn, expectedSize);
            return true;
        }
        if (!netIn.hasRemaining()) {
            if (expectedSize == netIn.capacity()) {
                int next = expectedSize * 2;
                log.log(LogLevel.WARN, decode(32423, -22314) + phase
                        + decode(32417, 16803) + next, channel.socket(), null);
                netIn = pool.growNetIn(netIn, next);
                return true;
            }
            else {
                log.log(LogLevel.ERROR, decode(32422, 26937) + phase + decode(32387, -13337)
                    + netIn.capacity()
                    + decode(32397, -13681), channel.socket(), null);
                assert(netIn.capacity() > expectedSize);
                throw new IOException(decode(32501, 24711));
            }
            
        }
        return false;
    }
    
    /**
     * Called when a wrap overflowed without producing output, and requires netOut to be cleared as
     * wrapInto does. Below the packet size it grows to that size; at exactly the packet size it
     * doubles, logging at info for Conscrypt and at warn otherwise. For Conscrypt, a buffer of up
     * to twice the packet size is requested at twice the packet size; every other case logs and
     * throws. Example with a packet size of 16709: capacity 16709 becomes 33418.
     */
    private void ensureNetOutCapacity(final String phase) throws IOException {
        assert(netOut.position() == 0);
        final int expected = sizeOf(SSLSession::getPacketBufferSize);
        if (expected > netOut.capacity()) {
            netOut = pool.growNetOut(netOut, expected);
            return;
        }
        final boolean isConscrypt = Conscrypt.isConscrypt(engine);
        if (expected == netOut.capacity()) {
            if (isConscrypt) {
                final int next = expected * 2;
                log.log(LogLevel.INFO, decode(32430, -8194) + phase
                        + decode(32447, 27118) + next, channel.socket(), null);
                netOut = pool.growNetOut(netOut, next);
                return;
            }
            final int next = expected * 2;
            log.log(LogLevel.WARN, 
                    decode(32388, 24591) + phase + decode(32446, 12120) + next, channel.socket(), 
                    null);
            netOut = pool.growNetOut(netOut, next);
            return;
        }
        if (isConscrypt && netOut.capacity() <= expected * 2) {
            final int next = expected * 2;
            log.log(LogLevel.WARN, 
                    decode(32388, 24591) + phase + decode(32393, -22710) + next, channel.socket(), 
                    null);
            netOut = pool.growNetOut(netOut, next);
            return;
        }
        log.log(LogLevel.ERROR, 
                decode(32388, 24591) + phase + decode(32407, 1747) + netOut.capacity()
                + decode(32398, 24141), channel.socket(), null);
        assert(netOut.capacity() > expected);
        throw new IOException(decode(32396, 1012));
    }
    
    /**
     * Performs one non-blocking write, counts the bytes sent and returns true only when buf is
     * drained; it must not be called on an empty buffer.
     */
    private boolean flushBuffer(ByteBuffer buf, DecodeContext ctx) throws IOException {
        assert(buf.hasRemaining());
        int oldRem = buf.remaining();
        channel.write(buf);
        int newRem = buf.remaining();
        DecodeContext.countBytes(ctx, oldRem - newRem);
        return !buf.hasRemaining();
    }
    
    /**
     * Advances the handshake by one step per call and returns true once it is finished, so the
     * selector loop calls it again on each event. The task flag of an earlier call is cleared
     * first, and unsent netOut bytes are flushed before anything new is read or wrapped. The
     * cached status then chooses between reading and unwrapping, wrapping, or marking completion.
     * With isForkThread, delegated tasks are left to the caller; with hasReceivedData, the call
     * stops right after reading.
     */
    public boolean handshake(ChannelState cs, DecodeContext ctx, 
            boolean isForkThread, boolean hasReceivedData) 
        throws IOException {
        
        if (debug) {
            trace(decode(32413, -25583) + handshakeStatus);
        }
        
        // An earlier call set this flag and returned early; this call clears it and resumes from
        // the cached status, running the tasks itself if that status is NEED_TASK.
        if (cs.isTaskPending()) {
            assert(handshakeStatus == HandshakeStatus.NEED_TASK ||
                    handshakeStatus == HandshakeStatus.NEED_UNWRAP);
            assert(!isForkThread && !hasReceivedData);
            
            if (handshakeStatus == HandshakeStatus.NEED_UNWRAP) {
                if (debug) {
                    trace(decode(32385, -18321));
                }
            }
            cs.setTaskPending(false);
        }
        else {
            assert(handshakeStatus != HandshakeStatus.NEED_TASK);
        }
        
        // After completion, later calls return at once without touching the engine.
        if (finished) {
            if (debug) {
                trace(decode(32433, -1590));
            }
            return finished;
        }
        
        // Runs the tasks inline, then goes on to the status switch below with the new status
        // instead of returning.
        if (handshakeStatus == HandshakeStatus.NEED_TASK) {
            assert(!isForkThread);
            if (debug) {
                trace(decode(32511, 27315));
            }
            handshakeStatus = runDelegatedTasks();
            DecodeContext.countOperation(ctx);
        }
        else if (netOut.hasRemaining()) {
            // 1 and 4 are the values of SelectionKey.OP_READ and OP_WRITE, and this asserts that
            // the channel is waiting for write readiness while bytes are pending.
            assert (cs.getInterestOps() == 4);
            if (!flushBuffer(netOut, ctx)) {
                if (debug) {
                    trace(decode(32414, 1932) + handshakeStatus);
                }
                return false;
            }
            // Once the bytes are drained, interest switches back to reading when the next step is
            // to receive or the handshake is done; for other statuses it is left unchanged.
            switch (handshakeStatus) {
            case FINISHED:
                finished = true;
                cs.setInterestOps(1);
                break;
            case NEED_UNWRAP:
                cs.setInterestOps(1);
                break;
            default:
                break;
            }
            if (debug) {
                if (finished) {
                    trace(decode(32408, -28184));
                }
                else {
                    trace(decode(32409, 10133) + handshakeStatus);
                }
            }
            return finished;
        }
        
        switch (handshakeStatus) {
        case FINISHED:
            finished = true;
            cs.setInterestOps(1);
            break;
        case NEED_UNWRAP: {
            //legge i dati
            int read = channel.read(netIn);
            // End of stream in the middle of the handshake: the engine's inbound side is closed,
            // any failure of that is only logged, and the handshake fails with an IOException.
            if (read == -1) {
                assert(!finished);
                if (debug) {
                    trace(decode(32438, -7522));
                }
                try {
                    engine.closeInbound();
                } catch (SSLException ex) {
                    diagnostics.logException(decode(32400, -29812), ex);
                }
                throw new IOException(decode(32431, -18961));
            }
            DecodeContext.countBytes(ctx, read);
            // With hasReceivedData, the bytes just read stay in netIn, the task flag is set and
            // the call returns; the next call, which must then pass hasReceivedData as false, does
            // the unwrap.
            if (handshakeStatus == HandshakeStatus.NEED_UNWRAP
                    && hasReceivedData) {
                cs.setTaskPending(true);
                if (debug) {
                    trace(decode(32503, -9848));
                }
                return false;
            }
            // Unwraps for as long as the engine asks for input; each pass flips netIn for reading
            // and compacts it back to fill mode, so leftover bytes of a partial record are kept.
            unwrapLoop:
            while (handshakeStatus == HandshakeStatus.NEED_UNWRAP) {
                netIn.flip();
                SSLEngineResult result = engine.unwrap(netIn, appIn);
                netIn.compact();
                handshakeStatus = result.getHandshakeStatus();
                if (debug) {
                    trace(decode(32436, 11187) 
                        + handshakeStatus + decode(32384, 12895) + result.getStatus());
                }
                switch (result.getStatus()) {
                case OK:
                    DecodeContext.countOperation(ctx);
                    if (handshakeStatus == HandshakeStatus.NEED_TASK) {
                        if (isForkThread) {
                            // tasks are left to the caller
                            cs.setTaskPending(true);
                            if (debug) {
                                trace(decode(32418, -21328));
                            }
                            return false;
                        }
                        if (debug) {
                            trace(decode(32402, -6888));
                        }
                        handshakeStatus = runDelegatedTasks();
                    }
                    else if (handshakeStatus == HandshakeStatus.FINISHED) {
                        assert(cs.getInterestOps() == 1);
                        finished = true;
                        break unwrapLoop;
                    }
                    else if (handshakeStatus == HandshakeStatus.NOT_HANDSHAKING) {
                        // Leaving the handshake without a FINISHED status is treated as a protocol
                        // error.
                        throw new SSLException(decode(32429, 23134));
                    }
                    break;
                // There are not enough bytes for a full record: the buffer is grown if needed,
                // read interest is set and the step ends to wait for more data.
                case BUFFER_UNDERFLOW:
                    if (ensureNetInCapacity(decode(32437, 23092))) {
                        DecodeContext.countOperation(ctx);
                    }
                    cs.setInterestOps(1);
                    if (debug) {
                        trace(decode(32427, -27176));
                    }
                    break unwrapLoop;
                // appIn is too small: it is grown and the unwrap is retried on the next pass.
                case BUFFER_OVERFLOW:
                    ensureAppCapacity(decode(32445, 29893));
                    DecodeContext.countOperation(ctx);
                    break;
                default:
                    throw new SSLException(decode(32502, -8348) + result.getStatus()
                        + decode(32421, -28412));
                }
            }
            // Only a NEED_WRAP status falls through into the wrap case below; any other status
            // ends the step here.
            if (handshakeStatus != HandshakeStatus.NEED_WRAP) {
                break;
            }
        }
        // continues with the wrap step
        case NEED_WRAP: {
            // netOut can be cleared because the flush branch near the start has already sent
            // earlier bytes; the wrap fills it with handshake records and the flip prepares them
            // for sending.
            netOut.clear();
            SSLEngineResult result = engine.wrap(EMPTY, netOut);
            netOut.flip();
            handshakeStatus = result.getHandshakeStatus();
            if (debug) {
                trace(decode(32389, 17899) + handshakeStatus
                    + decode(32444, 32682) + result.getStatus());
            }
            switch (result.getStatus()){
            case OK:
                DecodeContext.countOperation(ctx);
                if (handshakeStatus == HandshakeStatus.NEED_TASK) {
                    if (isForkThread) {
                        cs.setTaskPending(true);
                        if (debug) {
                            trace(decode(32412, 10205));
                        }
                        return false;
                    }
                    if (debug) {
                        trace(decode(32392, -27407));
                    }
                    handshakeStatus = runDelegatedTasks();
                }
                // The produced bytes are sent on the next writable event through the flush branch
                // near the start of handshake.
                cs.setInterestOps(4);
                if (debug) {
                    trace(decode(32403, -17508));
                }
                break;
            default:
                throw new SSLException(decode(32440, 7205) + 
                    result.getStatus() + decode(32432, -26014));
            }
            break;
        }
        // Any other status here, such as NOT_HANDSHAKING or a NEED_TASK still left after running
        // tasks inline, raises a RuntimeException.
        default:
            throw new RuntimeException(decode(32405, -25926) 
                + handshakeStatus);
        }
        if (debug) {
            trace(decode(32428, 26910) + finished);
        }
        return finished;
    }
    
    /**
     * Throws SSLPeerUnverifiedException when the peer did not authenticate, for example when
     * client authentication was neither needed nor wanted.
     */
    public String peerName() throws SSLPeerUnverifiedException {
        SSLSession ses = engine.getSession();
        return ses.getPeerPrincipal().getName();
    }
    
    /**
     * Runs every task the engine hands out, in order on the calling thread, and returns the
     * engine's status afterwards; handshake stores that status, while unwrap and wrapInto ignore
     * it.
     */
    public HandshakeStatus runDelegatedTasks() {
        Runnable r;
        while ((r = engine.getDelegatedTask()) != null) {
            r.run();
        }
        if (debug) {
            trace(decode(32399, 1535) + engine.getHandshakeStatus());
        }
        return engine.getHandshakeStatus();
    }
    
    /**
     * Decrypts application data once the handshake is done, collecting plaintext in appIn. It
     * returns -1 when the engine reports the session closed, 1 when a handshake finished during
     * this call, and 0 otherwise. With fork set, the socket is not read and only bytes already in
     * netIn are unwrapped; otherwise one read is done first.
     */
    public int unwrap(boolean fork, boolean hasReceivedData, DecodeContext ctx, 
            boolean forRead) throws IOException {
        boolean newData = false;
        if (!finished) {
            throw new IllegalStateException();
        }
        if (fork) {
            assert(hasReceivedData);
        }
        else {
            int read = channel.read(netIn);
            if (read == -1) {
                engine.closeInbound();
                throw new IOException(decode(32391, -17409));
            }
            DecodeContext.countBytes(ctx, read);
        }
        while (true) {
            //put SSL data in app
            netIn.flip();
            SSLEngineResult result = engine.unwrap(netIn, appIn);
            netIn.compact();
            if (result.getStatus() == Status.CLOSED) {
                return -1;
            }
            // Unless the caller passes hasReceivedData, the engine must not be in the middle of a
            // handshake here.
            if (result.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING
                    && result.getHandshakeStatus() != HandshakeStatus.FINISHED
                    && !hasReceivedData){
                throw new SSLException(decode(32410, 3486));
            }
            switch (result.getStatus()) {
            // When the buffer was grown, the pass ends and the exit test below returns because of
            // the underflow status; otherwise the case is handled like OK.
            case BUFFER_UNDERFLOW: 
                if (ensureNetInCapacity(decode(32441, -17305))) {
                    DecodeContext.countOperation(ctx);
                    break;
                }
                // buffer not grown: handled like OK
            case OK:
                DecodeContext.countOperation(ctx);
                if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
                    assert(hasReceivedData);
                    // For a read, a pending task ends the call and is left to the caller;
                    // otherwise the tasks run inline and unwrapping continues.
                    if (forRead) {
                        return newData ? 1 : 0;
                    }
                    runDelegatedTasks();
                }
                // FINISHED here marks a handshake completed during this call, reported to the
                // caller as 1.
                if (result.getHandshakeStatus() == HandshakeStatus.FINISHED){
                    assert(hasReceivedData);
                    newData = true;
                }
                break;
            case BUFFER_OVERFLOW:
                ensureAppCapacity(decode(32499, -18013));
                DecodeContext.countOperation(ctx);
                break;
            default:
                throw new SSLException(decode(32500, -25871) + result.getStatus());
          }
          // Stops when all bytes read have been consumed, leaving compacted netIn at position 0,
          // or when the rest forms an incomplete record; otherwise the next record is unwrapped.
          if (netIn.position() == 0 || result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
              assert(netIn.position() == 0 || result.getStatus() == Status.BUFFER_UNDERFLOW);
              return newData ? 1 : 0;
          }
        }
    }
    
    /**
     * Encrypts from out into netOut, tries to send the result, and returns how many plaintext
     * bytes were consumed. Pending bytes are flushed first, and if they cannot all be sent it
     * returns 0 without wrapping, which ends the loop in write. A BUFFER_OVERFLOW with nothing
     * produced grows netOut and retries; other statuses that are not OK throw, CLOSED as an
     * IOException and the rest as an SSLException.
     */
    private int wrapInto(ByteBuffer out, DecodeContext ctx, boolean forRead)
            throws IOException {
        int produced = 0;
        int consumed = 0;
        if (netOut.hasRemaining()) {
            if (!flushBuffer(netOut, ctx)) {
                return 0;
            }
        }
        netOut.clear();
        while (true) {
            SSLEngineResult result = engine.wrap(out, netOut);
            consumed += result.bytesConsumed();
            produced += result.bytesProduced();
            switch (result.getStatus()) {
            case OK: {
                // An OK result that neither consumed nor produced anything is rejected.
                if (produced == 0 && consumed == 0) {
                    throw new IOException(decode(32497, 6445) + result.getStatus());
                }
                DecodeContext.countOperation(ctx);
                // For reads, the task is left to the caller; otherwise it runs inline.
                if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK
                        && !forRead) {
                    runDelegatedTasks();
                }
            } break;
            case BUFFER_OVERFLOW:
                // Overflow after some output: what was produced is sent, and the caller wraps the
                // rest on its next pass.
                if (produced > 0) {
                    DecodeContext.countOperation(ctx);
                } else {
                    ensureNetOutCapacity(decode(32415, 10244));
                }
                break;
            default:
                if (outboundClosed && diagnostics.isTraceEnabled()) {
                    diagnostics.logException(decode(32394, 11524), 
                        new Exception(decode(32439, 16889)));
                    diagnostics.logException(decode(32401, -11007), closeCause);
                }
                if (result.getStatus() == Status.CLOSED) {
                    throw new IOException(decode(32411, 31475) 
                        + result.getStatus());
                }
                throw new SSLException(decode(32395, 24627) 
                    + result.getStatus());
            }
            // Retries the wrap into the grown buffer; netOut is still in fill mode, so no flip is
            // needed.
            if (result.getStatus() == Status.BUFFER_OVERFLOW && produced == 0) {
                continue;
            }
            // Flips to drain mode and attempts one send; bytes left unsent stay in netOut and are
            // flushed by the next call.
            netOut.flip();
            if (netOut.hasRemaining()) {
                flushBuffer(netOut, ctx);
            }
            return consumed;
        }
    }

    /**
     * Encrypts and sends out, returning true only when out is fully consumed and netOut drained;
     * false means call again on the next writable event. Writing after closeOutbound throws. With
     * no application data, it still performs a wrap the engine asks for or flushes leftover bytes.
     */
    public boolean write(ByteBuffer out, DecodeContext ctx, boolean forRead)
            throws IOException {
        boolean complete = true;
        if (outboundClosed) {
            if (diagnostics.isTraceEnabled()) {
                diagnostics.logException(decode(32419, 9743), 
                    new Exception(decode(32434, 2773)));
                diagnostics.logException(decode(32496, -8510), closeCause);
            }
            throw new SSLException(decode(32443, 3618));
        }
        if (out.hasRemaining()) {
            int consumed;
            // Keeps wrapping while each batch fully left the socket, the last wrap made progress
            // and data remains; a partial send ends the loop so the caller can wait for write
            // readiness. Example: 40000 bytes take three passes if each wrap consumes 16384 bytes
            // and every send completes.
            do {
                consumed = wrapInto(out, ctx, forRead);
                complete = !out.hasRemaining();
            } while (!netOut.hasRemaining() && consumed > 0 && !complete);
        }
        else if (needsWrap()) {
            // The source is empty, so this wrap may produce handshake bytes but consumes nothing.
            int consumed = wrapInto(out, ctx, forRead);
            assert(consumed == 0);
        }
        else if (netOut.hasRemaining()) {
            flushBuffer(netOut, ctx);
        }
        return complete && !netOut.hasRemaining();
    }
    
    /**
     * Sends the closure alert. The first call closes the engine's outbound side and sets
     * outboundClosed; each call then flushes pending bytes, wraps the closure record and tries to
     * send it. Returns true only when everything was sent and the engine no longer asks to wrap;
     * false means call again when the socket is writable.
     */
    public boolean closeOutbound() throws IOException {
        if (!outboundClosed) {
            engine.closeOutbound();
            if (diagnostics.isTraceEnabled()) {
                // The exception is created only to record where the close happened, for later
                // trace logging.
                closeCause = new Exception(decode(32434, 2773));
            }
            outboundClosed = true;
        }
        if (netOut.hasRemaining()) {
            if (!flushBuffer(netOut, null)) {
                return false;
            }
        }
        netOut.clear();
        SSLEngineResult result = engine.wrap(EMPTY, netOut);
        // After closeOutbound the engine must report CLOSED; any other status raises an
        // SSLException.
        if (result.getStatus() != Status.CLOSED) {
            throw new SSLException(decode(32416, 23537));
        }
        netOut.flip();
        if (netOut.hasRemaining()) {
            flushBuffer(netOut, null);
        }
        return !netOut.hasRemaining()
            && result.getHandshakeStatus() != HandshakeStatus.NEED_WRAP;
    }
    
    /**
     * Shuts down the engine and the socket. The nested finally blocks make closeInbound run even
     * if the wrap fails, and close the channel even if closeInbound throws, which SSLEngine does
     * when no closure alert came from the peer; that exception still reaches the caller.
     */
    public void close(ByteBuffer tmpBuf) throws IOException {
        try {
            try {
                engine.closeOutbound();
                if (!engine.isOutboundDone()) {
                    tmpBuf.clear();
                    // tmpBuf serves as scratch output for this wrap and is cleared again right
                    // after it.
                    engine.wrap(EMPTY, tmpBuf);
                    tmpBuf.clear();
                }
            } finally {
                engine.closeInbound();
            }
        } finally {
            channel.close();
        }
    }
        
    /**
     * These query the engine's live status rather than the cached handshakeStatus, so they also
     * reflect changes made by unwrap and wrapInto.
     */
    public boolean needsWrap() {
        return engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP;
    }
    
    public boolean needsUnwrap() {
        return engine.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP;
    }
    
    public boolean needsTask() {
        return engine.getHandshakeStatus() == HandshakeStatus.NEED_TASK;
    }
    
    /**
     * Appends the peer address and port when the socket is connected, or a fixed suffix otherwise,
     * and logs at debug level; every caller checks debug first, so the message is only built when
     * it will be logged.
     */
    private final void trace(String msg) {
        if (channel.socket() != null && channel.socket().getInetAddress() != null) {
            diagnostics.logDebug(msg + decode(32420, 15755) + channel.socket().getInetAddress().getHostAddress() 
                + "" + channel.socket().getPort());
        } else {
            diagnostics.logDebug(msg + decode(32498, -14690));
        }
    }
    
    /**
     * Package-level access to the engine for code in the same package.
     */
    static SSLEngine engineOf(SecureChannel sc) {
        return sc.engine;
    }

    /**
     * Splits packed into consecutive chunks, decodes each by XOR, and stores the interned results
     * from slot count onward, returning the next free slot. The first chunk has length
     * firstLength; each later length is the character right after the previous chunk, which is
     * then skipped. Example with firstLength 8: the chunk covers characters 0 to 7, character 8
     * gives the next length, and the next chunk starts at 9. Each character is XORed with key
     * combined with the mask for its position, cycling every seven characters.
     */
    private static int unpack(String packed, int firstLength, int key, String[] table, int count) {
        int length = packed.length();
        int chunkLength = firstLength;
        int pos = -1;
        if (length == 0) return count;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            do {
                chars[i] = (char) (chars[i] ^ (key ^ maskFor(i % 7)));
                i++;
            } while (i < chars.length);
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return count;
            }
            chunkLength = packed.charAt(pos);
        }
    }

    /**
     * Position masks for unpack: slots 0 to 5 each have their own value, and slot 6, the only
     * other result of i % 7, takes the default.
     */
    private static int maskFor(int slot) {
        switch (slot) {
        case 0: return 56;
        case 1: return 117;
        case 2: return 25;
        case 3: return 64;
        case 4: return 104;
        case 5: return 84;
        default: return 16;
        }
    }

    /**
     * Returns the string for an id, decoding it from STRING_TABLE when its cache slot is null and
     * storing the result. The id is XORed with a fixed mask to give the table index, which must
     * fall within the 73 slots. Even and odd positions use separate running keys, taken from the
     * low and second byte of key minus a seed chosen by the first character, and wrapped into 0 to
     * 255. Example: a low byte of 10 and a seed of 20 give 10 - 20 + 256 = 246.
     */
    private static String decode(int id, int key) {
        int index = (id ^ 0x7eb7) & 0xffff;
        if (STRING_CACHE[index] == null) {
            char[] chars = STRING_TABLE[index].toCharArray();
            int seed = seedFor(chars[0] & 0xff);
            int evenKey = (key & 0xff) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((key & 0xffff) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    // Rotates the key right by three bits within a byte and mixes in the decoded
                    // character, so each character's key depends on all earlier characters of the
                    // same parity. Example: a key of 1 rotates to 32 before the XOR.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            STRING_CACHE[index] = new String(chars).intern();
        }
        return STRING_CACHE[index];
    }

    /**
     * Maps the low byte of a string's first character to the seed used by decode: inputs 0 to 254
     * have their own entries, and 255 falls to the default.
     */
    private static int seedFor(int first) {
        switch (first) {
        case 0: return 115;
        case 1: return 26;
        case 2: return 165;
        case 3: return 153;
        case 4: return 20;
        case 5: return 55;
        case 6: return 126;
        case 7: return 4;
        case 8: return 108;
        case 9: return 40;
        case 10: return 10;
        case 11: return 74;
        case 12: return 30;
        case 13: return 208;
        case 14: return 32;
        case 15: return 118;
        case 16: return 215;
        case 17: return 249;
        case 18: return 5;
        case 19: return 124;
        case 20: return 96;
        case 21: return 53;
        case 22: return 180;
        case 23: return 22;
        case 24: return 64;
        case 25: return 6;
        case 26: return 166;
        case 27: return 31;
        case 28: return 72;
        case 29: return 34;
        case 30: return 234;
        case 31: return 189;
        case 32: return 23;
        case 33: return 128;
        case 34: return 99;
        case 35: return 102;
        case 36: return 227;
        case 37: return 83;
        case 38: return 89;
        case 39: return 137;
        case 40: return 66;
        case 41: return 27;
        case 42: return 111;
        case 43: return 252;
        case 44: return 230;
        case 45: return 28;
        case 46: return 169;
        case 47: return 122;
        case 48: return 195;
        case 49: return 213;
        case 50: return 88;
        case 51: return 220;
        case 52: return 237;
        case 53: return 241;
        case 54: return 0;
        case 55: return 84;
        case 56: return 210;
        case 57: return 35;
        case 58: return 94;
        case 59: return 244;
        case 60: return 106;
        case 61: return 116;
        case 62: return 81;
        case 63: return 250;
        case 64: return 73;
        case 65: return 59;
        case 66: return 236;
        case 67: return 114;
        case 68: return 151;
        case 69: return 171;
        case 70: return 159;
        case 71: return 186;
        case 72: return 200;
        case 73: return 150;
        case 74: return 132;
        case 75: return 170;
        case 76: return 229;
        case 77: return 233;
        case 78: return 225;
        case 79: return 138;
        case 80: return 58;
        case 81: return 11;
        case 82: return 221;
        case 83: return 141;
        case 84: return 65;
        case 85: return 167;
        case 86: return 127;
        case 87: return 75;
        case 88: return 146;
        case 89: return 121;
        case 90: return 148;
        case 91: return 50;
        case 92: return 98;
        case 93: return 63;
        case 94: return 161;
        case 95: return 176;
        case 96: return 203;
        case 97: return 174;
        case 98: return 194;
        case 99: return 188;
        case 100: return 205;
        case 101: return 113;
        case 102: return 54;
        case 103: return 235;
        case 104: return 191;
        case 105: return 211;
        case 106: return 85;
        case 107: return 155;
        case 108: return 183;
        case 109: return 92;
        case 110: return 253;
        case 111: return 120;
        case 112: return 44;
        case 113: return 175;
        case 114: return 8;
        case 115: return 134;
        case 116: return 103;
        case 117: return 42;
        case 118: return 197;
        case 119: return 143;
        case 120: return 95;
        case 121: return 82;
        case 122: return 223;
        case 123: return 109;
        case 124: return 164;
        case 125: return 184;
        case 126: return 68;
        case 127: return 185;
        case 128: return 97;
        case 129: return 201;
        case 130: return 222;
        case 131: return 202;
        case 132: return 57;
        case 133: return 36;
        case 134: return 48;
        case 135: return 226;
        case 136: return 254;
        case 137: return 147;
        case 138: return 90;
        case 139: return 248;
        case 140: return 49;
        case 141: return 78;
        case 142: return 41;
        case 143: return 52;
        case 144: return 93;
        case 145: return 105;
        case 146: return 33;
        case 147: return 239;
        case 148: return 158;
        case 149: return 14;
        case 150: return 77;
        case 151: return 162;
        case 152: return 177;
        case 153: return 43;
        case 154: return 238;
        case 155: return 117;
        case 156: return 212;
        case 157: return 196;
        case 158: return 214;
        case 159: return 100;
        case 160: return 243;
        case 161: return 60;
        case 162: return 255;
        case 163: return 7;
        case 164: return 37;
        case 165: return 160;
        case 166: return 80;
        case 167: return 47;
        case 168: return 156;
        case 169: return 24;
        case 170: return 25;
        case 171: return 133;
        case 172: return 172;
        case 173: return 9;
        case 174: return 104;
        case 175: return 21;
        case 176: return 87;
        case 177: return 62;
        case 178: return 190;
        case 179: return 15;
        case 180: return 206;
        case 181: return 13;
        case 182: return 142;
        case 183: return 12;
        case 184: return 140;
        case 185: return 86;
        case 186: return 242;
        case 187: return 67;
        case 188: return 247;
        case 189: return 1;
        case 190: return 16;
        case 191: return 46;
        case 192: return 149;
        case 193: return 45;
        case 194: return 61;
        case 195: return 163;
        case 196: return 112;
        case 197: return 51;
        case 198: return 152;
        case 199: return 129;
        case 200: return 168;
        case 201: return 218;
        case 202: return 56;
        case 203: return 3;
        case 204: return 193;
        case 205: return 70;
        case 206: return 219;
        case 207: return 119;
        case 208: return 240;
        case 209: return 217;
        case 210: return 18;
        case 211: return 110;
        case 212: return 192;
        case 213: return 2;
        case 214: return 76;
        case 215: return 29;
        case 216: return 154;
        case 217: return 251;
        case 218: return 19;
        case 219: return 69;
        case 220: return 125;
        case 221: return 173;
        case 222: return 216;
        case 223: return 245;
        case 224: return 136;
        case 225: return 145;
        case 226: return 181;
        case 227: return 179;
        case 228: return 199;
        case 229: return 187;
        case 230: return 232;
        case 231: return 123;
        case 232: return 71;
        case 233: return 182;
        case 234: return 101;
        case 235: return 224;
        case 236: return 198;
        case 237: return 130;
        case 238: return 231;
        case 239: return 139;
        case 240: return 131;
        case 241: return 17;
        case 242: return 144;
        case 243: return 39;
        case 244: return 135;
        case 245: return 157;
        case 246: return 207;
        case 247: return 38;
        case 248: return 107;
        case 249: return 228;
        case 250: return 246;
        case 251: return 91;
        case 252: return 178;
        case 253: return 204;
        case 254: return 79;
        default: return 209;
        }
    }
}
