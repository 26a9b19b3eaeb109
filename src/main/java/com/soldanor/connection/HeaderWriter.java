package com.soldanor.connection;

/**
 * A connection logger whose header is filled in by {@link #fillHeader}, after the header of
 * its parent if it has one.
 */
abstract class HeaderWriter extends Logger {

    private final HeaderWriter parent;

    HeaderWriter(LoggerFactory owner, HeaderWriter parent) {
        super(owner);
        this.parent = parent;
    }

    protected abstract void fillHeader(HeaderBuilder headerFiller);

    /** Whether {@link #fillHeader} has anything to add. */
    protected abstract boolean isApplicable();

    @Override
    String header() {
        HeaderBuilder builder = new HeaderBuilder();
        if (parent != null && parent.isApplicable()) {
            parent.fillHeader(builder);
        }
        if (isApplicable()) {
            fillHeader(builder);
        }
        return builder.getDescription();
    }
}
