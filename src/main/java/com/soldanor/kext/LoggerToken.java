package com.soldanor.kext;

/**
 * Marker type taken by the package-private {@link LoggerAdapter} constructor.
 */
class LoggerToken {
}
