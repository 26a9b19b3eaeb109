/*
 * Groups a session's collaborators in public mutable fields, and hands out the logger of the
 * Response held in connection.
 */
package com.soldanor.session;

import com.soldanor.connection.Logger;
import com.soldanor.events.EventBus;
import com.soldanor.events.stream.StreamBuffer;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.query.Response;
import com.soldanor.query.Settings;
import com.soldanor.d.session.SessionCallbacks;
import com.soldanor.util.scheduling.Scheduler;

class SessionContext {
   public SessionCallbacks sessionStore;
   public Response connection;
   public Settings config;
   public StreamBuffer streamBuffer;
   public EventBus eventBus;
   public Scheduler scheduler;
   public RequestInfo transport;
   
   /**
    * The private constructor stops other classes from creating instances directly.
    */
   private SessionContext() { }
   
   /**
    * Reads the logger through connection each call, so a null connection throws
    * NullPointerException.
    */
   public Logger getChannel() {
      return connection.getLogger();
   }
   
}
