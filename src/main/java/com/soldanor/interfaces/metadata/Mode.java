package com.soldanor.interfaces.metadata;

/** The subscription modes; the name is the text a request gives. */
public enum Mode {
    RAW, MERGE, DISTINCT, COMMAND
}
