package com.soldanor.io.request;

import java.io.IOException;
import com.soldanor.init.LogLevel;
import com.soldanor.n.h.b.DecodeResult;
import com.soldanor.n.h.b.Response;
import com.soldanor.n.h.b.ResponseFactory;
import com.soldanor.n.h.b.UpdateBatch;
import com.soldanor.net.selector.DecodeContext;
import com.soldanor.connection.Logger2;
import com.soldanor.p.text.BufferView;

public class MessageReader {
    private final SocketChannelConnection connection;
    private final Settings settings;
    private static final Logger2 debugLog;
    private static final boolean debugEnabled;
    private PartialData pending = null;
    private PendingFrame frame = null;
    private static final int DEFAULT_TIMEOUT_MS = 1000;
    private static final Logger2 log;
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    static {
        // Unpacks the encoded string table read by decodeString
        String[] parts = new String[15];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '*';
        int pos = -1;
        outer:
        while (packedLength > 0) {
            int key = 17;
            pos++;
            String part = packed.substring(pos, pos + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                int j = 0;
                do {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 1;
                            break;
                        case 1:
                            mask = 2;
                            break;
                        case 2:
                            mask = 83;
                            break;
                        case 3:
                            mask = 27;
                            break;
                        case 4:
                            mask = 47;
                            break;
                        case 5:
                            mask = 28;
                            break;
                        default:
                            mask = 104;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                    j++;
                } while (j < chars.length);
                parts[count++] = new String(chars).intern();
                if (stage == 0) {
                    if ((pos += partLength) >= packedLength) {
                        break outer;
                    }
                    partLength = packed.charAt(pos);
                } else {
                    if ((pos += partLength) < packedLength) {
                        partLength = packed.charAt(pos);
                        continue outer;
                    }
                    packed = "";
                    packedLength = packed.length();
                    partLength = '\u0013';
                    pos = -1;
                }
                key = 121;
                pos++;
                part = packed.substring(pos, pos + partLength);
                stage = 0;
            }
        }
        encodedStrings = parts;
        decodedStrings = new String[15];
        java.util.Arrays.fill(decodedStrings, "");
        debugLog = Logger2.create(decodeString(7205, 14606), decodeString(7208,
                10430), decodeString(7207, -12199));
        debugEnabled = !debugLog.isDisabled();
        log = Logger2.create(decodeString(7201, 26807), decodeString(7204,
                -19635), decodeString(7213, -5920));
    }

    public MessageReader(SocketChannelConnection connection, Settings settings) {
        super();
        this.connection = connection;
        this.settings = settings;
    }

    private Response parseResponse(BufferChunk chunk, boolean reverseHeartbeat, DecodeContext ctx)
            throws IOException {
        assert !settings.isBlocking();
        int availableBefore = 0;
        if (log.isDebugEnabled()) {
            availableBefore = connection.bufferedCount();
        }

        Response response = connection.parseInput(chunk, reverseHeartbeat, ctx);

        if (!response.closed && log.isDebugEnabled()) {
            int consumedBytes = connection.bufferedCount() - availableBefore;

            if (!(consumedBytes <= 0 && chunk.buffer().position() <= 0 || availableBefore > 0)) {
                Logger2.logIfEnabled(log, LogLevel.DEBUG, decodeString(7211, 30352),
                        connection.describe());
            }
        }
        if (chunk.buffer().position() > 0) {
            assert !response.closed;
            assert connection.hasPending();
            chunk.buffer().rewind();
        }

        return response;
    }

