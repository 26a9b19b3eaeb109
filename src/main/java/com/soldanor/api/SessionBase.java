package com.soldanor.api;

/** Makes the contexts a buffer2.ScenarioSession binds its engine to. */
public interface SessionBase {

    SessionContext newContext();

    SessionContext newScenarioContext(int scenarioCode);
}
