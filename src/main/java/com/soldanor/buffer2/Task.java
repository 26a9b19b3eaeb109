/*
 * Single-method unit of work that TaskQueue either runs at once or keeps for a later drain.
 */
package com.soldanor.buffer2;

import com.soldanor.metadata.bridge.TaskException;

interface Task
{
    void execute() throws TaskException;
}
