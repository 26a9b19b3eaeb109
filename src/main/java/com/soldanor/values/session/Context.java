package com.soldanor.values.session;

/** The context of the thread a task runs in: a pool thread has its own, any other thread a fresh one. */
public class Context {
}
