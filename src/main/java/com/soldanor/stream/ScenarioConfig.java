package com.soldanor.stream;

/** The kind of a stream connection: polling, the one that created the session, or one limited in length. */
public enum ScenarioConfig {
    POLL, CREATE, LENGTH
}
