/*
 * Adapts a Task to the PendingTask interface by binding it to one table. execute runs the task on
 * that table, and the completion listener comes from the task.
 */
package com.soldanor.subscription;

import com.soldanor.metadata.bridge.BridgeException;
import com.soldanor.metadata.bridge.ItemException;
import com.soldanor.metadata.bridge.PendingTask;
import com.soldanor.init.ServerException;
import com.soldanor.values.connection.CompletionListener;

class TaskAdapter implements PendingTask {

	final Table table;
	final Task task;
	
	TaskAdapter(Table table, Task task) {
		this.table = table;
		this.task = task;
	}

	@Override
	public void execute() throws ServerException, ItemException, BridgeException {
		task.execute(table);
	}

	@Override
	public String getTableKey() {
		// The key is the text of the table's key set, a token built from its table id.
		return Table.keySetOf(table).getText();
	}
	
	@Override
	public CompletionListener getCompletion() {
		return task.getCompletion();
	}

}
