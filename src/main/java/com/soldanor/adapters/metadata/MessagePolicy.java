package com.soldanor.adapters.metadata;

import com.soldanor.interfaces.metadata.CreditsException;
import com.soldanor.interfaces.metadata.MetadataProvider;
import com.soldanor.interfaces.metadata.NotificationException;

/** How the messages of one session's user reach the metadata adapter of its adapter set. */
public class MessagePolicy {

    private final String user;
    private final MetadataProvider provider;

    public MessagePolicy(String user, MetadataProvider provider) {
        this.user = user;
        this.provider = provider;
    }

    /**
     * Hands a message of the session to the metadata adapter; the callback learns whether it was
     * taken, refused or failed. Throws if the adapter itself broke.
     */
    public void send(String sessionId, String sequence, String body, MessageListener callback) throws AdapterException {
        if (provider == null) {
            throw new AdapterRejectedException("No metadata adapter for the messages of session " + sessionId);
        }
        try {
            provider.notifyUserMessage(user, sessionId, body);
        } catch (CreditsException e) {
            callback.refused(e.getClientErrorCode(), e.getClientErrorMsg());
            return;
        } catch (NotificationException e) {
            callback.failed(e);
            return;
        } catch (RuntimeException e) {
            throw new AdapterException("Metadata adapter failure on a message of sequence " + sequence, e);
        }
        callback.done();
    }
}
