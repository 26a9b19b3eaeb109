/*
 * Empty class; its type appears as the second constructor parameter of TaskQueue and
 * FairLockTaskQueue.
 */
package com.soldanor.buffer2;

class Placeholder
{
}
