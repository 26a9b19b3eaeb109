package com.soldanor.d.session;

/** Listens to the subscriptions of a session (transport.config.RequestHandler.getResult()). */
public interface SubscriptionListener {
}
