package com.soldanor.adapter.loader;

/** An adapter or adapter set could not be loaded, bound or started. */
public class LoaderException extends Exception {

    public LoaderException(String message) {
        super(message);
    }

    public LoaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
