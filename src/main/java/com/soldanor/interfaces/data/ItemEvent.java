package com.soldanor.interfaces.data;

import java.util.Iterator;

/** An item update given as field names and values. */
public interface ItemEvent {

    Iterator<String> getNames();

    Object getValue(String name);
}
