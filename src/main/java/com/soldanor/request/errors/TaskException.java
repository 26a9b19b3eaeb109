/*
 * A checked exception with no message or state of its own.
 */
package com.soldanor.request.errors;

public class TaskException extends Exception {
}
