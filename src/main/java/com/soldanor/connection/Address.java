package com.soldanor.connection;

/** An address made by {@link com.soldanor.init.AddressFactory}, with a second part (so far always null). */
public class Address {

    private final String value;
    private final Object second;

    public Address(String value, Object second) {
        this.value = value;
        this.second = second;
    }
}
