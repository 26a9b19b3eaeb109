/*
 * Callback interface that receives a Throwable through onError.
 */
package com.soldanor.binding;

/**
 * Error handler.
 *
 */
public interface ErrorHandler {
    
    public void onError(Throwable thr);

}