    private Response parseSafely(BufferChunk chunk, boolean reverseHeartbeat) {
        assert !settings.isBlocking();

        try {
            if (debugEnabled) {
                if (connection.isTracing()) {
                    debugLog.log(decodeString(7212, 8370));
                }
            }

            Response response = parseResponse(chunk, reverseHeartbeat, null);

            if (debugEnabled) {
                if (connection.isTracing()) {
                    debugLog.log(decodeString(7209, 27510) + response);
                }
            }
            return response;
        } catch (IOException e) {
            log.logError(decodeString(7215, 15734), e);
            return ResponseFactory.newResponse(true, false, null);
        } catch (RuntimeException|Error re) {
            Logger2.logIfEnabled(log, LogLevel.DEBUG, decodeString(7210, -24668),
                    connection.describe());
            if (reverseHeartbeat) {
                return ResponseFactory.newResponse(true, false, null);
            }
            return ResponseFactory.newResponse(false, false, null);
        } finally {
            chunk.buffer().clear();
        }
    }

    public Response readResponse(BufferChunk chunk, boolean reverseHeartbeat) {
        assert !settings.isBlocking();
        chunk.buffer().clear();

        Response result = parseSafely(chunk, reverseHeartbeat);

        chunk.buffer().flip();
        return result;
    }

    public synchronized Response receive(boolean reverseHeartbeat) {
        Response result;
        assert !settings.isBlocking();
        BufferChunk chunk = null;
        try {
            chunk = connection.openWriteBuffer(100);
        } catch (IOException e) {
            // no buffer available: answer without reading
        }
        if (chunk != null) {
            try {
                assert !chunk.buffer().hasRemaining();
                result = readResponse(chunk, reverseHeartbeat);
                assert !chunk.buffer().hasRemaining();
            } finally {
                assert chunk.isInUse();
                chunk.buffer().clear();
                chunk.buffer().flip();
                chunk.release(false);
            }
        } else if (reverseHeartbeat) {
            result = ResponseFactory.newResponse(true, false, null);
        } else {
            result = ResponseFactory.newResponse(false, false, null);
        }

        return result;
    }

    public Response send(boolean reverseHeartbeat, DecodeContext ctx) throws IOException {
        assert !settings.isBlocking();
        BufferChunk chunk = BufferChunk.allocate(100, 4);
        Response response;
        try {
            if (debugEnabled) {
                if (connection.isTracing()) {
                    debugLog.log(decodeString(7206, -27187));
                }
            }

            response = parseResponse(chunk, reverseHeartbeat, ctx);

            if (debugEnabled) {
                if (connection.isTracing()) {
                    debugLog.log(decodeString(7200, -5751) + response);
                }

            }

            chunk.buffer().clear();
            chunk.buffer().flip();
            chunk.reset();
        } finally {
            chunk.dispose();
        }
        return response;
    }

    public synchronized DecodeResult feedBytes(byte[] bytes, int offset) {
        if (!connection.hasWritePending()) {
            if (pending != null) {
                pending.append(bytes, offset);
                bytes = pending.getBytes();
                offset = bytes.length;
                pending = null;
            }
        } else if (pending == null) {
            pending = new PartialData(bytes, offset);
            return null;
        } else {
            pending.append(bytes, offset);
            return null;

        }

        BufferChunk chunk = null;
        DecodeResult result = null;
        boolean decoded = false;
        try {
            chunk = connection.openWriteBuffer(offset);
        } catch (IOException e) {
            pending = new PartialData(bytes, offset);
            return null;
        }
        try {
            assert !chunk.buffer().hasRemaining();
            chunk.buffer().clear();
            chunk.buffer().put(bytes, 0, offset);
            chunk.buffer().flip();

            result = connection.writeBuffer(chunk.buffer(), null);
            decoded = true;
        } catch (IOException e) {
            if (log.isEnabled()) {
                log.log(decodeString(7214, -7916) + e.toString());
            }
            pending = new PartialData(bytes, offset);
            return null;
        } finally {
            if (!decoded) {
                connection.resetWriteBuffer();
                chunk.release(false);
            }

        }
        assert decoded;
        if (!result.complete) {
            int leftOver = chunk.buffer().remaining();
            chunk.buffer().get(bytes, 0, leftOver);
            pending = new PartialData(bytes, leftOver);
        }
        chunk.release(false);
        return result;
    }

