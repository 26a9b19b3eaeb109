package com.soldanor.registry;

/**
 * Thrown by a service constructor when the service is already being built elsewhere: the
 * caller joins that construction instead.
 */
public class RetryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RetryException() {
        super();
    }
}
