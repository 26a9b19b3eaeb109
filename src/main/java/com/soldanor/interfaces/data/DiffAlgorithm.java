package com.soldanor.interfaces.data;

/** The algorithms a data adapter may declare for sending a field's changes as differences. */
public enum DiffAlgorithm {
    DIFF_MATCH_PATCH
}
