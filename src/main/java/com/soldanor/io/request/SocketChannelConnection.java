/*
 * Wraps one SocketChannel with a read chunk and a write chunk. Inbound bytes go from the channel
 * into the read chunk, and outbound bytes go from a ByteBuffer to the channel. Chunk ownership
 * rests on each chunk's in-use flag: tryClose and tryCloseWrite release a chunk only when no
 * caller holds it, and otherwise mark the release as pending. Any I/O failure records a
 * ConnectionPhase in error and sets readFailed or writeFailed. After that, later reads, parses or
 * writes throw ChannelException carrying that phase. Log and trace text comes from decrypt, which
 * reads the tables filled by the static initializer.
 */
package com.soldanor.io.request;

import com.soldanor.init.LogLevel;
import com.soldanor.n.h.b.DecodeResult;
import com.soldanor.io.request.result.InputResult;
import com.soldanor.io.request.result.ParsedResponse;
import com.soldanor.n.h.b.ResponseFactory;
import com.soldanor.n.h.b.UpdateBatch;
import com.soldanor.net.selector.DecodeContext;
import com.soldanor.values.CloseException;
import com.soldanor.connection.Logger;
import com.soldanor.connection.LoggerFactory;
import com.soldanor.values.connection.SocketLogger;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.DatatypeConverter;

public class SocketChannelConnection {

    /**
     * Created in the static initializer; closeWithCause checks its INFO level to decide whether to
     * switch the channel to blocking mode before closing.
     */
    protected static final LoggerFactory log;
    protected static final LoggerFactory errorLog;

    /**
     * Trace logger for socket traffic; also gates the data sample logged when parseInput cannot
     * fit incoming bytes.
     */
    private static final SocketLogger wireLog;

    private final SocketChannel channel;

    /**
     * Set by readInto, parseInput and closeWithCause on failure; readMessage and parseInput check
     * it before touching the channel. Volatile so the unlocked check in parseInput sees it.
     */
    protected volatile boolean readFailed = false;
    protected volatile boolean writeFailed = false;
    /**
     * Phase of the latest failure, passed into each ChannelException thrown once a failure flag is
     * set.
     */
    protected volatile ConnectionPhase error;

    /**
     * Holds inbound data in read mode, with position at the next unread byte, between calls. Every
     * method that touches it holds the monitor on this.
     */
    private BufferChunk readChunk = null;
    private BufferChunk writeChunk = null;

    /**
     * Set when parseInput drops input that does not fit; readMessage then throws, and hasPending
     * reports it.
     */
    private volatile boolean closed = false;

    private static final String[] ENCODED_STRINGS;
    private static final String[] DECODED_STRINGS;

    /**
     * Cycled by character position modulo 7 when the static initializer unpacks text.
     */
    private static final int[] CHUNK_MASKS = {76, 66, 93, 18, 53, 37, 124};

    /**
     * Holds 256 entries and is indexed by the low byte of an encoded string's first char in
     * decrypt, so any char selects a valid entry.
     */
    private static final int[] OFFSETS = {
        111, 233, 83, 137, 5, 121, 244, 209, 247, 182,
        28, 39, 115, 15, 35, 23, 131, 107, 235, 142,
        51, 162, 172, 63, 145, 68, 212, 29, 250, 76,
        101, 223, 40, 253, 215, 208, 189, 188, 80, 202,
        60, 70, 38, 146, 106, 85, 132, 236, 213, 169,
        229, 36, 0, 118, 99, 19, 201, 241, 195, 179,
        184, 255, 128, 187, 133, 57, 20, 139, 155, 87,
        230, 88, 175, 78, 197, 16, 180, 1, 239, 200,
        10, 210, 138, 185, 110, 90, 61, 21, 161, 77,
        43, 64, 248, 92, 227, 220, 114, 53, 191, 134,
        95, 12, 81, 49, 160, 103, 154, 104, 186, 167,
        228, 127, 34, 177, 136, 119, 173, 192, 33, 170,
        47, 94, 221, 183, 72, 82, 41, 163, 45, 249,
        207, 140, 252, 165, 135, 211, 42, 196, 237, 148,
        157, 124, 62, 147, 37, 144, 120, 79, 100, 232,
        13, 245, 219, 166, 216, 71, 149, 181, 226, 14,
        205, 176, 234, 8, 26, 225, 86, 153, 54, 65,
        50, 194, 112, 44, 123, 55, 105, 190, 254, 204,
        143, 156, 152, 2, 125, 199, 126, 129, 141, 30,
        32, 102, 238, 206, 150, 4, 84, 7, 22, 6,
        98, 24, 89, 193, 171, 222, 59, 158, 17, 97,
        113, 203, 91, 116, 109, 27, 93, 214, 56, 251,
        31, 69, 246, 117, 151, 231, 67, 46, 58, 75,
        108, 122, 11, 74, 25, 48, 96, 168, 3, 198,
        174, 178, 66, 218, 164, 9, 224, 242, 159, 18,
        73, 130, 217, 240, 243, 52
    };

