package com.soldanor.net.socket;

import com.soldanor.io.request.BufferChunk;
import com.soldanor.values.Tokenizer;
import com.soldanor.connection.LoggerFactory;
import com.soldanor.values.ValueFormatException;
import com.soldanor.values.Snapshot;
import com.soldanor.connection.Logger;
import com.soldanor.values.session.ErrorLogger;
import com.soldanor.values.CheckedParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

public class SocketResponseReader {

    private static final int BINARY_HEADER_LENGTH = 16;
    private static final int BUFFER_CAPACITY = 120;
    private static final LoggerFactory wrapperFactory;
    private final Logger log;
    private final SocketChannel channel;
    private BufferChunk pendingBuffer;
    private volatile BufferChunk readBuffer;

    public SocketResponseReader(SocketChannel channel, Logger logger) throws IOException {
        this.channel = channel;
        this.log = wrapperFactory.wrap(logger);
        channel.configureBlocking(true);
        readBuffer = BufferChunk.allocate(BUFFER_CAPACITY, 0);
        readBuffer.buffer().limit(BUFFER_CAPACITY);
        pendingBuffer = null;
    }
    public void dispose() {
    }
    public RemoteEndpoint readResponse(long timeoutMs) throws IOException, HeaderParseException, ChannelReadException {
        assert readBuffer != null && pendingBuffer == null;
        final ByteBuffer buffer = readBuffer.buffer();

        scheduler.schedule(new TimeoutTask(this), timeoutMs);

        // Read the first bytes of the first chunk. This data is enough to detect whether
        // the body is in text or binary.
        fillBuffer(buffer);
        assert buffer.position() >= 1;

        try {
            return (buffer.get(0) == 0xd) ? parseBinaryResponse(buffer) : parseTextResponse(buffer);
        } finally {
            pendingBuffer = readBuffer;
            readBuffer = null;
        }
    }
    /*
     * Reads the bytes available on the channel into the buffer.
     */
    private void fillBuffer(ByteBuffer buffer) throws IOException, ChannelReadException {
        int readBytes = channel.read(buffer);
        if (readBytes == -1) {
            // End-Of-Stream
            throw new IOException(decodeString(-15941, -1915));
        }
        assert readBytes != 0;
    }
    private static final byte[] expectedMagic = new byte[] {
            0x0D, 0x0A, 0x0D, 0x0A, 0x00, 0x0D, 0x0A, 0x51, 0x55, 0x49, 0x54, 0x0A};
    private RemoteEndpoint parseBinaryResponse(ByteBuffer buffer) throws IOException, HeaderParseException, ChannelReadException {
        while (buffer.position() < BINARY_HEADER_LENGTH) {
            fillBuffer(buffer);
        }
        buffer.flip();
        int off = getBufferOffset(buffer);
        byte[] bytes = readBytes(buffer, BINARY_HEADER_LENGTH);

        assert expectedMagic.length == 12;
        for (int i = 0; i < 12; i++) {
            if (bytes[off + i] != expectedMagic[i]) {
                throw new HeaderParseException(decodeString(-15950, 1570));
            }
        }

        if ((bytes[off + 12] & 0xf0) != 0x20) {
            throw new HeaderParseException(decodeString(-15942, 767));
        }
        if ((bytes[off + 12] & 0x0f) > 0x01) {
            throw new HeaderParseException(decodeString(-16000, -27575));
        }
        if ((bytes[off + 13] & 0xf0) > 0x30) {
            throw new HeaderParseException(decodeString(-15997, -29437));
        }
        if ((bytes[off + 13] & 0x0f) > 0x02) {
            throw new HeaderParseException(decodeString(-15997, -29437));
        }

        int size = readUnsignedShort(bytes, off + 14);

        boolean ipv4;
        boolean ipv6;
        if ((bytes[off + 12] & 0x0f) == 0x0) {
            log.debug(decodeString(-15963, -28651));
            ipv4 = false; ipv6 = false;
        } else if (bytes[off + 13] == 0x11) {
            // 4-byte addresses
            ipv4 = true; ipv6 = false;
            if (size < 12) {
                throw new HeaderParseException(decodeString(-15955, 28073));
            }
        } else if (bytes[off + 13] == 0x21) {
            // 16-byte addresses
            ipv4 = false; ipv6 = true;
            if (size < 36) {
                throw new HeaderParseException(decodeString(-15962, 19461));
            }
        } else if (bytes[off + 13] == 0x0) {
            ipv4 = false; ipv6 = false;
            log.info(decodeString(-15944, 30650));
        } else {
            ipv4 = false; ipv6 = false;
            log.warn(decodeString(-15939, 15656));
        }

        if (!ipv4 && !ipv6) {
            // Skip the address block
            while (size > 0) {
                if (size > buffer.remaining()) {
                    size -= buffer.remaining();
                    buffer.clear();
                    fillBuffer(buffer);
                    buffer.flip();
                } else {
                    buffer.position(buffer.position() + size);
                    break;
                }
            }
            return null;
        }

        int addrLength = ipv4 ? 12 : 36;
        if (buffer.remaining() < addrLength) {
            buffer.compact();
            while (buffer.position() < addrLength) {
                fillBuffer(buffer);
            }
            buffer.flip();
        }
        off = getBufferOffset(buffer);
        bytes = readBytes(buffer, addrLength);

        InetAddress serverEndpoint;
        InetAddress proxyEndpoint;
        int serverPort;
        int proxyPort;

        if (ipv4) {
            byte[] ipBytes = new byte[4];
            System.arraycopy(bytes, off, ipBytes, 0, 4);
            serverEndpoint = toInetAddress(ipBytes, ipv4, ipv6);
            System.arraycopy(bytes, off + 4, ipBytes, 0, 4);
            proxyEndpoint = toInetAddress(ipBytes, ipv4, ipv6);
            serverPort = readUnsignedShort(bytes, off + 8);
            proxyPort = readUnsignedShort(bytes, off + 10);
        } else {
            assert ipv6;
            byte[] ipBytes = new byte[16];
            System.arraycopy(bytes, off, ipBytes, 0, 16);
            serverEndpoint = toInetAddress(ipBytes, ipv4, ipv6);
            System.arraycopy(bytes, off + 16, ipBytes, 0, 16);
            proxyEndpoint = toInetAddress(ipBytes, ipv4, ipv6);
            serverPort = readUnsignedShort(bytes, off + 32);
            proxyPort = readUnsignedShort(bytes, off + 34);
        }

        // Skip any additional data in the address block
        int extra = size - addrLength;
        while (extra > 0) {
            if (extra > buffer.remaining()) {
                extra -= buffer.remaining();
                buffer.clear();
                fillBuffer(buffer);
                buffer.flip();
            } else {
                buffer.position(buffer.position() + extra);
                break;
            }
        }

        if (log.isDebugEnabled()) {
            String data = serverEndpoint.getHostAddress() + "" + serverPort +
                    decodeString(-15993, -14143) + proxyEndpoint.getHostAddress() + "" + proxyPort;
            log.debug(decodeString(-15965, 13142) + data);
        }
        return new RemoteEndpoint(serverEndpoint, serverPort);
    }
    private static InetAddress toInetAddress(byte[] ipBytes, boolean ipv4, boolean ipv6)
        throws HeaderParseException {
        InetAddress addr;
        try {
            addr = InetAddress.getByAddress(ipBytes);
        } catch (UnknownHostException uhe) {
            throw new HeaderParseException(decodeString(-15937, -4973), uhe);
        } catch (RuntimeException | Error re) {
            throw new HeaderParseException(decodeString(-15946, -20139), re);
        }
        checkAddress(addr, ipv4, ipv6);
        return addr;
    }
    private static void checkAddress(InetAddress addr, boolean ipv4, boolean ipv6) throws HeaderParseException {
        // No further checks are applied to the parsed address.
    }
    private int readUnsignedShort(byte[] b, int off) {
        int ch1 = b[off];
        int ch2 = b[off + 1];
        return (ch1 << 8) & 0xff00 | ch2 & 0xff;
    }
    private final int getBufferOffset(ByteBuffer bb) {
        int off = 0;
        if (bb.hasArray()) {
            off = bb.arrayOffset() + bb.position();
        }
        return off;
    }
    private final byte[] readBytes(ByteBuffer in, int size) {
        byte[] bytes;
        if (in.hasArray()) {
            assert size <= in.remaining();
            bytes = in.array();
            in.position(in.position() + size);
        } else {
            bytes = new byte[size];
            in.get(bytes);
        }
        return bytes;
    }

