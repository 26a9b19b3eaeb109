package com.soldanor.transport;

/** A request on a client channel, as a transport.config.ChannelContext hands it out. */
public interface Request {
}
