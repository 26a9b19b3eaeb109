/*
 * A Runnable wrapper that passes a task to the owning pool's executor unless that executor is shut
 * down. Any RuntimeException or Error is logged under the pool's name and does not escape the
 * worker thread.
 */
package com.soldanor.scheduling;

import com.soldanor.kernel.concurrent.BaseTask;

class SafeTaskRunner implements Runnable {
	final WorkerPool owner;
	final BaseTask task;
	private static final String logSuffix;
	
	SafeTaskRunner(WorkerPool owner, BaseTask task) {
		this.owner = owner;
		this.task = task;
	}
	
	@Override
	public void run() {
		try {
			// A task that arrives after shutdown is skipped without any log entry.
			if (!owner.executor.isShutdown()) {
				owner.executor.runTask(task);
			}
		} 
		
		catch (RuntimeException | Error e) {
			LogRegistry.getLogger().error(owner.name + logSuffix, e);
		}
	}
	
	// Decodes the string constant.
	static {
		char[] chars = "".toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mask = (index % 7) == 0 ? 42 : (index % 7) == 1 ? 81 : (index % 7) == 2 ? 77 : (index % 7) == 3 ? 58 : (index % 7) == 4 ? 20 : (index % 7) == 5 ? 95 : 102;
			chars[index] = (char) (chars[index] ^ (12 ^ mask));
			index++;
		}
		logSuffix = new String(chars).intern();
	}
}
