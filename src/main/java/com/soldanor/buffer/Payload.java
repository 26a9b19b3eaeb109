package com.soldanor.buffer;

import com.soldanor.init.Config;
import com.soldanor.init.Logger;

/**
 * A block of outgoing bytes; the chunk size of large payloads is configured.
 */
public abstract class Payload {

    /** Setting of the size at which a large payload is cut into chunks. */
    public static final String CHUNK_SIZE_SETTING = "stream.chunk.size";

    private static final Logger log = Logger.getLogger("com.soldanor.buffer.Payload");

    public static int defaultChunkSize() {
        return Config.getInt(CHUNK_SIZE_SETTING, 16384);
    }

    /** Debug line of a frame header and its payload length. */
    public static void logBytes(String tag, byte[] header, byte[] data, int len) {
        if (log.isDebugEnabled()) {
            log.debug(tag + " header " + java.util.Arrays.toString(header) + ", " + len + " of " + data.length + " bytes");
        }
    }
}
