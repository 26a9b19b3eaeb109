package com.soldanor.buffer2;

import com.soldanor.transport.Context;
import com.soldanor.util.text.NodeList;

/**
 * A packet of a PacketQueue with the time it was queued.
 */
class QueueNode extends NodeList.Node {
    final Context packet;
    final long timestamp = System.currentTimeMillis();

    QueueNode(Context packet) {
        this.packet = packet;
    }
}
