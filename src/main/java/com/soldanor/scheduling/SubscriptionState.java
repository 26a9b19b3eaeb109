package com.soldanor.scheduling;

import com.soldanor.values.flow.Joint;
import com.soldanor.values.flow.Output;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The output of a pool: the counts its {@link SubscriptionHandler} reports (threads and permits,
 * active runs, changes), added also into the outputs this one is joined to, the parent's first.
 */
public final class SubscriptionState implements Output {
    final AtomicInteger capacity = new AtomicInteger();
    final AtomicInteger active = new AtomicInteger();
    final AtomicInteger changes = new AtomicInteger();
    volatile long refreshed;
    volatile boolean ended;
    /** The period the counts are sampled at; null when not sampled. */
    final Long period;
    private final List<Output> targets = new CopyOnWriteArrayList<>();

    SubscriptionState(Collection<Output> store, Output parent) {
        this(store, null, parent);
    }

    SubscriptionState(Collection<Output> store, Long period, Output parent) {
        this.period = period;
        if (parent != null)
            targets.add(parent);
        store.add(this);
    }

    SubscriptionHandler createHandler() {
        return new SubscriptionHandler(this);
    }

    @Override
    public void join(Output output) {
        targets.add(output);
    }

    @Override
    public void join(Joint joint) {
        joint.join(this);
    }

    void each(Consumer<SubscriptionState> update) {
        update.accept(this);
        for (Output target : targets)
            if (target instanceof SubscriptionState)
                ((SubscriptionState) target).each(update);
    }
}
