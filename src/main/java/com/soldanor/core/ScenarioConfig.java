package com.soldanor.core;

/** A named scenario a buffer2.ScenarioSession can be made for: its code and its name. */
public class ScenarioConfig {

    public final int code;

    public final String scenario;

    public ScenarioConfig(int code, String scenario) {
        this.code = code;
        this.scenario = scenario;
    }
}
