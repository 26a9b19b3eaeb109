package com.soldanor.buffer2;

import com.soldanor.adapters.metadata.AdapterException;
import com.soldanor.protocol.ClientRequest;
import com.soldanor.values.session.Task;

/**
 * Sends one client message of a sequence on the metadata adapter's pool; once answered, its
 * {@link SubscriptionTask} sends the next one waiting in the sequence.
 */
class UpdateTarget implements Task {

    final SequencedRequestSender ownerRef;
    final ClientRequest request;
    final RequestState state;
    final boolean urgent;
    final String label;

    UpdateTarget(SequencedRequestSender ownerRef, ClientRequest request, RequestState state, boolean urgent, String label) {
        this.ownerRef = ownerRef;
        this.request = request;
        this.state = state;
        this.urgent = urgent;
        this.label = label;
    }

    static RequestState getItemKey(UpdateTarget target) {
        return target.state;
    }

    @Override
    public void start() {
        try {
            TableRequest answer = SequencedRequestSender.accessSendRequest(ownerRef, request, urgent, label);
            answer.addReplyListener(new SubscriptionTask(this, answer));
        } catch (AdapterException | RuntimeException e) {
            SequencedRequestSender.accessSendError(ownerRef, state, e);
        }
    }
}
