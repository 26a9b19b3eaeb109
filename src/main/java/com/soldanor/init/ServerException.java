package com.soldanor.init;

public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }
}
