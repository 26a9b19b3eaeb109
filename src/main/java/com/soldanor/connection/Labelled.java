/*
 * Extends Named with a single accessor for a label string.
 */
package com.soldanor.connection;

public interface Labelled extends Named {
	
	public String getLabel();
}
