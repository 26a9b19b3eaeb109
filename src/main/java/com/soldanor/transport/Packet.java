package com.soldanor.transport;

/** A packet queued on a session's transport (transport.config.SessionListener.enqueue). */
public interface Packet {
}
