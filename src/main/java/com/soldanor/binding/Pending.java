package com.soldanor.binding;

/** A call prepared now and made on {@link #resolve()}. */
interface Pending {

    Outcome resolve();
}
