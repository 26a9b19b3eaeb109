/*
 * Receives a SessionEvent when a session opens and when it closes.
 */
package com.soldanor.values.session;

public interface ResultCallback {
 void onOpened(SessionEvent paramSessionEvent);
 void onClosed(SessionEvent paramSessionEvent); }
