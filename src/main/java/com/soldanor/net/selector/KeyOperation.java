package com.soldanor.net.selector;

/** What a selection key was waiting for. */
public enum KeyOperation {
    read, write, accept, unknown, cancelled
}
