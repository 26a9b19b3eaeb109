package com.soldanor.values.session;

/** A thread that carries its own {@link Context}. */
public class ContextThread extends Thread {
    private final Context context = new Context();

    public ContextThread(ThreadGroup group, Runnable body, String name) {
        super(group, body, name);
    }

    public Context context() {
        return context;
    }
}
