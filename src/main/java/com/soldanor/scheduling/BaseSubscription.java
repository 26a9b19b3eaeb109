/*
 * Builds a subscription state from the context store and the parent output, creates a handler from
 * it, and turns lifecycle hooks into handler calls. Each hook does nothing when the handler is
 * null. Otherwise it checks the inherited subscribed, stopped and keys fields before calling the
 * handler. A positive depth is required before any depth-dependent call. When TaskQueue.getKeys()
 * is non-null, several hooks return right after their first handler call.
 */
package com.soldanor.scheduling;

import com.soldanor.values.session.InitContext;
import com.soldanor.values.session.TransportBase;
import com.soldanor.values.flow.Output;

public abstract class BaseSubscription extends TransportBase {

    private final SubscriptionState state;
    private final SubscriptionHandler handler;
    private final int depth;

    /**
     * The super call runs first, so getParentOutput() is ready when the state is built. A null
     * subscriptionPeriod picks the state constructor that takes no period.
     */
    protected BaseSubscription(InitContext context, int depth, Long subscriptionPeriod, Integer permitCount, Long resetPeriod) {
        super(context, permitCount, resetPeriod);
        if (subscriptionPeriod == null) {
            this.state = new SubscriptionState(context.store, super.getParentOutput());
            this.handler = state.createHandler();
            this.depth = depth;
        } else {
            this.state = new SubscriptionState(context.store, subscriptionPeriod, super.getParentOutput());
            this.handler = state.createHandler();
            this.depth = depth;
        }
    }

    @Override
    public Output getOutput() {
        // Callers get the subscription state as output, not the parent output.
        return state;
    }

    protected void onActivate() {
        if (handler != null) {
            handler.activate();
        }
        
    }

    protected void onDeactivate() {
        if (handler != null) {
            handler.deactivate();
        }
    }

    protected void onUnsubscribe() {
        if (handler != null) {
            // This guard holds unless both subscribed and stopped are true.
            if (!subscribed || !stopped) {
                handler.deactivate();
            }
        }
    }

    protected void onSubscribeChange() {
        if (handler != null) {
            if (!subscribed || !stopped) {
                // A depth of zero or less skips change().
                if (depth > 0) {
                    handler.change();
                }
            }
        }
    }

    protected void refresh() {
        // With depth 2 and non-null keys, only refresh() runs. With depth 2 and null keys,
        // refresh() runs and then deactivate(). With depth 0, only deactivate() runs.
        boolean allNoneMode = TaskQueue.getKeys() != null;
        if (handler != null) {
            if (!subscribed || !stopped) {
                if (depth > 0) {
                    handler.refresh();
                    if (allNoneMode) {
                        return;
                    }
                }
                handler.deactivate();
            }
        }
    }

    protected void onEnd() {
        boolean allNoneMode = TaskQueue.getKeys() != null;
        if (handler != null) {
            // This is the reverse of the other hooks' guard, so deactivate() runs only when the
            // subscription is both subscribed and stopped.
            if (subscribed && stopped) {
                handler.deactivate();
                if (allNoneMode) {
                    return;
                }
            }
            if (depth > 0) {
                handler.end();
            }
        }
    }

    protected void applyIncrement() {
        if (handler != null) {
            if (!subscribed || !stopped) {
                if (depth > 0) {
                    handler.increment(depth);
                }
            }
            // This check is separate from the depth branch, so both can fire. With depth 3,
            // permitCount 5, subscribed true, stopped false and keys non-null, the handler gets
            // increment(3) and then increment(5).
            if (subscribed && keys != null) {
                handler.increment(permitCount);
            }
        }
    }

    protected void applyDecrement() {
        if (handler != null) {
            if (!subscribed || !stopped) {
                if (depth > 0) {
                    handler.decrement(depth);
                }
            }
            if (subscribed && keys != null) {
                handler.decrement(permitCount);
            }
        }
    }

    private void stopInternal() {
        boolean allNoneMode = TaskQueue.getKeys() != null;
        if (handler != null) {
            if (keys != null) {
                // The assert is checked only when assertions are enabled.
                assert stopped;
                handler.change();
                if (allNoneMode) {
                    return;
                }
            } 
            if (!stopped) {
                handler.activate();
            }
        }
    }

    private void stopAsync() {
        boolean allNoneMode = TaskQueue.getKeys() != null;
        if (handler != null) {
            if (keys != null) {
                assert stopped;
                handler.end();
                if (allNoneMode) {
                    return;
                }
            }
            if (!stopped) {
                handler.deactivate();
            }
        }
    }

    /**
     * These static wrappers let other code in the package run the private stop routines.
     */
    static void callStopInternal(BaseSubscription subscription) {
        subscription.stopInternal();
    }

    static void callStopAsync(BaseSubscription subscription) {
        subscription.stopAsync();
    }
}
