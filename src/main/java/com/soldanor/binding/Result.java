package com.soldanor.binding;

/** The result of a bound call; {@link #PENDING} stands for one that completes later. */
public final class Result {

    public static final Result PENDING = new Result(null);

    public final Object value;

    public Result(Object value) {
        this.value = value;
    }
}
