package com.soldanor.dispatch;

/** The item a field value belongs to, for an algorithm that works on its values. */
public interface ItemContext {

    Object getId();
}
