/*
 * Derives per-session flow-control parameters once, at construction, either from a SessionParams
 * message or from explicit values. The constructor takes one of three branches: a start request, a
 * non-start request with ready false, or a non-start request with ready true. Each branch clamps
 * its inputs against Settings.limits and the global interval. After construction only window and
 * offset can change, through setWindow and setOffset. Other classes in the package read every
 * field through the static accessors.
 */
package com.soldanor.buffer2;

import com.soldanor.client.SessionParams;
import com.soldanor.init.StartupGuard;
import com.soldanor.session.SubscriptionManager;
import com.soldanor.values.LongMath;

public final
class FlowControlConfig
{
	private final int bufferLimit;
    private final long baseTime;
    
	/**
     * Current window length.
     */
	private long window;
	
	/**
	 * Number of intervals needed to cover the window, or -1 when not computed.
	 */
	private final int count;

	private final int maxBufferSize;
	
    /**
     * Default window plus margin, or -1 when no default window is given.
     */
	private final long threshold;
	
	private final long bound;
	
	private final boolean active; 

	/**
     * Starting offset, clamped by setOffset().
     */
	private volatile long offset;

	private final long options;
	
	private final boolean ready; 

	static final boolean assertionsEnabled = Settings.class.desiredAssertionStatus();

	public FlowControlConfig(
            SessionParams msg,
            long options,
            long syncCheckInterval,
            long bufferLimit,
            long bufferDim,
            boolean ready)
	{
		// Offset is read from the message only for start requests, and forwarding is passed as
		// false, so a request limit at or above maxDelay is always clamped to maxDelay.
		this(msg.isStream(),
			 msg.isStart(),
			 msg.isStart() ? msg.getOffset() : 0,
			 msg.getDefaultWindow(),
			 msg.getRequestLimit(),
			 false,
			 options,
			 syncCheckInterval,
			 bufferLimit,
			 bufferDim,
			 ready,
			 msg.isActivationEnabled());
	}
	
