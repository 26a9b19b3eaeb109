/*
 * Exercises how client stream settings are bounded. ItemView clamps requested values against
 * server limits, and StreamState keeps its frequency unless the fallback is usable. PacketQueue
 * rewinds its head to the packet that holds a byte position until expiry drops that history.
 * Shared services are configured once before all tests.
 */
package com.soldanor.buffer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.soldanor.registry.Session;
import com.soldanor.registry.SharedService;

import com.soldanor.transport.Context;

class StreamLimitsTest {

    @BeforeAll
    static void configureServices() {
        SharedService.configure(new Session(), com.soldanor.init.Logger.getLogger("test"));
    }

    @Test
    void clientValuesAreBoundedByTheServerLimits() {
        // A requested size of 10 is expected to come back as Settings.limits.minDelay instead of
        // the client's value.
        ItemView polling = new ItemView(new FlowControlConfig(false, false, 0, null, 10L, false, 1, 0, 0, -1, false, false));
        assertEquals(Settings.limits.minDelay, polling.getSize());
        assertTrue(polling.isValid());
        // A negative offset of -5 is expected to come back as 0 while the size 5 is kept, and this
        // configuration is reported invalid.
        ItemView resumed = new ItemView(new FlowControlConfig(true, true, -5, 5L, null, false, 0, 0, 0, -1, false, true));
        assertEquals(0, resumed.getOffset());
        assertEquals(5, resumed.getSize());
        assertFalse(resumed.isValid());
        StreamState state = new StreamState(new FrequencyLimit(2.5), polling);
        assertEquals(2.5f, state.stream.value);
        // A negative fallback frequency leaves the existing limit in place, the very same
        // instance.
        assertSame(state.stream, state.stream.withFallback(new FrequencyLimit(-1)));
    }

    @Test
    void recoveryRewindsToThePacketHoldingThePosition() {
        PacketQueue queue = new PacketQueue();
        for (int size : new int[] {10, 20, 30}) {
            Context packet = new Context(64);
            packet.init(0, 0);
            packet.write(new byte[size], 0, size);
            queue.append(packet);
        }
        // The three packets of 10, 20 and 30 bytes start at offsets 0, 10 and 30, so two advances
        // put the head on the third, at offset 30.
        queue.advance();
        queue.advance();
        assertEquals(30, queue.getHeadOffset());
        // Position 15 lies in the second packet, which covers bytes 10 to 29, so seeking rewinds
        // the head to offset 10 and a packet of 20 data bytes.
        assertTrue(queue.seekTo(15));
        assertEquals(10, queue.getHeadOffset());
        assertEquals(20, queue.peekHead().getDataSize());
        // After expiry the earlier packets are not expected to be reachable, so seeking back to
        // position 5 fails.
        queue.expire(false, new Settings(false, 0));
        assertFalse(queue.seekTo(5));
    }
}
