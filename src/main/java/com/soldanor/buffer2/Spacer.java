/*
 * Empty class with no fields or methods.
 */
package com.soldanor.buffer2;

class Spacer
{
}
