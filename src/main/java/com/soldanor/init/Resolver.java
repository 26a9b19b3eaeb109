package com.soldanor.init;

/** The category logger of a cache's background work. */
public class Resolver extends Tracer {

    protected Resolver(String area, String subject, String detail) {
        super(area, subject, detail);
    }

    public static Resolver create(String area, String subject, String detail) {
        return new Resolver(area, subject, detail);
    }
}
