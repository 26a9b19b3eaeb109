/*
 * A singly linked node whose next link is volatile, so updates are visible across threads. The
 * private constructor allows instances to be created only inside this class.
 */
package com.soldanor.scheduling;

class QueueNode {       
	public volatile QueueNode next;
	private QueueNode() {}		
}