    public synchronized BufferChunk prepareFrame(byte[] tRequest, int nTRequest, byte[] hRequest,
            int nHRequest) throws IOException {
        if (pending != null) {
            pending.append(tRequest, nTRequest);
            tRequest = pending.getBytes();
            nTRequest = tRequest.length;
            pending = null;
        }
        frame = new PendingFrame(tRequest, nTRequest, hRequest, nHRequest);
        BufferChunk chunk = connection.openWriteBuffer(nHRequest + nTRequest);
        assert chunk.buffer().capacity() >= frame.tailLength + frame.headLength;
        return chunk;
    }

    public synchronized void restorePending(BufferChunk chunk) {
        assert chunk.buffer().capacity() >= frame.tailLength + frame.headLength;
        chunk.buffer().clear();
        if (frame.tailLength > 0) {
            chunk.buffer().put(frame.tailBytes, 0, frame.tailLength);
        }

        chunk.buffer().put(frame.headBytes, 0, frame.headLength);
        chunk.buffer().flip();
        frame = null;
    }

    public synchronized DecodeResult decodeBuffer(BufferChunk chunk, DecodeContext ctx)
            throws IOException {
        boolean decoded = false;
        DecodeResult decodeResult = null;
        try {
            decodeResult = connection.writeBuffer(chunk.buffer(), ctx);
            decoded = true;
        } finally {
            if (!decoded) {
                release(chunk);
            }
        }
        assert decoded;
        if (decodeResult.complete) {
            if (pending != null) {
                if (debugEnabled) {
                    if (connection.isTracing()) {
                        debugLog.log(decodeString(7202, 30497));
                    }
                }

                byte[] lastBytes = pending.getBytes();
                pending = null;
                if (lastBytes.length != 0) {
                    assert !chunk.buffer().hasRemaining();
                    chunk.ensureCapacity(lastBytes.length, 1);
                    chunk.buffer().clear();
                    chunk.buffer().put(lastBytes);
                    chunk.buffer().flip();
                    return ResponseFactory.newDecodeResult(false, decodeResult.getData(),
                            decodeResult.getSize(), false);
                }
            }
            chunk.release(false);
        }
        return decodeResult;
    }

    public synchronized void release(BufferChunk chunk) {
        frame = null;
        connection.resetWriteBuffer();
        chunk.release(false);
    }

    public UpdateBatch pollUpdates(DecodeContext ctx) throws IOException {
        return connection.readMessage(ctx, DEFAULT_TIMEOUT_MS);
    }

    public BufferView extractMessage(BufferChunk chunk) {
        if (chunk == null) {
            return null;
        }
        BufferView message = null;
        if (chunk.buffer().hasRemaining()) {
            message = new BufferView(chunk.buffer());
            assert !chunk.buffer().hasRemaining();
        }
        chunk.release(false);
        return message;
    }

