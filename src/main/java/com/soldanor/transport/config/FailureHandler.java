/*
 * Callback for status codes, open events and I/O or other failures on a connection.
 */
package com.soldanor.transport.config;

import java.io.IOException;

public interface FailureHandler {
   void setStatus(int status, boolean flag);

   void handleCode(int code);

   void onOpen();

   boolean isActive();

   void finish();

   /**
    * Calls onOpen first, and then calls finish only if isActive reports true; the check comes
    * after onOpen, so onOpen can change its answer.
    */
   default void finishAll() {
      this.onOpen();
      if (this.isActive()) {
         this.finish();
      }
   }

   void onIoFailure(IOException error);

   void onFailure(Throwable cause);
}
