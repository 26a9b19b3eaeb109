package com.soldanor.init;

public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }

    /**
     * A failure with the mark its thrower gives it; what the mark means is not told by any
     * caller yet (FileResponder always gives false), so it is not kept.
     */
    public ServerException(String message, boolean mark) {
        super(message);
    }
}
