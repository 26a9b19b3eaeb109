package com.soldanor.access.errors;

import com.soldanor.request.errors.RequestFormatException;

/** Request values that do not pass validation. */
public class ValidationException extends RequestFormatException {

    public ValidationException(String msg) {
        super(msg);
    }
}
