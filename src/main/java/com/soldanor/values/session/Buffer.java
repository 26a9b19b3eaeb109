package com.soldanor.values.session;

import java.util.concurrent.LinkedBlockingQueue;

/** The task queue of a concurrent pool, holding at most {@code size} tasks (null: no bound). */
public class Buffer extends LinkedBlockingQueue<Task> {
    public Buffer(Long size) {
        super(size == null ? Integer.MAX_VALUE : (int) Math.min(size, Integer.MAX_VALUE));
    }
}
