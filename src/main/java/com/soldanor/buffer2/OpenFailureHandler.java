package com.soldanor.buffer2;

import com.soldanor.values.async.Callback;

/** Logs that an unordered client message was refused or failed in the metadata adapter. */
class OpenFailureHandler extends Callback {

    final SessionOpener opener;

    OpenFailureHandler(SessionOpener opener, TableRequest answer) {
        super(answer);
        this.opener = opener;
    }

    @Override
    public void handle(Object failure) {
        opener.request.logger.info("Unordered message not delivered (" + getSource() + "): " + ((Exception) failure).getMessage());
    }
}
