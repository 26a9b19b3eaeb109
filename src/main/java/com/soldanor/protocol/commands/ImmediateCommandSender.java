/*
 * Sends session callbacks out at once as comma-separated commands through the inherited send, with
 * no queueing. onFlag picks a failure status and passes it to onErrorDetail, which falls back to
 * onFailure when no code is given. onStatus sends a status line or just the bare prefix. Notice,
 * data and close events do nothing, and CommandQueue's flag decides whether the fallback sends
 * also run after the first one.
 */
package com.soldanor.protocol.commands;

import com.soldanor.api.FailureStatus;
import com.soldanor.transport.config.ChannelContext;
import com.soldanor.protocol.Session;
import com.soldanor.d.session.SessionCallbacks;
import com.soldanor.buffer.Payload;
import com.soldanor.p.text.Item;

public class ImmediateCommandSender extends CommandSender implements SessionCallbacks {

    /**
     * Only a solicited sender can report RECOVERABLE from onFlag.
     */
    private final boolean solicited;
    /**
     * Fixed at construction and returned as isClosed.
     */
    private final boolean streaming;
    
    
    public ImmediateCommandSender(Session session, boolean solicited, boolean streaming) {
        super(session);
        
        this.solicited = solicited;
        this.streaming = streaming;
    }


    @Override
    public void onNotice(ChannelContext notice) {
        
    }


    @Override
    public void onData(Payload data, String encoding) {
        
    }


    @Override
    public boolean isOpen() {
        return true;
    }


    @Override
    public boolean isClosed() {
        return streaming;
    }


    @Override
    public void onStatus(String status) {
        int flag = CommandQueue.getFlag();
        
        // A non-null status is sent after a comma, and with flag 0 that ends the call, so a null
        // status sends only the prefix through sendPlain.
        if (status != null) {
            send(statusPrefix + "," + status);
            if (flag == 0) return; 
        }
        
        sendPlain(statusPrefix);
    }


    @Override
    public void onClose() {
        
    }


    @Override
    public void onFailure(FailureStatus status, String message) {
        
        send(failurePrefix + "," + status.code + "," + Item.escape(message));
    }


    @Override
    public void onErrorDetail(String code, FailureStatus status, String message) {
        int flag = CommandQueue.getFlag();
        
        // With a code, the error line carries the code, the status code and the escaped message.
        // Without a code, or when the flag is nonzero, onFailure also sends the plain failure
        // line.
        if (code != null) {
            send(errorPrefix + "," + code + "," + status.code + "," + Item.escape(message));
            if (flag == 0) return; 
        }
        
        onFailure(status, message);
    }


    @Override
    public void onFlag(String flag, boolean isSet) {
        int probe = CommandQueue.probeFlag();

        FailureStatus status;
        
        // RECOVERABLE needs isSet, solicited and a zero flag (probe 18); e.g. isSet=true with
        // solicited=false gives DEFAULT.
        if (isSet && solicited) {
            status = FailureStatus.RECOVERABLE;
            if (probe == 0) status = FailureStatus.DEFAULT;
        } else {
            status = FailureStatus.DEFAULT;
        }
        
        // The flag name becomes the error code, so a null flag name goes on to onFailure.
        onErrorDetail(flag, status, status.message);
    }

}
