package com.soldanor.values;

/**
 * The registry that {@link Startup} sets up for this package, under an optional parent
 * registry (null for the root).
 */
class Registry {

  private final Registry parent;

  Registry(Registry parent) {
    this.parent = parent;
  }
}
