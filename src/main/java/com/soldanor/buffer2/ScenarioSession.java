package com.soldanor.buffer2;

import com.soldanor.api.SessionBase;
import com.soldanor.api.SessionContext;
import com.soldanor.core.ScenarioConfig;

/**
 * Binds a session engine to an optional scenario name.
 */
public class ScenarioSession {

  private final String scenario;

  private final SessionEngine engine;

  public ScenarioSession(SessionBase base) {
    SessionContext c = base.newContext();
    SessionEngine.register(c.state, this);
    engine = new SessionEngine(c, this, null);
    scenario = null;
  }

  /** A session for a request state (request.RequestState), as transport.config.StateFilters shares them. */
  public ScenarioSession(int state) {
    SessionContext c = new SessionContext(state);
    SessionEngine.register(c.state, this);
    engine = new SessionEngine(c, this, null);
    scenario = null;
  }

  public ScenarioSession(SessionBase base,
      ScenarioConfig sc) {
    SessionContext c = base.newScenarioContext(sc.code);
    assert SessionEngine.lookup(c.state) != null;
    engine = new SessionEngine(c, this, null);
    scenario = sc.scenario;
  }

  /**
   * Returns a new engine over the engine's context if that context reports
   * a modification; otherwise the engine itself.
   */
  public SessionEngine currentEngine() {
    if (engine.context.isModified()) {
      return new SessionEngine(engine.context, this, null);
    }
    return engine;
  }

  static String getScenario(ScenarioSession s) {
    return s.scenario;
  }

  static SessionEngine getEngine(ScenarioSession s) {
    return s.engine;
  }
}
