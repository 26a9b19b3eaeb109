/*
 * Carries a numeric code alongside a ServerException's message, read back with getCode.
 */
package com.soldanor.buffer;

import com.soldanor.init.ServerException;

public class CodedException extends ServerException {
    private final int code;

    public CodedException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
