package com.soldanor.diff;

import com.soldanor.connection.Logger;
import com.soldanor.dispatch.ItemContext;
import com.soldanor.interfaces.data.DiffAlgorithm;
import com.soldanor.p.text.Item;

/**
 * An algorithm that sends a field's new value as a difference from the old one. {@link #compute}
 * gives the difference only when the algorithm applies to the two values and its result is worth
 * sending.
 */
public abstract class DiffAlgorithmBase {

    private final String category;
    private final String name;
    private final DiffAlgorithm kind;
    private final int typeId;

    protected DiffAlgorithmBase(String category, String name, DiffAlgorithm kind, int typeId) {
        this.category = category;
        this.name = name;
        this.kind = kind;
        this.typeId = typeId;
    }

    public DiffAlgorithm getKind() {
        return kind;
    }

    /** The number that tells the client which algorithm made a difference. */
    public int getTypeId() {
        return typeId;
    }

    /** The difference that turns the old value into the new one, or null to send the new value. */
    public String compute(Item oldItem, Item newItem, ItemContext context, Logger logger) {
        if (!isApplicable(oldItem, newItem, context)) {
            return null;
        }
        String patch = diff(oldItem, newItem, context, logger);
        if (patch == null || !acceptsResult(patch, newItem)) {
            return null;
        }
        return patch;
    }

    /** True when a difference can be applied back to get the value. */
    public abstract boolean isReversible();

    /** True when differences are kept for reuse. */
    public abstract boolean isCached();

    protected abstract boolean isApplicable(Item oldItem, Item newItem, ItemContext context);

    protected abstract String diff(Item oldItem, Item newItem, ItemContext context, Logger logger);

    protected abstract boolean acceptsResult(String patch, Item item);
}
