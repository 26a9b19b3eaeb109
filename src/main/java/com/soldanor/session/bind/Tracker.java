package com.soldanor.session.bind;

/** The tracker of a session controller's stream. */
class Tracker {

    final SessionController owner;

    private Tracker(SessionController owner) {
        this.owner = owner;
    }

    static Tracker create(Class<Tracker> type, SessionController owner) {
        return new Tracker(owner);
    }
}
