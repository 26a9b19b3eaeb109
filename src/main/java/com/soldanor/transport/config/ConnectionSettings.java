/*
 * Read-only connection parameters (address, port, retry count, credentials, security flag and a
 * listener Task), with copy() and copyOf turning any implementation into an
 * ImmutableConnectionSettings.
 */
package com.soldanor.transport.config;

import com.soldanor.values.Snapshot;

import java.net.InetAddress;

public interface ConnectionSettings {
   InetAddress getAddress();

   int getPort();

   int getRetryCount();

   Snapshot getCredentials();

   boolean isSecure();

   Task getListener();

   /**
    * The copy reads each getter once at this moment, so later changes in a mutable source do not
    * reach it.
    */
   static ConnectionSettings copyOf(final ConnectionSettings instance) {
      return new ImmutableConnectionSettings(instance);
   }

   default ConnectionSettings copy() {
      return copyOf(this);
   }
}
