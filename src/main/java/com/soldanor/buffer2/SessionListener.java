/*
 * Callbacks for a session: start and finish, subscription changes with old and new settings and
 * views, configuration flag changes, and messages carrying an item set and a view.
 */
package com.soldanor.buffer2;

import com.soldanor.transport.config.ConnectionSettings;

public
interface SessionListener
{
	public void onStart();
	
	public void onFinish();
	
	public void onSubscribe(ConnectionSettings oldConfig, ConnectionSettings newConfig, ItemView itemView, ItemView previousView);

	void onConfigChanged( boolean maxFrequencyChanged, boolean inactivityTimerChanged, boolean thresholdChanged);

	public void onMessage(
			ConnectionSettings itemSet,
			ItemView sequenceView);
}
