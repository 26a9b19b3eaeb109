/*
 * Base for tasks that carry a deadline, order themselves by it and decide after each run what
 * happens next. schedule stores the deadline and inserts the task into the scheduler's timed
 * queue. run asks computeNextRun for a time and runs the body when it is due. It then reschedules,
 * requeues the task for immediate execution or calls onTerminated.
 */
package com.soldanor.scheduling;

import com.soldanor.kernel.concurrent.BaseTask;

public abstract class ScheduledTask extends BaseTask implements Comparable<ScheduledTask> {
	final Scheduler scheduler;
		
	public ScheduledTask(Scheduler scheduler, boolean highPriority) {
		super(highPriority);
		this.scheduler = scheduler;
	}
		public final void setDeadline(long deadline) {
        setTime(deadline);
	}
	
	public final long getDeadline() {
        return getTime();
	}
	
	public void schedule(long deadline) {
		setDeadline(deadline);
        Scheduler.timedQueue(scheduler).insert(this);
	}

 
	/*
	 * Returns the time of the next execution; a negative value
	 * terminates the task.
	 */
	public abstract long computeNextRun();
	
	@Override
	public final void run() {
		
		
		String[] anotherCopy = TaskQueue.getKeys();
		
		long now = System.currentTimeMillis();
		long nextExecutionTime = computeNextRun();
		
		// When getKeys() is non-null, a future time only finishes and reschedules the task, while
		// a due time (0 to now) runs the body and recomputes the time. Example: with now at 1000
		// and next at 900 the task runs; a recomputed 1500 schedules it at 1500.
		execution: {
			if (nextExecutionTime > now) { 
	            super.finish();
	            if (anotherCopy != null) {
	            	break execution;
	            }
			}
			
			if (nextExecutionTime >=0) {
	         	
	         	super.run();


	            nextExecutionTime = computeNextRun();
	            if(anotherCopy == null) {
	        		super.finish();
	        	}
	        }else {
	        	super.finish();
	        	
	        }
		}
		
		/* 
		 * Future runs are rescheduled at their deadline, due runs are
		 * queued again at once, a negative time terminates the task.
		 */
		if (nextExecutionTime > now) {
			schedule(nextExecutionTime);
			if(anotherCopy != null) {
				return;
			}
		}
		
		if(nextExecutionTime >= 0) {
			Scheduler.readyQueue(scheduler).enqueue(this);
			if(anotherCopy != null) {
				return;
			}
		}
		onTerminated();

	}
	
	@Override
	public abstract void execute();
	
	public abstract void onTerminated();
	
	@Override
	public final int compareTo(ScheduledTask other) {
		return Long.compare(getDeadline(), other.getDeadline());
	}

}
