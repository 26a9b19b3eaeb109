package com.soldanor.data.session;

/** Options a channel is created with (transport.config.ChannelContext.createChannel). */
public interface SessionOptions {
}
