package com.soldanor.request;

/** Describes the table a transport.config.RequestHandler opens or finds. */
public interface TableDescriptor {
}
