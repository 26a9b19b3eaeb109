/*
 * Pairs a frequency limit with an item view and a mutable weight, and holds a process-wide
 * counters array that other classes check for null.
 */
package com.soldanor.buffer2;

public final
class StreamState
{
	public final FrequencyLimit stream;
	
	public final ItemView clock;
	
	public float weight;

	private static int[] counters = null;
	static {
		// make sure the shared marker array is set
		if (getCounters() == null) {
			setCounters(new int[1]);
		}
	}
	public StreamState(FrequencyLimit stream, ItemView clock)
	{
		this.stream = stream;
		this.clock = clock;
	}
	
	public static void setCounters(int[] counters) {
		StreamState.counters = counters;
	}
	
	public static int[] getCounters () {
		return counters;
	}
}
