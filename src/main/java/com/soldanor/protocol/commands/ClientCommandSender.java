/*
 * Turns session connection, recovery and message events into outgoing text commands through the
 * inherited send, escaping free text with Item.escape. onRecoveryChange and canRetry both end in
 * onConnect. onMessage sends either the engine's own status or a NOT_AVAILABLE line. Each branch
 * reads CommandQueue's static flag: at 0 the first matching send ends the call, and when it is
 * nonzero further sends follow.
 */
package com.soldanor.protocol.commands;

import com.soldanor.api.ConnectionState;
import com.soldanor.buffer2.SessionEngine;
import com.soldanor.transport.config.StateFilters;
import com.soldanor.protocol.Session;
import com.soldanor.d.session.SessionListener;
import com.soldanor.p.text.Item;

public class ClientCommandSender extends CommandSender implements SessionListener {
    
    /**
     * Set once in the constructor. It only decides whether onRecoveryChange may pick RECOVERABLE.
     */
    private boolean trusted;
    
    public ClientCommandSender(Session session, boolean isTrusted) {
        super(session);
        
        trusted = isTrusted;
    }


    @Override
    public void onConnect(ConnectionState mode, String reason) {
        
        // The empty-string joins add nothing, so the state code and the escaped reason follow the
        // prefix directly.
        send(connectPrefix + "" + mode.code + "" + Item.escape(reason));
    }


    @Override
    public void onRecoveryChange(boolean shouldRetry) {
        int flag = CommandQueue.getFlag();
        ConnectionState mode;
        // RECOVERABLE needs a retry request, a trusted sender and a zero flag, and every other
        // case gives DEFAULT; e.g. shouldRetry=true with trusted=false resolves to DEFAULT.
        if (shouldRetry && trusted) {
            mode = ConnectionState.RECOVERABLE.resolve();
            if (flag != 0) mode = ConnectionState.DEFAULT.resolve();
        } else
            mode = ConnectionState.DEFAULT.resolve();
        // The resolved state's own message is used as the reason text.
        onConnect(mode, mode.message);
    }


    @Override
    public void onMessage(SessionEngine engine) {
        int flag = CommandQueue.getFlag();
        assert StateFilters.isActive(engine);
        // A non-final engine reports its current status, and with flag 0 that ends the call, so
        // then only final engines produce the NOT_AVAILABLE line.
        if (!StateFilters.isFinal(engine)) {
            send(messagePrefix + "" + engine.status.code + "" + Item.escape(engine.status.message));
            if (flag == 0) return;
        }
        
        send(messagePrefix + "" + ConnectionState.NOT_AVAILABLE.resolve().code + suffix);
    }
    private static final String suffix = decode("");

    
    @Override
    public boolean canRetry(ConnectionState state, String status) {
        // Whatever the inputs, this reports the state through onConnect and answers true.
        onConnect(state, status);
        return true;
    }


    // unmasks a string literal character by character
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 7) {
                case 0:
                    mask = 50;
                    break;
                case 1:
                    mask = 55;
                    break;
                case 2:
                    mask = 29;
                    break;
                case 3:
                    mask = 103;
                    break;
                case 4:
                    mask = 119;
                    break;
                case 5:
                    mask = 55;
                    break;
                default:
                    mask = 41;
                    break;
            }
            // Each char is XORed with 63 ^ a mask that cycles through seven values by n % 7, so
            // running the routine twice gives back its input; the result is interned.
            chars[n] = (char) (chars[n] ^ (63 ^ mask));
        }
        return new String(chars).intern();
    }
    
}
