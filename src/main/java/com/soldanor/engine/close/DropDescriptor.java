package com.soldanor.engine.close;

/** How the previous connection of a session ended: forced (by the server) or not. */
public class DropDescriptor {

    private final boolean forced;

    public DropDescriptor(boolean forced) {
        this.forced = forced;
    }

    public boolean isForced() {
        return forced;
    }
}
