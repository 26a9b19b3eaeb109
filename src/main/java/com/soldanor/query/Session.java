package com.soldanor.query;

/**
 * The client side of one connection, to which the parameters of its requests belong.
 */
public class Session {
}
