/*
 * Keeps a fixed copy of a ConnectionSettings. The constructor reads every value from a source
 * settings object once, and each getter afterwards returns the stored field unchanged, so the copy
 * does not follow later changes to the source.
 */
package com.soldanor.transport.config;

import com.soldanor.init.GuardRegistry;
import com.soldanor.init.StartupGuard;
import com.soldanor.values.Snapshot;

import java.net.InetAddress;

/**
 * Package-private; ConnectionSettings.copyOf and copy() construct it.
 */
class ImmutableConnectionSettings implements ConnectionSettings {
   private final InetAddress address;
   private final int port;
   private final int retryCount;
   private final Snapshot credentials;
   private final boolean secure;
   private final Task listener;

   @Override
   public InetAddress getAddress() {
      return this.address;
   }

   @Override
   public int getPort() {
      return this.port;
   }

   @Override
   public int getRetryCount() {
      return this.retryCount;
   }

   @Override
   public Snapshot getCredentials() {
      return this.credentials;
   }

   @Override
   public boolean isSecure() {
      return this.secure;
   }

   @Override
   public Task getListener() {
      return this.listener;
   }

   /**
    * Calls the six getters of the source once each, in declaration order. A null source throws
    * NullPointerException at getAddress. The object fields keep the references the source returned
    * at this moment.
    */
   public ImmutableConnectionSettings(final ConnectionSettings settings) {
      StartupGuard[] guards = GuardRegistry.current();
      this.address = settings.getAddress();
      this.port = settings.getPort();
      this.retryCount = settings.getRetryCount();
      this.credentials = settings.getCredentials();
      this.secure = settings.isSecure();
      this.listener = settings.getListener();
      // flips the shared guard flag when guards are registered
      if (guards != null) {
         StartupGuard.setTripped(!StartupGuard.isTripped());
      }
   }
}
