/*
 * Holds ScenarioSession constants for five request states (ACK, PENDING, FAILED, CLOSED, DONE) and
 * two static tests on a SessionEngine's status code.
 */
package com.soldanor.transport.config;

import com.soldanor.request.RequestState;
import com.soldanor.transport.buffer2.FilterSupport;
import com.soldanor.buffer2.ScenarioSession;
import com.soldanor.buffer2.SessionEngine;

public class StateFilters extends FilterSupport {
   public static final ScenarioSession ACK_STATE = new ScenarioSession(RequestState.ACK);
   public static final ScenarioSession PENDING_STATE = new ScenarioSession(RequestState.PENDING);
   public static final ScenarioSession FAILED_STATE = new ScenarioSession(RequestState.FAILED);
   public static final ScenarioSession CLOSED_STATE = new ScenarioSession(RequestState.CLOSED);
   public static final ScenarioSession DONE_STATE = new ScenarioSession(RequestState.DONE);

   /**
    * Returns true for NEW, ACK, PENDING or FAILED, and false for CLOSED, DONE or any other code;
    * an engine at PENDING gives true. A null engine throws NullPointerException.
    */
   public static boolean isFinal(SessionEngine engine) {
      return engine.status.code == RequestState.NEW
         || engine.status.code == RequestState.ACK
         || engine.status.code == RequestState.PENDING
         || engine.status.code == RequestState.FAILED;
   }

   /**
    * True for every code except ACK and PENDING. So NEW and FAILED pass both this test and
    * isFinal, while ACK and PENDING pass only isFinal.
    */
   public static boolean isActive(SessionEngine engine) {
      return engine.status.code != RequestState.ACK && engine.status.code != RequestState.PENDING;
   }
}