    // Decodes the table entry selected by id once and caches it
    private static String decodeString(int id, int seed) {
        int slot = (id ^ 0x1c2c) & 0xffff;
        if (decodedStrings[slot] == null) {
            char[] chars = encodedStrings[slot].toCharArray();
            int k;
            switch (chars[0] & 0xff) {
                case 0:
                    k = 115;
                    break;
                case 1:
                    k = 154;
                    break;
                case 2:
                    k = 42;
                    break;
                case 3:
                    k = 237;
                    break;
                case 4:
                    k = 47;
                    break;
                case 5:
                    k = 66;
                    break;
                case 6:
                    k = 197;
                    break;
                case 7:
                    k = 229;
                    break;
                case 8:
                    k = 148;
                    break;
                case 9:
                    k = 130;
                    break;
                case 10:
                    k = 139;
                    break;
                case 11:
                    k = 129;
                    break;
                case 12:
                    k = 170;
                    break;
                case 13:
                    k = 193;
                    break;
                case 14:
                    k = 239;
                    break;
                case 15:
                    k = 176;
                    break;
                case 16:
                    k = 63;
                    break;
                case 17:
                    k = 73;
                    break;
                case 18:
                    k = 119;
                    break;
                case 19:
                    k = 72;
                    break;
                case 20:
                    k = 76;
                    break;
                case 21:
                    k = 198;
                    break;
                case 22:
                    k = 217;
                    break;
                case 23:
                    k = 145;
                    break;
                case 24:
                    k = 32;
                    break;
                case 25:
                    k = 21;
                    break;
                case 26:
                    k = 171;
                    break;
                case 27:
                    k = 205;
                    break;
                case 28:
                    k = 173;
                    break;
                case 29:
                    k = 57;
                    break;
                case 30:
                    k = 102;
                    break;
                case 31:
                    k = 5;
                    break;
                case 32:
                    k = 234;
                    break;
                case 33:
                    k = 40;
                    break;
                case 34:
                    k = 186;
                    break;
                case 35:
                    k = 94;
                    break;
                case 36:
                    k = 64;
                    break;
                case 37:
                    k = 157;
                    break;
                case 38:
                    k = 100;
                    break;
                case 39:
                    k = 16;
                    break;
                case 40:
                    k = 43;
                    break;
                case 41:
                    k = 91;
                    break;
                case 42:
                    k = 253;
                    break;
                case 43:
                    k = 201;
                    break;
                case 44:
                    k = 77;
                    break;
                case 45:
                    k = 113;
                    break;
                case 46:
                    k = 254;
                    break;
                case 47:
                    k = 236;
                    break;
                case 48:
                    k = 49;
                    break;
                case 49:
                    k = 248;
                    break;
                case 50:
                    k = 147;
                    break;
                case 51:
                    k = 151;
                    break;
                case 52:
                    k = 195;
                    break;
                case 53:
                    k = 188;
                    break;
                case 54:
                    k = 35;
                    break;
                case 55:
                    k = 220;
                    break;
                case 56:
                    k = 53;
                    break;
                case 57:
                    k = 88;
                    break;
                case 58:
                    k = 38;
                    break;
                case 59:
                    k = 62;
                    break;
                case 60:
                    k = 87;
                    break;
                case 61:
                    k = 33;
                    break;
                case 62:
                    k = 223;
                    break;
                case 63:
                    k = 121;
                    break;
                case 64:
                    k = 105;
                    break;
                case 65:
                    k = 68;
                    break;
                case 66:
                    k = 191;
                    break;
                case 67:
                    k = 124;
                    break;
                case 68:
                    k = 245;
                    break;
                case 69:
                    k = 78;
                    break;
                case 70:
                    k = 104;
                    break;
                case 71:
                    k = 80;
                    break;
                case 72:
                    k = 110;
                    break;
                case 73:
                    k = 3;
                    break;
                case 74:
                    k = 15;
                    break;
                case 75:
                    k = 132;
                    break;
                case 76:
                    k = 123;
                    break;
                case 77:
                    k = 13;
                    break;
                case 78:
                    k = 158;
                    break;
                case 79:
                    k = 8;
                    break;
                case 80:
                    k = 122;
                    break;
                case 81:
                    k = 247;
                    break;
                case 82:
                    k = 27;
                    break;
                case 83:
                    k = 29;
                    break;
                case 84:
                    k = 159;
                    break;
                case 85:
                    k = 221;
                    break;
                case 86:
                    k = 23;
                    break;
                case 87:
                    k = 194;
                    break;
                case 88:
                    k = 133;
                    break;
                case 89:
                    k = 60;
                    break;
                case 90:
                    k = 52;
                    break;
                case 91:
                    k = 109;
                    break;
                case 92:
                    k = 251;
                    break;
                case 93:
                    k = 71;
                    break;
                case 94:
                    k = 22;
                    break;
                case 95:
                    k = 179;
                    break;
                case 96:
                    k = 252;
                    break;
                case 97:
                    k = 231;
                    break;
                case 98:
                    k = 210;
                    break;
                case 99:
                    k = 125;
                    break;
                case 100:
                    k = 155;
                    break;
                case 101:
                    k = 98;
                    break;
                case 102:
                    k = 249;
                    break;
                case 103:
                    k = 241;
                    break;
                case 104:
                    k = 175;
                    break;
                case 105:
                    k = 92;
                    break;
                case 106:
                    k = 106;
                    break;
                case 107:
                    k = 138;
                    break;
                case 108:
                    k = 167;
                    break;
                case 109:
                    k = 187;
                    break;
                case 110:
                    k = 162;
                    break;
                case 111:
                    k = 168;
                    break;
                case 112:
                    k = 225;
                    break;
                case 113:
                    k = 45;
                    break;
                case 114:
                    k = 1;
                    break;
                case 115:
                    k = 111;
                    break;
                case 116:
                    k = 144;
                    break;
                case 117:
                    k = 204;
                    break;
                case 118:
                    k = 89;
                    break;
                case 119:
                    k = 150;
                    break;
                case 120:
                    k = 156;
                    break;
                case 121:
                    k = 255;
                    break;
                case 122:
                    k = 120;
                    break;
                case 123:
                    k = 240;
                    break;
                case 124:
                    k = 208;
                    break;
                case 125:
                    k = 134;
                    break;
                case 126:
                    k = 200;
                    break;
                case 127:
                    k = 59;
                    break;
                case 128:
                    k = 164;
                    break;
                case 129:
                    k = 219;
                    break;
                case 130:
                    k = 222;
                    break;
                case 131:
                    k = 56;
                    break;
                case 132:
                    k = 136;
                    break;
                case 133:
                    k = 79;
                    break;
                case 134:
                    k = 26;
                    break;
                case 135:
                    k = 65;
                    break;
                case 136:
                    k = 232;
                    break;
                case 137:
                    k = 11;
                    break;
                case 138:
                    k = 160;
                    break;
                case 139:
                    k = 152;
                    break;
                case 140:
                    k = 149;
                    break;
                case 141:
                    k = 10;
                    break;
                case 142:
                    k = 95;
                    break;
                case 143:
                    k = 2;
                    break;
                case 144:
                    k = 242;
                    break;
                case 145:
                    k = 82;
                    break;
                case 146:
                    k = 143;
                    break;
                case 147:
                    k = 48;
                    break;
                case 148:
                    k = 165;
                    break;
                case 149:
                    k = 118;
                    break;
                case 150:
                    k = 86;
                    break;
                case 151:
                    k = 212;
                    break;
                case 152:
                    k = 196;
                    break;
                case 153:
                    k = 169;
                    break;
                case 154:
                    k = 243;
                    break;
                case 155:
                    k = 39;
                    break;
                case 156:
                    k = 202;
                    break;
                case 157:
                    k = 226;
                    break;
                case 158:
                    k = 103;
                    break;
                case 159:
                    k = 182;
                    break;
                case 160:
                    k = 34;
                    break;
                case 161:
                    k = 46;
                    break;
                case 162:
                    k = 128;
                    break;
                case 163:
                    k = 218;
                    break;
                case 164:
                    k = 184;
                    break;
                case 165:
                    k = 101;
                    break;
                case 166:
                    k = 50;
                    break;
                case 167:
                    k = 244;
                    break;
                case 168:
                    k = 233;
                    break;
                case 169:
                    k = 70;
                    break;
                case 170:
                    k = 18;
                    break;
                case 171:
                    k = 126;
                    break;
                case 172:
                    k = 107;
                    break;
                case 173:
                    k = 112;
                    break;
                case 174:
                    k = 24;
                    break;
                case 175:
                    k = 161;
                    break;
                case 176:
                    k = 192;
                    break;
                case 177:
                    k = 96;
                    break;
                case 178:
                    k = 0;
                    break;
                case 179:
                    k = 166;
                    break;
                case 180:
                    k = 55;
                    break;
                case 181:
                    k = 36;
                    break;
                case 182:
                    k = 141;
                    break;
                case 183:
                    k = 163;
                    break;
                case 184:
                    k = 30;
                    break;
                case 185:
                    k = 44;
                    break;
                case 186:
                    k = 69;
                    break;
                case 187:
                    k = 238;
                    break;
                case 188:
                    k = 177;
                    break;
                case 189:
                    k = 127;
                    break;
                case 190:
                    k = 31;
                    break;
                case 191:
                    k = 93;
                    break;
                case 192:
                    k = 246;
                    break;
                case 193:
                    k = 84;
                    break;
                case 194:
                    k = 83;
                    break;
                case 195:
                    k = 6;
                    break;
                case 196:
                    k = 97;
                    break;
                case 197:
                    k = 116;
                    break;
                case 198:
                    k = 215;
                    break;
                case 199:
                    k = 174;
                    break;
                case 200:
                    k = 178;
                    break;
                case 201:
                    k = 81;
                    break;
                case 202:
                    k = 20;
                    break;
                case 203:
                    k = 25;
                    break;
                case 204:
                    k = 19;
                    break;
                case 205:
                    k = 7;
                    break;
                case 206:
                    k = 172;
                    break;
                case 207:
                    k = 190;
                    break;
                case 208:
                    k = 216;
                    break;
                case 209:
                    k = 135;
                    break;
                case 210:
                    k = 41;
                    break;
                case 211:
                    k = 181;
                    break;
                case 212:
                    k = 185;
                    break;
                case 213:
                    k = 28;
                    break;
                case 214:
                    k = 224;
                    break;
                case 215:
                    k = 207;
                    break;
                case 216:
                    k = 146;
                    break;
                case 217:
                    k = 213;
                    break;
                case 218:
                    k = 9;
                    break;
                case 219:
                    k = 183;
                    break;
                case 220:
                    k = 58;
                    break;
                case 221:
                    k = 137;
                    break;
                case 222:
                    k = 250;
                    break;
                case 223:
                    k = 206;
                    break;
                case 224:
                    k = 235;
                    break;
                case 225:
                    k = 14;
                    break;
                case 226:
                    k = 12;
                    break;
                case 227:
                    k = 90;
                    break;
                case 228:
                    k = 211;
                    break;
                case 229:
                    k = 67;
                    break;
                case 230:
                    k = 85;
                    break;
                case 231:
                    k = 114;
                    break;
                case 232:
                    k = 54;
                    break;
                case 233:
                    k = 108;
                    break;
                case 234:
                    k = 142;
                    break;
                case 235:
                    k = 4;
                    break;
                case 236:
                    k = 209;
                    break;
                case 237:
                    k = 140;
                    break;
                case 238:
                    k = 131;
                    break;
                case 239:
                    k = 180;
                    break;
                case 240:
                    k = 214;
                    break;
                case 241:
                    k = 189;
                    break;
                case 242:
                    k = 74;
                    break;
                case 243:
                    k = 153;
                    break;
                case 244:
                    k = 51;
                    break;
                case 245:
                    k = 37;
                    break;
                case 246:
                    k = 230;
                    break;
                case 247:
                    k = 17;
                    break;
                case 248:
                    k = 117;
                    break;
                case 249:
                    k = 227;
                    break;
                case 250:
                    k = 203;
                    break;
                case 251:
                    k = 75;
                    break;
                case 252:
                    k = 228;
                    break;
                case 253:
                    k = 99;
                    break;
                case 254:
                    k = 61;
                    break;
                default:
                    k = 199;
                    break;
            }
            int evenKey = (seed & 0xff) - k;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xFFFF) >>> 8) - k;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                int m = i % 2;
                char c = chars[i];
                if (m == 0) {
                    chars[i] = (char) (c ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (c ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            decodedStrings[slot] = new String(chars).intern();
        }
        return decodedStrings[slot];
    }
}
