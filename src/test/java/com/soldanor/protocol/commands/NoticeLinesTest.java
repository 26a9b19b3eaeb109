package com.soldanor.protocol.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.soldanor.api.FailureStatus;
import com.soldanor.d.session.StreamSource;

class NoticeLinesTest {

    @Test
    void asyncAnswersAreSentInSlotOrder() {
        List<String> lines = new ArrayList<>();
        StreamSource queue = new CommandQueue(lines::add, true, false, 3);
        queue.getListener(2).onFlag("7", true);
        queue.getListener(0).onStatus("ok");
        assertFalse(queue.isReady());
        queue.getListener(1).onFailure(FailureStatus.DEFAULT, "bad,input");
        assertTrue(queue.isReady());
        assertEquals(List.of(), lines);
        queue.close();
        assertEquals(List.of("STATUS,ok", "FAIL,0,bad%2Cinput", "ERROR,7,1,retry"), lines);
    }

    @Test
    void recoveryNoticeDependsOnTrust() {
        List<String> lines = new ArrayList<>();
        new ClientCommandSender(lines::add, true).onRecoveryChange(true);
        new ClientCommandSender(lines::add, false).onRecoveryChange(true);
        assertEquals(List.of("CONN,1recoverable", "CONN,0closed"), lines);
    }
}
