package com.soldanor.util.timer;

import java.util.Timer;

/** A named daemon timer. */
public class Scheduler extends Timer {

    public Scheduler(String name) {
        super(name, true);
    }
}