    private RemoteEndpoint parseTextResponse(ByteBuffer buffer) throws IOException, HeaderParseException, ChannelReadException {
        int offset = 0;
        while (true) {
            int bufferPosition = buffer.position();
            while (offset < bufferPosition && buffer.get(offset) != '\n') {
                offset++;
            }
            if (offset >= BUFFER_CAPACITY) {
                throw new HeaderParseException(decodeString(-15994, -22651));
            }
            if (offset >= bufferPosition) {
                fillBuffer(buffer);
            }
            else {
                break;
            }
        }
        int len = offset + 1;
        buffer.flip();
        int off = getBufferOffset(buffer);
        byte[] bytes = readBytes(buffer, len);
        if (len < 2 || bytes[off + len - 2] != 0x0d) {
            throw new HeaderParseException(decodeString(-15938, 31578));
        }
        Snapshot sr = Snapshot.of(bytes, off, len - 2, StandardCharsets.US_ASCII);
        if (sr.indexOf(decodeString(-15960, -12240)) != -1) {
            throw new HeaderParseException(decodeString(-15956, -21540));
        }
        Tokenizer parts = sr.split(" ");
        if (!parts.hasNext()) {
            throw new HeaderParseException(decodeString(-15951, -3707));
        }
        if (!parts.next().matches(decodeString(-15943, 5408))) {
            throw new HeaderParseException(decodeString(-15947, -23746));
        }
        if (!parts.hasNext()) {
            throw new HeaderParseException(decodeString(-15947, -23746));
        }
        boolean ipv4;
        boolean ipv6;
        Snapshot pt = parts.next();
        if (pt.matches(decodeString(-15949, 22403))) {
            ipv4 = true; ipv6 = false;
        } else if (pt.matches(decodeString(-15968, -7818))) {
            ipv4 = false; ipv6 = true;
        } else if (pt.matches(decodeString(-15961, 4042))) {
            if (!parts.hasNext()) {
                log.info(decodeString(-15995, 25399));
                return null;
            }
            ipv4 = false; ipv6 = false;
        } else {
            throw new HeaderParseException(decodeString(-15953, -16779));
        }
        if (!parts.hasNext()) {
            throw new HeaderParseException(decodeString(-15998, 20828));
        }
        InetAddress serverEndpoint = parseAddress(parts.next(), ipv4, ipv6);
        if (!parts.hasNext()) {
            throw new HeaderParseException(decodeString(-15996, 3608));
        }
        InetAddress proxyEndpoint = parseAddress(parts.next(), ipv4, ipv6);
        if (!parts.hasNext()) {
            throw new HeaderParseException(decodeString(-15996, 3608));
        }
        int serverPort = parsePort(parts.next());
        if (!parts.hasNext()) {
            throw new HeaderParseException(decodeString(-15996, 3608));
        }
        int proxyPort = parsePort(parts.next());
        if (!ipv4 && !ipv6) {
            log.info(decodeString(-15944, 30650));
            return null;
        }
        if (log.isDebugEnabled()) {
            String data = serverEndpoint.getHostAddress() + "" + serverPort +
                    decodeString(-15959, -32246) + proxyEndpoint.getHostAddress() + "" + proxyPort;
            log.debug(decodeString(-15999, 257) + data);
        }
        return new RemoteEndpoint(serverEndpoint, serverPort);
    }
    private InetAddress parseAddress(Snapshot data, boolean ipv4, boolean ipv6) throws HeaderParseException {
        if (data.length() == 0) {
            throw new HeaderParseException(decodeString(-15952, -2502));
        }
        if (Character.digit(data.charAt(0), 16) == -1 && data.charAt(0) != ':') {
            throw new HeaderParseException(decodeString(-15966, 13658));
        }
        InetAddress addr;
        try {
            addr = data.parse(addressResolver);
        } catch (UnknownHostException uhe) {
            throw new HeaderParseException(decodeString(-15954, -29516), uhe);
        } catch (RuntimeException | Error e) {
            throw new HeaderParseException(decodeString(-15940, -27404), e);
        }
        checkAddress(addr, ipv4, ipv6);
        return addr;
    }
    private int parsePort(Snapshot data) throws HeaderParseException {
        if (data.length() == 0) {
            throw new HeaderParseException(decodeString(-15964, -4539));
        }
        if (!Character.isDigit(data.charAt(0))) {
            throw new HeaderParseException(decodeString(-15967, 15770));
        }
        if (data.charAt(0) == '0' && data.length() > 1) {
            throw new HeaderParseException(decodeString(-15967, 15770));
        }
        int port;
        try {
            port = data.parseInt();
        } catch (ValueFormatException nfe) {
            throw new HeaderParseException(decodeString(-15945, -17164));
        }
        if (port > 0xffff) {
            throw new HeaderParseException(decodeString(-15958, 8388));
        }
        return port;
    }
    public BufferChunk takePendingBuffer() {
        assert readBuffer == null && pendingBuffer != null;
        BufferChunk chunk;
        if (pendingBuffer.buffer().hasRemaining()) {
            chunk = pendingBuffer;
            pendingBuffer = null;
        } else {
            pendingBuffer.reset();
            pendingBuffer.release();
            pendingBuffer = null;
            chunk = null;
        }
        return chunk;
    }
    public void releaseBuffers() {
        if (readBuffer != null) {
            readBuffer.release();
            readBuffer = null;
        }
        if (pendingBuffer != null) {
            pendingBuffer.release();
            pendingBuffer = null;
        }
    }

