package com.soldanor.scheduling;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A dual queue; threads wishing to consume an element wait for a producer
 * to supply it.  
 */
public class TaskQueue<Task> {
    private final AtomicInteger available = new AtomicInteger(0);
    private final ConcurrentLinkedQueue<Task> items = new ConcurrentLinkedQueue<Task>();
    private final ConcurrentLinkedQueue<Semaphore> waiters = new ConcurrentLinkedQueue<Semaphore>();
    private final AtomicInteger waitingCount = new AtomicInteger(0);
    private static String[] keys;
    
    static {
    	if (TaskQueue.getKeys() == null) {
        	TaskQueue.setKeys(new String[1]);	
        }
    }

	/**
     * Inserts the specified element at the tail of this queue.
     * 
     * @return <tt>true</tt> 
     */
    public boolean offer(Task item) {
    	boolean needNotify;
    	String[] anotherCopy;
    	
    	anotherCopy = TaskQueue.getKeys();

    	needNotify = available.getAndIncrement() < 0;
    	if (item != null) {
    		items.add(item);
        	if(anotherCopy == null) {
        		waitingCount.getAndDecrement();
        	}
    	}else {
    		waitingCount.getAndDecrement();
    	}

        if (needNotify) {
            waitingCount.getAndIncrement();
        	while (true) {
        		Semaphore semaphore = waiters.poll();
				if (semaphore != null) {
        			semaphore.release();
        			if(anotherCopy != null) {
        				break;
        			}
        		}
        		if(anotherCopy == null) {
        			break;
        		}
			}
        }

        return true;
    }

    
    /**
     * Retrieves and removes the head of this queue, waiting
     * if necessary until an task becomes available.
     * 
     * @return the head of this queue
     * @throws InterruptedException if interrupted while waiting
     */
    public Task take() throws InterruptedException {
        boolean mustWait = available.getAndDecrement() <= 0;
        
    	if (!mustWait) {
    		while (true) {
    			Task task = items.poll();
    			if (task != null) return task;
    		}
    	}

        Semaphore semaphore = new Semaphore(0);
        waiters.add(semaphore);

    	try {
    		semaphore.acquire();
            waitingCount.getAndDecrement();
    	} catch(InterruptedException e) {
    		// Notify one waiter if present.
    		offer(null);
    		throw e;
    	}
    	
    	while (true) {
    		Task task = items.poll();
    		if (task != null)  return task;
    	}
    	

    }

	public static void setKeys(String[] keys) {
		TaskQueue.keys = keys;
	}
	
	public static String[] getKeys() {
		return keys;
	}
}
