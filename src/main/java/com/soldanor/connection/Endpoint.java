/*
 * Base for log nodes that stand for endpoints. Its static helpers wrap an AddressFactory result in
 * an Address whose second argument is null. Children come from the subclass's derive method, and
 * the logging methods do nothing.
 */
package com.soldanor.connection;

import com.soldanor.init.LogNode;

abstract class Endpoint extends LogNode {

	public final static Address createAddress(String host, String port, String pid) {
		return new Address(com.soldanor.init.AddressFactory.create(host, port, pid), null);
	}
	
	public final static Address createAlternateAddress(String host, String port, String pid) {
		return new Address(com.soldanor.init.AddressFactory.createAlternate(host, port, pid), null);
	}

	public final static Address createSimpleAddress(String host) {
		return new Address(com.soldanor.init.AddressFactory.createSimple(host), null);
	}

	/**
	 * Child creation goes through derive, so every child of an endpoint is itself an Endpoint.
	 */
	@Override
	public LogNode createChild(String name) {
		return derive(name);
	}
	
	public abstract Endpoint derive(String name);

	
	// Logging is disabled for endpoints.
	public final void logInfo(String message) {
	}

	public final void logError(String message, Throwable error) {
	}
	
	public final boolean isEnabled() {
		return false;
	}
}
