/*
 * Declares what a channel offers callers: a writer, five state flags, a command sink, several
 * operations that return a Request, a shared empty TextBuffer, and a factory that builds a
 * RequestHandler for a SessionService.
 */
package com.soldanor.transport.config;

import com.soldanor.data.ChannelWriter;
import com.soldanor.data.session.SessionOptions;
import com.soldanor.query.Settings;
import com.soldanor.transport.Context;
import com.soldanor.transport.Request;
import com.soldanor.buffer2.SessionService;
import com.soldanor.values.text.TextBuffer;

public interface ChannelContext {
   /**
    * As an interface field it is implicitly public static final, so every implementer and caller
    * sees this one instance.
    */
   TextBuffer EMPTY = new TextBuffer();

   ChannelWriter getWriter();

   boolean isBusy();

   boolean isClosing();

   boolean isPaused();

   boolean isEncrypted();

   boolean isOpen();

   Context getCommandSink();

   Request setRate(float rate);

   Request getPolicy();

   Request withTimeout(long timeout, boolean flag);

   TextBuffer getBuffer();

   RequestHandler createHandler(SessionService service);

   Request createChannel(Settings settings, SessionOptions options);
}
