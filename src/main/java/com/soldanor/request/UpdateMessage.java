package com.soldanor.request;

/** An update sent through transport.config.RequestHandler.sendUpdate. */
public interface UpdateMessage {
}
