package com.soldanor.values.text;

/** A channel's text buffer (transport.config.ChannelContext.getBuffer(); EMPTY is the shared one). */
public class TextBuffer {
}
