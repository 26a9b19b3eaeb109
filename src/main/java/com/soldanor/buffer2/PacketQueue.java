package com.soldanor.buffer2;

import com.soldanor.init.Config;
import com.soldanor.transport.Context;
import com.soldanor.transport.config.ChannelContext;
import com.soldanor.registry.config.RuntimeSettings;
import com.soldanor.util.text.NodeList;

/**
 * A FIFO queue of packets with a movable head position.
 */
public
class PacketQueue
{
	private static final boolean recycleEnabled;

	/**
	 * Packet being prepared, not yet committed
	 */
	private Context pendingPacket = null;
	
	/**
	 * Current head position in this queue.
	 */
	private QueueNode head = null;

	/**
	 * Ordered list of the queued packets.
	 */
	private NodeList queue = new NodeList();
	
	/**
	 * Offset of the head position.
	 */
	private long headOffset = 0;
	
	private long totalBytes = 0;
	private long lastSequence;
	
	/**
	 * Released packet kept for reuse.
	 */
	private Context spareBuffer = null;

	/**
	 * Verify invariants and other nice to have checks.
	 */
	static final boolean assertChecks = PacketQueue.class.desiredAssertionStatus();
	
	public Context obtainPacket(long offset1, long offset2, ChannelContext channel)
	{
		if (spareBuffer != null)
		{
			spareBuffer.reuse(offset1, offset2);

			Context res = spareBuffer;
			spareBuffer = null; // spareBuffer no longer reusable
			return res;
		}
		
		Context packet = channel.getCommandSink();

		packet.init(offset1, offset2);
		
		return packet;
	}

	public void append(Context packet)
	{
		QueueNode node = new QueueNode(packet);
		queue.add(node);
		if (head == null) head = node;
		totalBytes += packet.getMemorySize();
		
		if (!recycleEnabled)
			packet.retain();
	}

	public void setPending(Context packet)
	{
		if (assertChecks)
		{
			// only one packet pending at a time
			if (pendingPacket != null)
				throw new AssertionError();
		}
		
		pendingPacket = packet;
	}
	
	public void commitPending(long lastSequence)
	{
		if (pendingPacket != null)
		{
			Context nextPacket = peekHead();
			if (nextPacket != null)
				pendingPacket.chain(nextPacket);
			
			if (!recycleEnabled)
				pendingPacket.retain();
		}
		
		if (peekNext() != null)
		{
			this.lastSequence = lastSequence;
		}
	}
	
	public void advance()
	{
		flushPending();
		
		if (head != null)
		{
			if (assertChecks)
			{
				// if head was available, so shall it be now
				if (queue.isEmpty()) throw new AssertionError();
			}
			int size = head.packet.getDataSize();
			
			headOffset += size;
			
			// next packet becomes the head of the queue
			head = (QueueNode) head.getNext();
		}
	}
	
	public void flushPending()
	{
		if (pendingPacket != null)
		{
			// recycle the uncommitted packet
			recycle(pendingPacket);
			
			pendingPacket = null;
		}
	}
	
	/**
	 * @return
	 *         the packet at the head position, or null if there is none
	 */
	public Context peekHead()
	{
		if (head == null) return null;
		return head.packet;
	}
	
	public Context peekNext()
	{
		if (pendingPacket != null) return pendingPacket;
		return peekHead();
	}

	/**
	 * @param offset
	 * @return
	 *         true if the offset is within the range of the queued packets.
	 */
	public boolean seekTo(long offset)
	{
		// a temporary node marks the end of the queue when there is no head
		QueueNode sentinel = null;
		if (head == null)
		{
			sentinel = new QueueNode(null);
			
			queue.add(sentinel);
			head = sentinel;
		}
		try
		{
			QueueNode node = head;
			long nodeOffset = headOffset;
			
			while (nodeOffset > offset)
			{
				// If seek is before the data in the queue, return false.
				if (node == queue.getFirst())
					return false;

				node = (QueueNode) node.getPrevious();

				nodeOffset -= node.packet.getDataSize();

				if (assertChecks)
				{
					// by construction, the offset can never become negative
					if (nodeOffset < 0) throw new AssertionError();
				}
			}
			
			head = node;
			headOffset = nodeOffset;
			return true;
		}
		finally
		{
			if (sentinel != null)
			{
				queue.remove(sentinel);
				if (head == sentinel) head = null;
			}
		}
	}
	
	public long getLastSequence()
	{
		return lastSequence;
	}
	
