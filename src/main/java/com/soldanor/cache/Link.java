package com.soldanor.cache;

/** The place of a {@link LookupEntry} in its owner's chain of entries. */
final class Link {
}
