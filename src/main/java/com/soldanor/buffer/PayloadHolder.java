/*
 * Holds one Payload as a CompletableResult whose isComplete always returns false, so completion
 * shows only through the finished flag.
 */
package com.soldanor.buffer;

public class PayloadHolder extends CompletableResult {
    private Payload payload;

    public PayloadHolder(Payload payload) {
        this.payload = payload;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    public Payload getPayload() {
        return this.payload;
    }
}
