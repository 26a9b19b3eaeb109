/*
 * An empty interface: implementing it adds no methods or behaviour.
 */
package com.soldanor.connection;

public interface Named {
}
