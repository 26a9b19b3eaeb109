/*
 * Forwards a client request to the owner's scheduler by dispatching only the id taken from the
 * request's payload, not the request object itself.
 */
package com.soldanor.buffer2;

import com.soldanor.requests.ClientRequest;

class DeliveryTask implements Runnable
{
    final ClientRequest request;
    final TableManager owner;

    DeliveryTask(final TableManager owner, final ClientRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        TableManager.getScheduler(this.owner).dispatch(this.request.getPayload().getId());
    }
}
