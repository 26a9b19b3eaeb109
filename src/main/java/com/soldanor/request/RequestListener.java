package com.soldanor.request;

/** Listens to a subscription request's table (transport.config.RequestHandler.registerListener/addItem). */
public interface RequestListener {
}
