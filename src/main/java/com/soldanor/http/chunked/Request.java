package com.soldanor.http.chunked;

/** A request a client session sends: its name and its body. */
public class Request {

    public final String name;
    public final String body;

    public Request(String name, String body) {
        this.name = name;
        this.body = body;
    }
}
