package com.soldanor.data;

/** Writes to a client channel; handed out by transport.config.ChannelContext.getWriter(). */
public interface ChannelWriter {
}
