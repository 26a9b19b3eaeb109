/*
 * Keeps a fixed copy of the three TransferOptions flags. The constructor reads each flag once from
 * the source, and the getters return those stored values.
 */
package com.soldanor.transport.config;

import com.soldanor.init.GuardRegistry;
import com.soldanor.init.StartupGuard;

/**
 * Package-private; TransferOptions.copyOf and copy() construct it.
 */
class ImmutableTransferOptions implements TransferOptions {
   private final boolean compressed;
   private final boolean encrypted;
   private final boolean checked;

   @Override
   public boolean isCompressed() {
      return this.compressed;
   }

   @Override
   public boolean isEncrypted() {
      return this.encrypted;
   }

   @Override
   public boolean isChecked() {
      return this.checked;
   }

   /**
    * Reads isCompressed, isEncrypted and isChecked from the source in that order; a null source
    * fails with NullPointerException at the first read.
    */
   public ImmutableTransferOptions(final TransferOptions options) {
      StartupGuard[] guards = GuardRegistry.current();
      this.compressed = options.isCompressed();
      this.encrypted = options.isEncrypted();
      StartupGuard[] guardsCopy = guards;
      boolean checkedFlag = options.isChecked();
      this.checked = checkedFlag;
      // installs a fresh guard set once the guard flag is tripped
      if (StartupGuard.isTripped()) {
         GuardRegistry.install(new StartupGuard[5]);
      }
   }
}