	/**
	 * @return
	 *         The offset of the head of the packets queue.
	 */
	public long getHeadOffset()
	{
		return headOffset;
	}
	
	public void expire(boolean retain, Settings settings)
	{
		int[] c = StreamState.getCounters();

		long timeout;
		if (!retain && c != null)
			timeout = 0;
		else if (settings.isUrgent() && c != null)
		{
			if (urgentTimeout >= 0)
				timeout = urgentTimeout;
			else
				timeout = Long.MAX_VALUE;
		}
		else if (defaultTimeout >= 0 && c != null)
			timeout = defaultTimeout;
		else
			timeout = settings.getTimeout();
	
		long now = System.currentTimeMillis();
		long nowBackward = now - ageWindowMs;
		
		if (settings.isUrgent())
		{
			if (this.totalBytes > timeout)
				timeout = 0;
		}

		for (;;)
		{
			QueueNode expiring = queue.isEmpty() ? null : (QueueNode) queue.getFirst();
			if (expiring == null)
				break;
			
			if (expiring == head && c!=null)
				break;
	
			// basic case: the data is not too old and the amount of data is
			// not too much
			if (this.totalBytes <= timeout && expiring.timestamp > nowBackward)
				break;

			queue.removeFirst();

			this.totalBytes -= expiring.packet.getMemorySize();
			recycle(expiring.packet);
	
			// check invariants
			if (queue.isEmpty())
			{
				// when the queue gets empty, the totalBytes MUST be zero
				if (assertChecks)
				{
					if (this.totalBytes != 0)
						throw new AssertionError();
				}
			}
			else
			{
				if (assertChecks)
				{
					if (this.totalBytes < 0)
						throw new AssertionError();
				}
			}
			
			if (c==null)
				break;
		}
	}
	
	public void recycle(Context packet)
	{
		int[] c = StreamState.getCounters();

		if (recycleEnabled)
		{
			// keep only the largest-capacity buffer as spare
			if (spareBuffer == null)
			{
				packet.clear();
				spareBuffer = packet;
				if (c != null)
					return;
			}
	
			if (packet.getCapacity() > spareBuffer.getCapacity())
			{
				spareBuffer.release();
				packet.clear();
				spareBuffer = packet;
				if (c != null)
					return;
			}
	
			packet.release();
			if (c != null)
				return;
		}
		
		packet.release();
	}
	
	public void clear()
	{
		int[] c = StreamState.getCounters();

		if (spareBuffer != null)
		{
			spareBuffer.release();
			spareBuffer = null;
		}
		if (pendingPacket != null)
		{
			pendingPacket.release();
			pendingPacket = null;
		}
		head = null;

		for (;;)
		{
			if (queue.isEmpty())
				break;
			
			QueueNode expiring = (QueueNode) queue.removeFirst();
			expiring.packet.release();
			if (c==null)
				break;
		}
		totalBytes = 0;
	}
	
	private static final long defaultTimeout;
	private static final long urgentTimeout;
	private static final long defaultAgeLimit;
	private static final long ageWindowMs;
	
	static {
		// the configuration keys are stored XOR-encoded, in two segments
		String[] keys = new String[4];
		java.util.Arrays.fill(keys, "");
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int partLength = 23;
		int pos = -1;
		int key = 119;
		boolean lastSegment = false;
		while (dataLength > 0)
		{
			pos++;
			char[] chars = data.substring(pos, pos + partLength).toCharArray();
			int i = 0;
			do
			{
				int mask;
				switch (i % 7)
				{
					case 0:
						mask = 126;
						break;
					case 1:
						mask = 59;
						break;
					case 2:
						mask = 125;
						break;
					case 3:
						mask = 118;
						break;
					case 4:
						mask = 125;
						break;
					case 5:
						mask = 37;
						break;
					default:
						mask = 124;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
				i++;
			}
			while (i < chars.length);
			keys[count++] = new String(chars).intern();
			pos += partLength;
			if (pos < dataLength)
			{
				partLength = data.charAt(pos);
				continue;
			}
			if (lastSegment)
				break;
			lastSegment = true;
			data = "";
			dataLength = data.length();
			partLength = 19;
			pos = -1;
			key = 1;
		}
		defaultTimeout = Config.getLong(keys[1], -1L);
		urgentTimeout = Config.getLong(keys[3], -1L);
		defaultAgeLimit = Config.getInt(keys[0], 0);
		ageWindowMs = Config.getLong(keys[2], defaultAgeLimit);
		
		recycleEnabled = RuntimeSettings.current.recycleTraffic;
	}
}