	public FlowControlConfig(
			boolean stream,
			boolean start,
			long offset,
			Long defaultWindow,
			Long requestLimit,
			boolean defaultWindowEnabledForwarding,
			long options,
			long syncCheckInterval,
			long bufferLimit,
			long bufferDim,
			boolean ready,
			boolean activationEnabled)
	{
		this.options = options;
		this.bufferLimit = LongMath.ticksToInt(syncCheckInterval);
		this.maxBufferSize = LongMath.ticksToInt(bufferLimit);
		this.baseTime =
			stream ? Settings.currentTime() : 0;
			
		this.ready = activationEnabled;
		
		// Uses the limits margin when it is positive, otherwise the subscription settings margin.
		long margin = Settings.limits.margin > 0 ? Settings.limits.margin : SubscriptionManager.settings.margin;
		
		if (start)
		{
			active = true;

			setOffset(offset);

			// Window is the global interval when it lies in (0, maxWindow], otherwise maxWindow;
			// an interval of 0 gives maxWindow.
			if (Settings.getInterval() <= 0 || Settings.getInterval() > Settings.limits.maxWindow)
				this.window = Settings.limits.maxWindow;
			else
				this.window = Settings.getInterval();

			count = -1;
			
			// Bound is 0 without a positive default window, and it never exceeds maxWindow.
			if (defaultWindow == null || defaultWindow <= 0)
				bound = 0;
			else if (defaultWindow > Settings.limits.maxWindow)
				bound = Settings.limits.maxWindow;
			else
				bound = defaultWindow;

			threshold = -1;
		}
		else
		{
			if (!ready)
			{
				this.active = true;

				this.offset = 0;
				
				long window;
				// Clamps the request limit: missing or non-positive uses defaultDelay, at or below
				// minDelay becomes minDelay, and at or above maxDelay becomes maxDelay unless
				// forwarding is enabled.
				if (requestLimit == null || requestLimit <= 0)
					window = Settings.limits.defaultDelay;
				else if (requestLimit <= Settings.limits.minDelay)
					window = Settings.limits.minDelay;
				else if (requestLimit >= Settings.limits.maxDelay
						&& !defaultWindowEnabledForwarding)
					window = Settings.limits.maxDelay;
				else
					window = requestLimit;

				// A non-negative bufferDim can only narrow the window, never widen it.
				if (bufferDim >= 0 && bufferDim <= window)
					window = bufferDim;

				// A positive interval not above the window replaces it, while bound below keeps
				// the value from before this step.
				if (Settings.getInterval() <= 0 || Settings.getInterval() > window)
					this.window = window;
				else
					this.window = Settings.getInterval();

				count = -1;
				
				this.bound = window;
				// Threshold example: a default window of 500 with a margin of 50 gives 550.
				if (defaultWindow == null || defaultWindow <= 0)
					threshold = -1;
				else
					threshold = defaultWindow + margin;
			}
			else
			{
				this.active = false;

				this.offset = 0;
				
				if (requestLimit == null || requestLimit <= 0)
					this.window = Settings.limits.defaultDelay;
				else if (requestLimit <= Settings.limits.minDelay)
					this.window = Settings.limits.minDelay;
				else if (requestLimit >= Settings.limits.maxDelay
						&& !defaultWindowEnabledForwarding)
					this.window = Settings.limits.maxDelay;
				else
					this.window = requestLimit;

				// number of intervals covering the window, rounded up
				if (Settings.getInterval() <= 0)
					count = 1;
				else if (this.window % Settings.getInterval() > 0)
					count = (int) (this.window / Settings.getInterval()) + 1;
				else
					count = (int) (this.window / Settings.getInterval());

				// For the count above, window 1000 and interval 300 leave a remainder of 100, so
				// count is 3 + 1 = 4; window 900 gives exactly 3.
				if (assertionsEnabled && count < 1)
				    throw new AssertionError();

				// Bound is -1 for a negative bufferDim, otherwise it is at least minDelay.
				if (bufferDim < 0)
					this.bound = -1;
				else
					this.bound = (bufferDim <= Settings.limits.minDelay)
							? Settings.limits.minDelay
							: bufferDim;

				if (defaultWindow == null || defaultWindow <= 0)
					threshold = -1;
				else
					threshold = defaultWindow + margin;
			}
		}
		
        // When the startup guard has fired, the shared counters array is replaced with a
        // two-element array, which setOffset then reads.
        if (StartupGuard.isTriggered())
        	StreamState.setCounters(new int[2]);
	}

	/**
	 * While the shared counters array is set, negative values become 0 and values at or above
	 * maxOffset become maxOffset; all other values are stored unchanged.
	 */
	public void setOffset(long offset)
	{
		int[] c = StreamState.getCounters();

		// ensure that offset is within a range
		if (offset < 0) {
			this.offset = 0;
			if (c != null)
				return;
		}

		if (offset >= Settings.limits.maxOffset) {
			this.offset = Settings.limits.maxOffset;
			if (c != null)
				return;
		}

		this.offset = offset;
	}
	
	public void setWindow(long window)
	{
		this.window = window;
	}
	
	public boolean isEnabled()
	{
		return LongMath.isPositive(options);
	}

	/**
	 * Returns the activationEnabled constructor argument, not the ready argument that chose the
	 * constructor branch.
	 */
	public boolean isReady()
	{
		return ready;
	}

	/**
	 * These package-level static accessors take the instance as an argument; bufferLimit holds the
	 * converted syncCheckInterval, and maxBufferSize holds the converted bufferLimit.
	 */
	static int getBufferLimit(FlowControlConfig fc) {
		return fc.bufferLimit;
	}

	static long getBaseTime(FlowControlConfig fc) {
		return fc.baseTime;
	}

	static long getWindow(FlowControlConfig fc) {
		return fc.window;
	}

	static int getCount(FlowControlConfig fc) {
		return fc.count;
	}

	static int getMaxBufferSize(FlowControlConfig fc) {
		return fc.maxBufferSize;
	}

	static long getBound(FlowControlConfig fc) {
		return fc.bound;
	}

	static long getThreshold(FlowControlConfig fc) {
		return fc.threshold;
	}

	static boolean isActive(FlowControlConfig fc) {
		return fc.active;
	}

	static long getOffset(FlowControlConfig fc) {
		return fc.offset;
	}

	static long getOptions(FlowControlConfig fc) {
		return fc.options;
	}

}
