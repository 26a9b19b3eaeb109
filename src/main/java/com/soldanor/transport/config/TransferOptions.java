/*
 * Three transfer flags (compressed, encrypted, checked), with copy() and copyOf freezing them into
 * an ImmutableTransferOptions.
 */
package com.soldanor.transport.config;

public interface TransferOptions {
   boolean isCompressed();

   boolean isEncrypted();

   boolean isChecked();

   static TransferOptions copyOf(final TransferOptions instance) {
      return new ImmutableTransferOptions(instance);
   }

   default TransferOptions copy() {
      return copyOf(this);
   }
}
