/*
 * A checked exception carrying no message or cause of its own.
 */
package com.soldanor.metadata.bridge;

public class TaskException extends Exception {
}
