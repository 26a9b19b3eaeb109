package com.soldanor.interfaces.data;

import java.util.Enumeration;

/** An item update in the older form, whose field names come as an Enumeration. */
public interface OldItemEvent {

    Enumeration<String> getNames();

    Object getValue(String name);
}
