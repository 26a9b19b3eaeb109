/*
 * Exception that can carry the table it concerns; the message-only constructor leaves the table
 * null.
 */
package com.soldanor.subscription;

import com.soldanor.init.BaseException;

public class TableException extends BaseException {

	private final Table table;

	public TableException(String msg, Table table) {
		super(msg);
		this.table = table;
	}

	public TableException(String msg) {
		super(msg);
		this.table = null;
	}

	public Table getTable() {
		return table;
	}

}
