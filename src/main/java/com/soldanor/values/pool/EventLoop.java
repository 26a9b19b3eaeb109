package com.soldanor.values.pool;

/** A source of per-task times of a pool, handed to the collectors added to it. */
public interface EventLoop {

    void addCollector(QueueCollector collector);
}
