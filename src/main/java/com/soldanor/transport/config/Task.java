/*
 * One action run by perform, failing with TaskException; ConnectionSettings.getListener returns
 * one.
 */
package com.soldanor.transport.config;

import com.soldanor.request.errors.TaskException;

public interface Task {
   void perform() throws TaskException;
}
