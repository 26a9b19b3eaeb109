package com.soldanor.session;

/** Opaque switch of the packed code: there is no current flow state (callers expect null). */
final class FlowState {

    private FlowState() {
    }

    static String current() {
        return null;
    }
}
