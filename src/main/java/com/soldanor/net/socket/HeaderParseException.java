package com.soldanor.net.socket;

/** A PROXY-protocol header that does not follow the protocol. */
public class HeaderParseException extends Exception {

    public HeaderParseException(String message) {
        super(message);
    }

    public HeaderParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
