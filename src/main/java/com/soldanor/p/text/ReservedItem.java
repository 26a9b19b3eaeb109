package com.soldanor.p.text;

/** A field whose name is reserved by the protocol; it is written after an escape mark. */
public class ReservedItem extends Item {

    private final String name;

    public ReservedItem(String name, String value) {
        super(value);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