    static {
        // Each chunk of packed text is preceded by a char giving its length. The chunk's chars are
        // XORed with key ^ CHUNK_MASKS[i % 7] and stored in order. When the first part is used up,
        // the loop restarts once on the second part with its own key and first length.
        String[] strings = new String[18];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u001f';
        int pos = -1;
        int key = 18;
        boolean lastPart = false;
        while (packedLength > 0) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            do {
                chars[i] = (char) (chars[i] ^ (key ^ CHUNK_MASKS[i % 7]));
                i++;
            } while (i < chars.length);
            strings[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            // switch to the second packed part
            packed = "";
            packedLength = packed.length();
            chunkLength = '!';
            pos = -1;
            key = 108;
            lastPart = true;
        }
        // Both tables must be assigned before the loggers below are created, because decrypt reads
        // them.
        ENCODED_STRINGS = strings;
        DECODED_STRINGS = new String[18];
        java.util.Arrays.fill(DECODED_STRINGS, "");
        log = Logger.getLogger(decrypt(17683, -26386));
        errorLog = Logger.getLogger(decrypt(17682, -18474));
        wireLog = SocketLogger.create(decrypt(17681, -8721), decrypt(17692, 10191), decrypt(17684, -19303));
    }

    /**
     * Creates a new connection on the specified socket channel.
     */
    public SocketChannelConnection(SocketChannel channel, BufferChunk chunk) {
        this.channel = channel;
        this.readChunk = chunk;
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public Socket getSocket() {
        return channel.socket();
    }

    public boolean isWritable() {
        return false;
    }

    /** The connection as log lines name it: its client address. */
    public String describe() {
        return String.valueOf(channel.socket().getRemoteSocketAddress());
    }

    /** Whether the traffic of this connection is traced. */
    public boolean isTracing() {
        return wireLog.isEnabled();
    }

    public boolean hasPending() {
        return readFailed || closed;
    }

    public ConnectionPhase getError() {
        return error;
    }

    /**
     * Clear followed by flip sets position and limit to 0. This leaves the buffer empty in the
     * state that openWriteBuffer asserts. The caller must still own the write chunk.
     */
    public void resetWriteBuffer() {
        synchronized (this) {
            assert writeChunk.isInUse();
            writeChunk.buffer().clear();
            writeChunk.buffer().flip(); // leaves no remaining data
        }
    }

    public boolean tryClose(boolean end, boolean flag) {
        synchronized (this) {
            return closeIfIdle(end, flag);
        }
    }

    /**
     * Callers hold the lock. Returns false when there is no live chunk, or when a reader holds it;
     * in that case the release is only marked pending. When end is false and unread data remains,
     * the chunk is kept and true is returned without releasing. When end is false and the chunk is
     * empty, it is reset before release. When end is true, it is released as is.
     */
    private boolean closeIfIdle(boolean end, boolean flag) {
        if (readChunk != null && !readChunk.isReleased()) {
            if (readChunk.isInUse()) {
                readChunk.markReleasePending();
                wireLog.log(decrypt(17667, 27235));
                return false;
            }

            if (!end) {
                if (!readChunk.buffer().hasRemaining()) {
                    readChunk.reset();
                } else {
                    return true;
                }
            }

            readChunk.release();

            // Without buffer retention the field is dropped, so the next ensureReadBuffer
            // allocates a new chunk.
            if (!BufferPolicy.current.retainBuffers) {
                readChunk = null;
            }

            return true;
        }
        return false;
    }

    public boolean tryCloseWrite(boolean toClose) {
        synchronized (this) {
            return closeWriteIfIdle(toClose);
        }
    }

    /**
     * Same rules as closeIfIdle for the write chunk. A true closeOnlyFlag skips the reset before
     * release.
     */
    private boolean closeWriteIfIdle(boolean closeOnlyFlag) {
        if (writeChunk != null && !writeChunk.isReleased()) {
            if (writeChunk.isInUse()) {
                writeChunk.markReleasePending();
                wireLog.log(decrypt(17690, 31901));
                return false;
            }

            if(!closeOnlyFlag) {
                writeChunk.reset();
            }

            writeChunk.release();

            if (!BufferPolicy.current.retainBuffers) {
                writeChunk = null;
            }

            return true;
        }
        return false;
    }

    public void closeWriteOnFlag(boolean b) {
        synchronized (this) {
            if (b) {
                closeWriteIfIdle(false);
            }
        }
    }

    /**
     * Allocates the read chunk on first use, or asks the existing one for enough capacity. Every
     * caller holds the lock.
     */
    protected void ensureReadBuffer(int available) throws IOException {
    	if (readChunk == null) {
            readChunk = BufferChunk.allocate(available, 0);
            assert !readChunk.buffer().hasRemaining();
        } else {
    		readChunk.ensureCapacity(available, 0);
    	}
    }

    /**
     * Returns an I/O buffer ready for writing.
     */
    public BufferChunk openWriteBuffer(int available) throws IOException {
        // The returned chunk stays marked in use until the caller lets go of it. Until then,
        // tryCloseWrite only marks its release as pending.
        synchronized(this) {
            if (writeChunk== null) {
            	writeChunk = BufferChunk.allocate(available,1);
                assert !writeChunk.buffer().hasRemaining();
            } else {
            	writeChunk.ensureCapacity(available,1);
            	assert !writeChunk.buffer().hasRemaining();
            }
            writeChunk.setInUse(true);
            return writeChunk;
        }
    }

    public boolean hasWritePending() {
        synchronized (this) {
            // A write is pending only while a live write chunk is held by a caller.
            if (writeChunk == null || writeChunk.isReleased() || !writeChunk.isInUse()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Marks the connection as failed with the given cause and closes the channel.
     */
    public void closeWithCause(boolean doNotIgnoreInput, ConnectionPhase cause) throws IOException, CloseException {
        // The phase and both failure flags are set before closing, so concurrent reads, parses and
        // writes fail with this cause instead of hitting a closed channel.
        error = cause;
        readFailed = true;
        writeFailed = true;
        if (log.isEnabled(LogLevel.INFO)) {
            try {
                // For a channel registered with a selector, the platform refuses blocking mode
                // with IllegalBlockingModeException, which is an IllegalStateException. In that
                // case only the socket is closed, and channel.close is skipped.
                channel.configureBlocking(true);
            } catch (IllegalStateException e) {
                // the blocking mode could not be changed: close the socket directly
                log.logMessage(LogLevel.INFO, decrypt(17695, 24085), channel.socket(), null);
                channel.socket().close();
                return;
            } catch (IOException e) {
                log.logException(LogLevel.DEBUG, decrypt(17693, 15200), e, channel.socket(), null);
            }
        }
        channel.close();
    }

    /**
     * end=true releases the read chunk without reset even if it holds data, and true for the write
     * chunk skips its reset.
     */
    public void closeAll() {
        tryClose(true, true);
        tryCloseWrite(true);
    }

    public UpdateBatch readMessage(DecodeContext decodeContext, int available) throws IOException {
        BufferChunk rb;
        synchronized(this) {
            ensureReadBuffer(available);
            readChunk.prepare();
            // Check if there is already data
            rb = takeBuffered(decodeContext);
            if (rb != null) {
                return ResponseFactory.createBatch(rb, null);
            } else {
                if (readFailed || closed) {
                    throw new ChannelException(decrypt(17691, 5336), error);
                }
                rb = readChunk;
                // The chunk is marked in use before the lock is dropped, so tryClose cannot
                // release it while the channel read below runs unlocked.
                rb.setInUse(true);
            }
        }
        boolean flipped = false;
        ParsedResponse data = null;
        try {
            // Clear then flip leaves the buffer holding exactly the bytes this read delivered.
            rb.buffer().clear();
            data = readInto(rb, decodeContext);
            rb.buffer().flip();
            flipped = true;
        }
        finally {
            // On failure the chunk is emptied and handed back, so a later tryClose can release it.
            if (! flipped) {
                rb.buffer().clear();
                rb.buffer().flip();
                rb.setInUse(false);
            }
        }
        assert flipped;
        return ResponseFactory.createBatch(rb, data);
    }

    protected ParsedResponse readInto(BufferChunk dst, DecodeContext decodeContext) throws IOException {
        int nread = 0;
        boolean complete = false;
        ConnectionPhase error = null;
        try {
            // A non-blocking read may return 0, which still counts as complete; -1 means end of
            // stream and is turned into an IOException so the catch records its phase.
            nread = channel.read(dst.buffer());
            if (nread == -1) {
                throw new IOException(decrypt(17689, 25277));
            }
            DecodeContext.addTransferred(decodeContext, nread);
            complete = true;
        }
        catch (IOException e) {
            error = ChannelException.phaseOf(e);
            throw e;
        }
        finally {
            if (! complete) {
                // Non-IOException failures leave no phase, so a generic FAILURE phase is stored
                // before readFailed is set.
                if(error == null) {
                    error = ConnectionPhase.FAILURE.create();
                }
                this.error = error;
                readFailed = true;
            }
        }
        assert error == null;
        return ResponseFactory.createParsed(false, false, false, false);
    }

    /**
     * Returns {@code null} if no buffered data is available.
     */
    public BufferChunk takeReadBuffer(DecodeContext decodeContext) {
        return takeBuffered(decodeContext);
    }

    /**
     * Hands out the read chunk only if it is live and holds unread bytes. It marks the chunk in
     * use and flags the context as served from the buffer.
     */
    private BufferChunk takeBuffered(DecodeContext decodeContext) {
        synchronized (this) {
            if (readChunk == null || readChunk.isReleased()) {
                return null;
            }
            readChunk.prepare();
            if (! readChunk.buffer().hasRemaining()) {
                return null;
            }
            DecodeContext.markBuffered(decodeContext);
            readChunk.setInUse(true);
            return readChunk;
        }
    }

    public boolean hasBuffered() {
        synchronized (this) {
            return (bufferedCount() > 0);
        }
    }

    /**
     * Counts unread bytes in the read chunk after prepare, or 0 when none is live.
     */
    public int bufferedCount() {
        synchronized (this) {
        	if (readChunk == null || readChunk.isReleased()) {
                return 0;
            }
            else {
                readChunk.prepare();
                if (! readChunk.buffer().hasRemaining()) {
                    return 0;
                }
            }
            return readChunk.buffer().remaining();
        }
    }

    /**
     * Puts the given bytes in front of the data already buffered for reading.
     */
    public void writeBytes(byte[] bytes) throws IOException {
        synchronized (this) {
            BufferChunk rb = null;
            int insize = bytes.length;

            // Unread data is taken out of the current chunk so that a fresh chunk sized for both
            // parts can be built.
            if (readChunk != null) {
                if (!readChunk.isReleased()) {
                    readChunk.prepare();
                    if (readChunk.buffer().hasRemaining()) {
                        rb = readChunk;
                        rb.setInUse(true);
                    }
                }
            }

            if (rb != null) {
                insize += rb.buffer().remaining();
                // Detaching the old chunk makes ensureReadBuffer allocate a new one. For example,
                // 5 new bytes and 12 held bytes need 17.
                readChunk = null;
            }

            ensureReadBuffer(insize);
            readChunk.prepare();
            // Compact switches the chunk to write mode so the new bytes land first and the old
            // bytes follow; flip then exposes them in that order.
            readChunk.buffer().compact();
            readChunk.buffer().put(bytes);

            if (rb != null) {
                readChunk.buffer().put(rb.buffer());
                rb.setInUse(false);
                assert !rb.buffer().hasRemaining();
                // The old chunk has been drained into the new one, so it is reset and released
                // here.
                rb.reset();
                rb.release();
            }
            readChunk.buffer().flip();
        }
    }

    public InputResult parseInput(BufferChunk rb, boolean doNotIgnoreInput, DecodeContext decodeContext) throws IOException {
        // This check runs outside the lock; the volatile flag makes an earlier failure visible
        // here.
        if (readFailed) {
            throw new ChannelException(decrypt(17680, 30413), error);
        }
        synchronized (this) {
            // Reads into the caller's buffer without clearing it. A position of 0 afterwards means
            // rb holds no bytes, so nothing is moved.
            ParsedResponse res = readInto(rb, decodeContext);
            ByteBuffer dst = rb.buffer();
            if (dst.position() == 0) {
                return  ResponseFactory.createInputResult(false, false, res);
            }
            boolean closeWrite = false;
            int pos = dst.position();
            if (! closed) {
                // doNotIgnoreInput lets the read chunk grow to take all the input; the returned
                // result reports this as closeWrite.
                if(doNotIgnoreInput) {
                    closeWrite = true;
                }
                boolean complete = false;
                ConnectionPhase error = null;
                try {
                    dst.flip();
                    this.ensureReadBuffer(pos);
                    readChunk.prepare();
                    readChunk.setInUse(true);
                    // Compact keeps the unread bytes at the front and opens room after them for
                    // the new data.
                    readChunk.buffer().compact();
                    if (dst.remaining() <= readChunk.buffer().remaining()) {
                        readChunk.buffer().put(dst);
                    }
                    else {
                        // Size the chunk would need, for example 30 incoming bytes behind 100 held
                        // bytes gives 130.
                        int cursor = dst.remaining() + readChunk.buffer().position();
                        if (closeWrite) {
                            readChunk.resize(cursor, 0);
                            readChunk.buffer().put(dst);
                        } else {
                            // the data does not fit: log a sample of it and mark the connection closed
                            if (wireLog.isEnabled()) {
                                // At most the first 50 bytes are logged, as ISO-8859-1 text and
                                // hex. Reading them advances dst, so compact below keeps only the
                                // bytes after the sample. For example, 80 bytes leaves 30.
                                int len = dst.remaining() > 50 ? 50 : dst.remaining();
                                byte[] buff = new byte[len];
                                dst.get(buff);
                                String str = new String(buff, StandardCharsets.ISO_8859_1);
                                String byteStr = DatatypeConverter.printHexBinary(buff);
                                SocketLogger.logSocket(wireLog, LogLevel.WARN,
                                  decrypt(17666, -9439) + str + decrypt(17694, -21829) + byteStr
                                  + decrypt(17687, -14939) + cursor + decrypt(17685, 27275),
                                  channel.socket());
                            }
                            closed = true;
                        }
                    }

                    // Keeps whatever was not moved into the read chunk in the caller's buffer, in
                    // write mode for the next read.
                    dst.compact();
                    // back to read
                    readChunk.buffer().flip();

                    readChunk.setInUse(false);
                    complete = true;

                } catch (IOException e) {
                    error = ChannelException.phaseOf(e);
                    throw e;
                } finally {
                    if (! complete) {
                        if(error == null) {
                            error = ConnectionPhase.FAILURE.create();
                        }
                        this.error = error;
                        readFailed = true;
                    }
                }
            } else {
                // Once closed, input stays in rb and the read chunk is not touched.
                assert !doNotIgnoreInput;
            }
            return ResponseFactory.createInputResult(false, closeWrite, res);
        }
    }

    /**
     * Writes the buffer to the channel and updates the transfer counters.
     */
    public DecodeResult writeBuffer(ByteBuffer buf, DecodeContext decodeContext) throws IOException {
        ConnectionPhase error = null;
        boolean complete = false;
        if (writeFailed) {
            throw new ChannelException(decrypt(17686, 24017), this.error);
        }
        int ini = 0;
        // The remaining count before the write is recorded, so the bytes actually sent can be
        // derived afterwards.
        if (decodeContext != null) {
            ini = buf.remaining();
            decodeContext.expectWrite(ini);
        }
        try {
            // A single write may send only part of the buffer on a non-blocking channel; callers
            // rely on the returned result to know whether anything is left.
            channel.write(buf);
            complete = true;
        } catch (IOException e) {
            error = ChannelException.phaseOf(e);
            throw e;
        }
        finally {
            if (! complete) {
                if(error == null) {
                    error = ConnectionPhase.FAILURE.create();
                }
                this.error = error;
                writeFailed = true;
            }
        }
        assert error == null;
        if (decodeContext != null) {
            int len = buf.remaining();
            // Remaining can only shrink during a write. Otherwise the sent count is the
            // difference: 100 remaining before and 40 after adds 60.
            if (len > ini) {
                SocketLogger.logSocket(wireLog, LogLevel.ERROR, decrypt(17688, 8888), channel.socket());
            } else {
                DecodeContext.addTransferred(decodeContext, ini - len);
            }
        }
        // The first flag is true only when the whole buffer was sent.
        return ResponseFactory.createDecodeResult(! buf.hasRemaining(), false, false, false);
    }

    /**
     * Maps id to a table index with (id ^ 0x4513) & 0xffff; for example, 17683 gives index 0. When
     * the cached slot is null, it decodes the entry and interns the result.
     */
    private static String decrypt(int id, int seed) {
        int index = (id ^ 0x4513) & 0xffff;
        if (DECODED_STRINGS[index] == null) {
            char[] chars = ENCODED_STRINGS[index].toCharArray();
            // The first encoded char selects an offset, which is subtracted from each seed byte
            // modulo 256. For example, a low seed byte of 10 and an offset of 30 give an even key
            // of 236.
            int offset = OFFSETS[chars[0] & 0xff];
            int evenKey = (seed & 0xff) - offset;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - offset;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions use separate keys. After each char is XORed, its key is
            // rotated right by 3 bits within a byte and mixed with the decoded char, so every char
            // depends on the ones before it.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            DECODED_STRINGS[index] = new String(chars).intern();
        }
        return DECODED_STRINGS[index];
    }
}
