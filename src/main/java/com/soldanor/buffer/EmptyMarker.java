/*
 * Empty type whose instance is a parameter of ThrottledSender's package-visible constructor.
 */
package com.soldanor.buffer;

class EmptyMarker {
    EmptyMarker() {
    }
}
