package com.soldanor.registry;

import java.util.ArrayList;

/**
 * The registry's record of one service class: its stage, the thread building it, the
 * session it belongs to, the subscriptions waiting, and the instance or the error.
 * Guarded by its own monitor.
 */
class InstanceHolder {

    State state = State.empty;

    Thread owner;

    String invoker;

    final Session session;

    ArrayList<Subscription> subscriptions;

    SharedService instance;

    Environment error;

    int reentrancy;

    InstanceHolder(Session session) {
        this.session = session;
    }

    /** Asserts that the fields agree with the stage. */
    void checkInvariants() {
        assert reentrancy >= 0;
        switch (state) {
            case empty:
                assert instance == null && error == null;
                break;
            case started:
                assert instance != null && error == null;
                break;
            case partial:
                assert (instance != null) != (error != null);
                break;
            default:
                assert (instance != null) != (error != null) && subscriptions == null && owner == null;
                break;
        }
    }
}
