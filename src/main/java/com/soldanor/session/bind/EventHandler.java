package com.soldanor.session.bind;

/** The event handler of a session controller. */
public class EventHandler {

    final SessionController owner;

    private EventHandler(SessionController owner) {
        this.owner = owner;
    }

    static EventHandler create(Class<EventHandler> type, SessionController owner) {
        return new EventHandler(owner);
    }
}
