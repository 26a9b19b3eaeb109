package com.soldanor.init;

/** A category logger named by three parts (area, subject, detail); blank parts are left out. */
public class Tracer extends Logger {

    protected Tracer(String area, String subject, String detail) {
        super(join(area, subject, detail));
    }

    public static Tracer create(String area, String subject, String detail) {
        return new Tracer(area, subject, detail);
    }

    static String join(String... parts) {
        StringBuilder name = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                name.append(name.length() == 0 ? "" : ".").append(part);
            }
        }
        return name.toString();
    }
}
