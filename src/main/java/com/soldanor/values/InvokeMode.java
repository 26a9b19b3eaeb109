package com.soldanor.values;

/** The {@link Session} of invocation tasks. */
public enum InvokeMode implements Session {
    DEFAULT;

    @Override
    public String getChannel() {
        return "invoke";
    }
}