    /**
     * Decodes the string stored at the table index derived from the key, caching the result.
     */
    private static String decodeString(int key, int position) {
        int index = (key ^ 0xffffc1a1) & 0xffff;
        if (decodedStrings[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            int seed = SEED_TABLE[chars[0] & 0xff];
            int offset1 = (position & 0xff) - seed;
            if (offset1 < 0) {
                offset1 += 256;
            }
            int offset3 = ((position & 0xffff) >>> 8) - seed;
            if (offset3 < 0) {
                offset3 += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] ^= offset1;
                    offset1 = ((offset1 >>> 3 | offset1 << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] ^= offset3;
                    offset3 = ((offset3 >>> 3 | offset3 << 5) ^ chars[i]) & 0xff;
                }
            }
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }
    static BufferChunk getReadBuffer(SocketResponseReader srr) {
        return srr.readBuffer;
    }

    static SocketChannel getChannel(SocketResponseReader srr) {
        return srr.channel;
    }

    private static ErrorLogger scheduler;

    private static final CheckedParser<InetAddress, UnknownHostException> addressResolver;

    private static final String[] encodedStrings;

    private static final String[] decodedStrings;

    // Per-position mask applied to the stored string table
    private static final int[] CHUNK_MASK = {101, 61, 112, 121, 41, 121, 116};

    // Seed selected by the first character of each stored string
    private static final int[] SEED_TABLE = {
            248, 221, 186, 15, 224, 85, 163, 57, 72, 70,
            120, 165, 212, 244, 230, 187, 41, 236, 168, 239,
            204, 240, 209, 234, 84, 133, 47, 1, 24, 211,
            210, 152, 5, 223, 68, 101, 77, 94, 50, 232,
            79, 217, 138, 114, 122, 213, 17, 140, 178, 197,
            90, 0, 220, 4, 222, 155, 142, 49, 137, 214,
            82, 151, 37, 194, 118, 226, 216, 93, 44, 98,
            19, 182, 241, 27, 129, 161, 219, 26, 20, 199,
            13, 143, 75, 12, 225, 188, 62, 33, 111, 86,
            247, 81, 53, 78, 38, 110, 25, 201, 126, 179,
            55, 104, 100, 180, 173, 200, 95, 208, 141, 125,
            87, 196, 113, 116, 123, 195, 148, 6, 158, 83,
            127, 97, 235, 67, 242, 10, 74, 60, 7, 250,
            109, 203, 121, 171, 54, 164, 46, 237, 172, 35,
            91, 34, 156, 51, 2, 132, 233, 246, 245, 48,
            9, 192, 190, 227, 174, 153, 185, 115, 64, 189,
            243, 254, 29, 102, 229, 255, 31, 150, 130, 73,
            80, 139, 169, 63, 45, 159, 42, 176, 162, 52,
            134, 16, 92, 191, 144, 58, 22, 146, 8, 14,
            69, 206, 43, 131, 61, 103, 56, 108, 181, 218,
            66, 39, 18, 198, 3, 251, 76, 145, 71, 65,
            149, 40, 23, 11, 154, 183, 106, 107, 36, 124,
            88, 228, 177, 193, 21, 202, 215, 166, 231, 112,
            32, 175, 59, 30, 252, 157, 207, 28, 105, 238,
            170, 136, 160, 117, 147, 184, 99, 128, 96, 167,
            135, 89, 119, 253, 249, 205
    };

    static {
        String[] strings = new String[40];
        int counter = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0011';
        int pos = -1;
        int xorKey = 27;
        boolean secondBlock = false;
        while (dataLength > 0) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do {
                chars[j] ^= (xorKey ^ CHUNK_MASK[j % 7]);
                j++;
            } while (j < chars.length);
            strings[counter++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = ""
                    .length();
            chunkLength = '\u0005';
            pos = -1;
            xorKey = 115;
            secondBlock = true;
        }
        encodedStrings = strings;
        decodedStrings = new String[40];
        java.util.Arrays.fill(decodedStrings, "");
        wrapperFactory = Logger.getFactory(decodeString(-15948, -1012));
        scheduler = new ErrorLogger(decodeString(-15957, 6958));
        addressResolver = new AddressParser();
    }

}
