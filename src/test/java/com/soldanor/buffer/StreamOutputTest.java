/*
 * Tests two paths of the buffer package: a 40000-byte payload framed in chunks whose headers are
 * parsed back and whose bodies rejoin into the input, and a Transport that, under a 100 ms send
 * interval loaded from a temporary config, writes the first frame at once and keeps only the
 * newest frame while that write is pending.
 */
package com.soldanor.buffer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.soldanor.init.Config;

class StreamOutputTest {

    @Test
    void largePayloadIsFramedInChunksThatReassemble() throws Exception {
        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        ChunkedPayload payload = new ChunkedPayload(data, data.length, true, 1024);
        byte[] framed = payload.assemble();
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        List<Integer> firstBytes = new ArrayList<>();
        for (int pos = 0; pos < framed.length; ) {
            firstBytes.add(framed[pos] & 0xFF);
            // The low seven bits of the second byte give the length; 126 means a 16-bit big-endian
            // length follows, making the header four bytes.
            int len = framed[pos + 1] & 0x7F;
            int hdr = 2;
            if (len == 126) {
                len = ((framed[pos + 2] & 0xFF) << 8) | (framed[pos + 3] & 0xFF);
                hdr = 4;
            }
            assertEquals(true, len <= Payload.defaultChunkSize());
            joined.write(framed, pos + hdr, len);
            pos += hdr + len;
        }
        // Exactly three frames are expected, and only the last one's first byte has its top bit
        // set.
        assertEquals(List.of(0x01, 0x00, 0x80), firstBytes);
        assertArrayEquals(data, joined.toByteArray());
    }

    @Test
    void throttledWritesKeepOnlyTheNewestPendingFrame() throws Exception {
        File conf = File.createTempFile("stream", ".conf");
        Files.writeString(conf.toPath(), Transport.SEND_INTERVAL_SETTING + "=100\n");
        Config.load(conf);
        List<String> written = new ArrayList<>();
        List<SendCallback> callbacks = new ArrayList<>();
        Transport transport = new Transport((h, hl, p, pl, cb, immediate, closing) -> {
            synchronized (written) {
                written.add(new String(p, 0, pl));
                callbacks.add(cb);
                written.notifyAll();
            }
        });
        transport.send("a".getBytes());
        transport.send("b".getBytes());
        transport.send("c".getBytes());
        assertEquals(List.of("a"), written);
        // Completing the first write lets the pending frame go; "b" was replaced by "c", so only
        // "c" follows.
        callbacks.get(0).done();
        synchronized (written) {
            long end = System.currentTimeMillis() + 2000;
            while (written.size() < 2 && System.currentTimeMillis() < end) {
                written.wait(100);
            }
        }
        assertEquals(List.of("a", "c"), written);
        // Loading an empty config afterwards keeps the send interval from reaching other tests.
        Config.load(Files.createTempFile("empty", ".conf").toFile());
    }
}
