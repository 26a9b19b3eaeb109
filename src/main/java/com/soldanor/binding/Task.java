package com.soldanor.binding;

/**
 * Action taking no arguments.
 *
 */
interface Task {
    
    /**
     * Declares no checked exceptions, so a failure must surface as an unchecked throwable.
     */
    public void run();

}
