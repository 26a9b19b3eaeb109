package com.soldanor.buffer2;

import com.soldanor.values.async.Callback;

/** Logs that an unordered client message was taken by the metadata adapter. */
class OpenSuccessHandler extends Callback {

    final SessionOpener opener;

    OpenSuccessHandler(SessionOpener opener, TableRequest answer) {
        super(answer);
        this.opener = opener;
    }

    @Override
    public void handle(Object reply) {
        if (opener.request.logger.isDebugEnabled()) {
            opener.request.logger.debug("Unordered message delivered (" + getSource() + ")");
        }
    }
}
