/*
 * Filters compare by name alone, so equal names match in hashed sets such as a TokenMask's, and
 * toString gives the name back.
 */
package com.soldanor.values.text;

/** A named filter applied to a subscription. */
public final class Filter {

    private final String name;

    public Filter(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Filter && ((Filter) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
