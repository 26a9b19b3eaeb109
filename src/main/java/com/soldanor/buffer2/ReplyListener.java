/*
 * Logs how a client message sent to the metadata adapter ended, once its TableRequest answer calls
 * back: a failure at info level with its message, a success only at debug level, with the key and
 * id described by the owning sender.
 */
package com.soldanor.buffer2;

import com.soldanor.connection.Logger;
import com.soldanor.values.async.Callback;

/** Logs the answer to a client message sent to the metadata adapter. */
class ReplyListener extends Callback {

    final SequencedRequestSender owner;
    final TableRequest answer;
    final Logger logger;
    final String label;
    final String key;
    final Integer id;
    final boolean urgent;

    ReplyListener(SequencedRequestSender owner, TableRequest answer, Logger logger, String label, String key,
            Integer id, boolean urgent) {
        super(answer);
        this.owner = owner;
        this.answer = answer;
        this.logger = logger;
        this.label = label;
        this.key = key;
        this.id = id;
        this.urgent = urgent;
    }

    @Override
    public void handle(Object reply) {
        // The outcome comes from the answer itself, not from the reply argument; a null failure
        // counts as success.
        Exception failure = answer.getFailure();
        if (failure != null) {
            logger.info(label + " failed for " + SequencedRequestSender.accessDescribeKey(owner, key, id) + ": " + failure.getMessage());
        } else if (logger.isDebugEnabled()) {
            // The success line is built only when debug is enabled, so no string is made for each
            // reply otherwise.
            logger.debug(label + " done for " + SequencedRequestSender.accessDescribeKey(owner, key, id));
        }
    }
}
