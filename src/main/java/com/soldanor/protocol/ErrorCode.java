package com.soldanor.protocol;

/** Why a subscription is refused, with the number the client is sent. */
public enum ErrorCode {
    INVALID_ITEMS(21),
    SCHEMA_ITEMS_ERROR(22),
    INVALID_SCHEMA(23),
    MODE_NOT_ALLOWED(24),
    SELECTOR_NOT_ALLOWED(25),
    ITEM_FREQUENCY_LIMITED(26),
    DISPATCH_FREQUENCY_LIMITED(27),
    RAW_MODE_REFUSED(29),
    KEY_FIELD_MISSING(23),
    COMMAND_FIELD_MISSING(23);

    public final int code;

    ErrorCode(int code) {
        this.code = code;
    }
}
