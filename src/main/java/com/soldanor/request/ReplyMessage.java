package com.soldanor.request;

/** A reply to a subscription request, handled by transport.config.RequestHandler.handleReply. */
public interface ReplyMessage {
}
