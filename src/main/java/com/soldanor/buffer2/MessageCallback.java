/*
 * Turns what the metadata adapter reports for a client message into the completion of its pending
 * TableRequest answer: acceptance sets a null result, while a refusal or a failure is logged and
 * set as the answer's failure.
 */
package com.soldanor.buffer2;

import com.soldanor.adapters.metadata.MessageListener;
import com.soldanor.connection.Logger;
import com.soldanor.core.ServiceException;
import com.soldanor.metadata.bridge.MetadataException;

/** Completes the pending answer of a client message with what the metadata adapter did with it. */
class MessageCallback implements MessageListener {

    final SequencedRequestSender owner;
    final TableRequest answer;
    final Logger logger;

    MessageCallback(SequencedRequestSender owner, TableRequest answer, Logger logger) {
        this.owner = owner;
        this.answer = answer;
        this.logger = logger;
    }

    @Override
    public void done() {
        // A null result marks plain acceptance; the message has no reply value.
        answer.setResult(null);
    }

    @Override
    public void refused(int code, String message) {
        logger.info("Message refused by the metadata adapter (" + answer + "): " + code + " " + message);
        // The adapter's code and message are kept in the ServiceException, so whoever reads the
        // answer's failure sees the refusal reason.
        answer.setFailure(new ServiceException(code, message));
    }

    @Override
    public void failed(Exception cause) {
        logger.warn("Message not handled by the metadata adapter (" + answer + "): " + cause);
        // An unexpected adapter error is wrapped in a MetadataException, which keeps it apart from
        // a refusal.
        answer.setFailure(new MetadataException(cause));
    }
}
